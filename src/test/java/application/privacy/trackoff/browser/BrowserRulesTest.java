/*
 * Robolectric tests that fix the rules under the browser's features. They cover how visits become
 * history rows grouped under per-day header rows, how typed text becomes a URL, and how saved tabs
 * are restored. They also cover how scripts are scored and kept, how deletions and the clean timer
 * change header counts, and how bookmark edits are checked. Most tests get a TabActivity from the
 * Browser helper and drive it through its views or its WebViewClient, then read results back from
 * the greenDAO session. The SharedInstance singleton holds preferences and the history timer, so
 * values written to it in one step are read by the next.
 */
package application.privacy.trackoff.browser;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import application.privacy.trackoff.browser.Adapters.AutoCompleteAdapter;
import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.Autosuggestions.AutoCompleteItem;
import application.privacy.trackoff.browser.DatabaseManager.GreenDaoDBHelper;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.TrackingScripts.GetServerDataJob;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScript;
import application.privacy.trackoff.browser.TrackingScripts.TrackingScriptListAdapter;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.Bookmark;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the browser's jobs rest on: history rows and day headers, address or search, saved tabs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    /**
     * Yesterday is seeded with a header row and one page, "/old"; then "/new" and "/old" are
     * visited today. Four rows are expected, in this order: today's header, "/old" now stamped
     * with today's date, "/new", and yesterday's header. So revisiting "/old" moved its row rather
     * than adding a second one. Each of the two header counts is asserted as 1.
     */
    @Test
    public void aRevisitMovesItsRowAndANewDayGetsItsOwnHeader() throws Exception {
        TabActivity browser = Browser.open();
        HistoryModelDao dao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. The L suffix makes the product a long before it is
        // subtracted from the current time.
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        String yesterdayDate = Utilities.getDateFromMilliseconds(String.valueOf(yesterday));
        // A header row has a null URL. Its visit time is yesterday + 1 ms, which is one
        // millisecond later than the page row inserted on the next line.
        dao.insert(new HistoryModel(yesterdayDate, null, String.valueOf(yesterday + 1), 1, 1));
        dao.insert(new HistoryModel("Old", Browser.page("/old"), String.valueOf(yesterday), 0, 0));

        Browser.visit(browser, Browser.page("/new"));
        Browser.visit(browser, Browser.page("/old"));

        List<HistoryModel> rows = Browser.history();
        // Two headers plus two pages. A third page row would mean the revisit had been added as a
        // new entry instead of replacing yesterday's.
        assertEquals(4, rows.size());
        assertEquals(Utilities.getCurrentDate(), rows.get(0).getHistoryTitle());
        assertEquals(1, rows.get(0).getCountOfRecords());
        assertEquals(Browser.page("/old"), rows.get(1).getHistoryUrl());
        // The visit time is stored as a millisecond string, so it is turned back into a date to
        // show that the moved row now falls on today.
        assertEquals(Utilities.getCurrentDate(), Utilities.getDateFromMilliseconds(rows.get(1).getHistoryVisitTime()));
        assertEquals(Browser.page("/new"), rows.get(2).getHistoryUrl());
        assertEquals(yesterdayDate, rows.get(3).getHistoryTitle());
        assertEquals(1, rows.get(3).getCountOfRecords());
    }

    /**
     * Calls the WebViewClient callbacks in the order a redirect fires them: start "/from",
     * override to "/to", finish "/from", then start and finish "/to". A later visit to about:blank
     * must then add nothing.
     */
    @Test
    public void aRedirectRecordsOnlyItsTargetAndBlankPagesNothing() throws Exception {
        TabActivity browser = Browser.open();
        CustomWebView webView = browser.currentWebView();
        // The shadow returns the client that the activity installed on the view, so these calls
        // reach the browser's own handlers.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl(Browser.page("/from"));
        client.onPageStarted(webView, Browser.page("/from"), null);
        client.shouldOverrideUrlLoading(webView, Browser.page("/to"));
        // Overriding the URL makes the view load again with extra headers. With fresh settings
        // that load carries "DNT: 1".
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("DNT"));
        client.onPageFinished(webView, Browser.page("/from"));
        client.onPageStarted(webView, Browser.page("/to"), null);
        client.onPageFinished(webView, Browser.page("/to"));
        Browser.visit(browser, "about:blank");

        List<HistoryModel> rows = Browser.history();
        // Today's header and the "/to" row only. Neither "/from" nor about:blank got a row.
        assertEquals(2, rows.size());
        assertEquals(Browser.page("/to"), rows.get(1).getHistoryUrl());
    }

    @Test
    public void addressesLoadAsTheyAreAndWordsGoToTheChosenSearchEngine() {
        TabActivity browser = Browser.open();
        assertEquals("https://example.com", browser.toUrl("example.com"));
        // An address that already has a scheme comes back unchanged, including its upper-case
        // letters and its query.
        assertEquals("HTTP://Example.com/a?b=c", browser.toUrl("HTTP://Example.com/a?b=c"));
        assertEquals("about:blank", browser.toUrl("about:blank"));
        // Text that is not an address becomes a DuckDuckGo query with form encoding: each space
        // becomes "+" and "&" becomes "%26".
        assertEquals("https://duckduckgo.com/?q=cats+%26+dogs", browser.toUrl("cats & dogs"));
        // A space makes the text a search, even though its first word looks like a host.
        assertEquals("https://duckduckgo.com/?q=example.com+news", browser.toUrl("example.com news"));
        // The stored choice is read on the next toUrl call. With "2" the query goes to Bing's
        // search path.
        SharedInstance.getInstance().setSearchEngineChoice(browser, "2");
        assertEquals("https://www.bing.com/search?q=cats", browser.toUrl("cats"));
        SharedInstance.getInstance().setSearchEngineChoice(browser, "7");
        // Choice "7" gives the same DuckDuckGo address as the fresh settings above.
        assertEquals("https://duckduckgo.com/?q=cats", browser.toUrl("cats"));
    }

    @Test
    public void savedTabsComeBackInIndexOrderNextToAPageAskedFor() {
        // Key 1 is put before key 0. The expected tab order on restore therefore has to come from
        // the keys, not from the order they were inserted.
        HashMap<Integer, String> saved = new HashMap<>();
        saved.put(1, "https://two.example/");
        saved.put(0, "https://one.example/");
        android.content.Context context = TrackOffApplication.getInstance();
        SharedInstance.getInstance().saveTabInstanceState(context, saved);

        // The quickSearch extra adds a tab for "news" next to the two restored tabs. The expected
        // total is 3.
        TabActivity browser = Browser.open(new Intent(Browser.ACTION).putExtra("quickSearch", "news")).get();
        assertEquals(3, TabActivity.tabSwitcher.getCount());
        assertEquals("https://one.example/", TabActivity.tabSwitcher.getTab(0).getParameters().getString(Constants.TAB_URL));
        assertEquals("https://two.example/", TabActivity.tabSwitcher.getTab(1).getParameters().getString(Constants.TAB_URL));
        // The tab for the search is last, at index 2, and is the one selected.
        assertEquals(TabActivity.tabSwitcher.getTab(2), TabActivity.tabSwitcher.getSelectedTab());
        // The quickSearch text goes through the same address-or-search rule, so "news" loads as a
        // DuckDuckGo query.
        assertEquals("https://duckduckgo.com/?q=news", shadowOf(browser.currentWebView()).getLastLoadedUrl());

        // Overwrites the saved tab state in the "appprefs" file with text that cannot be parsed as
        // JSON. Mode 0 is Context.MODE_PRIVATE.
        context.getSharedPreferences("appprefs", 0).edit().putString("tab_instance_state", "not json").apply();
        Browser.open();
        // Unreadable saved state gives one tab, and that tab is not the first saved URL.
        assertEquals(1, TabActivity.tabSwitcher.getCount());
        assertNotEquals("https://one.example/", TabActivity.tabSwitcher.getTab(0).getParameters().getString(Constants.TAB_URL));
    }
    @Test
    public void aScriptScoresEachMarkerOnceAndFromFiftyIsKeptWithItsThreatLevel() {
        TabActivity browser = Browser.open();
        assertEquals(0, GetServerDataJob.getScriptWeight("var x = 1;"));
        // Three mentions of the user agent, one of them upper-cased, still score only 20. A marker
        // adds its weight once, however often it appears.
        assertEquals(20, GetServerDataJob.getScriptWeight("navigator.userAgent + navigator.USERAGENT + navigator.userAgent"));
        // Nine different markers add up to 80.
        assertEquals(80, GetServerDataJob.getScriptWeight("[navigator.userAgent, navigator.plugins, navigator.geolocation,"
                + " screen.width, screen.height, d.getTimezoneOffset(), navigator.language, navigator.appVersion, navigator.platform]"));
        // Pairs of scores on each side of three limits: 49/50, 65/66 and 80/81.
        for (int score : new int[]{49, 50, 65, 66, 80, 81}) {
            GreenDaoDBHelper.getInstance().insertIntoScriptTable("script-" + score, score);
        }
        ArrayList<TrackingJSScript> kept = (ArrayList<TrackingJSScript>)
                TrackOffApplication.getInstance().getDaoSession().getTrackingJSScriptDao().loadAll();
        // Only 49 is dropped, which leaves 50, 65, 66, 80 and 81.
        assertEquals(5, kept.size());
        TrackingScriptListAdapter adapter = new TrackingScriptListAdapter(browser, kept);
        // Read in the order 50, 65, 66, 80, 81, the expected colours mark the ranges: 50 and 65
        // are low, 66 and 80 are medium, 81 is high.
        int[] levels = {R.color.tracking_script_low, R.color.tracking_script_low, R.color.tracking_script_medium,
                R.color.tracking_script_medium, R.color.tracking_script_high};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(new PorterDuffColorFilter(browser.getResources().getColor(levels[i]), PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) adapter.getGroupView(i, false, null, null).findViewById(R.id.script_error_image_view)).getColorFilter());
        }
    }

    @Test
    public void deletingHistoryWritesTheDayHeaderCountDownAndDropsTheHeaderAtZero() throws Exception {
        TabActivity browser = Browser.open();
        Browser.visit(browser, Browser.page("/a"));
        Browser.visit(browser, Browser.page("/b"));
        Browser.menu(browser, Constants.HISTORY);
        ListView list = browser.findViewById(R.id.listview_history_list);
        // Position 0 is today's header, so position 1 is the newest page, "/b". Clicking its
        // delete button removes it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.activity_history_deletebutton).performClick();
        browser.onBackPressed();
        // Runs the work that leaving the screen queued on the main looper, before the database is
        // read.
        ShadowLooper.idleMainLooper();
        DaoSession db = TrackOffApplication.getInstance().getDaoSession();
        db.clear(); // rows come from the database again, as after a restart
        Browser.menu(browser, Constants.HISTORY);
        list = browser.findViewById(R.id.listview_history_list);
        // After the session cache is cleared, the header row is read from the database. Its count
        // of 1 shows the decrement was written there, not only to the object in memory.
        assertEquals(1, ((HistoryModel) list.getItemAtPosition(0)).getCountOfRecords());
        list.getAdapter().getView(1, null, list).findViewById(R.id.activity_history_deletebutton).performClick();
        // Deleting the last page under a header takes the count to 0, and the header row goes too,
        // which leaves the table empty.
        assertEquals(0, db.getHistoryModelDao().count());

        HistoryModelDao dao = db.getHistoryModelDao();
        // Today's header claims 8 records. Its time is the end of the day, later than any page
        // inserted below.
        dao.insert(new HistoryModel(Utilities.getCurrentDate(), null, Utilities.getEndOfDay(), 1, 8));
        long now = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            // Eight pages, each one millisecond older than the last, so "Page 0" is the newest.
            dao.insert(new HistoryModel("Page " + i, "https://page.example/" + i, String.valueOf(now - i), 0, 0));
        }
        // Runs the history clean once, directly, without waiting for a timer.
        SharedInstance.getInstance().startTimerForHistoryClean(browser.getApplication());
        db.clear();
        // 6 rows are left: the header and five pages, so three of the eight pages were removed.
        assertEquals(6, dao.count());
        // The header's count is rewritten to match the five pages left.
        assertEquals(5, Browser.history().get(0).getCountOfRecords());
    }

    @Test
    public void theClearTimerComesBackAfterFifteenMinutesAnHourOrADayAsChosenAndStopsWhenOff() {
        Context app = Browser.open().getApplication();
        List<TimerTask> tasks = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        // Puts a Timer into the private field whose schedule only records each task and delay.
        // Since super is never called, nothing runs on its own. The true argument makes it a
        // daemon timer.
        ReflectionHelpers.setField(SharedInstance.getInstance(), "historyCleanUpTimer", new Timer(true) {
            @Override
            public void schedule(TimerTask task, long delay) {
                tasks.add(task);
                delays.add(delay);
            }
        });
        SharedInstance.getInstance().setClearDataOnTimerEnabled(app, "0");
        SharedInstance.getInstance().startTimerForHistoryClean(app);
        for (String choice : new String[]{"1", "2", "3"}) {
            SharedInstance.getInstance().setClearDataOnTimerEnabled(app, choice);
            // Runs the most recently scheduled task by hand, as the timer would when its delay
            // ends, with the choice set just before.
            tasks.get(tasks.size() - 1).run();
        }
        // The recorded delays must be exactly 900,000, 3,600,000 and 86,400,000 ms, in that order.
        assertEquals(Arrays.asList(15 * 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L), delays);
        // The timer field is expected to be null at the end.
        assertNull(ReflectionHelpers.getField(SharedInstance.getInstance(), "historyCleanUpTimer"));
    }

    @Test
    public void suggestionsShowOnlyTheRowsTheFilterKept() throws Exception {
        TabActivity browser = Browser.open();
        ArrayList<AutoCompleteItem> items = new ArrayList<>(Arrays.asList(
                new AutoCompleteItem("apple pie", null, Constants.AUTO_SUGGESTIONS_TYPE.GOOGLE_SEARCH),
                new AutoCompleteItem("banana", null, Constants.AUTO_SUGGESTIONS_TYPE.GOOGLE_SEARCH)));
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(browser, items);
        // Filter.filter runs on a worker thread and posts its results back. The count is therefore
        // polled until the filter has applied them.
        adapter.getFilter().filter("apple");
        Browser.until(() -> adapter.getCount() == 1);
        // Only "apple pie" contains "apple".
        assertEquals("apple pie", ((AutoCompleteItem) adapter.getItem(0)).getTitle());
    }

    @Test
    public void onlyAMissingHomePageItselfResetsTheHomePage() throws Exception {
        TabActivity browser = Browser.open();
        SharedInstance.getInstance().saveHomePageUrlInSharedPreference(browser, "https://news.example/");
        CustomWebView webView = browser.currentWebView();
        webView.loadUrl("https://news.example/");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse missing = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
        // A 404 for something the page loads, not the page itself, leaves the saved home page as
        // it was.
        client.onReceivedHttpError(webView, request(false), missing);
        assertEquals("https://news.example/", SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(browser));
        client.onReceivedHttpError(webView, request(true), missing);
        // The same 404 for the main frame makes the browser replace the saved home page.
        assertNotEquals("https://news.example/", SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(browser));
    }

    /** A request of the page itself or of something it loads; the client asks only which. */
    private static WebResourceRequest request(boolean mainFrame) {
        // Every interface method returns the boxed flag. Calling a method whose return type is not
        // boolean would fail with a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void aBookmarkEditWithAnEmptyTitleOrUrlIsRefusedWithItsMessage() throws Exception {
        TabActivity browser = Browser.open();
        BookmarkDao dao = TrackOffApplication.getInstance().getDaoSession().getBookmarkDao();
        dao.insert(new Bookmark("Title", "https://title.example/", "title.example"));
        Browser.menu(browser, Constants.BOOKMARKS);
        ListView list = browser.findViewById(R.id.bookmark_listview);
        // Each row holds a title, a URL, and the error message expected, or null when the edit
        // should be saved.
        String[][] edits = {{"", "https://new.example/", browser.getString(R.string.bookmark_error_message_1)},
                {"New", "", browser.getString(R.string.bookmark_error_message_2)}, {"New", "https://new.example/", null}};
        for (String[] edit : edits) {
            // Opens a new edit dialog for row 0 on each pass. An error alert takes the place of
            // the dialog as the latest one.
            list.getAdapter().getView(0, null, list).findViewById(R.id.imagebutton_bookmark_edit).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_title)).setText(edit[0]);
            ((EditText) dialog.findViewById(R.id.et_url)).setText(edit[1]);
            dialog.findViewById(R.id.update_bookmark_Image_view).performClick();
            ShadowLooper.idleMainLooper();
            if (edit[2] != null) {
                // After a refused update, the latest dialog is the alert, and its message view
                // shows the string for the field that was empty.
                assertEquals(edit[2], ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
                // A refused edit leaves the stored title untouched.
                assertEquals("Title", dao.loadAll().get(0).getTitle());
            }
        }
        // Only the last edit, with both fields filled, is saved.
        assertEquals("New", dao.loadAll().get(0).getTitle());
        assertEquals("https://new.example/", dao.loadAll().get(0).getUrl());
    }
}
