/*
 * Runs the browser screen: a tab switcher whose tabs each get a CustomWebView, kept in a map keyed
 * by tab, plus an address bar that turns typed text into an address or a search and offers
 * suggestions, a bookmark star, and a popup menu that opens overlay fragments or settings. At
 * start it registers itself in static fields and with the other screens' listeners. It then
 * restores the tab URLs saved by index and adds a tab for an intent's page or the home page.
 * Switcher callbacks refresh the bar from the selected tab's stored URL, and closing the last tab
 * opens a home tab. Suggestion answers arrive on the event bus and are merged with saved bookmarks
 * and history, and onDestroy releases the statics only when they still point at this instance.
 */
package application.privacy.trackoff.browser;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import application.privacy.trackoff.browser.Adapters.AutoCompleteAdapter;
import application.privacy.trackoff.browser.Adapters.MenuItemListAdapter;
import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.Autosuggestions.AutoCompleteItem;
import application.privacy.trackoff.browser.Autosuggestions.AutoSuggestionSearchEvent;
import application.privacy.trackoff.browser.Autosuggestions.OkHttpHandler;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryListFragment;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.Models.BrowserMenuItem;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.TrackingScripts.RequestUrlScheduler;
import application.privacy.trackoff.browser.TrackingScripts.TrackingScriptFragment;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.IntentUtils;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.WebView.BackTrackFragment;
import application.privacy.trackoff.browser.WebView.BrowserController;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.Bookmark;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.BookmarkFragment;
import application.privacy.trackoff.browser.bookmarks.DaoSession;
import application.privacy.trackoff.browser.helpAndFeedback.ContactSupportFragment;
import application.privacy.trackoff.browser.settings.Activity.SettingsActivity;
import application.privacy.trackoff.browser.settings.Fragments.SettingFragment;

import com.anthonycr.grant.PermissionsManager;

import de.mrapp.android.tabswitcher.Animation;
import de.mrapp.android.tabswitcher.Tab;
import de.mrapp.android.tabswitcher.TabSwitcher;
import de.mrapp.android.tabswitcher.TabSwitcherDecorator;
import de.mrapp.android.tabswitcher.TabSwitcherListener;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The browser: tabs in a tab switcher, each with its own CustomWebView, an address bar that loads
 * addresses or searches words, and the browser menu. The statics point at the browser in front.
 */
public class TabActivity extends AppCompatActivity implements TabUtilitiesListener, BrowserController, TabSwitcherListener {

    /**
     * Set to this activity's switcher in registerAsBrowser and cleared in onDestroy only if it
     * still refers to this instance's switcher, so an older browser ending does not undo a newer
     * one's registration.
     */
    public static TabSwitcher tabSwitcher;
    /**
     * Follows the same rule as tabSwitcher: set on create and resume, cleared only by the instance
     * it points at.
     */
    public static Toolbar toolbar;
    /**
     * Static, so it is shared by every instance; onAutoSuggestions refills it on each answer, the
     * adapter is built on it and handed it again, and resetAutoSuggestions empties it.
     */
    private static final ArrayList<AutoCompleteItem> suggestions = new ArrayList<>();
    /** Bookmarks and history entries suggested at most, each. */
    private static final int MAX_SAVED_SUGGESTIONS = 5;
    /** Search URLs in the order of R.array.setting_entries_search_engine. */
    private static final String[] SEARCH_URLS = {"https://duckduckgo.com/?q=", "https://www.google.com/search?q=",
            "https://www.bing.com/search?q="};
    /** The home page SharedInstance.resetPreferences stores. */
    private static final String DEFAULT_HOME_URL = "https://browser-home.example/duckduck.html";
    /**
     * Row order of the popup menu: showMenu builds rows from this array and the click listener
     * maps a row's position back to a name by index, so both read the same array.
     */
    private static final String[] MENU_ITEMS = {Constants.NEW_TAB, Constants.BOOKMARKS, Constants.HISTORY,
            Constants.TRACKED_URL, Constants.ADD_TO_HOME_SCREEN, Constants.REQUEST_DESKTOP_SITE, Constants.SETTINGS,
            Constants.HELP_AND_FEEDBACK, Constants.EXIT};

