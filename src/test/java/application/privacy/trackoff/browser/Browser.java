package application.privacy.trackoff.browser;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.view.ActionMode;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.DatabaseManager.GreenDaoDBHelper;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.Models.BrowserMenuItem;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.settings.Activity.SettingsActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import trackoff.stubs.SuggestServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the browser tests: start the browser as the dashboard does, visit pages, pick menu entries. */
final class Browser {
    static final String ACTION = "android.intent.action.TrackOFF_SDK_Browser_BrowserActivity";
    private static HttpServer pages;
    private static final Map<String, String> bodies = new HashMap<>();

    static {
        // Before the browser's Constants read it.
        try {
            System.setProperty("server.suggest", new SuggestServer(0, SuggestServer.DATA).base());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static ActivityController<TabActivity> open(Intent intent) {
        // The page scans and suggestion requests run at once, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test's app is a new process, whose script store starts unset.
        ReflectionHelpers.setStaticField(GreenDaoDBHelper.class, "greenDaoDBHelper", null);
        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static TabActivity open() {
        return open(new Intent(ACTION)).get();
    }

    /** A page of a local web server with the given body. */
    static synchronized String page(String path, String body) throws IOException {
        bodies.put(path, body);
        return page(path);
    }

    /** A page of a local web server (the browser's tracker scan fetches each page it finishes). */
    static synchronized String page(String path) throws IOException {
        if (pages == null) {
            pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            pages.createContext("/", exchange -> {
                byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(),
                        "<html><head><title>Page</title></head><body>text</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", exchange.getRequestURI().getPath().endsWith(".js")
                        ? "application/javascript" : "text/html");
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

    /** Idles the main thread until the condition holds, for work done on other threads. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Keeps each web view's third-party cookie choice, which Robolectric's cookie manager drops. */
    static Map<WebView, Boolean> thirdPartyCookies() {
        Map<WebView, Boolean> choices = new HashMap<>();
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                choices.put(webView, accept);
            }
        });
        return choices;
    }

    /** Opens Settings from the browser's menu, as the browser goes to the background. */
    static ActivityController<SettingsActivity> settings(ActivityController<TabActivity> browser) {
        menu(browser.get(), Constants.SETTINGS);
        browser.pause();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(browser.get()).getNextStartedActivity()).setup();
    }

    /** The preferences a settings screen shows. */
    static PreferenceFragment screen(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Leaves Settings by its Up arrow: Settings closes and the browser comes back. */
    static void up(ActivityController<SettingsActivity> settings, ActivityController<TabActivity> browser) {
        settings.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settings.pause();
        browser.resume();
        settings.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a button of the dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the preference with this key in a settings screen. */
    static void click(PreferenceFragment screen, String key) {
        ShadowLooper.idleMainLooper();
        ListView list = screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Picks an entry of the action mode that a list's multi-select started. */
    static void act(ListView list, int itemId) {
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    static List<HistoryModel> history() {
        return Utilities.getSortedHistoryList((ArrayList<HistoryModel>)
                TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao().loadAll());
    }
}
