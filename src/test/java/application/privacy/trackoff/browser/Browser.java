package application.privacy.trackoff.browser;

import android.content.Intent;
import android.webkit.WebViewClient;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.Models.BrowserMenuItem;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the browser tests: start the browser as the dashboard does, visit pages, pick menu entries. */
final class Browser {
    static final String ACTION = "android.intent.action.TrackOFF_SDK_Browser_BrowserActivity";
    private static HttpServer pages;

    static ActivityController<TabActivity> open(Intent intent) {
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static TabActivity open() {
        return open(new Intent(ACTION)).get();
    }

    /** A page of a local web server (the browser's tracker scan fetches each page it finishes). */
    static synchronized String page(String path) throws IOException {
        if (pages == null) {
            pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pages.createContext("/", exchange -> {
                byte[] body = "<html><head><title>Page</title></head><body>text</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            pages.start();
        }
        return "http://127.0.0.1:" + pages.getAddress().getPort() + path;
    }

    /** Robolectric's WebView loads nothing: the page's start and finish go to the tab's own client. */
    static void visit(TabActivity browser, String url) {
        CustomWebView webView = browser.currentWebView();
        webView.loadUrl(url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    static void menu(TabActivity browser, String name) {
        browser.findViewById(R.id.browser_menu_button).performClick();
        for (int i = 0; i < browser.menuPopup.getListView().getCount(); i++) {
            if (name.equals(((BrowserMenuItem) browser.menuPopup.getListView().getItemAtPosition(i)).getMenuName())) {
                browser.menuPopup.performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    static List<HistoryModel> history() {
        return Utilities.getSortedHistoryList((ArrayList<HistoryModel>)
                TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao().loadAll());
    }
}
