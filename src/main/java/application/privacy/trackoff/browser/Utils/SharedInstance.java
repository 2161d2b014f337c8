/*
 * Keeps browser state for the whole process in one singleton that is created when the class loads,
 * and reads and writes user settings in SharedPreferences, split between the private "appprefs"
 * file and the default preference file. In-memory fields (boolean flags, URLs, a tab listener, a
 * contact list) last only as long as the process and are never saved. Tab state is stored as a
 * JSON array string and read back from it. A Timer-driven chain runs HistoryCleanUpTask, which
 * calls getTimeFromPreferencesToDelete to schedule its own next run from the "clear_data" choice
 * and to trim stored history, then posts cache, cookie and notification work to myHandler.
 * stopHistoryCleanTimer breaks the chain until startTimerForHistoryClean is called again.
 */
package application.privacy.trackoff.browser.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryClean;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.helpAndFeedback.ContactSupportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for holding ourInstance
 */

public class SharedInstance {

    private static final String TAG = "SharedInstance";
    /**
     * Built during class initialization, which the JVM runs once under its own lock, so
     * getInstance never returns null and needs no synchronization.
     */
    private static SharedInstance ourInstance = new SharedInstance();
    private String currentUrl;
    private TabUtilitiesListener tabUtilitiesListener;
    private boolean urlHTMLProcessed;
    private ArrayList<ContactSupportModel> contactSupportList;
    private CustomWebView customWebView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds ourInstance, which is
     * the thread that first loads this class; on a thread without a looper this constructor throws
     * and class loading fails. HistoryCleanUpTask posts its WebView and cookie work here so that
     * it runs off the Timer thread.
     */
    private final Handler myHandler = new Handler();

    public static SharedInstance getInstance() {
        return ourInstance;
    }

    /**
     * Private, so getInstance is the only way to reach the shared state.
     */
    private SharedInstance() {
    }

    /**
     * These flags are held in memory only, start false, and are lost when the process restarts;
     * within this class they are only read and written through their getters and setters.
     */
    private boolean userAgentFound = false, pluginFound = false;
    private boolean widthFound = false, heightFound = false, depthFound = false;
    private boolean getTimezonOffsetFound = false, languageFound = false, geolocationFound = false;
    private boolean platformFound = false, appVersionFound = false;
    /**
     * These two start as empty strings, but currentUrl starts as null, so code reading
     * getCurrentUrl must handle null.
     */
    private String lastUrl = "", currentSearchURL = "";

    public boolean isUserAgentFound() {
        return userAgentFound;
    }

    public void setUserAgentFound(boolean userAgentFound) {
        this.userAgentFound = userAgentFound;
    }

    public boolean isPluginFound() {
        return pluginFound;
    }

    public void setPluginFound(boolean pluginFound) {
        this.pluginFound = pluginFound;
    }

    public boolean isAppVersionFound() {
        return appVersionFound;
    }

    public void setAppVersionFound(boolean appVersionFound) {
        this.appVersionFound = appVersionFound;
    }

    public boolean isPlatformFound() {
        return platformFound;
    }

    public void setPlatformFound(boolean platformFound) {
        this.platformFound = platformFound;
    }

    public boolean isGeolocationFound() {
        return geolocationFound;
    }

    public void setGeolocationFound(boolean geolocationFound) {
        this.geolocationFound = geolocationFound;
    }

    public boolean isLanguageFound() {
        return languageFound;
    }

    public void setLanguageFound(boolean languageFound) {
        this.languageFound = languageFound;
    }

    public boolean isGetTimezonOffsetFound() {
        return getTimezonOffsetFound;
    }

    public void setGetTimezonOffsetFound(boolean getTimezonOffsetFound) {
        this.getTimezonOffsetFound = getTimezonOffsetFound;
    }

    public boolean isDepthFound() {
        return depthFound;
    }

    public void setDepthFound(boolean depthFound) {
        this.depthFound = depthFound;
    }

    public boolean isHeightFound() {
        return heightFound;
    }

    public void setHeightFound(boolean heightFound) {
        this.heightFound = heightFound;
    }

    public boolean isWidthFound() {
        return widthFound;
    }

    public void setWidthFound(boolean widthFound) {
        this.widthFound = widthFound;
    }

