package application.privacy.trackoff.browser.WebView;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.SharedInstance;

import de.mrapp.android.tabswitcher.Tab;

/**
 * The web view of one browser tab. It passes the page's title and progress to its tab and, while
 * its tab is the one shown, to the BrowserController. Built with any context, it loads nothing by
 * itself.
 */
public class CustomWebView extends WebView {
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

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
     * Applies the stored user-agent choice: the desktop agent with a wide viewport, or the default.
     */
    public void applySettings() {
        boolean desktop = SharedInstance.getInstance().getRequestDesktopPrefs(getContext(), false);
        WebSettings settings = getSettings();
        settings.setUserAgentString(desktop ? DESKTOP_USER_AGENT : null);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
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
