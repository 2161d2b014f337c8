/*
 * Sets up process-wide state when the app starts and exposes it through a static instance.
 * onCreate opens the encrypted database and keeps one DaoSession, creates the SyncManager and
 * configures its job manager. On every launch after the first, it clears browsing data that the
 * user's exit settings select. It then restarts the history-clean timer and turns unset privacy
 * preferences into stored true values. getInstance returns null until onCreate has run.
 */
package application.privacy.trackoff.browser.Application;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.TrackingScripts.SyncManager;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.WebUtils;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.DaoMaster;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import org.greenrobot.greendao.database.Database;

public class TrackOffApplication extends MultiDexApplication {

    private static TrackOffApplication instance;
    private DaoSession daoSession;
    Context context;
    private SyncManager syncManager;

    public static TrackOffApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code run during the rest of onCreate can already reach this
        // instance.
        instance = this;

        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "trackoff-db");
        // Opens the database in its encrypted, writable form; the session built from it is the one
        // getDaoSession returns.
        Database db = helper.getEncryptedWritableDb("<DB_PASSWORD>");
        daoSession = new DaoMaster(db).newSession();

        syncManager = new SyncManager();
        SyncManager.configureJobManager(this);


        // The default of true means a missing preference counts as the first launch, and then the
        // cleanup below is skipped.
        boolean isFirstTimeInBrowser = SharedInstance.getInstance().getFirstTimeInBrowserPreference(getBaseContext(), true);

        if(!isFirstTimeInBrowser){
            clear();
            // The timer is stopped here and started again just after, so only one timer runs on
            // later launches.
            SharedInstance.getInstance().stopHistoryCleanTimer();
        }

        SharedInstance.getInstance().startTimerForHistoryClean(this);

        setDefaultPropertyValues();
    }

    /**
     * Set the default property values
     */
    private void setDefaultPropertyValues(){

     /* Setting default values for Do Not track Always, digital fingerPrint and tracking attempts */

        boolean isFirstTimeForDigitalFingerPrint = SharedInstance.getInstance().getDigitalFingerPrintStatusFromPreferences(getApplicationContext(), true);
        // Each read uses true as its default and writes true back only when it reads true, so an
        // unset preference gets stored as true; a stored false reads as false and is left alone.
        if(isFirstTimeForDigitalFingerPrint) {
            SharedInstance.getInstance().saveDigitalFingerPrintStatusInSharedPrefernce(getApplicationContext(), true);
        }

        boolean isFirstTimeForTrackingAttempt = SharedInstance.getInstance().getTrackingAttemptStatusFromPreferences(getApplicationContext(), true);
        if(isFirstTimeForTrackingAttempt) {
            SharedInstance.getInstance().saveTrackingAttemptStatusInSharedPreference(getApplicationContext(), true);
        }

        boolean isFirstTimeForDoNotTrack = SharedInstance.getInstance().getDoNotTrackPropertyFromPreferences(getApplicationContext(), true);
        if(isFirstTimeForDoNotTrack){
            SharedInstance.getInstance().saveDoNotTrackPropertyInSharedPrefernce(getApplicationContext(), true);
        }
    }

    private void clear() {
        // This web view exists only to clear the cache and is destroyed straight after.
        CustomWebView webView = new CustomWebView(this);
        webView.removeAllViews();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Every exit setting defaults to true, so each kind of data is cleared unless the user has
        // turned its setting off.
        if (pref.getBoolean(getString(R.string.cache_exit_key), true)) {
            webView.clearCache(true);
        }
        webView.destroy();
        if (pref.getBoolean(getString(R.string.cookies_exit_key), true)) {
            WebUtils.clearCookies(this);
        }
        if (pref.getBoolean(getString(R.string.webstorage_exit_key), true)) {
            WebUtils.clearWebStorage();
        }
        if (pref.getBoolean(getString(R.string.history_exit_key), true)) {
            WebUtils.clearHistory(this);
            // Clearing history also drops the saved tab state, so earlier tabs are not restored.
            SharedInstance.getInstance().saveTabInstanceState(this, null);
        }

        // Suggestions are reset whether or not any of the settings above caused a clear.
        TabActivity.resetAutoSuggestions();

    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
