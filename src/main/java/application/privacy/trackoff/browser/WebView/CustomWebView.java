package application.privacy.trackoff.browser.WebView;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;

import de.mrapp.android.tabswitcher.Tab;

/**
 * The web view of one browser tab. It passes the page's title and progress to its tab and, while
 * its tab is the one shown, to the BrowserController. Built with any context, it loads nothing by
 * itself.
 */
public class CustomWebView extends WebView {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
    /** With fingerprint protection on, pages see this common agent, which names no device or build. */
    private static final String PROTECTED_USER_AGENT = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /** Text zoom in the order of R.array.textscaling. */
    private static final int[] TEXT_ZOOMS = {Constants.TEXT_SIZE_SMALLEST, Constants.TEXT_SIZE_SMALLER,
            Constants.TEXT_SIZE_NORMAL, Constants.TEXT_SIZE_LARGER, Constants.TEXT_SIZE_LARGEST};

    private final CustomWebViewClient customWebViewClient;
    private BrowserController browserController;
    private Tab tab;

    public CustomWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        customWebViewClient = new CustomWebViewClient(this);
        setWebViewClient(customWebViewClient);
        setWebChromeClient(new CustomWebChromeClient(this, context));
        applySettings();
    }

    /**
     * Applies the stored settings: the desktop agent with a wide viewport, else the protected or the
     * default agent; text size; location access; third-party cookies.
     */
    public void applySettings() {
        Context context = getContext();
        boolean desktop = SharedInstance.getInstance().getRequestDesktopPrefs(context, false);
        boolean protectedAgent = SharedInstance.getInstance().getDigitalFingerPrintStatusFromPreferences(context, true);
        WebSettings settings = getSettings();
        settings.setUserAgentString(desktop ? DESKTOP_USER_AGENT : protectedAgent ? PROTECTED_USER_AGENT : null);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
        int textChoice = 2;
        try {
            textChoice = Integer.parseInt(SharedInstance.getInstance().getWebTextChoice(context, "2"));
        } catch (NumberFormatException ignored) {
        }
        settings.setTextZoom(TEXT_ZOOMS[textChoice >= 0 && textChoice < TEXT_ZOOMS.length ? textChoice : 2]);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        settings.setGeolocationEnabled(preferences.getBoolean("location_access_settings", false));
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, !preferences.getBoolean("block_cookies_settings", true));
    }

    public BrowserController getBrowserController() {
        return browserController;
    }

    public void setBrowserController(BrowserController browserController) {
        this.browserController = browserController;
    }

    public Tab getTab() {
        return tab;
    }

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    public void setTabUtilsListener(TabUtilitiesListener tabUtilsListener) {
        customWebViewClient.setTabUtilsListener(tabUtilsListener);
    }

    /**
     * True when its tab is the selected one and the tab switcher is hidden.
     */
    public boolean isForeground() {
        return tab != null && TabActivity.tabSwitcher != null
                && tab == TabActivity.tabSwitcher.getSelectedTab() && !TabActivity.tabSwitcher.isSwitcherShown();
    }

    public void update(int progress) {
        if (tab != null) {
            tab.showProgressBar(progress < 100);
        }
        if (isForeground() && browserController != null) {
            browserController.updateProgress(progress);
        }
    }

    public void update(String title, String url) {
        if (tab != null) {
            tab.setTitle(title);
        }
        if (isForeground() && browserController != null) {
            browserController.updateInputBox(url);
        }
    }
}
