/*
 * Robolectric tests that start TabActivity the way the dashboard does and check what a user would
 * see: tab counts, the URL each web view last loaded, the address bar and the screens that menu
 * entries open. The Browser helper opens the activity, visits pages, picks menu entries and builds
 * page URLs. TabActivity.tabSwitcher is static, so each test reads it only after its own open
 * call. Looper idling is needed wherever the code posts work, such as tab switches, fragment pops
 * and dialog answers, before the result can be asserted.
 */
package application.privacy.trackoff.browser;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryListFragment;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.TrackingScripts.TrackingScriptFragment;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.BookmarkFragment;
import application.privacy.trackoff.browser.helpAndFeedback.ContactSupportFragment;
import application.privacy.trackoff.browser.settings.Activity.SettingsActivity;

import de.mrapp.android.tabswitcher.Tab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser's jobs, each started as the dashboard starts the browser. */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    @Test
    public void dashboardActionOpensOneHomeTabOrTheSavedTabs() {
        // The manifest must route the dashboard's action to this activity; otherwise the dashboard
        // could not start the browser at all.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Browser.ACTION), 0);
        assertEquals(TabActivity.class.getName(), target.activityInfo.name);

        // With no saved tabs, opening is expected to create exactly one tab, showing the home page
        // read from preferences.
        TabActivity browser = Browser.open();
        assertEquals(1, TabActivity.tabSwitcher.getCount());
        String home = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(browser);
        assertEquals(home, shadowOf(browser.currentWebView()).getLastLoadedUrl());
        // The tab's parameters keep its URL; this is what the tab-restoring test later reads back.
        assertEquals(home, TabActivity.tabSwitcher.getSelectedTab().getParameters().getString(Constants.TAB_URL));
    }

    @Test
    public void addressBarAndDashboardExtrasLoadAddressesAndSearchWords() {
        TabActivity browser = Browser.open();
        EditText addressBar = browser.findViewById(R.id.browser_address_bar);
        addressBar.setText("example.org/news");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://example.org/news", shadowOf(browser.currentWebView()).getLastLoadedUrl());
        // Loading from the address bar reuses the current tab rather than adding one.
        assertEquals(1, TabActivity.tabSwitcher.getCount());

        // With this stored choice, the address bar must treat text that is not an address as a
        // search query, with the space encoded as '+'.
        SharedInstance.getInstance().setSearchEngineChoice(browser, "1");
        addressBar.setText("private browsing");
        addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.google.com/search?q=private+browsing",
                shadowOf(browser.currentWebView()).getLastLoadedUrl());

        // Each extra or data URI is a separate start: "quickSearch" gets a scheme added, while
        // "eula" and a shortcut's data URI are loaded unchanged.
        browser = Browser.open(new Intent(Browser.ACTION).putExtra("quickSearch", "example.net")).get();
        assertEquals("https://example.net", shadowOf(browser.currentWebView()).getLastLoadedUrl());
        String eula = browser.getString(R.string.trackoff_eula);
        browser = Browser.open(new Intent(Browser.ACTION).putExtra("eula", eula)).get();
        assertEquals(eula, shadowOf(browser.currentWebView()).getLastLoadedUrl());
        browser = Browser.open(new Intent(browser, TabActivity.class).setData(Uri.parse("https://shortcut.example/"))).get();
        assertEquals("https://shortcut.example/", shadowOf(browser.currentWebView()).getLastLoadedUrl());
    }

    @Test
    public void tabsOpenSwitchCloseKeepTheirPagesAndComeBack() throws Exception {
        // The controller is kept so the test can later destroy this instance before reopening.
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        TabActivity browser = controller.get();
        Tab first = TabActivity.tabSwitcher.getSelectedTab();
        Browser.visit(browser, Browser.page("/first"));

        Browser.menu(browser, Constants.NEW_TAB);
        assertEquals(2, TabActivity.tabSwitcher.getCount());
        Tab second = TabActivity.tabSwitcher.getSelectedTab();
        Browser.visit(browser, Browser.page("/second"));
        assertEquals(Browser.page("/second"), second.getTitle());
        EditText addressBar = browser.findViewById(R.id.browser_address_bar);
        assertEquals(Browser.page("/second"), addressBar.getText().toString());
        // The first tab still records its own page after a second tab has loaded another one.
        assertEquals(Browser.page("/first"), first.getParameters().getString(Constants.TAB_URL));

        TabActivity.tabSwitcher.showSwitcher();
        TabActivity.tabSwitcher.selectTab(first);
        TabActivity.tabSwitcher.hideSwitcher();
        // The switch is applied through posted work, so the address bar is only updated after the
        // main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(Browser.page("/first"), addressBar.getText().toString());

        // The test opens a third tab and closes it, so the saved state should hold only the first
        // two tabs.
        Browser.menu(browser, Constants.NEW_TAB);
        TabActivity.tabSwitcher.removeTab(TabActivity.tabSwitcher.getSelectedTab());
        ShadowLooper.idleMainLooper();
        assertEquals(2, TabActivity.tabSwitcher.getCount());

        Browser.menu(browser, Constants.EXIT);
        assertTrue(browser.isFinishing());
        // Destroying the old instance before reopening makes the restored tabs come from saved
        // state and not from the live activity.
        controller.pause().stop().destroy();
        Browser.open();
        assertEquals(2, TabActivity.tabSwitcher.getCount());
        // The tabs come back in their original order, each with its own URL.
        assertEquals(Browser.page("/first"), TabActivity.tabSwitcher.getTab(0).getParameters().getString(Constants.TAB_URL));
        assertEquals(Browser.page("/second"), TabActivity.tabSwitcher.getTab(1).getParameters().getString(Constants.TAB_URL));
    }

    @Test
    public void aPageGetsANewWindowOnlyFromATap() {
        TabActivity browser = Browser.open();
        CustomWebView webView = browser.currentWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Handler handler = new Handler(Looper.getMainLooper());
        // The third argument is the user-gesture flag; without a tap, the request is refused and
        // no tab is added.
        assertFalse(chrome.onCreateWindow(webView, false, false, Message.obtain(handler, 0, webView.new WebViewTransport())));
        assertEquals(1, TabActivity.tabSwitcher.getCount());
        // With a tap, the request is accepted and opens a second tab.
        assertTrue(chrome.onCreateWindow(webView, false, true, Message.obtain(handler, 0, webView.new WebViewTransport())));
        assertEquals(2, TabActivity.tabSwitcher.getCount());
    }

    @Test
    public void aSiteAskingForTheLocationHearsNoWhenTheAppPermissionOrTheSitePromptIsRefused() {
        TabActivity browser = Browser.open();
        WebChromeClient chrome = shadowOf(browser.currentWebView()).getWebChromeClient();
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow);
            }
        };
        // The app lacks the location permission here, so the prompt has to ask Android for it
        // first.
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", callback);
        // The test delivers the denial itself, and the site's callback must then receive false.
        browser.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Once the app holds the permission, the second prompt asks the user instead; cancelling
        // that dialog must also answer false.
        shadowOf(browser.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://map.example", callback);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // Both refusals report the origin, and in order: first the refused permission, then the
        // cancelled prompt.
        assertEquals(Arrays.asList("https://map.example false", "https://map.example false"), answers);
    }

    @Test
    public void menuEntriesOpenWhatTheyName() throws Exception {
        TabActivity browser = Browser.open();
        Browser.visit(browser, Browser.page("/menu"));
        // Each row pairs a menu entry with the fragment class it must place in the container.
        Object[][] screens = {{Constants.BOOKMARKS, BookmarkFragment.class}, {Constants.HISTORY, HistoryListFragment.class},
                {Constants.TRACKED_URL, TrackingScriptFragment.class}, {Constants.HELP_AND_FEEDBACK, ContactSupportFragment.class}};
        for (Object[] screen : screens) {
            Browser.menu(browser, (String) screen[0]);
            Fragment shown = browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container);
            assertEquals(screen[1], shown.getClass());
            // Back must pop the fragment; idling runs the pop, so the container is empty before
            // the next entry is tried.
            browser.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container));
        }

        Browser.menu(browser, Constants.REQUEST_DESKTOP_SITE);
        // The desktop-site entry both stores the preference and changes the current view's user
        // agent.
        assertTrue(SharedInstance.getInstance().getRequestDesktopPrefs(browser, false));
        assertTrue(browser.currentWebView().getSettings().getUserAgentString().contains("X11"));

        Browser.menu(browser, Constants.ADD_TO_HOME_SCREEN);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_add_to_home_user_input)).setText("My page");
        // Confirming the dialog sends a shortcut broadcast that carries the typed name and an
        // intent for the current page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent shortcut = shadowOf(browser.getApplication()).getBroadcastIntents().get(0);
        assertEquals("My page", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(Browser.page("/menu"), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

        Browser.menu(browser, Constants.SETTINGS);
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The started intent is used to build the settings screen, to check that it sets up
        // without failing.
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();

        Browser.menu(browser, Constants.EXIT);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void visitedPagesAreListedInHistoryOncePerUrlUnderTodaysHeader() throws Exception {
        TabActivity browser = Browser.open();
        Browser.visit(browser, Browser.page("/a"));
        Browser.visit(browser, Browser.page("/b"));
        // The short pause gives the repeat visit to /a a later time than /b; this is why /a is
        // expected above /b.
        Thread.sleep(5);
        Browser.visit(browser, Browser.page("/a"));

        Browser.menu(browser, Constants.HISTORY);
        ListView list = browser.findViewById(R.id.listview_history_list);
        // The list has three rows: one date header and one row per distinct URL, so the second
        // visit to /a adds no row.
        assertEquals(3, list.getAdapter().getCount());
        HistoryModel header = (HistoryModel) list.getAdapter().getItem(0);
        assertEquals(Constants.HISTORY_DATE_TYPE, header.getHistoryItemType());
        assertEquals(Utilities.getCurrentDate(), header.getHistoryTitle());
        // The header counts URLs, not visits: three visits to two pages give 2.
        assertEquals(2, header.getCountOfRecords());
        assertEquals(Browser.page("/a"), ((HistoryModel) list.getAdapter().getItem(1)).getHistoryUrl());
        assertEquals(Browser.page("/b"), ((HistoryModel) list.getAdapter().getItem(2)).getHistoryUrl());
    }
}