    private TabSwitcher switcher;
    private Toolbar browserToolbar;
    /**
     * One web view per tab. Entries are added in newWebView and removed and destroyed when the
     * switcher reports the tab gone. onShowTab moves a web view into whichever view the switcher
     * shows for its tab.
     */
    private final Map<Tab, CustomWebView> webViews = new HashMap<>();
    private AutoCompleteTextView addressBar;
    private AutoCompleteAdapter suggestionAdapter;
    private ImageButton bookmarkStar;
    private Button tabCountButton;
    private ProgressBar progressBar;
    /**
     * Rebuilt on each showMenu call; onMenuItemClick dismisses the latest one.
     */
    ListPopupWindow menuPopup;
    /**
     * The full-screen view a page asked for, non-null while it is shown; the back key hides it
     * unless an overlay fragment is open.
     */
    private View customView;
    /**
     * Told that the view is gone when onHideCustomView removes it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Clears the cached address-bar suggestions; safe to call before any browser exists.
     */
    public static void resetAutoSuggestions() {
        suggestions.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_browser);
        switcher = findViewById(R.id.browser_tab_switcher);
        browserToolbar = findViewById(R.id.browser_toolbar);
        addressBar = findViewById(R.id.browser_address_bar);
        bookmarkStar = findViewById(R.id.browser_bookmark_star);
        tabCountButton = findViewById(R.id.browser_tab_count);
        progressBar = findViewById(R.id.browser_progress);
        registerAsBrowser();
        // Unregistered in onDestroy; onAutoSuggestions receives the suggestion answers on the main
        // thread.
        EventBus.getDefault().register(this);

