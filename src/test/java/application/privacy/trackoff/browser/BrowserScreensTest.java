/*
 * Robolectric tests that work the browser's screens: history, bookmarks, tracked scripts, help and
 * feedback, settings, clear data, the about page and address bar suggestions. Each test opens a
 * TabActivity and reaches a screen with Browser.menu, or by building the settings activities from
 * the intents the previous screen started. It then acts on views and dialogs. Outcomes are checked
 * in the greenDAO tables, in the WebView shadow's last loaded URL and headers, or in the next
 * started activity. Screens pass results to one another through shared state: the DAO session,
 * SharedInstance preferences, the static TabActivity.tabSwitcher and the IntentUtils.isDBChange
 * flag.
 */
package application.privacy.trackoff.browser;

import android.content.ClipboardManager;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.Autosuggestions.AutoCompleteItem;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.TrackingScripts.SyncManager;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScriptDao;
import application.privacy.trackoff.browser.Utils.IntentUtils;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.Bookmark;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.DaoSession;
import application.privacy.trackoff.browser.settings.Activity.AboutActivity;
import application.privacy.trackoff.browser.settings.Activity.ClearActivity;
import application.privacy.trackoff.browser.settings.Activity.SettingsActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the browser's screens and settings, each from the menu or screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserScreensTest {

    /**
     * Yesterday's header and page are seeded, then three pages are visited today. The list is then
     * read in this order: 0 today's header, 1 "/h3", 2 "/h2", 3 "/h1", 4 yesterday's header, 5
     * "Old". The test runs search, delete, the selection actions, opening rows and clear all on
     * that list.
     */
    @Test
    public void historyListsVisitsByDayAndSearchesOpensDeletesCopiesAndClearsThem() throws Exception {
        TabActivity browser = Browser.open();
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        HistoryModelDao dao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
        dao.insert(new HistoryModel(Utilities.getDateFromMilliseconds(String.valueOf(yesterday)), null, String.valueOf(yesterday + 1), 1, 1));
        dao.insert(new HistoryModel("Old", "https://old.example/", String.valueOf(yesterday), 0, 0));
        for (String path : new String[]{"/h1", "/h2", "/h3"}) {
            Browser.visit(browser, Browser.page(path));
            // A two-millisecond pause gives each visit its own timestamp, so the newest-first
            // order of the three rows is fixed.
            Thread.sleep(2);
        }
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock tells today from other days
        Browser.menu(browser, Constants.HISTORY);
        ListView list = browser.findViewById(R.id.listview_history_list);
        // 6 rows: two headers and four pages.
        assertEquals(6, list.getCount());
        // The header row's text starts with the today label and a space, followed by what comes
        // after it.
        assertTrue(((TextView) list.getAdapter().getView(0, null, list)).getText().toString()
                .startsWith(browser.getString(R.string.list_header_today) + " "));

        EditText search = browser.findViewById(R.id.edittext_history_search);
        search.setText("/h2");
        Browser.until(() -> list.getCount() == 1);
        browser.findViewById(R.id.layout_history_clear_imagebutton).performClick();
        // Clearing the search box brings back all six rows.
        Browser.until(() -> list.getCount() == 6);

        // Deletes "/h1" at position 3. Today's header count drops from 3 to 2.
        list.getAdapter().getView(3, null, list).findViewById(R.id.activity_history_deletebutton).performClick();
        assertEquals(2, ((HistoryModel) list.getItemAtPosition(0)).getCountOfRecords());
        // The list is now 0 today, 1 "/h3", 2 "/h2", 3 yesterday's header, 4 "Old". Deleting "Old"
        // empties yesterday, so its header goes too, leaving 3 rows on screen and in the table.
        list.getAdapter().getView(4, null, list).findViewById(R.id.activity_history_deletebutton).performClick();
        assertEquals(3, list.getCount());
        assertEquals(3, dao.count());

        list.setItemChecked(1, true);
        // Copy link puts the URL of checked row 1, "/h3", on the clipboard.
        Browser.act(list, R.id.history_menu_copy_link);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Browser.page("/h3"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        list.setItemChecked(2, true);
        Browser.act(list, R.id.history_menu_delete);
        // Deleting the selection drops the list from 3 to 2 rows.
        assertEquals(2, list.getCount());
        list.setItemChecked(1, true);
        Browser.act(list, R.id.history_menu_open_new_tab);
        // Opening the checked row in a new tab gives a second tab. That tab loads "/h3" and the
        // history screen closes.
        assertEquals(2, TabActivity.tabSwitcher.getCount());
        assertEquals(Browser.page("/h3"), shadowOf(browser.currentWebView()).getLastLoadedUrl());
        assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container));

        Browser.menu(browser, Constants.HISTORY);
        ListView again = browser.findViewById(R.id.listview_history_list);
        Browser.menu(browser, Constants.NEW_TAB);
        // The list taken before the new tab was made still loads its row into whichever tab is
        // current.
        again.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(Browser.page("/h3"), shadowOf(browser.currentWebView()).getLastLoadedUrl());

        Browser.menu(browser, Constants.HISTORY);
        browser.findViewById(R.id.button_schedule_history).performClick();
        // The schedule button starts ClearActivity.
        assertEquals(ClearActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        browser.findViewById(R.id.button_clear_history).performClick();
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        // Clearing all, after the confirm dialog, empties the table, and the screen switches to
        // its empty view.
        assertEquals(0, dao.count());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.layout_empty_view_container).getVisibility());
    }

    /**
     * Pages "/b" and then "/a" are visited; "/a" is the newest. Both are bookmarked from history,
     * which lights the star for the current page "/a". The list is searched, "/b" is renamed, "/a"
     * is deleted so the star goes dark, and "/b" is opened in place and then in a new tab.
     */
    @Test
    public void bookmarksAddedFromHistoryLightTheStarAndAreSearchedEditedDeletedAndOpened() throws Exception {
        TabActivity browser = Browser.open();
        Browser.visit(browser, Browser.page("/b"));
        Thread.sleep(2);
        Browser.visit(browser, Browser.page("/a"));
        ImageButton star = browser.findViewById(R.id.browser_bookmark_star);
        assertFalse(star.isSelected());
        Browser.menu(browser, Constants.HISTORY);
        ListView history = browser.findViewById(R.id.listview_history_list);
        // Rows 1 and 2 are "/a" and "/b". They are bookmarked one at a time, each as a separate
        // selection.
        for (int row = 1; row <= 2; row++) {
            history.setItemChecked(row, true);
            Browser.act(history, R.id.history_menu_bookmark);
        }
        browser.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The star is checked again after the return to the page, and shows that the current page
        // "/a" is now bookmarked.
        assertTrue(star.isSelected());

        Browser.menu(browser, Constants.BOOKMARKS);
        ListView list = browser.findViewById(R.id.bookmark_listview);
        assertEquals(2, list.getCount());
        ((EditText) browser.findViewById(R.id.edittext_bookmark_search)).setText("/b");
        Browser.until(() -> list.getCount() == 1);
        browser.findViewById(R.id.layout_bookmark_clear_imagebutton).performClick();
        Browser.until(() -> list.getCount() == 2);
        // Row 1 is "/b", the only row left after "/a" is deleted below, so the rename applies to
        // it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.imagebutton_bookmark_edit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_title)).setText("Renamed");
        edit.findViewById(R.id.update_bookmark_Image_view).performClick();
        assertEquals("Renamed", ((Bookmark) list.getItemAtPosition(1)).getTitle());
        list.getAdapter().getView(0, null, list).findViewById(R.id.imagebutton_bookmark_delete).performClick();
        assertEquals(1, list.getCount());
        browser.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Deleting row 0, "/a", turns off the star for the current page.
        assertFalse(star.isSelected());

        Browser.menu(browser, Constants.BOOKMARKS);
        ((ListView) browser.findViewById(R.id.bookmark_listview)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Browser.page("/b"), shadowOf(browser.currentWebView()).getLastLoadedUrl());
        assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container));
        Browser.menu(browser, Constants.BOOKMARKS);
        ListView again = browser.findViewById(R.id.bookmark_listview);
        again.setItemChecked(0, true);
        Browser.act(again, R.id.bookmark_menu_open_new_tab);
        assertEquals(2, TabActivity.tabSwitcher.getCount());
        assertEquals(Browser.page("/b"), shadowOf(browser.currentWebView()).getLastLoadedUrl());
    }

    @Test
    public void bookmarkFromHistoryTakesOnlyTheRowStillChecked() throws Exception {
        TabActivity browser = Browser.open();
        BookmarkDao dao = TrackOffApplication.getInstance().getDaoSession().getBookmarkDao();
        Browser.visit(browser, Browser.page("/kept"));
        Thread.sleep(2);
        Browser.visit(browser, Browser.page("/unchecked"));
        Browser.menu(browser, Constants.HISTORY);
        ListView history = browser.findViewById(R.id.listview_history_list);
        // "/unchecked" is newer, so it sits at row 1 and "/kept" at row 2. After checking both and
        // unchecking row 1, only "/kept" should be bookmarked.
        history.setItemChecked(1, true);
        history.setItemChecked(2, true);
        history.setItemChecked(1, false);
        Browser.act(history, R.id.history_menu_bookmark);
        List<Bookmark> bookmarks = dao.loadAll();
        assertEquals(1, bookmarks.size());
        assertEquals(Browser.page("/kept"), bookmarks.get(0).getUrl());
    }

    @Test
    public void editFromTheBookmarkSelectionOpensTheRowStillChecked() throws Exception {
        TabActivity browser = Browser.open();
        BookmarkDao dao = TrackOffApplication.getInstance().getDaoSession().getBookmarkDao();
        dao.insert(new Bookmark("First", "https://first.example/", "first.example"));
        dao.insert(new Bookmark("Second", "https://second.example/", "second.example"));
        Browser.menu(browser, Constants.BOOKMARKS);
        ListView list = browser.findViewById(R.id.bookmark_listview);
        for (int row : new int[]{0, 1}) {
            // Checks both rows. Row 1 is unchecked next, so Edit must open "First", the row still
            // checked.
            list.setItemChecked(row, true);
        }
        list.setItemChecked(1, false);
        Browser.act(list, R.id.bookmark_menu_edit);
        assertEquals("First", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_title)).getText().toString());
    }

    @Test
    public void helpStillOpenWhenTheBrowserIsDestroyedLeavesTheBackStackAlone() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        Browser.menu(controller.get(), Constants.HELP_AND_FEEDBACK);
        controller.pause().saveInstanceState(new Bundle()).stop().destroy(); // as on turning the device
        // The test passes when the destroy sequence finishes without an exception while the help
        // screen is open.
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void trackedUrlsListThePageScriptsScoringFiftyOrMoreAndTheBannerOpensSettingsAtAProtectionThatIsOff() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        TabActivity browser = controller.get();
        // The returned address is used as the src of an external script. Its text names seven
        // markers.
        String tracker = Browser.page("/tracker.js", "var f = [navigator.userAgent, navigator.plugins, navigator.language,\n"
                + "screen.width, screen.height, navigator.platform, navigator.geolocation];");
        // The page has two inline scripts and the external one. The second inline script stays
        // under fifty, so two scripts are expected to be kept.
        Browser.visit(browser, Browser.page("/scripts.html", "<html><head><title>Scripts</title>"
                + "<script>var a = navigator.userAgent + navigator.plugins + navigator.geolocation;</script>"
                + "<script>var b = navigator.userAgent + screen.width;</script><script src=\"" + tracker + "\"></script>"
                + "</head><body>text</body></html>"));
        TrackingJSScriptDao scripts = TrackOffApplication.getInstance().getDaoSession().getTrackingJSScriptDao();
        // Scanning happens away from the test thread, so the table is polled until both scripts
        // are stored.
        Browser.until(() -> scripts.count() == 2);

        Browser.menu(browser, Constants.TRACKED_URL);
        ExpandableListView list = browser.findViewById(R.id.tracking_script_listview);
        // An inline script is listed under a generated name, "Script-0"; the external one is
        // listed under its URL. Each is shown with its score.
        String[][] rows = {{"Script-0", "50"}, {tracker, "70"}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], ((TextView) list.getExpandableListAdapter().getGroupView(i, false, null, list)
                    .findViewById(R.id.script_url_text_view)).getText().toString());
            // A child row reads the threat level label, a space, and the score.
            assertEquals(browser.getString(R.string.tracking_threat_level) + " " + rows[i][1], ((TextView) list
                    .getExpandableListAdapter().getChildView(i, 0, true, null, list)).getText().toString());
        }
        TextView title = browser.findViewById(R.id.toolbar_title);
        assertEquals(browser.getString(R.string.scripts_title), title.getText().toString());

        SharedInstance.getInstance().saveDigitalFingerPrintStatusInSharedPrefernce(browser, false);
        controller.pause().resume();
        // After fingerprint protection is turned off and the activity resumes, the toolbar title
        // switches to the string that warns a protection is off.
        assertEquals(browser.getString(R.string.tracking_attempts_toolbar_title_3), title.getText().toString());
        browser.findViewById(R.id.toolbar_main_top_menuitems).performClick();
        Intent settings = shadowOf(browser).getNextStartedActivity();
        // Tapping the toolbar menu starts settings, with an extra naming the setting to highlight.
        assertEquals(Constants.HIGHLIGHT_DIGITAL_FINGERPRINT_PROTECTION, settings.getStringExtra(Constants.HIGHLIGHT_SETTING));
        PreferenceFragment screen = Browser.screen(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get());
        // The settings screen built from that intent gives the privacy title its highlight layout.
        assertEquals(R.layout.privacy_settings_title_highlight, screen.findPreference("privacy_title").getLayoutResource());

        browser.onBackPressed(); // a page without scripts lists none, not the page's before
        Browser.visit(browser, Browser.page("/plain.html"));
        Browser.until(() -> CompletableFuture.supplyAsync(SyncManager.getJobManager()::count).join() == 0); // off the main thread
        Browser.menu(browser, Constants.TRACKED_URL);
        // Visiting a page with no scripts empties the table, and the screen shows its no-scripts
        // text.
        assertEquals(0, scripts.count());
        assertTrue(browser.findViewById(R.id.no_tracked_scripts_textview).isShown());
    }

    /**
     * A src starting with "/" is resolved from the server root. A bare file name is resolved from
     * the page's own directory, "/dir/". Both are fetched and scored.
     */
    @Test
    public void scriptsLinkedFromTheRootOrBesideThePageAreFetchedFromThePagesServer() throws Exception {
        TabActivity browser = Browser.open();
        String tracker = "var f = [navigator.userAgent, navigator.plugins, navigator.language,\n"
                + "screen.width, screen.height, navigator.platform, navigator.geolocation];";
        Browser.page("/root.js", tracker);
        Browser.page("/dir/near.js", tracker);
        Browser.visit(browser, Browser.page("/dir/page.html", "<html><head><title>Relative</title>"
                + "<script src=\"/root.js\"></script><script src=\"near.js\"></script></head><body>text</body></html>"));
        TrackingJSScriptDao scripts = TrackOffApplication.getInstance().getDaoSession().getTrackingJSScriptDao();
        Browser.until(() -> scripts.count() == 2);
        // Scripts are stored under their full resolved URL. Both files hold the same seven-marker
        // text, so each scores 70.
        assertEquals(70, scripts.load(Browser.page("/root.js")).getTrackingScore());
        assertEquals(70, scripts.load(Browser.page("/dir/near.js")).getTrackingScore());
    }

    @Test
    public void eachSettingChangesWhatTheOpenTabsDoWhenTheUserComesBack() throws Exception {
        // Third-party cookie settings are keyed by WebView and read after each change, since the
        // test reads the value for the tab object itself.
        Map<WebView, Boolean> thirdPartyCookies = Browser.thirdPartyCookies();
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        TabActivity browser = controller.get();
        WebSettings web = browser.currentWebView().getSettings();
        // At the start, the open tab's user agent does not contain "Build/".
        assertFalse(web.getUserAgentString().contains("Build/"));

        ActivityController<SettingsActivity> settings = Browser.settings(controller);
        PreferenceFragment screen = Browser.screen(settings.get());
        Browser.click(screen, browser.getString(R.string.fingerprint_key)); // it tells the tabs at once; the rest wait
        for (String key : new String[]{"search_engine_setting", "user_agent", "web_text_settings"}) {
            Browser.click(screen, key);
            // Picks list option 2 for the search engine, 1 for the user agent and 4 for text size.
            // The results checked later are Bing, an "X11" agent and the largest text size.
            Browser.pick(key.equals("search_engine_setting") ? 2 : key.equals("user_agent") ? 1 : 4);
        }
        // Toggles location, cookie blocking, Do Not Track and tracking detection. Later checks
        // show geolocation on, third-party cookies allowed, no DNT header and no scan of visited
        // pages.
        for (String key : new String[]{"location_access_settings", "block_cookies_settings", browser.getString(R.string.donot_track_key),
                browser.getString(R.string.tracking_attempt_key)}) {
            Browser.click(screen, key);
        }
        Browser.click(screen, browser.getString(R.string.home_page_key));
        Dialog home = ShadowDialog.getLatestDialog();
        EditText homeUrl = home.findViewById(R.id.custom_url_edit_text);
        homeUrl.setText("not a url");
        home.findViewById(R.id.ok_dialog_button).performClick();
        // A home page value that is not a URL is refused with the valid-URL message, and the
        // dialog stays open for another try.
        assertEquals(browser.getString(R.string.valid_url_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        homeUrl.setText("news.example");
        home.findViewById(R.id.ok_dialog_button).performClick();
        // Returns from settings to the browser. The already open tab picks up the changes on that
        // return and is reloaded.
        Browser.up(settings, controller);

        CustomWebView tab = browser.currentWebView();
        assertTrue(web.getUserAgentString().contains("X11"));
        assertEquals(Constants.TEXT_SIZE_LARGEST, web.getTextZoom());
        assertTrue(((RoboWebSettings) web).getGeolocationEnabled());
        assertTrue(thirdPartyCookies.get(tab));
        assertTrue(shadowOf(tab).getReloadInvocations() > 0);
        EditText bar = browser.findViewById(R.id.browser_address_bar);
        bar.setText("cats");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bing.com/search?q=cats", shadowOf(tab).getLastLoadedUrl());
        // With Do Not Track turned off, the search loads with no extra headers.
        assertNull(shadowOf(tab).getLastAdditionalHttpHeaders());
        Browser.visit(browser, Browser.page("/unscanned"));
        // With tracking detection off, visiting a page does not record it as the last URL.
        assertNotEquals(Browser.page("/unscanned"), SharedInstance.getInstance().getLastUrl());
        Browser.menu(browser, Constants.NEW_TAB);
        assertEquals("https://www.news.example", shadowOf(browser.currentWebView()).getLastLoadedUrl());

        settings = Browser.settings(controller);
        screen = Browser.screen(settings.get());
        // Reset, confirmed by the positive button, restores defaults. Fingerprint protection is
        // then toggled once more, and the checks below show the agent with "Build/", normal text,
        // geolocation off, third-party cookies blocked, DNT sent, DuckDuckGo and scanning on.
        Browser.click(screen, "reset_settings");
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        Browser.click(screen, browser.getString(R.string.fingerprint_key));
        Browser.up(settings, controller);
        assertTrue(web.getUserAgentString().contains("Build/"));
        assertEquals(Constants.TEXT_SIZE_NORMAL, web.getTextZoom());
        assertFalse(((RoboWebSettings) web).getGeolocationEnabled());
        assertFalse(thirdPartyCookies.get(tab));
        bar.setText("cats");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("1", shadowOf(browser.currentWebView()).getLastAdditionalHttpHeaders().get("DNT"));
        assertEquals("https://duckduckgo.com/?q=cats", shadowOf(browser.currentWebView()).getLastLoadedUrl());
        Browser.visit(browser, Browser.page("/scanned"));
        assertEquals(Browser.page("/scanned"), SharedInstance.getInstance().getLastUrl());
    }

    @Test
    public void turningTrackingDetectionOffTellsTheBrowserItsScriptsWentToo() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        ActivityController<SettingsActivity> settings = Browser.settings(controller);
        Browser.click(Browser.screen(settings.get()), controller.get().getString(R.string.tracking_attempt_key));
        // Leaving settings by the home button after tracking detection is turned off sets the
        // database-changed flag.
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(IntentUtils.isDBChange());
    }

    @Test
    public void clearingHistoryFromSettingsTellsTheBrowserTheDatabaseChanged() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        SettingsActivity settings = Browser.settings(controller).get();
        Browser.click(Browser.screen(settings), "clear_controls");
        Intent request = shadowOf(settings).getNextStartedActivity();
        ClearActivity clear = Robolectric.buildActivity(ClearActivity.class, request).setup().get();
        Browser.click(Browser.screen(clear), "clear_history_settings");
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        clear.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Hands ClearActivity's result code and intent back to settings, as the framework would.
        // Settings then passes the change on when it is left.
        shadowOf(settings).receiveResult(request, shadowOf(clear).getResultCode(), shadowOf(clear).getResultIntent());
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(IntentUtils.isDBChange());
    }

    @Test
    public void clearDataClearsEachKindWithItsMessageAndTheExitBoxesAndTimerActAtTheNextStart() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        DaoSession db = TrackOffApplication.getInstance().getDaoSession();
        db.getBookmarkDao().insert(new Bookmark("Bookmark", "https://bookmark.example/", "bookmark.example"));
        db.getHistoryModelDao().insert(new HistoryModel("History", "https://history.example/", "1", 0, 0));
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://cookie.example/", "a=b");
        SettingsActivity settings = Browser.settings(controller).get();
        Browser.click(Browser.screen(settings), "clear_controls");
        PreferenceFragment clear = Browser.screen(Robolectric.buildActivity(ClearActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get());
        // Each row holds a preference key, whether a confirmation dialog comes first, and the
        // toast expected. Cache and web storage clear without asking.
        Object[][] items = {{"clear_bookmarks_settings", true, R.string.bookmarks_cleared},
                {"clear_history_settings", true, R.string.history_cleared}, {"clear_cache_settings", false, R.string.cache_cleared},
                {"clear_cookies_settings", true, R.string.cookies_cleared}, {"clear_webstorage_settings", false, R.string.web_storage_cleared}};
        for (Object[] item : items) {
            Browser.click(clear, (String) item[0]);
            if ((Boolean) item[1]) {
                Browser.answer(DialogInterface.BUTTON_POSITIVE);
            }
            assertEquals(clear.getString((Integer) item[2]), ShadowToast.getTextOfLatestToast());
        }
        // Bookmarks and history are both empty, and the cookie set above is gone.
        assertEquals(0, db.getBookmarkDao().count() + db.getHistoryModelDao().count());
        assertNull(cookies.getCookie("https://cookie.example/"));

        Browser.click(clear, "clear_history_exit_settings");
        Browser.click(clear, "clear_data");
        Browser.pick(1);
        // Option 1 in the timer list is saved as the choice "1". "0" is the fallback passed to the
        // getter.
        assertEquals("1", SharedInstance.getInstance().getClearDataOnTimerChoice(clear.getActivity(), "0"));
        long now = System.currentTimeMillis();
        // Today's header claims 8 records, followed by eight pages one millisecond apart, the same
        // layout as the direct clean test.
        db.getHistoryModelDao().insert(new HistoryModel(Utilities.getCurrentDate(), null, Utilities.getEndOfDay(), 1, 8));
        for (int i = 0; i < 8; i++) {
            db.getHistoryModelDao().insert(new HistoryModel("Page " + i, "https://page.example/" + i, String.valueOf(now - i), 0, 0));
        }
        cookies.setCookie("https://cookie.example/", "a=b");
        RuntimeEnvironment.getApplication().onCreate(); // the next start
        // The clear-on-exit box makes the next start remove cookies.
        assertNull(cookies.getCookie("https://cookie.example/"));
        // The timer choice makes the next start run the history clean. It leaves the header and
        // five pages, 6 rows.
        assertEquals(6, Browser.history().size());
    }

    @Test
    public void helpCallsMailsAndOpensSupportAndFaqAndAboutShowsVersionsAndOpensTheEula() throws Exception {
        ActivityController<TabActivity> controller = Browser.open(new Intent(Browser.ACTION));
        TabActivity browser = controller.get();
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "Mail";
        // Registers an app for the empty mailto SENDTO intent, so the mail row can be resolved.
        shadowOf(browser.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        Browser.menu(browser, Constants.HELP_AND_FEEDBACK);
        ListView rows = browser.findViewById(R.id.listview_contact_support_browser_list);
        rows.performItemClick(null, 0, 0);
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Row 0 asks for confirmation, then starts ACTION_DIAL with the support number URI-encoded
        // after "tel:".
        assertEquals("tel:" + Uri.encode(browser.getString(R.string.help_feedback_call_number)), call.getDataString());
        rows.performItemClick(null, 1, 1);
        Intent sent = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // Row 1 sends mail, with the support address as the first recipient.
        assertEquals(browser.getString(R.string.trackoff_support_web), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String[] pages = {browser.getString(R.string.trackoff_support), browser.getString(R.string.trackoff_faq_url)};
        // Rows 2 and 3 load the support page and the FAQ in the current tab and close help. Help
        // is reopened before the next row.
        for (int row = 2; row <= 3; row++) {
            ((ListView) browser.findViewById(R.id.listview_contact_support_browser_list)).performItemClick(null, row, row);
            ShadowLooper.idleMainLooper();
            assertEquals(pages[row - 2], shadowOf(browser.currentWebView()).getLastLoadedUrl());
            assertNull(browser.getSupportFragmentManager().findFragmentById(R.id.browser_fragment_container));
            Browser.menu(browser, Constants.HELP_AND_FEEDBACK);
        }

        SettingsActivity settings = Browser.settings(controller).get();
        Browser.click(Browser.screen(settings), "about");
        PreferenceFragment about = Browser.screen(Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get());
        assertEquals("1.0", about.findPreference("pref_version").getSummary());
        // The OS summary is "Android", the release, the maker and the model, then "/V" and the SDK
        // level.
        assertEquals("Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL + "/V" + Build.VERSION.SDK_INT,
                about.findPreference("os_version").getSummary());
        Browser.click(about, "eula");
        // The EULA item finishes the about screen and starts a browser activity that loads the
        // EULA URL.
        assertTrue(about.getActivity().isFinishing());
        TabActivity eula = Browser.open(shadowOf(about.getActivity()).getNextStartedActivity()).get();
        assertEquals(browser.getString(R.string.trackoff_eula), shadowOf(eula.currentWebView()).getLastLoadedUrl());
    }

    @Test
    public void typingSuggestsBookmarksHistoryAndServerWordsEachWithItsIconAndPickingOneLoadsIt() throws Exception {
        TabActivity browser = Browser.open();
        DaoSession db = TrackOffApplication.getInstance().getDaoSession();
        db.getBookmarkDao().insert(new Bookmark("Exams board", "https://board.example/", "board.example"));
        db.getHistoryModelDao().insert(new HistoryModel("Example domain", "https://example.com/", "1", 0, 0));
        AutoCompleteTextView bar = browser.findViewById(R.id.browser_address_bar);
        bar.requestFocus();
        bar.setText("exa");
        // Typing with focus fills the popup after the filter runs. The test waits until it is
        // showing.
        Browser.until(bar::isPopupShowing);

        ListAdapter rows = bar.getAdapter();
        // Expected order: the bookmark, the history entry, the typed text itself, and then three
        // more words.
        String[] titles = {"Exams board", "Example domain", "exa", "example", "example sentence", "exam results"};
        assertEquals(titles.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AutoCompleteItem) rows.getItem(i)).getTitle());
        }
        // The first three rows carry the star, history and search icons. The drawables are
        // compared by constant state, not by instance.
        int[] icons = {R.drawable.ic_star_black_24dp, R.drawable.ic_history_black_24px, R.drawable.ic_search_black_24dp};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(ContextCompat.getDrawable(browser, icons[i]).getConstantState(), rows.getView(i, null, null)
                    .findViewById(R.id.auto_complete_image).getBackground().getConstantState());
        }

        bar.setText("exam r");
        // "exam r" leaves two rows, and row 1 is "exam results".
        Browser.until(() -> bar.getAdapter().getCount() == 2);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(1);
        assertEquals("https://duckduckgo.com/?q=exam+results", shadowOf(browser.currentWebView()).getLastLoadedUrl());
        // Picking a word loads it as a DuckDuckGo query and puts that URL in the bar.
        assertEquals("https://duckduckgo.com/?q=exam+results", bar.getText().toString());
        bar.requestFocus();
        bar.setText("exa");
        Browser.until(bar::isPopupShowing);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(1);
        // Row 1 for "exa" is the history entry, so picking it loads that entry's stored URL
        // directly instead of searching.
        assertEquals("https://example.com/", shadowOf(browser.currentWebView()).getLastLoadedUrl());
    }
}
