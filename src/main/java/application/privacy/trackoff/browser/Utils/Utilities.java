/*
 * Static helpers for the browser screens: dialogs, a home-screen shortcut built from the current
 * CustomWebView, greenDAO lookups, and date conversions. The lookups report whether a URL is
 * bookmarked or whether a date title or URL is already in history. Each lookup logs SQLException
 * and IllegalArgumentException and then answers false. The date helpers share the "EEE MMM dd,
 * yyyy" pattern: getCurrentDate and getDateFromMilliseconds produce strings that getDateFromString
 * reads back. getEndOfDay gives today's last millisecond as a numeric string that
 * getDateFromMilliseconds accepts.
 */
package application.privacy.trackoff.browser.Utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.WebView.CustomWebView;
import application.privacy.trackoff.browser.bookmarks.Bookmark;
import application.privacy.trackoff.browser.bookmarks.BookmarkDao;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Utilities {

private static String TAG = "Utilities";


    /**
     * Needs API 17 because it calls Activity.isDestroyed. The dialog is not cancelable, so only
     * the OK button, which dismisses it, closes it; a destroyed activity gets no dialog at all.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void showAlertDialog(final Activity activity, String title, String message) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        if (!activity.isDestroyed()) {
            alertDialog.show();
            // The message TextView is looked up only after show, once the dialog's layout exists,
            // and the message is written to it again there.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            textView.setText(message);
        }
    }

    /**
     * Answers true when at least one Bookmark row has exactly this URL. A null web view returns
     * false without querying, even when a URL is given. A null or empty URL falls back to the web
     * view's current address.
     */
    public static boolean checkIfUrlIsBookmarked(DaoSession daoSession, CustomWebView currentWebView, String url) {
        BookmarkDao bookmarkDao = daoSession.getBookmarkDao();
        boolean isBookmarked = false;
        if (currentWebView != null) {
            if (url == null || url.isEmpty()) {
                url = currentWebView.getUrl();
            }
            Log.i(TAG, "BookMarkList- Url :" + url);

            try {
                List<Bookmark> bookmarkList = bookmarkDao.queryBuilder()
                        .where(BookmarkDao.Properties.Url.eq(url))
                        .list();

                if (bookmarkList != null) {
                    if (bookmarkList.size() > 0)
                        isBookmarked = true;
                }
            } catch (SQLException e) {
                Log.i(TAG, "Exception in fetching bookmarks");
            } catch (IllegalArgumentException illegalArgumentException) {
                Log.i(TAG, "Exception in fetching bookmarks");
            }
        }
        return isBookmarked;
    }


    /**
     * Counts overlapping matches, because each search resumes one character after the previous
     * match's start, not after its end. Example: input "aaaa" with "aa" matches at 0, 1 and 2,
     * giving 3.
     */
    public static int findStringOccurrenceCount(String input, String specificInput) {
        int lastIndex = 0;
        int count = 0;

        while (lastIndex != -1) {

            lastIndex = input.indexOf(specificInput, lastIndex);

            if (lastIndex != -1) {
                count++;
                lastIndex += 1;
            }
        }
        return count;
    }

    /**
     * Shows a dialog, prefilled with the page title, that asks the launcher for a home-screen
     * shortcut to the current page. It returns without showing anything when there is no web view
     * or the title is empty.
     */
    public static void createShortcut(final Activity activity, final CustomWebView currentWebView) {

        Log.i(TAG, "add to helpAndFeedback is requested");
        if (currentWebView == null)
            return;
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.add_to_home, null);
        AlertDialog.Builder addToHomeDialog = new AlertDialog.Builder(activity);
        addToHomeDialog.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.edittext_add_to_home_user_input);
        String shortcutTitle = currentWebView.getTitle();
        Log.d(TAG, "Creating shortcut: " + shortcutTitle + " " + currentWebView.getUrl());

        if (TextUtils.isEmpty(shortcutTitle)) {
            Log.i(TAG, "title cannot be empty");
            return;
        }

        userInput.setText(shortcutTitle);

        addToHomeDialog.setTitle(R.string.add_to_home).setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // The input is trimmed, so a name of only spaces counts as empty and leads
                        // to the error branch.
                        String titleForShortcutName = userInput.getText().toString().trim();
                        Log.i(TAG, "user input: " + titleForShortcutName);

                        if (!TextUtils.isEmpty(titleForShortcutName)) {
                            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable.ic_to_logo_circle_light);
                            // The shortcut starts TabActivity with the page URL as intent data;
                            // the URL is read when Add is tapped, not when the dialog opened.
                            Intent intent = new Intent(activity, TabActivity.class);
                            intent.setData(Uri.parse(currentWebView.getUrl())); // The shortcut opens the current page
                            Intent shortcutIntent = new Intent();
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, titleForShortcutName);
                            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                            shortcutIntent.putExtra("duplicate", false);
                            // The request goes out as the launcher's INSTALL_SHORTCUT broadcast,
                            // which returns no result, so the toast appears whatever the launcher
                            // does.
                            shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                            activity.sendBroadcast(shortcutIntent);
                            Toast.makeText(activity, activity.getResources().getString(R.string.shortcut_created), Toast.LENGTH_SHORT).show();
                        } else {
                            // The API check matches showAlertDialog's requirement. On older
                            // devices an empty name just closes the dialog with no feedback.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                Utilities.showAlertDialog(activity, activity.getResources().getString(R.string.browser_bookmarks_error_title), activity.getResources().getString(R.string.shortcut_title_message));
                            }
                        }
                    }
                }).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog addToHomeShortCutDialog = addToHomeDialog.create();
        addToHomeShortCutDialog.show();
    }

    /**
     * Returns today's date in the shared pattern, in the default locale and time zone. The text is
     * parsed and formatted again, giving the same string; a parse failure prints the stack trace
     * and returns null.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, yyyy");

        Date date = new Date();
        String strDate = null;
        try {
            strDate = sdf.format(sdf.parse(sdf.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return strDate;
    }

    /**
     * Epoch milliseconds of 23:59:59.999 today in the default time zone, as a decimal string.
     */
    @NonNull
    public static String getEndOfDay() {
        Date today = new Date();
        Calendar endDay = Calendar.getInstance();
        endDay.setTime(today);

        endDay.set(Calendar.HOUR_OF_DAY, 23);
        endDay.set(Calendar.MINUTE, 59);
        endDay.set(Calendar.SECOND, 59);
        endDay.set(Calendar.MILLISECOND, 999);
        return String.valueOf(endDay.getTime().getTime());
    }

    /**
     * True only when some history row's HistoryTitle equals the string character for character;
     * failures are logged and yield false.
     */
    public static boolean checkIfDateExistsInHistoryDB(DaoSession daoSession, String date) {
        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();
        boolean isDateExists = false;

        try {
            List<HistoryModel> historyModelList = historyModelDao.queryBuilder()
                    .where(HistoryModelDao.Properties.HistoryTitle.eq(date))
                    .list();

            if (historyModelList != null) {
                if (historyModelList.size() > 0)
                    isDateExists = true;
            }
        } catch (SQLException e) {
            Log.i(TAG, "Exception in fetching historyDate");
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.i(TAG, "Exception in fetching historyDate");
        }
        return isDateExists;
    }

    /**
     * Same exact-match lookup on the HistoryUrl column, so two spellings of one address count as
     * different.
     */
    public static boolean checkIfUrlExistsInHistoryDB(DaoSession daoSession, String url) {
        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();
        boolean isUrlExists = false;

        try {
            List<HistoryModel> historyModelList = historyModelDao.queryBuilder()
                    .where(HistoryModelDao.Properties.HistoryUrl.eq(url))
                    .list();

            if (historyModelList != null) {
                if (historyModelList.size() > 0)
                    isUrlExists = true;
            }
        } catch (SQLException e) {
            Log.i(TAG, "Exception in fetching historyDate");
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.i(TAG, "Exception in fetching historyDate");
        }
        return isUrlExists;
    }

    /**
     * Parses a shared-pattern string to midnight of that day in the default time zone; text that
     * does not match returns null.
     */
    public static Date getDateFromString(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, yyyy");
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads epoch milliseconds from a decimal string, such as getEndOfDay's result, and formats
     * that instant as a day. Non-numeric input throws NumberFormatException from Long.parseLong.
     */
    public static String getDateFromMilliseconds(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, yyyy");
        long dateInMilliSeconds = Long.parseLong(dateString);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMilliSeconds);
        return sdf.format(calendar.getTime());
    }

    /**
     * Sorts the list in place, newest visit first, and returns the same list object. Comparing o2
     * against o1 reverses the order: when o1's visit time is smaller, the result is positive, so
     * o1 sorts after o2.
     */
    public static ArrayList<HistoryModel> getSortedHistoryList(ArrayList<HistoryModel> historyModels) {
        Collections.sort(historyModels, new Comparator<HistoryModel>() {
            @Override
            public int compare(HistoryModel o1, HistoryModel o2) {
                return o2.getHistoryVisitTime().compareTo(o1.getHistoryVisitTime());
            }
        });
        return historyModels;
    }
}