        // The switcher inflates its own tab views, so onShowTab moves the tab's web view into the
        // view now shown. A view can have only one parent, which is why the web view is detached
        // from the old one first and the new view emptied.
        switcher.setDecorator(new TabSwitcherDecorator() {
            @NonNull
            @Override
            public View onInflateView(@NonNull LayoutInflater inflater, ViewGroup parent, int viewType) {
                return inflater.inflate(R.layout.browser_tab_content, parent, false);
            }

            @Override
            public void onShowTab(@NonNull android.content.Context context, @NonNull TabSwitcher tabSwitcher,
                                  @NonNull View view, @NonNull Tab tab, int index, int viewType, Bundle savedInstanceState) {
                CustomWebView webView = webViews.get(tab);
                // Nothing happens when the web view is already inside this view or when the tab
                // has no web view in the map.
                if (webView != null && webView.getParent() != view) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    ((ViewGroup) view).removeAllViews();
                    ((ViewGroup) view).addView(webView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
        switcher.addListener(this);

        // Enter or the keyboard action loads the trimmed text in the current tab through toUrl.
        // Empty text returns false, so the key is handled as usual.
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String input = v.getText().toString().trim();
                if (input.isEmpty()) {
                    return false;
                }
                openUrlInCurrentTab(toUrl(input));
                v.clearFocus();
                return true;
            }
        });
        suggestionAdapter = new AutoCompleteAdapter(this, suggestions);
        addressBar.setAdapter(suggestionAdapter);
        addressBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only what the user types is looked up, not the addresses the pages put here.
                if (addressBar.hasFocus() && !addressBar.isPerformingCompletion()) {
                    requestSuggestions(s.toString().trim());
                }
            }
        });
        // A chosen row is read from the adapter by position and opened through openSuggestion.
        addressBar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSuggestion((AutoCompleteItem) suggestionAdapter.getItem(position));
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A screen over the tabs may have added or removed the page's bookmark.
                refreshBookmarkStar();
            }
        });
        bookmarkStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        tabCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switcher.toggleSwitcherVisibility();
            }
        });
        findViewById(R.id.browser_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v);
            }
        });

        // From now on the on-exit clearing settings apply at each start of the app.
        SharedInstance.getInstance().saveFirstTimeInBrowserPreference(this, false);

        // The intent is read before tabs are restored; urlFromIntent also clears the About flag,
        // so the EULA opens once.
        String url = urlFromIntent(getIntent());
        // Copying the saved map into a TreeMap orders the tabs by saved index, so {2: c, 0: a, 1:
        // b} reopens a, b, c in that order.
        TreeMap<Integer, String> savedTabs = new TreeMap<>(SharedInstance.getInstance().getTabInstanceState(this));
        for (String savedUrl : savedTabs.values()) {
            addNewTab(savedUrl);
        }
        // A tab is added for the intent's page even when tabs were restored, and the home page
        // opens only when nothing was restored and no page was asked for. With two saved tabs and
        // a shortcut URL the browser ends with three tabs, the shortcut's last and selected.
        if (url != null || savedTabs.isEmpty()) {
            addNewTab(url != null ? url : getHomeUrl());
        }
    }

    /**
     * Points the statics and the listeners of the other screens at this browser.
     */
    private void registerAsBrowser() {
        // Called from onCreate and onResume, so the statics and listeners point at whichever
        // browser started or resumed last.
        tabSwitcher = switcher;
        toolbar = browserToolbar;
        IntentUtils.setContext(this);
        RequestUrlScheduler.setListener(this);
        SharedInstance.getInstance().setTabUtilitiesListener(this);
        HistoryListFragment.setTabUtilitiesListener(this);
        BookmarkFragment.setTabUtilitiesListener(this);
        ContactSupportFragment.setTabUtilitiesListener(this);
        SettingFragment.setTabUtilsListener(this);
    }

    /**
     * The page an intent asks for: the EULA from About, a quick search, the EULA extra or a
     * home-screen shortcut's URL; null for none.
     */
    private String urlFromIntent(Intent intent) {
        // The About flag is checked first and reset, so it wins over any extras and applies to one
        // start only.
        if (SharedInstance.getInstance().isIntentFromAboutPrefsFragment()) {
            SharedInstance.getInstance().setIntentFromAboutPrefsFragment(false);
            return getString(R.string.trackoff_eula);
        }
        if (intent == null) {
            return null;
        }
        // A blank or whitespace-only quick search is ignored and falls through to the later
        // checks.
        String quickSearch = intent.getStringExtra("quickSearch");
        if (quickSearch != null && !quickSearch.trim().isEmpty()) {
            return toUrl(quickSearch.trim());
        }
        if (intent.getStringExtra("eula") != null) {
            return intent.getStringExtra("eula");
        }
        // The data URI as text, or null when the intent carries none.
        return intent.getDataString();
    }

    /**
     * An address is loaded as it is (https:// added when it has no scheme); anything else is
     * searched with the search engine chosen in settings.
     */
    String toUrl(String input) {
        if (input.matches("(?i)[a-z][a-z0-9+.-]*://\\S*") || input.regionMatches(true, 0, "about:", 0, 6)) {
            return input;
        }
        // A single word that matches the web-address pattern gets Constants.HTTPS_PREFIX in front.
        // Text with a space always goes to the search engine.
        if (!input.contains(" ") && Patterns.WEB_URL.matcher(input).matches()) {
            return Constants.HTTPS_PREFIX + input;
        }
        // The setting is stored as text. An unparsable or out-of-range value falls back to index
        // 0, so "7" and "x" both search with the first engine.
        int engine = 0;
        try {
            engine = Integer.parseInt(SharedInstance.getInstance().getSearchEngineChoice(this, "0"));
        } catch (NumberFormatException ignored) {
        }
        if (engine < 0 || engine >= SEARCH_URLS.length) {
            engine = 0;
        }
        // The query is URL-encoded, so "a b&c" becomes a+b%26c after the engine's URL.
        try {
            return SEARCH_URLS[engine] + URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return SEARCH_URLS[engine] + input;
        }
    }

    private String getHomeUrl() {
        // A missing home page is replaced by the default and written back, so later calls find it
        // in preferences.
        String homeUrl = SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(this);
        if (homeUrl == null) {
            homeUrl = DEFAULT_HOME_URL;
            SharedInstance.getInstance().saveHomePageUrlInSharedPreference(this, homeUrl);
        }
        return homeUrl;
    }

    private CustomWebView newWebView(Tab tab) {
        // Each web view is tied to its tab and reports to this activity as controller and
        // listener; currentWebView and onShowTab look it up in the map.
        CustomWebView webView = new CustomWebView(this);
        webView.setTab(tab);
        webView.setBrowserController(this);
        webView.setTabUtilsListener(this);
        webViews.put(tab, webView);
        return webView;
    }

    /**
     * Opens a tab at the end, selects it and loads the URL in it.
     */
    private CustomWebView addNewTab(String url) {
        // The TAB_URL parameter is the tab's stored address. saveTabs, showCurrentTab and
        // refreshBookmarkStar read it, and openUrlInCurrentTab rewrites it.
        Tab tab = new Tab(Constants.NEW_TAB);
        Bundle parameters = new Bundle();
        parameters.putString(Constants.TAB_URL, url);
        tab.setParameters(parameters);
        CustomWebView webView = newWebView(tab);
        // Inserted at index getCount(), after the last tab.
        switcher.addTab(tab, switcher.getCount());
        switcher.selectTab(tab);
        // A null URL leaves the page empty; onCreateView passes null because the window message
        // fills the web view.
        if (url != null) {
            loadUrl(webView, url);
        }
        return webView;
    }

    private void loadUrl(CustomWebView webView, String url) {
        // With Do Not Track on, the request carries the header DNT: 1; otherwise the page loads
        // with no extra headers.
        if (SharedInstance.getInstance().getDoNotTrackPropertyFromPreferences(this, false)) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("DNT", "1");
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Null when no tab is selected or the selected tab has no web view in the map.
     */
    CustomWebView currentWebView() {
        Tab tab = switcher.getSelectedTab();
        return tab == null ? null : webViews.get(tab);
    }

    /**
     * Asks the suggestion server about the typed text; the answer comes back as an
     * AutoSuggestionSearchEvent.
     */
    private void requestSuggestions(String query) {
        // Empty text sends no request.
        if (query.isEmpty()) {
            return;
        }
        try {
            // Runs on the shared thread pool, so several lookups can overlap. onAutoSuggestions
            // drops answers whose query no longer matches the bar.
            new OkHttpHandler(query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Constants.GOOGLE_SUGGEST_SEARCH_URL + URLEncoder.encode(query, "UTF-8"));
        } catch (UnsupportedEncodingException ignored) {
        }
    }

    /**
     * Shows the bookmarks and history entries whose title holds the typed text, then the server's
     * suggestions, while the text is still the one they answer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAutoSuggestions(AutoSuggestionSearchEvent event) {
        // An answer that arrives after the bar lost focus, or for text the user has since changed,
        // is ignored. An answer for "cat" that arrives after "cats" was typed shows nothing.
        String query = addressBar.getText().toString().trim();
        if (!addressBar.hasFocus() || !query.equals(event.getQueryString())) {
            return;
        }
        ArrayList<AutoCompleteItem> items = new ArrayList<>();
        // Surrounding the text with % makes LIKE match it anywhere in the title, so "new" matches
        // "Good news".
        String like = "%" + query + "%";
        DaoSession daoSession = TrackOffApplication.getInstance().getDaoSession();
        for (Bookmark bookmark : daoSession.getBookmarkDao().queryBuilder()
                .where(BookmarkDao.Properties.Title.like(like)).limit(MAX_SAVED_SUGGESTIONS).list()) {
            items.add(new AutoCompleteItem(bookmark.getTitle(), bookmark.getUrl(), Constants.AUTO_SUGGESTIONS_TYPE.BOOKMARKS));
        }
        // Only history rows of the URL type are taken. With up to five bookmarks and five history
        // pages, saved pages can fill ten rows before the server's suggestions.
        for (HistoryModel history : daoSession.getHistoryModelDao().queryBuilder()
                .where(HistoryModelDao.Properties.HistoryTitle.like(like),
                        HistoryModelDao.Properties.HistoryItemType.eq(Constants.HISTORY_URL_TYPE))
                .limit(MAX_SAVED_SUGGESTIONS).list()) {
            items.add(new AutoCompleteItem(history.getHistoryTitle(), history.getHistoryUrl(), Constants.AUTO_SUGGESTIONS_TYPE.HISTORY));
        }
        items.addAll(event.getSuggestionResponseList());
        // The shared list is replaced only after the new list is fully built.
        suggestions.clear();
        suggestions.addAll(items);
        suggestionAdapter.setDataList(suggestions);
        // Filtering with the current text lets the adapter pick the rows. The drop-down opens only
        // when rows remain and the bar still has focus.
        suggestionAdapter.getFilter().filter(query, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count > 0 && addressBar.hasFocus()) {
                    addressBar.showDropDown();
                }
            }
        });
    }

    /**
     * A saved page opens at its address; a search suggestion is searched.
     */
    private void openSuggestion(AutoCompleteItem item) {
        if (item == null) {
            return;
        }
        // A row with a URL is a saved bookmark or history page. A row without one is a server
        // suggestion, and toUrl turns its title into an address or a search.
        String url = item.getURL() != null ? item.getURL() : toUrl(item.getTitle().trim());
        // Focus is cleared before the text is set, so the text watcher does not ask for
        // suggestions about the chosen URL.
        addressBar.clearFocus();
        addressBar.setText(url);
        openUrlInCurrentTab(url);
    }

    private void showMenu(View anchor) {
        List<BrowserMenuItem> items = new ArrayList<>();
        for (String name : MENU_ITEMS) {
            // Only the desktop-site row gets true as the second argument.
            items.add(new BrowserMenuItem(name, name.equals(Constants.REQUEST_DESKTOP_SITE)));
        }
        menuPopup = new ListPopupWindow(this);
        menuPopup.setAdapter(new MenuItemListAdapter(this, R.layout.cell_browser_menu_item, items, this));
        menuPopup.setAnchorView(anchor);
        menuPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.browser_menu_width));
        menuPopup.setModal(true);
        menuPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClick(MENU_ITEMS[position], parent, position);
            }
        });
        menuPopup.show();
    }

    private void onMenuItemClick(String name, AdapterView<?> menu, int position) {
        // Dismissed first, so each choice closes the menu.
        menuPopup.dismiss();
        switch (name) {
            case Constants.NEW_TAB:
                // The new tab opens at the home page from settings, or the default.
                addNewTab(getHomeUrl());
                break;
            case Constants.BOOKMARKS:
                showFragment(new BookmarkFragment());
                break;
            case Constants.HISTORY:
                showFragment(new HistoryListFragment());
                break;
            case Constants.TRACKED_URL:
                showFragment(new TrackingScriptFragment());
                break;
            case Constants.ADD_TO_HOME_SCREEN:
                Utilities.createShortcut(this, currentWebView());
                break;
            case Constants.REQUEST_DESKTOP_SITE:
                // A row's checkbox stores the choice and calls requestDesktopSite.
                ((CheckBox) menu.getAdapter().getView(position, null, menu).findViewById(R.id.menuItemcheckbox)).toggle();
                break;
            case Constants.SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                break;
            case Constants.HELP_AND_FEEDBACK:
                showFragment(new ContactSupportFragment());
                break;
            case Constants.EXIT:
                // Tabs are saved before finishing so the next start restores them.
                saveTabs();
                finish();
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Overlays are added over the tabs and put on the back stack, so the back key removes them
        // and onBackStackChanged refreshes the star.
        getSupportFragmentManager().beginTransaction().add(R.id.browser_fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    private void toggleBookmark() {
        CustomWebView webView = currentWebView();
        // With no page loaded there is nothing to bookmark.
        if (webView == null || webView.getUrl() == null) {
            return;
        }
        String url = webView.getUrl();
        BookmarkDao bookmarkDao = TrackOffApplication.getInstance().getDaoSession().getBookmarkDao();
        // The page counts as bookmarked when any bookmark has exactly this URL; a tap then deletes
        // every such bookmark in one transaction.
        List<Bookmark> saved = bookmarkDao.queryBuilder().where(BookmarkDao.Properties.Url.eq(url)).list();
        if (saved.isEmpty()) {
            String tag = null;
            try {
                // The host becomes the bookmark's tag. It stays null when URI cannot parse the
                // address or the address has no host, such as about:blank.
                tag = new URI(url).getHost();
            } catch (Exception ignored) {
            }
            // The page title is used when the web view has one; otherwise the URL serves as the
            // title.
            bookmarkDao.insert(new Bookmark(webView.getTitle() != null ? webView.getTitle() : url, url, tag));
        } else {
            bookmarkDao.deleteInTx(saved);
        }
        // saved was read before the change, so an empty list means the page is now bookmarked.
        updateBookmarkIcon(saved.isEmpty());
    }

    /**
     * Saves each tab's URL by its index.
     */
    private void saveTabs() {
        // Keyed by tab position, so onCreate reopens tabs in order. Tabs without a stored URL are
        // skipped and leave a gap in the indexes, which the TreeMap ordering still handles.
        HashMap<Integer, String> tabs = new HashMap<>();
        for (int i = 0; i < switcher.getCount(); i++) {
            String url = switcher.getTab(i).getParameters().getString(Constants.TAB_URL);
            if (url != null) {
                tabs.put(i, url);
            }
        }
        SharedInstance.getInstance().saveTabInstanceState(this, tabs);
    }

    private void refreshBookmarkStar() {
        CustomWebView webView = currentWebView();
        if (webView != null) {
            // Looks up the tab's stored URL rather than the web view's current address.
            updateBookmarkIcon(Utilities.checkIfUrlIsBookmarked(TrackOffApplication.getInstance().getDaoSession(),
                    webView, webView.getTab().getParameters().getString(Constants.TAB_URL)));
        }
    }

    /**
     * Shows the selected tab's page in the bar: title, address, star and tab count.
     */
    private void showCurrentTab() {
        CustomWebView webView = currentWebView();
        // The count updates even when there is no selected web view.
        tabCountButton.setText(String.valueOf(switcher.getCount()));
        if (webView == null) {
            return;
        }
        String url = webView.getTab().getParameters().getString(Constants.TAB_URL);
        // The title falls back to the stored URL while the page has none.
        browserToolbar.setTitle(webView.getTitle() != null ? webView.getTitle() : url);
        addressBar.setText(url);
        refreshBookmarkStar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAsBrowser();
        // Settings screens raise the SP flag; every web view then re-reads its settings and the
        // current page reloads.
        if (IntentUtils.isSPChange()) {
            for (CustomWebView webView : webViews.values()) {
                webView.applySettings();
            }
            reloadViewOnHistoryBack();
        }
        // Either flag refreshes the bar from the selected tab.
        if (IntentUtils.isDBChange() || IntentUtils.isSPChange()) {
            showCurrentTab();
        }
        // The clear-data screen does not report deleted bookmarks.
        refreshBookmarkStar();
        // Both flags are cleared after use, so the next resume reacts only to new changes.
        IntentUtils.setSPChange(false);
        IntentUtils.setDBChange(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored tabs current even if onDestroy never runs.
        saveTabs();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Only the instance the statics still point at clears them and the other shared listeners.
        if (tabSwitcher == switcher) {
            tabSwitcher = null;
            toolbar = null;
            IntentUtils.setContext(null);
            RequestUrlScheduler.setListener(null);
            SharedInstance.getInstance().setTabUtilitiesListener(null);
        }
        // Each web view is destroyed before the map is emptied.
        for (CustomWebView webView : webViews.values()) {
            webView.destroy();
        }
        webViews.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // The back key goes first to an overlay fragment, then to a full-screen view, then to the
        // open switcher, then to the page history, and last to the default handling.
        if (manager.getBackStackEntryCount() > 0) {
            Fragment top = manager.findFragmentById(R.id.browser_fragment_container);
            // A BackTrackFragment takes the key itself; other fragments are popped by the default
            // handling.
            if (top instanceof BackTrackFragment) {
                // The fragment pops itself.
                ((BackTrackFragment) top).onBackPressed();
            } else {
                super.onBackPressed();
            }
            return;
        }
        if (customView != null) {
            onHideCustomView();
        } else if (switcher.isSwitcherShown()) {
            switcher.hideSwitcher();
        } else if (currentWebView() != null && currentWebView().canGoBack()) {
            currentWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The result goes to PermissionsManager so the requests it made get their answer.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Downloads and scores each script the page scan found.
     */
    public void fetchJSLinksDataFromServer(List<String> jsUrls) {
        // Each script URL is queued on its own with the sync manager.
        for (String url : jsUrls) {
            TrackOffApplication.getInstance().getSyncManager().queueGetServerData(url);
        }
    }

    // TabUtilitiesListener

    @Override
    public void trackUserAgentsProperty(boolean isChecked) {
        // Reads the desktop-site choice from preferences and applies it as requestDesktopSite
        // does.
        requestDesktopSite(SharedInstance.getInstance().getRequestDesktopPrefs(this, false));
    }

    @Override
    public void requestDesktopSite(boolean isChecked) {
        // Every web view re-reads its settings, but only the current page reloads; other tabs show
        // the change when they next load.
        for (CustomWebView webView : webViews.values()) {
            webView.applySettings();
        }
        reloadViewOnHistoryBack();
    }

    @Override
    public void updateBookmarkIcon(boolean isBookmarked) {
        // A filled star marks a bookmarked page and an outline star an unsaved one; the selected
        // state follows the same flag.
        bookmarkStar.setImageResource(isBookmarked ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp);
        bookmarkStar.setSelected(isBookmarked);
    }

    @Override
    public void createNewTabFromHistory(List<String> urllist) {
        // Each URL opens in its own new tab, and the last one ends selected because addNewTab
        // selects each tab in turn.
        for (String url : urllist) {
            addNewTab(url);
        }
    }

    @Override
    public void createNewTabFromBookmarks(List<String> urllist) {
        // Bookmarks open through the same path as history.
        createNewTabFromHistory(urllist);
    }

    @Override
    public void reloadViewOnHistoryBack() {
        if (currentWebView() != null) {
            currentWebView().reload();
        }
    }

    @Override
    public void openUrlInCurrentTab(String url) {
        CustomWebView webView = currentWebView();
        // With no selected web view, the URL opens in a new tab instead.
        if (webView == null) {
            addNewTab(url);
            return;
        }
        // The stored URL is updated before loading, so saveTabs and the bar see the new address.
        webView.getTab().getParameters().putString(Constants.TAB_URL, url);
        loadUrl(webView, url);
        // The switcher is hidden so the loading page is visible.
        if (switcher.isSwitcherShown()) {
            switcher.hideSwitcher();
        }
    }

    // BrowserController

    @Override
    public void updateAutoComplete() {
    }

    @Override
    public void updateInputBox(String url) {
        // While the user is typing, page navigation does not overwrite the bar.
        if (!addressBar.hasFocus()) {
            addressBar.setText(url);
        }
    }

    @Override
    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar is visible below 100 and hidden at 100, so 42 shows it and 100 hides it.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Delegates to the two-argument form.
        return onShowCustomView(view, callback);
    }

    @Override
    public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one full-screen view is shown at a time: a second request is told at once that its
        // view is hidden, and it is refused.
        if (customView != null) {
            callback.onCustomViewHidden();
            return false;
        }
        // Added on top of the window's decor view, so it covers the toolbar and the tabs.
        customView = view;
        customViewCallback = callback;
        ((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public boolean onHideCustomView() {
        // Returns false when no view is shown.
        if (customView == null) {
            return false;
        }
        ((ViewGroup) getWindow().getDecorView()).removeView(customView);
        customView = null;
        customViewCallback.onCustomViewHidden();
        return true;
    }

    @Override
    public void onCreateView(WebView view, Message resultMsg) {
        // A page's request for a new window gets a fresh tab with no URL; the transport hands that
        // tab's web view back through the message.
        CustomWebView webView = addNewTab(null);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
        resultMsg.sendToTarget();
    }

    @Override
    public void onLongPress(String url) {
    }

    // TabSwitcherListener

    @Override
    public void onSwitcherShown(@NonNull TabSwitcher tabSwitcher) {
    }

    @Override
    public void onSwitcherHidden(@NonNull TabSwitcher tabSwitcher) {
        // Hiding the switcher refreshes the bar from the selected tab.
        showCurrentTab();
    }

    @Override
    public void onSelectionChanged(@NonNull TabSwitcher tabSwitcher, int selectedTabIndex, Tab selectedTab) {
        // A new selection refreshes the title, address, star and count.
        showCurrentTab();
    }

    @Override
    public void onTabAdded(@NonNull TabSwitcher tabSwitcher, int index, @NonNull Tab tab, @NonNull Animation animation) {
        // Only the count changes here; the bar updates when the selection changes.
        tabCountButton.setText(String.valueOf(switcher.getCount()));
    }

    @Override
    public void onTabRemoved(@NonNull TabSwitcher tabSwitcher, int index, @NonNull Tab tab, @NonNull Animation animation) {
        // A single closed tab goes through the same cleanup as closing all tabs.
        onAllTabsRemoved(tabSwitcher, new Tab[]{tab}, animation);
    }

    @Override
    public void onAllTabsRemoved(@NonNull TabSwitcher tabSwitcher, @NonNull Tab[] tabs, @NonNull Animation animation) {
        for (Tab tab : tabs) {
            // Removing the entry and destroying its web view releases the page; a tab with no
            // entry is skipped.
            CustomWebView webView = webViews.remove(tab);
            if (webView != null) {
                webView.destroy();
            }
        }
        // Closing the last tab opens a home tab at once, so the switcher keeps at least one tab
        // after this path.
        if (switcher.getCount() == 0) {
            addNewTab(getHomeUrl());
        }
        showCurrentTab();
    }
}
