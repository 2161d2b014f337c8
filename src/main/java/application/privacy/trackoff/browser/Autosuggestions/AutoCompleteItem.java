/*
 * Holds one autocomplete suggestion: its title, URL, suggestion type and a sort index that stays
 * Integer.MAX_VALUE until setIndex is called. Equality and hashing look only at title and URL, so
 * two items of different type or index with the same text count as duplicates.
 */
package application.privacy.trackoff.browser.Autosuggestions;

import android.text.TextUtils;

import application.privacy.trackoff.browser.Utils.Constants;

public class AutoCompleteItem {
    private String title;
    private String url;
    private int index = Integer.MAX_VALUE;
    private Constants.AUTO_SUGGESTIONS_TYPE type;

    public AutoCompleteItem(String title, String url, Constants.AUTO_SUGGESTIONS_TYPE type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public Constants.AUTO_SUGGESTIONS_TYPE getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getURL() {
        return url;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AutoCompleteItem)) return false;
        AutoCompleteItem otherEntry = (AutoCompleteItem) obj;
        return TextUtils.equals(otherEntry.getTitle(), title) && TextUtils.equals(otherEntry.getURL(), url);
    }

    @Override
    public int hashCode() {
        // Equal items share title and URL, so they always hash alike; a null in either field gives
        // 0, which covers the suggestions OkHttpHandler builds with a null URL.
        if (title == null || url == null) {
            return 0;
        }
        return title.hashCode() & url.hashCode();
    }
}
