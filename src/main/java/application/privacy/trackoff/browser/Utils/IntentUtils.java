package application.privacy.trackoff.browser.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;

/**
 * Intents the browser builds, the screen that can show dialogs, and the flags by which the
 * settings screens tell the browser what changed.
 */
public class IntentUtils {
    private static Context context;
    private static boolean dbChange;
    private static boolean spChange;

    /**
     * A chooser of mail apps, filled from a mailto: link. It can be started from any context.
     */
    public static Intent getEmailIntent(MailTo mailTo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        Intent chooser = Intent.createChooser(intent, mailTo.getTo());
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooser;
    }

    /**
     * The browser activity while it is alive, else null.
     */
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        IntentUtils.context = context;
    }

    public static boolean isDBChange() {
        return dbChange;
    }

    public static void setDBChange(boolean dbChange) {
        IntentUtils.dbChange = dbChange;
    }

    public static boolean isSPChange() {
        return spChange;
    }

    public static void setSPChange(boolean spChange) {
        IntentUtils.spChange = spChange;
    }
}
