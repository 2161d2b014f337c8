package application.privacy.trackoff.browser.NewTabs;

import java.util.List;

/**
 * Callbacks to the tab host. The isChecked arguments carry the state of the switch or checkbox
 * the user changed.
 */
public interface TabUtilitiesListener {
    void trackUserAgentsProperty(boolean isChecked);

    void requestDesktopSite(boolean isChecked);

    void updateBookmarkIcon(boolean isBookmarked);

    void createNewTabFromHistory(List<String> urllist);

    void createNewTabFromBookmarks(List<String> urllist);

    void reloadViewOnHistoryBack();

    void openUrlInCurrentTab(String url);
}
