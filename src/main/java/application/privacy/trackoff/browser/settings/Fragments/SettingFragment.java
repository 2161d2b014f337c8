/*
 * Shows and edits the browser's settings screen, loading preferences from XML and keeping the
 * `SharedInstance` storage, the summaries and the switches in step with each other. `onCreate`
 * builds the screen, then `initPrefs` finds each preference, attaches this fragment as the click
 * and change listener, and fills checkboxes and summaries from stored values. Clicks open
 * single-choice, reset or home-page dialogs that write new values straight to storage and refresh
 * the matching summary. While the fragment is resumed, shared-preference changes are mirrored into
 * storage and raise the `spChange` and `dbChange` flags, which the host can read through the
 * public getters. `setIntentExtra` and `setTabUtilsListener` must be called before the code that
 * reads them runs.
 */
package application.privacy.trackoff.browser.settings.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScriptDao;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.bookmarks.DaoSession;
import application.privacy.trackoff.browser.settings.Activity.AboutActivity;
import application.privacy.trackoff.browser.settings.Activity.ClearActivity;

public class SettingFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final String RESTORE_DEFAULT_SETTINGS = "reset_settings";
    private static final String USER_AGENT_SETTINGS = "user_agent";
    private static final String WEB_TEXT_SETTING = "web_text_settings";
    private static final String SEARCH_ENGINE_SETTING = "search_engine_setting";

    /**
     * Static, so one listener is shared by every instance of this fragment;
     * `onSharedPreferenceChanged` calls it without a null check when the fingerprint switch
     * changes, so it must be set first.
     */
    private static TabUtilitiesListener tabUtilsListener;

    private static final String LOCATION_ACCESS_SETTINGS = "location_access_settings";
    private static final String BLOCK_THIRD_PARTY_COOKIES = "block_cookies_settings";

    private CheckBoxPreference locationAccess, blockCookies;
    private Preference searchEngine, userAgent, restoreDefault, textScaling, homePage;
    private SharedPreferences sp;

    private TrackingJSScriptDao scriptDao;
    private DaoSession daoSession;
    private Bundle intentExtra;

    /**
     * Holds the last home-page URL shown as the summary; `setHomePagePreference` overwrites it
     * each time.
     */
    private String summary;

    /**
     * Set to true on any shared-preference change seen while resumed, including keys this fragment
     * does not act on; nothing here resets it.
     */
    private boolean spChange = false;
    /**
     * Set to true only after turning off the tracking-attempt switch deletes all stored tracking
     * scripts; the host clears it with `setDBChange`.
     */
    private boolean dbChange = false;

    private SwitchPreference donotTrack;
    private SwitchPreference fingerprintDetection;
    private SwitchPreference trackingAttempt;

    /**
     * Indexes of the selected rows in the search-engine, text-size and user-agent dialogs, re-read
     * from storage each time a dialog opens.
     */
    private int mSearchEngineChoice;
    private int mWebTextChoice;
    private int mAgentChoice;
    private PreferenceCategory privacyTitle;


    private boolean mResetSettingsChoice;

    /**
     * Lets the host tell whether any setting changed during this visit.
     */
    public boolean isSPChange() {
        return spChange;
    }

    /**
     * Lets the host tell whether the tracking-script table was emptied.
     */
    public boolean isDBChange() {
        return dbChange;
    }

    public void setDBChange(boolean val) {
        dbChange = val;
    }


    public static void setTabUtilsListener(TabUtilitiesListener listener) {
        tabUtilsListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before `setHomePagePreference` and `initPrefs`, because both
        // look preferences up by key and would get null otherwise.
        addPreferencesFromResource(R.xml.preference_settings);
        setHomePagePreference();
        initPrefs();

    }

    /**
     * Also runs again after a restore-defaults, so every lookup and listener here must stay safe
     * to repeat.
     */
    private void initPrefs() {
        // Kept in a field so `onResume` can register the change listener on the same preferences
        // object.
        sp = getPreferenceScreen().getSharedPreferences();

        locationAccess = (CheckBoxPreference) findPreference(LOCATION_ACCESS_SETTINGS);
        blockCookies = (CheckBoxPreference) findPreference(BLOCK_THIRD_PARTY_COOKIES);
        searchEngine = findPreference(SEARCH_ENGINE_SETTING);
        userAgent = findPreference(USER_AGENT_SETTINGS);
        restoreDefault = findPreference(RESTORE_DEFAULT_SETTINGS);
        textScaling = findPreference(WEB_TEXT_SETTING);


        // Only the two checkboxes send value changes to `onPreferenceChange`; the other four send
        // clicks to `onPreferenceClick`.
        locationAccess.setOnPreferenceChangeListener(this);
        blockCookies.setOnPreferenceChangeListener(this);
        searchEngine.setOnPreferenceClickListener(this);
        userAgent.setOnPreferenceClickListener(this);
        restoreDefault.setOnPreferenceClickListener(this);
        textScaling.setOnPreferenceClickListener(this);


        locationAccess.setChecked(sp.getBoolean(LOCATION_ACCESS_SETTINGS, false));
        // Cookie blocking defaults to on and location access to off when no value is stored yet.
        blockCookies.setChecked(sp.getBoolean(BLOCK_THIRD_PARTY_COOKIES, true));

        donotTrack = (SwitchPreference) findPreference(getString(R.string.donot_track_key));
        fingerprintDetection = (SwitchPreference) findPreference(getString(R.string.fingerprint_key));
        trackingAttempt = (SwitchPreference) findPreference(getString(R.string.tracking_attempt_key));
        privacyTitle = (PreferenceCategory) findPreference("privacy_title");
        checkSwitchCompatStatus();


        // A stored search-engine value that is not a number is only logged, so the index keeps its
        // previous value and no summary is set.
        try {
            mSearchEngineChoice = Integer.parseInt(SharedInstance.getInstance().getSearchEngineChoice(getActivity(), "0"));
            setSearchEngineChoice(mSearchEngineChoice);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        mAgentChoice = SharedInstance.getInstance().getUserAgentChoice(getActivity(), 0);
        // Each `set...Choice` call both sets the summary and writes the value back, so a value
        // outside the known range is stored again as its default.
        setUserAgentChoice(mAgentChoice);
        mWebTextChoice = Integer.parseInt(SharedInstance.getInstance().getWebTextChoice(getActivity(), "2"));
        setWebTextSizeChoice(mWebTextChoice);

        // The cookie checkbox is greyed out below API 21 but still shows its stored state.
        blockCookies.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);

        // `intentExtra` is read here, so `setIntentExtra` must be called before the fragment is
        // created for the highlight to apply.
        if (intentExtra != null) {
            String highlightSetting = intentExtra.getString(Constants.HIGHLIGHT_SETTING);
            highlightSettingBasedOnLabel(highlightSetting);
        }
    }

    /**
     * The label argument is not consulted: any non-null extras bundle switches the privacy
     * category to the highlighted title layout.
     */
    private void highlightSettingBasedOnLabel(String label) {
        privacyTitle.setLayoutResource(R.layout.privacy_settings_title_highlight);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in `onPause`, so changes made while the screen
        // is hidden do not set the flags or trigger side effects.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Maps a text-size index (0 smallest to 4 largest) to its summary and stores it as a string;
     * any other index, such as 7, is shown and saved as "2".
     */
    private void setWebTextSizeChoice(int choice) {

        switch (choice) {
            case 0: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_smallest));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "0");
            }
            break;
            case 1: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_smaller));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "1");
            }
            break;
            case 2: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_normal));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "2");
            }
            break;
            case 3: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_larger));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "3");
            }
            break;
            case 4: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_largest));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "4");
            }
            break;
            default: {

                textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_normal));

                SharedInstance.getInstance().setWebTextChoice(getActivity(), "2");
            }
            break;
        }

    }


    /**
     * Index 0 clears the request-desktop flag and 1 sets it; any other index changes neither the
     * summary nor the flag.
     */
    private void setUserAgentChoice(int choice) {

        switch (choice) {

            case 0: {

                userAgent.setSummary(getResources().getString(R.string.setting_summary_user_agent_default));

                SharedInstance.getInstance().saveRequestDesktopPrefs(getActivity(), false);
            }
            break;
            case 1: {

                userAgent.setSummary(getResources().getString(R.string.setting_summary_user_agent_desktop));

                SharedInstance.getInstance().saveRequestDesktopPrefs(getActivity(), true);
            }
            break;

        }

    }


    /**
     * Index 0, 1 or 2 sets that engine's summary and stores the index as a string; any other value
     * falls back to "0".
     */
    private void setSearchEngineChoice(int choice) {

        switch (choice) {

            //user searches via duckduck go
            case 0: {

                searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_duckduckgo));

                SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "0");

            }
            break;

            //user searches via google
            case 1: {

                searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_google));

                SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "1");

            }
            break;

            //user searches via bing
            case 2: {

                searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_bing));

                SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "2");
            }
            break;
            //duckduck go by default
            default: {

                searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_duckduckgo));

                SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "0");

            }
            break;
        }

    }

    private void setHomePagePreference() {

        // The home-page preference is found by its string-resource key, unlike the others, which
        // use the constants above.
        homePage = findPreference(getString(R.string.home_page_key));

        summary = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(getActivity());

        homePage.setSummary(summary);

    }

    /**
     * Each of the three privacy switches defaults to checked when no value is stored, and its
     * state is copied from `SharedInstance` storage.
     */
    private void checkSwitchCompatStatus() {
        if (SharedInstance.getInstance().getDoNotTrackPropertyFromPreferences(getActivity(), true) == true) {
            donotTrack.setChecked(true);

        } else {
            donotTrack.setChecked(false);
        }

        if (SharedInstance.getInstance().getDigitalFingerPrintStatusFromPreferences(getActivity(), true) == true) {
            fingerprintDetection.setChecked(true);

        } else {
            fingerprintDetection.setChecked(false);

        }

        if (SharedInstance.getInstance().getTrackingAttemptStatusFromPreferences(getActivity(), true) == true) {
            trackingAttempt.setChecked(true);

        } else {
            trackingAttempt.setChecked(false);

        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Returning true marks the click as handled; the keys come from the constants that
        // `initPrefs` registered.
        final String key = preference.getKey();

        switch (key) {

            case RESTORE_DEFAULT_SETTINGS:
                restoreDefaultDialog();
                return true;
            case USER_AGENT_SETTINGS:
                userAgentDialog();
                return true;
            case WEB_TEXT_SETTING:
                webTextDialog();
                return true;
            case SEARCH_ENGINE_SETTING:
                searchEngineDialog();
                return true;

        }
        // Reached only for preferences this fragment did not register; returning false lets normal
        // click handling continue.
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Matches rows by title resource instead of key, so renaming a title string changes which
        // branch runs.
        final int title = preference.getTitleRes();

        if(title==R.string.clear_controls_title)
        {
            Intent intent = new Intent(getActivity(), ClearActivity.class);
            // Started through the activity with request code 260, so the result goes to the
            // activity's `onActivityResult`, not to this fragment.
            getActivity().startActivityForResult(intent, 260);
            getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        }
        else if(title==R.string.about_title)
        {
            Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
            // Clear-top reuses an existing about screen already on the back stack instead of
            // stacking a second one.
            aboutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(aboutIntent);
            getActivity().overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
        }

        else if (title == R.string.home_page_title) {

            handleHomePageEdit();

        }

        // Always delegates afterwards, so the default tree-click handling still runs for the rows
        // handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Set before the key checks, so even changes to keys not handled below mark the settings
        // as changed.
        spChange = true;

        if (key.equals(getString(R.string.donot_track_key))) {
            // Reads the switch's own checked state rather than the passed `SharedPreferences`,
            // then copies it into `SharedInstance` storage.
            if (donotTrack.isChecked()) {
                SharedInstance.getInstance().saveDoNotTrackPropertyInSharedPrefernce(getActivity(), true);


            } else
                SharedInstance.getInstance().saveDoNotTrackPropertyInSharedPrefernce(getActivity(), false);

        } else if (key.equals(getString(R.string.fingerprint_key))) {
            if (fingerprintDetection.isChecked()) {
                SharedInstance.getInstance().saveDigitalFingerPrintStatusInSharedPrefernce(getActivity(), true);
                // Also tells the tab layer to start or stop tracking user-agent properties,
                // matching the new switch state.
                tabUtilsListener.trackUserAgentsProperty(true);

            } else {
                SharedInstance.getInstance().saveDigitalFingerPrintStatusInSharedPrefernce(getActivity(), false);
                tabUtilsListener.trackUserAgentsProperty(false);

            }

        } else if (key.equals(getString(R.string.home_page_key))) {


            // Refreshes the summary from storage when the home-page key changes.
            final String currentUrlFromSharedPreferences = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(getActivity());
            homePage.setSummary(currentUrlFromSharedPreferences);


        } else if (key.equals(getString(R.string.tracking_attempt_key))) {
            if (trackingAttempt.isChecked()) {
                SharedInstance.getInstance().saveTrackingAttemptStatusInSharedPreference(getActivity(), true);

            } else {
                // Turning tracking-attempt detection off also wipes every stored tracking script,
                // and `dbChange` tells the host the table is now empty.
                SharedInstance.getInstance().saveTrackingAttemptStatusInSharedPreference(getActivity(), false);

                daoSession = TrackOffApplication.getInstance().getDaoSession();
                scriptDao = daoSession.getTrackingJSScriptDao();

                scriptDao.deleteAll();
                dbChange = true;

            }

        }

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Returning true lets the checkbox keep its new value; the value is also copied into
        // `SharedInstance`, so both stores agree.
        String key = preference.getKey();

        switch (key) {

            case LOCATION_ACCESS_SETTINGS:
                SharedInstance.getInstance().setLocationEnabled(getActivity(), (boolean) newValue);

                return true;
            case BLOCK_THIRD_PARTY_COOKIES:
                SharedInstance.getInstance().setBlockThirdPartyCookiesEnabled(getActivity(), (boolean) newValue);

                return true;
        }
        // Returning false would reject the change, but only the two keys above register this
        // listener.
        return false;
    }


    private void searchEngineDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.search_engine_title));
        // Re-read from storage so the dialog opens with the saved engine already selected.
        mSearchEngineChoice = Integer.parseInt(SharedInstance.getInstance().getSearchEngineChoice(getActivity(), "0"));

        builder.setSingleChoiceItems(R.array.setting_entries_search_engine, mSearchEngineChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Each tap saves at once; the OK button has no listener and only closes the
                // dialog. For example, tapping row 1 stores "1" here, then the switch sets its
                // summary and stores "1" again.
                SharedInstance.getInstance().setSearchEngineChoice(getActivity(), String.valueOf(which));

                switch (which) {

                    //user searches via duckduck go
                    case 0: {

                        searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_duckduckgo));

                        SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "0");

                    }
                    break;
                    case 1: {

                        searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_google));
                        SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "1");

                    }
                    break;

                    case 2: {

                        searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_bing));
                        SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "2");

                    }
                    break;
                    //duckduck go by default
                    default: {

                        // An unknown row is stored as "0", replacing the value written just above.
                        searchEngine.setSummary(getResources().getString(R.string.setting_summary_search_engine_duckduckgo));
                        SharedInstance.getInstance().setSearchEngineChoice(getActivity(), "0");

                    }
                    break;
                }

            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), null)
                .show();


    }

    private void userAgentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.user_agent_title));
        // The agent choice is stored as an int, unlike the string-valued engine and text-size
        // choices.
        mAgentChoice = SharedInstance.getInstance().getUserAgentChoice(getActivity(), 0);

        builder.setSingleChoiceItems(R.array.setting_entries_user_agent, mAgentChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves the tapped row at once; then rows 0 and 1 also set or clear the
                // request-desktop flag used for page loads.
                SharedInstance.getInstance().setUserAgentChoice(getActivity(), which);

                switch (which) {
                    case 0: {

                        userAgent.setSummary(getResources().getString(R.string.setting_summary_user_agent_default));

                        SharedInstance.getInstance().saveRequestDesktopPrefs(getActivity(), false);
                    }
                    break;
                    case 1: {

                        userAgent.setSummary(getResources().getString(R.string.setting_summary_user_agent_desktop));

                        SharedInstance.getInstance().saveRequestDesktopPrefs(getActivity(), true);
                    }
                    break;

                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), null)
                .show();


    }

    private void webTextDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.web_text_title));
        // Defaults to "2" (normal) when no text size is stored; this parse has no try/catch,
        // unlike the search-engine one in `initPrefs`.
        mWebTextChoice = Integer.parseInt(SharedInstance.getInstance().getWebTextChoice(getActivity(), "2"));

        builder.setSingleChoiceItems(R.array.textscaling, mWebTextChoice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saves the tapped row at once, and the switch below stores it again with the
                // matching summary; an unknown row is saved as "2".
                SharedInstance.getInstance().setWebTextChoice(getActivity(), String.valueOf(which));

                switch (which) {
                    case 0: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_smallest));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "0");
                    }
                    break;
                    case 1: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_smaller));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "1");
                    }
                    break;
                    case 2: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_normal));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "2");
                    }
                    break;
                    case 3: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_larger));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "3");
                    }
                    break;
                    case 4: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_largest));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "4");
                    }
                    break;
                    default: {

                        textScaling.setSummary(getResources().getString(R.string.setting_summary_text_scaling_normal));

                        SharedInstance.getInstance().setWebTextChoice(getActivity(), "2");
                    }
                    break;

                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.ok), null)
                .show();


    }

    private void restoreDefaultDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.restore_default_title));
        // The stored reset flag is read into a field before the dialog is shown.
        mResetSettingsChoice = SharedInstance.getInstance().getRestoreDefaultSettings(getActivity(), false);

        builder.setMessage(getResources().getString(R.string.restore_default_message));
        builder.setPositiveButton(getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //reset all settings to default
                SharedInstance.getInstance().resetPreferences(getActivity());

                Toast.makeText(getActivity(), getResources().getString(R.string.settings_restored), Toast.LENGTH_LONG).show();
                // Runs after `resetPreferences`, so the checkboxes, switches and summaries reload
                // from the restored defaults and the listeners are attached again.
                initPrefs();
                // Re-reads the home page so its summary matches the restored value.
                setHomePagePreference();
            }

        }).setNegativeButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).show();


    }

    private void handleHomePageEdit() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the view becomes the whole content of a plain
        // `Dialog` below.
        View dialogView = inflater.inflate(R.layout.edit_home_page_custom_layout, null);

        final EditText currentUrlEditText = dialogView.findViewById(R.id.current_url_edit_view);
        final EditText customUrlEditText = dialogView.findViewById(R.id.custom_url_edit_text);

        ImageView cancel = dialogView.findViewById(R.id.cancel_dialog_button);
        Button ok = dialogView.findViewById(R.id.ok_dialog_button);
        Button reset = dialogView.findViewById(R.id.restore_default_button);
        customUrlEditText.setOnClickListener(null);
        currentUrlEditText.setOnClickListener(null);

        // A null stored URL is replaced by the default, which is saved first so storage and the
        // field agree.
        String currentUrlFromSharedPreferences = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(getActivity());

        if (currentUrlFromSharedPreferences == null) {
            SharedInstance.getInstance().saveHomePageUrlInSharedPreference(getActivity(), "https://homepage.example/duckduck.html");
            currentUrlFromSharedPreferences = "https://homepage.example/duckduck.html";
        }

        currentUrlEditText.setText(currentUrlFromSharedPreferences);

        final Dialog homePageEditDialog = new Dialog(getActivity());
        // The title bar is removed before `setContentView`, as the window feature must be
        // requested before content is added.
        homePageEditDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        homePageEditDialog.setContentView(dialogView);
        homePageEditDialog.setCancelable(true);
        homePageEditDialog.show();

        //restore the default home page URL
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //save the default URL in shared preference
                SharedInstance.getInstance().saveHomePageUrlInSharedPreference(getActivity(), "https://homepage.example/duckduck.html");

                // Read after the default is saved, so the current-URL field shows the restored value.
                final String defaultHomePageUrl = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(getActivity());

                // The current-URL field shows the value read back from storage, while the custom
                // field is filled with the same default text.
                currentUrlEditText.setText(defaultHomePageUrl);

                customUrlEditText.setText("https://homepage.example/duckduck.html");


            }
        });


        //save the user-entered URL in shared preferences
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String customUrl = customUrlEditText.getText().toString().trim();
                if (!customUrl.startsWith("http://") && !customUrl.startsWith("https://")) {
                    if (customUrl.toLowerCase().contains("www.")) {
                        customUrl = "https://" + customUrl;
                    } else {
                        customUrl = "https://www." + customUrl;
                    }
                }


                // Checked after the scheme is added, so the full string must match the platform's
                // web-URL pattern.
                final boolean isUrlValid = Patterns.WEB_URL.matcher(customUrl).matches();

                if (isUrlValid) {
                    if (customUrl.length() > 0) {

                        // save it in shared preference
                        SharedInstance.getInstance().saveHomePageUrlInSharedPreference(getActivity(), customUrl);
                        // The dialog closes only on a valid URL; then the summary is refreshed
                        // from storage.
                        homePageEditDialog.dismiss();
                        setHomePagePreference();

                    }
                } else {

                    // On API levels below 17 an invalid URL shows no message, and the dialog stays
                    // open.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        Utilities.showAlertDialog(getActivity(), getResources().getString(R.string.browser_bookmarks_error_title), getResources().getString(R.string.valid_url_message));

                    }
                }


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closing discards any text typed in the custom field without saving it.
                homePageEditDialog.dismiss();
            }
        });
    }

    /**
     * Must be called before `onCreate`, because `initPrefs` reads it only once, when the screen is
     * built or reset.
     */
    public void setIntentExtra(Bundle intentExtra) {

        this.intentExtra = intentExtra;

    }
}