    public String getLastUrl() {
        return lastUrl;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentSearchURL() {
        return currentSearchURL;
    }

    public void setCurrentSearchURL(String currentSearchURL) {
        this.currentSearchURL = currentSearchURL;
    }

    public TabUtilitiesListener getTabUtilitiesListener() {
        return tabUtilitiesListener;
    }

    public void setTabUtilitiesListener(TabUtilitiesListener tabUtilitiesListener) {
        this.tabUtilitiesListener = tabUtilitiesListener;
    }

    public void saveHomePageUrlInSharedPreference(Context context, String url) {

        // Every "appprefs" accessor opens this same named file, so a key written here is visible
        // only to readers of "appprefs", not of the default preference file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Home_Url", url);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after sees the new value.
        editor.apply();
    }

    public String getCurrentHomePageUrlFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        // Returns null until a home page has been saved; resetPreferences is one place in this
        // class that writes a value.
        return sharedPreferences.getString("Home_Url", null);
    }

    public void saveDoNotTrackPropertyInSharedPrefernce(Context context, boolean dntStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("DNT", dntStatus);
        editor.apply();
    }

    /**
     * The boolean argument is only the fallback returned when "DNT" has never been stored; it does
     * not change the stored value.
     */
    public boolean getDoNotTrackPropertyFromPreferences(Context context, boolean dntStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("DNT", dntStatus);
    }

    public void saveDigitalFingerPrintStatusInSharedPrefernce(Context context, boolean fingerPrintStatus){
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("finger_print_status", fingerPrintStatus);
        editor.apply();
    }


    /**
     * As with the other getters here, the argument is returned only when "finger_print_status" is
     * absent.
     */
    public boolean getDigitalFingerPrintStatusFromPreferences(Context context, boolean fingerPrintStatus){
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("finger_print_status", fingerPrintStatus);
    }

    public void saveTrackingAttemptStatusInSharedPreference(Context context, boolean trackingAttemptStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("tracking_attempt_settings", trackingAttemptStatus);
        editor.apply();
    }

