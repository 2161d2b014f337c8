package application.privacy.trackoff.browser.NewTabs;

import java.util.List;

/**
 * Callbacks to the tab host. Each boolean argument carries the isChecked value supplied by the
 * caller.
 */
public interface TabUtilitiesListener {
    void trackUserAgentsProperty(boolean isChecked);

    void requestDesktopSite(boolean isChecked);

    void updateBookmarkIcon(boolean isChecked);

    void createNewTabFromHistory(List<String> urllist);

    void createNewTabFromBookmarks(List<String> urllist);

    void reloadViewOnHistoryBack();

    void openUrlInCurrentTab(String previousUrl);
}
