/*
 * Holds a single integer result code for a history clean; the constructor replaces the -1 default
 * with the given value.
 */
package application.privacy.trackoff.browser.HistoryWithGreenDao;

public class HistoryClean {
    private int historyCleanSuccess = -1;

    public HistoryClean(int historyCleanSuccess) {
        this.historyCleanSuccess = historyCleanSuccess;
    }

    public int getHistoryCleanSuccess() {
        return historyCleanSuccess;
    }
}