    /**
     * Returns the caller's fallback until saveTrackingAttemptStatusInSharedPreference or
     * resetPreferences has written the key.
     */
    public boolean getTrackingAttemptStatusFromPreferences(Context context, boolean trackingAttemptStatus) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("tracking_attempt_settings", trackingAttemptStatus);
    }

    public void saveTabInstanceState(Context context, HashMap<Integer, String> tabInstanceList) {
        // Storing tab instances as json string in shared preferences
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        if (tabInstanceList != null) {
            for (Integer tabCount : tabInstanceList.keySet()) {
                jsonObject = new JSONObject();
                // A JSONException skips only the current entry; the loop goes on and the other
                // tabs are still saved.
                try {
                    jsonObject.put("tab_index", tabCount);
                    jsonObject.put("Tab_Url", tabInstanceList.get(tabCount));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            context.getSharedPreferences("appprefs",
                    Context.MODE_PRIVATE).edit().putString("tab_instance_state", jsonArray.toString()).apply();
        } else
            context.getSharedPreferences("appprefs",
                    Context.MODE_PRIVATE).edit().putString("tab_instance_state", "").apply();
    }

    public HashMap<Integer, String> getTabInstanceState(Context context) {
        // Restoring tab instances from the json string in shared preferences
        HashMap<Integer, String> tabInstanceList = new HashMap<>();
        String tabInstanceStateString = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE).getString("tab_instance_state", String.valueOf(0));
        try {
            if (tabInstanceStateString != null && tabInstanceStateString.trim().length() > 0) {
                JSONArray jsonArray = new JSONArray(tabInstanceStateString);
                // If an entry lacks a field, the exception ends the loop and the map keeps the
                // entries parsed before it; a repeated tab_index keeps the later URL.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    tabInstanceList.put(jsonObject.getInt("tab_index"),
                            jsonObject.getString("Tab_Url"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tabInstanceList;
    }

    public boolean isUrlHTMLProcessed() {
        return urlHTMLProcessed;
    }

    public void setUrlHTMLProcessed(boolean urlHTMLProcessed) {
        this.urlHTMLProcessed = urlHTMLProcessed;
    }

    public void saveRequestDesktopPrefs(Context context, boolean requestDesktop) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Request desktop site", requestDesktop);
        editor.apply();
    }

    public boolean getRequestDesktopPrefs(Context context, boolean requestDesktop) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs",
                Context.MODE_PRIVATE);
        // The argument is the fallback for an absent key, so a fresh install gets whatever the
        // caller passes.
        return sharedPreferences.getBoolean("Request desktop site", requestDesktop);
    }

    public void setLocationEnabled(Context context, Boolean isEnabled) {

        // The settings from here on use the default preference file, not "appprefs", so anything
        // reading them must open the default file too.
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // isEnabled is a Boolean that is unboxed for putBoolean, so passing null throws
        // NullPointerException.
        editor.putBoolean("location_access_settings", isEnabled);
        editor.apply();

    }

    public void setClearCacheOnExitEnabled(Context context, Boolean isEnabled) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("clear_cache_exit_settings", isEnabled);
        editor.apply();

    }

    public void setClearCookiesOnExitEnabled(Context context, Boolean isEnabled) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("clear_cookies_exit_settings", isEnabled);
        editor.apply();

    }

    public void setWebStorageOnExitEnabled(Context context, Boolean isEnabled) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("clear_web_storage_exit_settings", isEnabled);
        editor.apply();

    }

    public void setClearHistoryOnExitEnabled(Context context, Boolean isEnabled) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("clear_history_exit_settings", isEnabled);
        editor.apply();

    }

    public void setClearDataOnTimerEnabled(Context context, String choice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The choice is stored as a string and later parsed with Integer.parseInt in
        // getTimeFromPreferencesToDelete, so it must hold a decimal integer; any other text makes
        // that parse throw NumberFormatException.
        editor.putString("clear_data", choice);
        editor.apply();

    }

    public String getClearDataOnTimerChoice(Context context, String choice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The fallback matters for the timer: getTimeFromPreferencesToDelete passes "0", which
        // gives the 15-minute interval when nothing is stored.
        return sharedPreferences.getString("clear_data", choice);


    }

    public void setBlockThirdPartyCookiesEnabled(Context context, Boolean isEnabled) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("block_cookies_settings", isEnabled);
        editor.apply();

    }

    public int getUserAgentChoice(Context context, int defaultChoice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Stored as an int, unlike the search engine and text choices, which are stored as
        // strings, so writers must use the matching put method or getInt throws
        // ClassCastException.
        return sharedPreferences.getInt("user_agent", defaultChoice);


    }

    public void setUserAgentChoice(Context context, int choice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("user_agent", choice);
        editor.apply();

    }

    public ArrayList<ContactSupportModel> getContactSupportList() {
        return contactSupportList;
    }

    public void setContactSupportList(ArrayList<ContactSupportModel> contactSupportList) {
        this.contactSupportList = contactSupportList;
    }

    public String getWebTextChoice(Context context, String defaultChoice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The key name comes from a string resource, so any preference screen bound to the same
        // resource key shares this value.
        return sharedPreferences.getString(context.getString(R.string.web_text_key),
                defaultChoice);
    }

    public void setWebTextChoice(Context context, String choice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.web_text_key), choice);
        editor.apply();

    }

    public String getSearchEngineChoice(Context context, String defaultChoice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Stored as a string under a resource key; resetPreferences writes "0" here.
        return sharedPreferences.getString(context.getString(R.string.sp_search_engine),
                defaultChoice);


    }

    public void setSearchEngineChoice(Context context, String choice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.sp_search_engine), choice);
        editor.apply();

    }

    public boolean getRestoreDefaultSettings(Context context, boolean defaultChoice) {

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // This class has no matching setter; the value is only read, under the key named by
        // restore_default_key.
        return sharedPreferences.getBoolean(context.getString(R.string.restore_default_key),
                defaultChoice);


    }

    public void saveFirstTimeInBrowserPreference(Context context, Boolean isFirstTime) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("FIRST_TIME_KEY", isFirstTime);
        editor.apply();
    }

    public boolean getFirstTimeInBrowserPreference(Context context, boolean defaultChoice) {

        // FIRST_TIME_KEY lives in "appprefs" and is not touched by resetPreferences, so resetting
        // settings does not change it.
        SharedPreferences sharedPreferences = context.getSharedPreferences("appprefs", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("FIRST_TIME_KEY", defaultChoice);
    }

    public void resetPreferences(Context context) {
        // Writes fixed values to both preference files; each call uses its own key and apply, so
        // the order of the calls does not matter. Tab state and the first-time flag are left as
        // they are, and the last call sets "clear_data" to "0", which maps to the 15-minute
        // clean-up interval.
        saveHomePageUrlInSharedPreference(context, "https://browser-home.example/duckduck.html");
        setSearchEngineChoice(context,"0");
        setWebTextChoice(context,"2");
        setUserAgentChoice(context,0);
        saveRequestDesktopPrefs(context,false);
        saveDigitalFingerPrintStatusInSharedPrefernce(context,true);
        saveTrackingAttemptStatusInSharedPreference(context,true);
        setLocationEnabled(context,false);
        setBlockThirdPartyCookiesEnabled(context,true);
        saveDoNotTrackPropertyInSharedPrefernce(context,true);
        setClearCacheOnExitEnabled(context,true);
        setClearCookiesOnExitEnabled(context,true);
        setWebStorageOnExitEnabled(context,true);
        setClearHistoryOnExitEnabled(context,true);
        setClearDataOnTimerEnabled(context,"0");
    }

    /**
     * Built with the singleton; a new Timer starts its own background thread that is not a daemon,
     * on which scheduled HistoryCleanUpTask runs execute.
     */
    private Timer historyCleanUpTimer = new Timer();

    public void startTimerForHistoryClean(Context context) {
        // The field is null only after stopHistoryCleanTimer, so a new Timer is made only when the
        // old one was cancelled; a cancelled Timer cannot accept schedule calls.
        if (historyCleanUpTimer == null) {
            historyCleanUpTimer = new Timer();
        }
        HistoryCleanUpTask historyCleanUpTask = new HistoryCleanUpTask(context);
        // Calls run directly instead of scheduling it, so the first pass (scheduling the next run,
        // trimming, posting to myHandler) happens at once on the caller's thread; later passes run
        // on the Timer thread.
        historyCleanUpTask.run();
    }

    /**
     * After cancel the field is null until startTimerForHistoryClean makes a new timer, so
     * getTimeFromPreferencesToDelete schedules nothing meanwhile. Nulling it also keeps schedule()
     * from being called on a cancelled Timer, which would throw IllegalStateException.
     */
    public void stopHistoryCleanTimer() {
        // Guarded so that stopping twice is harmless.
        if (historyCleanUpTimer != null) {
            Log.i(TAG, "Timer - HistoryCleanUpTimer cancelled");
            historyCleanUpTimer.cancel();
            historyCleanUpTimer = null;
        }
    }

    private boolean intentFromAboutPrefsFragment = false;

    public boolean isIntentFromAboutPrefsFragment() {
        return intentFromAboutPrefsFragment;
    }

    public void setIntentFromAboutPrefsFragment(boolean intentFromAboutPrefsFragment) {
        this.intentFromAboutPrefsFragment = intentFromAboutPrefsFragment;
    }

    /*
     Schedules the next clean-up from the user's time choice in preferences
     and trims the stored history
     */
    public void getTimeFromPreferencesToDelete(Context context) {
        // A null timer means the chain was stopped, so the call does nothing: no next run and no
        // trimming.
        if (historyCleanUpTimer != null) {
            String timeChoice = getClearDataOnTimerChoice(context, "0");
            // Integer.parseInt throws NumberFormatException if the stored choice is not numeric.
            int choice = Integer.parseInt(timeChoice);
            // 1000 * 60 * 15 = 900,000 ms; this value stays in place for any choice other than 0
            // to 3.
            int delay = 1000 * 60 * 15; //15 minutes unless another choice is set
            boolean isValid = true;
            switch (choice) {
                case 0:
                    delay = 1000 * 60 * 15; //15 minutes
                    break;
                case 1:
                    delay = 1000 * 60 * 60; //1 hour
                    break;
                case 2:
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, well below Integer.MAX_VALUE, so the
                    // int product does not overflow.
                    delay = 1000 * 60 * 60 * 24; //24 hour
                    break;
                case 3:
                    // Choice 3 cancels and nulls the timer and skips both scheduling and trimming;
                    // the handler work that HistoryCleanUpTask.run posts afterwards still runs for
                    // this pass.
                    stopHistoryCleanTimer();
                    isValid = false;
                    break;
            }
            if (isValid) {
                // A one-shot schedule with a new task each time, because a TimerTask instance
                // cannot be scheduled twice; that task calls this method again, which makes the
                // one-shot runs repeat at the chosen interval.
                historyCleanUpTimer.schedule(new HistoryCleanUpTask(context), delay);
                HistoryModelDao historyModelDao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
                ArrayList<HistoryModel> historyList = Utilities.getSortedHistoryList((ArrayList<HistoryModel>) (historyModelDao.loadAll()));
                if (historyList != null) {
                    // Trimming starts only above five entries; with exactly six the delete loop
                    // removes nothing, but the HistoryClean event is still posted.
                    if (historyList.size() > 5) {
                        deleteHistoryExceptRecentFive(historyModelDao, historyList);
                        EventBus.getDefault().post(new HistoryClean(Constants.SUCCESS));
                    }
                }
            }
        }
    }

    /**
     * Method to delete history entries except recent five
     */
    private void deleteHistoryExceptRecentFive(HistoryModelDao historyModelDao, ArrayList<HistoryModel> historyList) {
        /*Entries from index six onwards are deleted*/
        for (int i = 6; i < historyList.size(); i++) {
            // historyList is never shrunk, so indices stay valid while rows are deleted; for a
            // list of nine, indices 6, 7 and 8 are deleted and indices 0 to 5 remain.
            deleteHistoryItemFromDB(historyModelDao, historyList, historyList.get(i));
        }
    }

    /**
     * Method to delete a history item from DB
     * Consider of heading and bifurcating the entries day wise
     */
    private void deleteHistoryItemFromDB(HistoryModelDao historyModelDao, ArrayList<HistoryModel> historyList, HistoryModel selectedHistoryItem) {
        // Deleting the item
        String deletedItemDate = Utilities.getDateFromMilliseconds(selectedHistoryItem.getHistoryVisitTime());
        if (selectedHistoryItem != null && historyModelDao != null) {
            historyModelDao.delete(selectedHistoryItem);
        }
        String dateToBeChanged = "";
        // Scans for the header entry whose date matches the deleted item and stops at the first
        // match.
        for (int i = 0; i < historyList.size(); i++) {
            // Item type 1 is the day header
            if (historyList.get(i).getHistoryItemType() == Constants.HISTORY_DATE_TYPE) {
                dateToBeChanged = Utilities.getDateFromMilliseconds(historyList.get(i).getHistoryVisitTime());
                if (deletedItemDate != null && dateToBeChanged != null) {
                    if (deletedItemDate.equals(dateToBeChanged)) {
                        // For example, a header count of 3 becomes 2 and is updated, while a count
                        // of 1 becomes 0 and the header row is deleted. The count is also changed
                        // on the in-memory object, so when the loop in
                        // deleteHistoryExceptRecentFive deletes several items from the same day,
                        // each call sees the count left by the call before.
                        int value = historyList.get(i).getCountOfRecords();
                        value--;
                        if (value == 0) {
                            historyModelDao.delete(historyList.get(i));
                            break;
                        } else {
                            historyList.get(i).setCountOfRecords(value);
                            historyModelDao.update(historyList.get(i));
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Inner rather than static so it can call getTimeFromPreferencesToDelete and use myHandler of
     * the singleton.
     */
    private class HistoryCleanUpTask extends TimerTask {
        /**
         * The task keeps this context for as long as it is scheduled, and both the trimming and
         * the handler work use it.
         */
        private Context mContext;

        public HistoryCleanUpTask(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            Log.i(TAG, "Timer - HistoryCleanUpTimer started");
            // The next run is scheduled before the handler work is posted, so an exception in that
            // work, which is caught below, does not stop the chain.
            getTimeFromPreferencesToDelete(mContext);
            // Posted to myHandler so that the WebView is created and destroyed on the handler's
            // looper thread rather than the Timer thread; this happens on every pass, including
            // one where choice 3 has just stopped the timer.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A throwaway WebView exists only so that WebUtils.clearCache has an
                        // instance to act on; it is destroyed right after, although the
                        // customWebView field still refers to it.
                        customWebView = new CustomWebView(mContext);
                        WebUtils.clearCache(customWebView);
                        customWebView.destroy();
                        WebUtils.clearCookies(mContext);
                        HistoryModelDao historyModelDao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
                        // History is reloaded here, after getTimeFromPreferencesToDelete has
                        // trimmed it, so the size check sees the trimmed list.
                        ArrayList<HistoryModel> historyList = Utilities.getSortedHistoryList((ArrayList<HistoryModel>) (historyModelDao.loadAll()));
                        if (historyList != null) {
                            if (historyList.size() > 5) {
                                NotificationUtils.remindUserBecauseDataCleared(mContext);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the cache, cookie or notification work is printed and
                        // swallowed; the next run has already been scheduled.
                        e.printStackTrace();
                    }

                }
            });
        }
    }


}
