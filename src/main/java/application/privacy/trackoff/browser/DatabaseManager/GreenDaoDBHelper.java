/*
 * Writes tracking-script records and browsing history through the GreenDao session taken from
 * TrackOffApplication. The session lives in a static field set by the constructor, so the static
 * history methods need getInstance() or the constructor to have run first, or daoSession is null.
 * History keeps one row per URL: a repeat visit only refreshes its visit time. Each newly inserted
 * URL also creates or bumps a per-day row titled with the current date, whose count of records
 * grows by one per new URL.
 */
package application.privacy.trackoff.browser.DatabaseManager;

import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScript;
import application.privacy.trackoff.browser.TrackingScripts.TrackingJSScriptDao;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import java.util.List;

public class GreenDaoDBHelper {

    static DaoSession daoSession;
    TrackingJSScriptDao scriptDao;
    public static String TAG = "GreenDaoDBHelper";

    public GreenDaoDBHelper() {
        daoSession = TrackOffApplication.getInstance().getDaoSession();
        scriptDao = daoSession.getTrackingJSScriptDao();
    }

    static GreenDaoDBHelper greenDaoDBHelper;

    /**
     * The first call also sets the static daoSession that the static history methods read.
     */
    public static GreenDaoDBHelper getInstance() {
        if (greenDaoDBHelper == null) {
            greenDaoDBHelper = new GreenDaoDBHelper();
        }
        return greenDaoDBHelper;
    }

    /**
     * Only scores at or above MINIMUM_TRACKING_SCRIPT_WEIGHT are stored; an insert that raises
     * android.database.SQLException is dropped without a log.
     */
    public synchronized void insertIntoScriptTable(String scriptUrl, int tracking_score) {
        if (tracking_score >= Constants.MINIMUM_TRACKING_SCRIPT_WEIGHT) {
            scriptDao = daoSession.getTrackingJSScriptDao();
            TrackingJSScript trackingJSScript = new TrackingJSScript(scriptUrl, tracking_score);
            Log.d(TAG, "Trackoff: trackingJSScript " + trackingJSScript.getScriptJSURl());
            Log.d(TAG, "Trackoff: trackingJSScript " + trackingJSScript.getTrackingScore());
            try {
                long rowId = scriptDao.insert(trackingJSScript);
                Log.d(TAG, "Trackoff: inserted" + rowId);
            } catch (SQLException se) {
                //Unable to insert js script into DB
            }
        }
    }


    public static void insertRowIntoHistoryDB(String historyTitle, String historyURL) {

        // Visit time is stored as epoch milliseconds in text form and is used both for new rows
        // and for refreshing an existing one.
        String timeStamp = String.valueOf(System.currentTimeMillis());

        HistoryModel historyRecord = new HistoryModel(historyTitle, historyURL, timeStamp, Constants.HISTORY_URL_TYPE, 0);

        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();

        // Checking first keeps one row per URL, so a revisit updates rather than duplicates.
        boolean urlPresentInDB = Utilities.checkIfUrlExistsInHistoryDB(daoSession, historyURL);

        if (!urlPresentInDB) {
            try {
                historyModelDao.insert(historyRecord);
                // Runs only for a URL new to history, so revisits do not raise the day's count.
                insertORUpdateDateAsRecordIntoHistoryDB();
            } catch (SQLiteException exception) {
                Log.d(TAG, "Unable insert history record into DB");
            }
        } else {
            try {
                // Relies on the single row per URL that the insert branch keeps.
                HistoryModel insertedRecord = historyModelDao.queryBuilder().where(HistoryModelDao.Properties.HistoryUrl.eq(historyURL)).unique();
                insertedRecord.setHistoryVisitTime(timeStamp);
                historyModelDao.update(insertedRecord);
            } catch (SQLiteException exception) {
                Log.d(TAG, "Unable to update history record into DB");
            }
        }
    }

    /**
     * Looks up the date row whose title equals today's date string; if none exists it inserts a
     * HISTORY_DATE_TYPE row with count 1 and the end-of-day time, otherwise it adds one to the
     * count. Example: the first new URL of a day creates the row with 1, the second makes it 2.
     */
    public static void insertORUpdateDateAsRecordIntoHistoryDB() {
        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();

        String todayDate = Utilities.getCurrentDate();

        boolean datePresentInDB = false;

        List<HistoryModel> historyList = null;

        try {
            historyList = historyModelDao.queryBuilder().where(HistoryModelDao.Properties.HistoryTitle.eq(todayDate)).list();
            if (historyList != null && historyList.size() > 0) {
                datePresentInDB = true;
            }
        } catch (SQLException e) {
            datePresentInDB = false;
            Log.i(TAG, "Exception in fetching historyDate");
        } catch (IllegalArgumentException e) {
            datePresentInDB = false;
            Log.i(TAG, "Exception in fetching historyDate");
        }

        // A failed lookup is treated like a missing row, so a fresh date row is inserted.
        if (!datePresentInDB) {
            String endOfDay = Utilities.getEndOfDay();
            HistoryModel historyRecord = new HistoryModel(todayDate, null, endOfDay, Constants.HISTORY_DATE_TYPE, 1);
            try {
                historyModelDao.insert(historyRecord);
            } catch (SQLiteException exception) {
                Log.d(TAG, "Date already added into DB");
            }
        } else {
            // If several rows share today's title, only the first one returned is counted up.
            HistoryModel insertedRecord = historyList.get(0);
            int countOfRecords = insertedRecord.getCountOfRecords();
            countOfRecords = countOfRecords + 1;
            insertedRecord.setCountOfRecords(countOfRecords);
            // Unlike the other writes here, this update is not wrapped, so its exceptions reach
            // the caller.
            historyModelDao.update(insertedRecord);
        }
    }
}
