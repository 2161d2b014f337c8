/*
 * Plain entity for one saved bookmark. BookmarkDao reads and writes it in the fixed column order
 * id, title, URL, tag.
 */
package application.privacy.trackoff.browser.bookmarks;

/**
 * A saved page: its title, URL and tag (the page's host, null when the URL is malformed).
 */
public class Bookmark {

    /**
     * Null until the row is inserted; BookmarkDao.updateKeyAfterInsert fills it from the new row
     * id, and hasKey treats null as not stored.
     */
    private Long id;
    private String title;
    private String url;
    private String tag;

    public Bookmark() {
    }

    /**
     * Without an id, inserting this bookmark lets SQLite choose the _id.
     */
    public Bookmark(String title, String url, String tag) {
        this.title = title;
        this.url = url;
        this.tag = tag;
    }

    public Bookmark(Long id, String title, String url, String tag) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.tag = tag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
