/*
 * Runs as a foreground service whose background thread keeps polling usage statistics for the most
 * recently used package. It opens ProtectModeBlockApp whenever a package in the locked list comes
 * to the top. onCreate posts the ongoing notification and sets isRunning, onStartCommand starts
 * the single polling thread, and onDestroy clears isRunning to end it. The locked list is stored
 * as JSON in SecurePreferences and reloaded when a changed flag there is set.
 */
package trackoff.privacy.application.blackoutMode.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.screens.ProtectModeBlockApp;

public class ProtectModeService extends Service {
    private static final String TAG = "Protect Mode Service";
    private SharedPreferences prefs;
    /**
     * Keyed by package name; the AppModel's name is sent to the block screen.
     */
    private TreeMap<String, AppModel> lockedApps;
    /**
     * Package handled on the previous switch. This app's own package is never stored here.
     */
    private String currentApp;
    private volatile boolean isRunning = false;

    // The polling thread, one for each service however often it is started
    private Thread thread;
    private static final String USAGE_STATS_SERVICE = "usagestats";

    /**
     * Id of the foreground notification; startForeground needs a non-zero id.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        this.isRunning = true;
        this.currentApp = "";

        Intent notificationIntent = new Intent(this, HomeScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);


        NotificationCompat.Builder mBuilder;
        // From Android O a notification must name an existing channel, so the channel is created
        // before the builder uses its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "MISCELLANEOUS";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        Notification notification = mBuilder.setContentTitle(getString(R.string.protect_mode_notification_title))
                .setContentText(getString(R.string.protect_mode_notification_message))
                .setSmallIcon(R.drawable.tc_company_logo_notification_icon)
                .setContentIntent(pendingIntent)
                .setTicker(getString(R.string.protect_mode_notification_accessibility_message)).build();

        // Running in the foreground keeps polling alive while other apps are in use.
        startForeground(ONGOING_NOTIFICATION_ID,
                notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        // A further start request leaves the running polling thread alone.
        if (thread != null) return START_STICKY;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Created on the polling thread before setLockedApps, which reads it.
                prefs = new SecurePreferences(getApplicationContext(),
                        "Perhaps use device's activation key?",
                        "TrackOFF_TotalControl.secure");

                setLockedApps();

                // Polls until onDestroy clears isRunning. Each pass finds the package with the
                // latest lastTimeUsed in the last minute.
                while(isRunning) {
                    UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

                long currentTime = System.currentTimeMillis();

                // Gets all usage stats from the last minute
                long oneMinLess = currentTime - 1000 * 60;
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, oneMinLess, currentTime);

                String topActivity = "";


                if (stats != null) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<>();

                    // Orders the stats by the last time each app was used
                    for (UsageStats usageStats : stats) {
                        // Keyed by timestamp so lastKey below is the newest entry. When two
                        // entries share a timestamp, only the later one is kept.
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }

                    if (!runningTask.isEmpty()) {
                        topActivity = runningTask.get(runningTask.lastKey()).getPackageName();
                    }
                }

                // If the running app is not the last known app and not this app, check whether it is locked
                if (!currentApp.equals(topActivity) && !topActivity.equals("trackoff.privacy.application")) {
                    // Skipping the own package without updating currentApp means that going from a
                    // locked app to this app and back does not lock it again. Passing through any
                    // other package in between does.
                    currentApp = topActivity;
                    Log.d(topActivity, "Is Open!");
                    // An empty lockedApps map blocks nothing.
                    if (lockedApps.containsKey(topActivity)) {
                        Log.d(topActivity, "Is a locked app!");
                        Intent i = new Intent(getApplicationContext(), ProtectModeBlockApp.class);
                        i.putExtra("AppPackage", topActivity);
                        // The stored AppModel supplies the display name for the block screen.
                        i.putExtra("AppName", lockedApps.get(topActivity).getName());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // came from a service
                        startActivity(i);
                    }
                    // Reloading happens only after a package switch, so changes to the locked list
                    // apply from the next switch on.
                    if(prefs.getBoolean("TotalControl_ProtectMode_Apps_Changed", false)) {
                        Log.i(TAG, "Protect Mode Apps have changed!");
                        setLockedApps();
                        prefs.edit().putBoolean("TotalControl_ProtectMode_Apps_Changed", false).apply();
                    }
                }
                }

            }
        });
        thread.start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Not using ...
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        // The loop sees this through the volatile field and exits after its current pass.
        this.isRunning = false;
    }



    // Loads the locked apps stored as JSON in the preferences
    private void setLockedApps( ) {
        // An empty or missing value gives an empty map. Otherwise Gson rebuilds the package-keyed
        // map, and the TypeToken keeps AppModel as the value type.
        Gson gson = new Gson();
        String json = this.prefs.getString("TotalControl_LockedApps", "");
        if (json.equals("")) {
            this.lockedApps = new TreeMap<>();
        } else {
            TypeToken<TreeMap<String, AppModel>> token = new TypeToken<TreeMap<String, AppModel>>(){};
            this.lockedApps = gson.fromJson(json, token.getType() );
        }
    }
}
