package application.privacy.trackoff.browser.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.settings.Activity.ClearActivity;

/**
 * This class shows the notification which is used as a reminder to user to clear excess data.
 */
public class NotificationUtils {

    /**
     * The ID is fixed, so each new reminder replaces the one already shown instead of stacking.
     */
    private static final int CLEAR_DATA_NOTIFICATION_REMINDER_ID = 1002;

    /**
     * On Android 8.0 and later, a notification posted to a channel that has not been created is
     * not shown, so this channel must be registered before the reminder fires.
     */
    private static final String CLEAR_DATA_NOTIFICATION_CHANNEL_ID = "reminder-notification-channel";

    /**
     * Constructs and shows a Notification that reminds the user to clear excess data.
     * @param context   Context used to get the different string used within the notification.
     */
    public static void remindUserBecauseDataCleared(Context context) {

        BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_notification_icon_24x_gray);

        /* Use NotificationCompat.Builder to set up our notification. */
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CLEAR_DATA_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon_24x_gray)
                        .setContentTitle(context.getResources().getString(R.string.notification_title))
                        .setContentText(context.getResources().getString(R.string.notification_content))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);

        /*
         * This Intent will be triggered when the user clicks the notification. In our case, we
         * want to open Clear activity to allow the user to go clear the data.
         * Set the Intent to open the Clear activity when user clicks notification.
         */
        Intent notificationIntent = new Intent(context, ClearActivity.class);
        // The key and value are both taken from the highlight constants, so the sender and the
        // receiving screen must use the same pair.
        notificationIntent.putExtra(Constants.HIGHLIGHT_SETTING,Constants.HIGHLIGHT_CLEAR_BROWSER_DATA_SETTING);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        /* Add the parent activities of the Clear activity to the task stack. */
        taskStackBuilder.addParentStack(ClearActivity.class);
        /*
         * Finally, we add the Intent that we created above to our TaskStackBuilder. Doing so
         * will allow us to navigate backward from the Clear activity to its parent.
         */
        taskStackBuilder.addNextIntent(notificationIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, a later reminder reuses the same
        // PendingIntent and replaces its extras rather than creating a second one.
        PendingIntent clearPendingIntent = taskStackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(clearPendingIntent);

        /*
         * Using NotificationCompat.Builder, we build a new Notification to display to the user.
         * We then get a NotificationManager so that we can display the notification displayed.
         */
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        /* Finally, trigger the notification by passing in an ID and the Notification we created */
        notificationManager.notify(CLEAR_DATA_NOTIFICATION_REMINDER_ID, builder.build());

    }
}
