/*
 * Holds the shared string and number values used across the browser. These cover URL prefixes,
 * menu labels, saved-state and preference keys, history type codes, the search-suggestion address,
 * HTML status codes, script-property weights, text sizes and highlight extras. The suggestion base
 * URL is built once, when the class is initialised, from the "server.suggest" system property,
 * with a fixed host used when that property is unset.
 */
package application.privacy.trackoff.browser.Utils;

/**
 * Constants used
 */
public class Constants {
    //URL type
    public static final String HTTPS_PREFIX = "https://";
    public static final String HTTP_PREFIX = "http://";
    public static final String WWW_PREFIX = "www.";
    //DB PASSWORD
    public static final String TRACKOFF_DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";
    //Menu constants
    public static final String ADD_TO_HOME_SCREEN = "Add to Home screen";
    public static final String DO_NOT_TRACK = "DNT";
    public static final String BOOKMARKS = "Bookmarks";
    public static final String NEW_TAB = "New Tab";
    public static final String REQUEST_DESKTOP_SITE = "Request desktop site";
    public static final String CURRENT_URL = "Current Url";
    public static final String TRACKED_URL = "Tracked Urls";
    public static final String HISTORY = "History";
    public static final String SETTINGS = "Settings";
    public static final String HELP_AND_FEEDBACK = "Help & Feedback";
    public static final String EXIT = "Exit";
    //Saved instance states
    public static final String TAB_INSTANCE_STATE = "tab_instance_state";
    public static final String TAB_INDEX = "tab_index";
    public static final String CURRENT_TAB_URL = "current_tab_url";
    public static final String HOME_URL = "Home_Url";
    public static final String TAB_URL = "Tab_Url";
    //History type
    public static final int HISTORY_URL_TYPE = 0;
    /**
     * The two history type codes must stay distinct, because the value is what tells a URL entry
     * from a date entry.
     */
    public static final int HISTORY_DATE_TYPE = 1;
    //Suggestions
    public static final String GOOGLE_SUGGEST_SEARCH_URL = System.getProperty("server.suggest", "http://suggestqueries.google.com") + "/complete/search?client=firefox&q=";

    /**
     * BOOKMARKS and HISTORY here are enum constants, separate from the String menu labels of the
     * same names above.
     */
    public enum AUTO_SUGGESTIONS_TYPE
    {
        GOOGLE_SEARCH,
        BOOKMARKS,
        HISTORY
    }

    //HTML operation status
    public static int SUCCESS = 0;
    public static int FAILURE = 1;
    /**
     * The ten weights below total 85; userAgent (20), plugins (20) and geolocation (10) alone add
     * up to exactly this 50.
     */
    public static final int MINIMUM_TRACKING_SCRIPT_WEIGHT = 50;
    public static int counter;

    //Page Weight
    public static final String USERAGENT_TEXT = ".userAgent";
    /**
     * Each *_TEXT fragment starts with a dot so it matches a property access such as x.userAgent
     * in script text, and the *_WEIGHT beside it is the score given for that property.
     */
    public static final int USERAGENT_WEIGHT = 20;
    public static final String LANGUAGE_TEXT = ".language";
    public static final int LANGUAGE_WEIGHT = 5;
    public static final String WIDTH_TEXT = ".width";
    public static final int WIDTH_WEIGHT = 5;
    public static final String HEIGHT_TEXT = ".height";
    public static final int HEIGHT_WEIGHT = 5;
    public static final String GEOLOCATION_TEXT = ".geolocation";
    public static final int GEOLOCATION_WEIGHT = 10;
    public static final String PLATFORM_TEXT = ".platform";
    public static final int PLATFORM_WEIGHT = 5;
    public static final String APPVERSION_TEXT = ".appVersion";
    public static final int APPVERSION_WEIGHT = 5;
    public static final String GETTIMEZONEOFFSET_TEXT = ".getTimezoneOffset";
    public static final int GETTIMEZONEOFFSET_WEIGHT = 5;
    public static final String DEPTH_TEXT = ".depth";
    public static final int DEPTH_WEIGHT = 5;
    public static final String PLUGINS_TEXT = ".plugins";
    public static final int PLUGINS_WEIGHT = 20;
    //Text sizes
    public static final int TEXT_SIZE_SMALLEST = 50;
    /**
     * Sizes run from half (50) to double (200) of TEXT_SIZE_NORMAL at 100.
     */
    public static final int TEXT_SIZE_SMALLER = 75;
    public static final int TEXT_SIZE_NORMAL = 100;
    public static final int TEXT_SIZE_LARGER = 150;
    public static final int TEXT_SIZE_LARGEST = 200;

    //Settings preferences
    public static final String APP_PREFERENCES = "appprefs";
    public static final String TRACKING_ATTEMPT_SETTINGS ="tracking_attempt_settings";
    public static final String FINGER_PRINT_STATUS = "finger_print_status";

    public static final String FIRST_TIME_KEY = "FIRST_TIME_KEY";

    //Highlight Intents
    public static final String HIGHLIGHT_DIGITAL_FINGERPRINT_PROTECTION = "HIGHLIGHT_DIGITAL_FINGERPRINT_PROTECTION";
    public static final String HIGHLIGHT_TRACKING_ATTEMPT_DETECTION = "HIGHLIGHT_TRACKING_ATTEMPT_DETECTION";
    public static final String HIGHLIGHT_CLEAR_BROWSER_DATA_SETTING = "HIGHLIGHT_CLEAR_BROWSER_DATA_SETTING";
    /**
     * Extra key whose value is one of the HIGHLIGHT_* strings; NotificationUtils puts
     * HIGHLIGHT_CLEAR_BROWSER_DATA_SETTING under it when opening ClearActivity.
     */
    public static final String HIGHLIGHT_SETTING = "highlight_setting";
}
