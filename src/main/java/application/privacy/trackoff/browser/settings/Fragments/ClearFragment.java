/*
 * Runs the clear-data settings screen, which offers buttons that wipe bookmarks, history, cache,
 * cookies or web storage, checkboxes for what gets wiped on exit, and a timer for automatic
 * clearing. onCreate inflates the XML, registers this fragment as the click or change listener on
 * each preference, restores the checkbox and timer state, and obtains GreenDao DAOs for the
 * database wipes. onPreferenceClick routes clicks by preference key. Bookmarks, history and
 * cookies ask for confirmation first, while cache and web storage are cleared at once. Choices are
 * mirrored into the SharedInstance singleton, and database wipes are reported to the host
 * ClearActivity.
 */
package application.privacy.trackoff.browser.settings.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.WebUtils;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.settings.Activity.ClearActivity;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

public class ClearFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final String TAG = "clearFragment";

    private static final String SETTINGS_CACHE_EXIT = "clear_cache_exit_settings";
    private static final String SETTINGS_COOKIE_EXIT = "clear_cookies_exit_settings";
    private static final String SETTINGS_WEBSTORAGE_EXIT = "clear_web_storage_exit_settings";
    private static final String SETTINGS_HISTORY_EXIT = "clear_history_exit_settings";
    private static final String SETTINGS_CLEARBOOKMARKS = "clear_bookmarks_settings";
    private static final String SETTINGS_CLEARHISTORY = "clear_history_settings";
    private static final String SETTINGS_CLEARCACHE = "clear_cache_settings";
    private static final String SETTINGS_CLEARCOOKIES = "clear_cookies_settings";
    private static final String SETTINGS_CLEARWEBSTORAGE = "clear_webstorage_settings";
    private static final String SETTINGS_CLEAR_DATA = "clear_data";

    private Activity mActivity;
    private HistoryModelDao historyDao;
    /**
     * Obtained from the application object in onCreate; both DAOs below come from this session.
     */
    private DaoSession daoSession;  // GreenDao base object
    private BookmarkDao bookmarkDao;
    private Preference clearBrowserData;
    /**
     * Its layout is swapped for a highlighted one when the host asks for the clear-data setting to
     * be emphasised.
     */
    private PreferenceCategory timerDataCategory;
    /**
     * Timer option index: 0 default, 1 hourly, 2 daily, 3 off, matching the order of the dialog's
     * choice array.
     */
    private int timerChoice;
    /**
     * Optional bundle from the host. It is read only inside initPrefs during onCreate, so
     * setIntentExtra must be called before the fragment is created for the highlight to take
     * effect.
     */
    private Bundle intentExtra;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.clear_preferences);
        mActivity = getActivity();
        // Runs before the DAOs are assigned below; this works because the DAOs are used only
        // later, in click handlers.
        initPrefs();
        // for database
        daoSession = TrackOffApplication.getInstance().getDaoSession();
        bookmarkDao = daoSession.getBookmarkDao();
        historyDao = daoSession.getHistoryModelDao();
    }

    private void initPrefs() {
        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        Preference clearBookmarks = findPreference(SETTINGS_CLEARBOOKMARKS);
        Preference clearHistory = findPreference(SETTINGS_CLEARHISTORY);
        Preference clearCache = findPreference(SETTINGS_CLEARCACHE);
        Preference clearCookies = findPreference(SETTINGS_CLEARCOOKIES);
        Preference clearWebStorage = findPreference(SETTINGS_CLEARWEBSTORAGE);
        clearBrowserData = findPreference(SETTINGS_CLEAR_DATA);

        CheckBoxPreference cacheExit = (CheckBoxPreference) findPreference(SETTINGS_CACHE_EXIT);
        CheckBoxPreference cookiesExit = (CheckBoxPreference) findPreference(SETTINGS_COOKIE_EXIT);
        CheckBoxPreference webStorageExit = (CheckBoxPreference) findPreference(SETTINGS_WEBSTORAGE_EXIT);
        CheckBoxPreference historyExit = (CheckBoxPreference) findPreference(SETTINGS_HISTORY_EXIT);

        timerDataCategory = (PreferenceCategory) findPreference("clear_timer_category_key");

        clearBookmarks.setOnPreferenceClickListener(this);
        clearHistory.setOnPreferenceClickListener(this);
        clearCache.setOnPreferenceClickListener(this);
        clearCookies.setOnPreferenceClickListener(this);
        clearWebStorage.setOnPreferenceClickListener(this);
        clearBrowserData.setOnPreferenceClickListener(this);

        cacheExit.setOnPreferenceChangeListener(this);
        cookiesExit.setOnPreferenceChangeListener(this);
        webStorageExit.setOnPreferenceChangeListener(this);
        historyExit.setOnPreferenceChangeListener(this);

        // A missing key counts as checked, so each clear-on-exit option starts enabled until the
        // user unchecks it.
        cacheExit.setChecked(prefs.getBoolean(SETTINGS_CACHE_EXIT, true));
        cookiesExit.setChecked(prefs.getBoolean(SETTINGS_COOKIE_EXIT, true));
        webStorageExit.setChecked(prefs.getBoolean(SETTINGS_WEBSTORAGE_EXIT, true));
        historyExit.setChecked(prefs.getBoolean(SETTINGS_HISTORY_EXIT, true));

        // The stored choice is kept as a string and parsed here; "0" is the fallback when nothing
        // has been saved.
        timerChoice =  Integer.parseInt(SharedInstance.getInstance().getClearDataOnTimerChoice(getActivity(), "0"));
        setClearTimerChoice(timerChoice);

        if (intentExtra != null) {
            String highlightLabel= intentExtra.getString(Constants.HIGHLIGHT_SETTING);
            highlightSettingBasedOnLabel(highlightLabel);
        }
    }

    private void highlightSettingBasedOnLabel(String highlightLabel) {
        // The label is compared ignoring case, and any label other than the clear-browser-data one
        // leaves the layout untouched.
        if (highlightLabel.equalsIgnoreCase(Constants.HIGHLIGHT_CLEAR_BROWSER_DATA_SETTING)) {
            timerDataCategory.setLayoutResource(R.layout.clear_browser_data_setting_highlight);
        }
    }

    private void setClearTimerChoice(int timerChoice) {
        // Each known index sets the matching summary and writes that same index back to
        // SharedInstance.
        if (timerChoice == 0)   {
            clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_default));
            SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "0");
        } else if (timerChoice == 1) {
            clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_hour));
            SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "1");
        } else if (timerChoice == 2) {
            clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_day));
            SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "2");
        } else if (timerChoice == 3) {
            clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_turn_off));
            SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "3");
        } else {
            clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_default));
            SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "0");
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning true marks the click as handled; keys not listed here return false and get the
        // framework's default handling.
        switch (preference.getKey()) {
            case SETTINGS_CLEARBOOKMARKS:
                clearBookmarksDialog();
                return true;
            case SETTINGS_CLEARHISTORY:
                clearHistoryDialog();
                return true;
            case SETTINGS_CLEARCACHE:
                clearCache();
                return true;
            case SETTINGS_CLEARCOOKIES:
                clearCookiesDialog();
                return true;
            case SETTINGS_CLEARWEBSTORAGE:
                clearWebStorage();
                return true;
            case SETTINGS_CLEAR_DATA:
                clearTimerDialog();
                return true;
            default:
                return false;
        }
    }

    private void clearTimerDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.clear_browser_data_title));

        // Re-read on each open so the list preselects whatever is currently stored, including a
        // change made in an earlier dialog.
        timerChoice =  Integer.parseInt(SharedInstance.getInstance().getClearDataOnTimerChoice(getActivity(), "0"));
        alertDialogBuilder.setSingleChoiceItems(R.array.setting_entries_clear_timer_choice, timerChoice,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The choice is saved as soon as a row is tapped, so the OK button below
                        // only closes the dialog and has nothing left to save.
                        SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), String.valueOf(i));
                        switch (i) {
                            // default (i == 0)
                            case 0:
                                clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_default));
                                SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "0");
                                break;
                            // hourly (i == 1)
                            case 1:
                                clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_hour));
                                SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "1");
                                break;
                            // daily (i == 2)
                            case 2:
                                clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_day));
                                SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "2");
                                break;
                            // turned off (i == 3)
                            case 3:
                                clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_turn_off));
                                SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "3");
                                // Only the "off" option also shows a notice, on top of the summary
                                // change.
                                Toast.makeText(getActivity(), getResources().getString(R.string.clear_settings_timer_off_message), Toast.LENGTH_LONG).show();
                                break;
                            // default
                            default:
                                clearBrowserData.setSummary(getResources().getString(R.string.setting_summary_clear_timer_default));
                                SharedInstance.getInstance().setClearDataOnTimerEnabled(getActivity(), "0");
                                break;
                        }
                    }
                });
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), null).show();
    }

    private void clearBookmarksDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(getResources().getString(R.string.title_clear_bookmarks))
                .setMessage(getResources().getString(R.string.dialog_bookmarks))
                .setPositiveButton(getResources().getString(R.string.action_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // deleteAll removes every bookmark row. The cast on the next line
                                // requires the host to be a ClearActivity, and setDBChange tells
                                // it that the stored data has changed.
                                if (bookmarkDao != null) bookmarkDao.deleteAll();
                                ((ClearActivity) mActivity).setDBChange(true);
                                Toast.makeText(mActivity, getResources().getString(R.string.bookmarks_cleared), Toast.LENGTH_LONG).show();
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_no), null);
        alertDialogBuilder.create().show();
    }

    private void clearHistoryDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(getResources().getString(R.string.title_clear_history))
                .setMessage(getResources().getString(R.string.dialog_history))
                .setPositiveButton(getResources().getString(R.string.action_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same sequence as the bookmark wipe, but against the history
                                // table.
                                if (historyDao != null) historyDao.deleteAll();
                                ((ClearActivity) mActivity).setDBChange(true);
                                Toast.makeText(mActivity, getResources().getString(R.string.history_cleared), Toast.LENGTH_LONG).show();
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_no), null);
        alertDialogBuilder.create().show();
    }

    private void clearCache() {
        // A temporary WebView is created only to call clearCache(true); that call clears the app's
        // shared WebView cache, disk files included. The view is destroyed right after so it does
        // not linger.
        CustomWebView webView = new CustomWebView(mActivity);
        webView.clearCache(true);
        webView.destroy();
        Toast.makeText(mActivity, getResources().getString(R.string.cache_cleared), Toast.LENGTH_LONG).show();
    }

    private void clearCookiesDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setTitle(getResources().getString(R.string.title_clear_cookies))
                .setMessage(getResources().getString(R.string.dialog_cookies))
                .setPositiveButton(getResources().getString(R.string.action_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unlike the cache and web-storage wipes, cookies are removed only
                                // after the user confirms.
                                WebUtils.clearCookies(mActivity);
                                Toast.makeText(mActivity, getResources().getString(R.string.cookies_cleared), Toast.LENGTH_LONG).show();
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_no), null);
        alertDialogBuilder.create().show();
    }

    private void clearWebStorage() {
        // Runs without confirmation and works with no activity reference.
        WebUtils.clearWebStorage();
        Toast.makeText(mActivity, getResources().getString(R.string.web_storage_cleared), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each exit checkbox delivers its new state as a Boolean, which is copied into
        // SharedInstance. Returning true lets the checkbox save and show the new value; false
        // would reject the change.
        switch (preference.getKey()) {
            case SETTINGS_CACHE_EXIT:
                SharedInstance.getInstance().setClearCacheOnExitEnabled(mActivity, (Boolean) newValue);
                return true;
            case SETTINGS_COOKIE_EXIT:
                SharedInstance.getInstance().setClearCookiesOnExitEnabled(mActivity, (Boolean) newValue);
                return true;
            case SETTINGS_WEBSTORAGE_EXIT:
                SharedInstance.getInstance().setWebStorageOnExitEnabled(mActivity, (Boolean) newValue);
                return true;
            case SETTINGS_HISTORY_EXIT:
                SharedInstance.getInstance().setClearHistoryOnExitEnabled(mActivity, (Boolean) newValue);
                return true;
            default:
                return false;
        }
    }

    /**
     * Has an effect only if called before onCreate, because initPrefs is the only reader of this
     * bundle.
     */
    public void setIntentExtra(Bundle intentExtra) {
        this.intentExtra = intentExtra;
    }
}
