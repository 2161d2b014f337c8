package application.privacy.trackoff.browser;

import android.content.Intent;
import android.webkit.WebViewClient;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules the browser's jobs rest on: history rows and day headers, address or search, saved tabs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    @Test
    public void aRevisitMovesItsRowAndANewDayGetsItsOwnHeader() throws Exception {
        TabActivity browser = Browser.open();
        HistoryModelDao dao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
        long yesterday = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
        String yesterdayDate = Utilities.getDateFromMilliseconds(String.valueOf(yesterday));
        dao.insert(new HistoryModel(yesterdayDate, null, String.valueOf(yesterday + 1), 1, 1));
        dao.insert(new HistoryModel("Old", Browser.page("/old"), String.valueOf(yesterday), 0, 0));

        Browser.visit(browser, Browser.page("/new"));
        Browser.visit(browser, Browser.page("/old"));

        List<HistoryModel> rows = Browser.history();
        assertEquals(4, rows.size());
        assertEquals(Utilities.getCurrentDate(), rows.get(0).getHistoryTitle());
        assertEquals(1, rows.get(0).getCountOfRecords());
        assertEquals(Browser.page("/old"), rows.get(1).getHistoryUrl());
        assertEquals(Utilities.getCurrentDate(), Utilities.getDateFromMilliseconds(rows.get(1).getHistoryVisitTime()));
        assertEquals(Browser.page("/new"), rows.get(2).getHistoryUrl());
        assertEquals(yesterdayDate, rows.get(3).getHistoryTitle());
        assertEquals(1, rows.get(3).getCountOfRecords());
    }

    @Test
    public void aRedirectRecordsOnlyItsTargetAndBlankPagesNothing() throws Exception {
        TabActivity browser = Browser.open();
        CustomWebView webView = browser.currentWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl(Browser.page("/from"));
        client.onPageStarted(webView, Browser.page("/from"), null);
        client.shouldOverrideUrlLoading(webView, Browser.page("/to"));
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("DNT"));
        client.onPageFinished(webView, Browser.page("/from"));
        client.onPageStarted(webView, Browser.page("/to"), null);
        client.onPageFinished(webView, Browser.page("/to"));
        Browser.visit(browser, "about:blank");

        List<HistoryModel> rows = Browser.history();
        assertEquals(2, rows.size());
        assertEquals(Browser.page("/to"), rows.get(1).getHistoryUrl());
    }

    @Test
    public void addressesLoadAsTheyAreAndWordsGoToTheChosenSearchEngine() {
        TabActivity browser = Browser.open();
        assertEquals("https://example.com", browser.toUrl("example.com"));
        assertEquals("HTTP://Example.com/a?b=c", browser.toUrl("HTTP://Example.com/a?b=c"));
        assertEquals("about:blank", browser.toUrl("about:blank"));
        assertEquals("https://duckduckgo.com/?q=cats+%26+dogs", browser.toUrl("cats & dogs"));
        assertEquals("https://duckduckgo.com/?q=example.com+news", browser.toUrl("example.com news"));
        SharedInstance.getInstance().setSearchEngineChoice(browser, "2");
        assertEquals("https://www.bing.com/search?q=cats", browser.toUrl("cats"));
        SharedInstance.getInstance().setSearchEngineChoice(browser, "7");
        assertEquals("https://duckduckgo.com/?q=cats", browser.toUrl("cats"));
    }

    @Test
    public void savedTabsComeBackInIndexOrderNextToAPageAskedFor() {
        HashMap<Integer, String> saved = new HashMap<>();
        saved.put(1, "https://two.example/");
        saved.put(0, "https://one.example/");
        android.content.Context context = TrackOffApplication.getInstance();
        SharedInstance.getInstance().saveTabInstanceState(context, saved);

        TabActivity browser = Browser.open(new Intent(Browser.ACTION).putExtra("quickSearch", "news")).get();
        assertEquals(3, TabActivity.tabSwitcher.getCount());
        assertEquals("https://one.example/", TabActivity.tabSwitcher.getTab(0).getParameters().getString(Constants.TAB_URL));
        assertEquals("https://two.example/", TabActivity.tabSwitcher.getTab(1).getParameters().getString(Constants.TAB_URL));
        assertEquals(TabActivity.tabSwitcher.getTab(2), TabActivity.tabSwitcher.getSelectedTab());
        assertEquals("https://duckduckgo.com/?q=news", shadowOf(browser.currentWebView()).getLastLoadedUrl());

        context.getSharedPreferences("appprefs", 0).edit().putString("tab_instance_state", "not json").apply();
        Browser.open();
        assertEquals(1, TabActivity.tabSwitcher.getCount());
        assertNotEquals("https://one.example/", TabActivity.tabSwitcher.getTab(0).getParameters().getString(Constants.TAB_URL));
    }
}
