/*
 * One row of the history list, stored through greenDAO: either a visited page or a date header,
 * told apart by historyItemType. For a header, countOfRecords holds how many entries share its
 * date, and HistoryListFragment lowers it on each delete. All fields are plain get and set pairs.
 */
package application.privacy.trackoff.browser.HistoryWithGreenDao;

public class HistoryModel {

    /**
     * Boxed, so it stays null when the constructor without an id is used.
     */
    private Long id;
    private String historyTitle;
    private String historyUrl;
    /**
     * Kept as a String holding milliseconds. Utilities.getDateFromMilliseconds turns it into the
     * date used to match entries to their header.
     */
    private String historyVisitTime;
    private int historyItemType;
    /**
     * Meaningful only on header rows. HistoryListFragment deletes the header once this would reach
     * 0.
     */
    private int countOfRecords;

    public HistoryModel(String historyTitle, String historyUrl, String historyVisitTime, int historyItemType, int countOfRecords) {
        this.historyTitle = historyTitle;
        this.historyUrl = historyUrl;
        this.historyVisitTime = historyVisitTime;
        this.historyItemType = historyItemType;
        this.countOfRecords = countOfRecords;
    }

    public HistoryModel(Long id, String historyTitle, String historyUrl, String historyVisitTime, int historyItemType, int countOfRecords) {
        this.id = id;
        this.historyTitle = historyTitle;
        this.historyUrl = historyUrl;
        this.historyVisitTime = historyVisitTime;
        this.historyItemType = historyItemType;
        this.countOfRecords = countOfRecords;
    }


    public HistoryModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHistoryTitle() {
        return historyTitle;
    }

    public void setHistoryTitle(String historyTitle) {
        this.historyTitle = historyTitle;
    }

    public String getHistoryUrl() {
        return historyUrl;
    }

    public void setHistoryUrl(String historyUrl) {
        this.historyUrl = historyUrl;
    }

    public String getHistoryVisitTime() {
        return historyVisitTime;
    }

    public void setHistoryVisitTime(String historyVisitTime) {
        this.historyVisitTime = historyVisitTime;
    }

    public int getHistoryItemType() {
        return historyItemType;
    }

    public void setHistoryItemType(int historyItemType) {
        this.historyItemType = historyItemType;
    }

    public int getCountOfRecords() {
        return countOfRecords;
    }

    public void setCountOfRecords(int countOfRecords) {
        this.countOfRecords = countOfRecords;
    }
}
