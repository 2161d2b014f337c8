/*
 * Drives one tab's web view through its page lifecycle. When a page starts, the selected tab's
 * saved URL, the shared current URL, the shown title and the bookmark icon are refreshed. When a
 * page finishes, the toolbar title is set, a tracking check may be scheduled and the page is
 * recorded in history. Link navigation is intercepted: mailto and intent links open other apps,
 * and other links are reloaded by this client, with a DNT header when that preference is on. The
 * loadingFinished and redirect flags tie the callbacks together, SSL errors and form resubmissions
 * are put to the user in dialogs, and history rows live in the DAO session with one per-day date
 * row counting new entries.
 */
package application.privacy.trackoff.browser.WebView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.NewTabs.TabUtilitiesListener;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.TrackingScripts.RequestUrlScheduler;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.IntentUtils;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import de.mrapp.android.tabswitcher.Tab;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance serves one CustomWebView; the view's context is kept for resources and
 * preferences, while dialogs use the activity context from IntentUtils.
 */
public class CustomWebViewClient extends WebViewClient {

    String TAG = "CustomWebViewClient";
    private CustomWebView customWebView;

    /**
     * Starts true so the very first intercepted navigation is not taken for a redirect;
     * onPageStarted clears it and onPageFinished sets it again.
     */
    private boolean loadingFinished = true;
    /**
     * Set when a navigation is intercepted while a load is still running; the next onPageFinished
     * then skips its work once and clears it.
     */
    private boolean redirect = false;
    /**
     * Reused across calls by the request-based overload, so DNT must be removed explicitly when
     * the preference is off or an earlier value would still be sent.
     */
    HashMap<String, String> extraHeaders = new HashMap<>();
    private Context context;
    private TabUtilitiesListener tabUtilsListener;
    private DaoSession daoSession;

    /**
     * Written only by the request-based overload; the string overload reads the preference into a
     * local of the same name.
     */
    private boolean doNotTrack;

    public CustomWebViewClient(CustomWebView customWebView) {
        this.customWebView = customWebView;
        this.context = customWebView.getContext();
        // The DAO session comes from the application singleton and serves bookmark checks and
        // every history read and write below.
        daoSession = TrackOffApplication.getInstance().getDaoSession();
    }

    /**
     * Until this is called, bookmark icon updates in the load callbacks are skipped.
     */
    public void setTabUtilsListener(TabUtilitiesListener tabUtilsListener) {
        this.tabUtilsListener = tabUtilsListener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // From here until onPageFinished, any intercepted navigation counts as a redirect.
        loadingFinished = false;

        // The tab comes from the shared switcher's current selection and receives the starting URL
        // under Constants.TAB_URL.
        Tab tab = TabActivity.tabSwitcher.getSelectedTab();

        // A new page often has no title yet, so "untitled" is shown until onPageFinished sets the
        // real one.
        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
            customWebView.update(view.getTitle(), url);
        } else {
            customWebView.update("untitled", url);
        }
        SharedInstance.getInstance().setCurrentUrl(url);

        // Store the current url in the tab parameters
        if(tab != null){
            Log.i(TAG, "---------------------------------------");
            Log.i(TAG, " onPageStarted tab-" + tab);
            Bundle bundle = tab.getParameters();
            Log.i(TAG, " onPageStarted tab-Url- " + url);
            bundle.putString(Constants.TAB_URL, url);
            tab.setParameters(bundle);
        }

		/*
		* Needed for checking whether current URL is already added in bookmark or not
		* In case of direct URL enter, add/remove bookmark icon needs to be updated
		*/
        if (customWebView != null && tabUtilsListener != null) {
            // The URL is passed explicitly here because the view may still report the previous
            // page's URL while loading starts.
            boolean isBookmarked = Utilities.checkIfUrlIsBookmarked(daoSession, customWebView, url);
            tabUtilsListener.updateBookmarkIcon(isBookmarked);
        }
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i("Level Data :: onPageFinished_1", " url -" + url);
        super.onPageFinished(view, url);
        // A pending redirect keeps loadingFinished false, so the redirect's own finish does no
        // work.
        if (!redirect) {
            loadingFinished = true;
        }

        // Trace: A starts (finished=false), A redirects to B before finishing (redirect=true), A
        // finishes (else branch, redirect=false), B finishes (finished=true, full work below).
        if (loadingFinished && !redirect) {
            TabActivity.toolbar.setTitle(view.getTitle());
            // Turns automatic image loading back on if it was switched off.
            if (!customWebView.getSettings().getLoadsImagesAutomatically()) {
                customWebView.getSettings().setLoadsImagesAutomatically(true);
            }
            // The tracking check runs only when the switcher is hidden, the page is not
            // about:blank and the tracking preference, which defaults to true, is on.
            if (!TabActivity.tabSwitcher.isSwitcherShown()) {
                if (!url.equalsIgnoreCase("about:blank")) {
                    if (SharedInstance.getInstance().getTrackingAttemptStatusFromPreferences(context, true)) {
                        Log.i("Level Data :: onPageFinished_2", " url -" + url);
                        try {
                            // A ConcurrentModificationException thrown while the scheduler is
                            // created or started is swallowed, so this page simply gets no
                            // tracking check.
                            RequestUrlScheduler requestUrlScheduler = new RequestUrlScheduler(true, 1, daoSession);
                            requestUrlScheduler.execute(url);
                        } catch (ConcurrentModificationException e) {
                            // Concurrent calls are ignored
                        }
                    }
                }
            }
            if ((view.getTitle() != null) && !(view.getTitle().isEmpty())) {
                customWebView.update(view.getTitle(), url);
                String title = view.getTitle();
                // The view's own URL is used for history, trimmed of surrounding spaces, rather
                // than the callback's url argument.
                String fullUrl = view.getUrl().trim();
                // We update history only if url & title are not null or empty
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(fullUrl)) {
                    // Returning here also skips the redraw and cache clear further down.
                    return;
                }
                // about:blank is never written to history, with the case ignored in the
                // comparison.
                if (!fullUrl.equalsIgnoreCase("about:blank")) {
                    insertRowIntoHistoryDB(title, fullUrl);
                }
            } else {
                customWebView.update("untitled", url);
            }

            // When isForeground reports true the view is invalidated directly; otherwise
            // postInvalidate queues the redraw through the view's message loop.
            if (customWebView.isForeground()) {
                customWebView.invalidate();
            } else {
                customWebView.postInvalidate();
            }
            // Passing true makes WebView clear its disk cache files as well as the in-memory cache
            // after every completed page.
            view.clearCache(true);

        } else {
            // Clearing the flag lets the next finish, that of the redirect target, do the full
            // work.
            redirect = false;

        }
    }

    /**
     * Always returns true, so WebView never follows a link by itself; the page is either handed to
     * another app or loaded here with loadUrl.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (String.valueOf(request.getUrl()).startsWith("mailto:")) {
                final MailTo mailTo = MailTo.parse(String.valueOf(request.getUrl()));
                Intent i = IntentUtils.getEmailIntent(mailTo);
                context.startActivity(i);
                // The page is reloaded after the mail app is started so the web view stays on the
                // current page.
                view.reload();
                return true;
            } else if (String.valueOf(request.getUrl()).startsWith("intent://")) {
                // If parsing or launching fails, the page stays as it is: the WebView cannot load
                // an intent: URL.
                try {
                    Intent i = Intent.parseUri(String.valueOf(request.getUrl()), Intent.URI_INTENT_SCHEME);
                    // The BROWSABLE category is added and the component and selector are cleared,
                    // so the target app is resolved from the intent's action, data and categories,
                    // not from a class named in the link.
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    context.startActivity(i);
                    return true;
                } catch (Exception ignored){
                    return true;
                }

            }
        }
        // Same redirect rule as the string overload: an interception before the current load
        // finished marks a redirect.
        if (!loadingFinished) {
            redirect = true;
        }
        loadingFinished = false;

        // The DNT preference defaults to false when it has not been saved.
        doNotTrack = SharedInstance.getInstance().getDoNotTrackPropertyFromPreferences(context, false);
        if(doNotTrack){
            extraHeaders.put("DNT", "1");
        } else {
            extraHeaders.remove("DNT");
        }
        Log.i(TAG, "shouldOverrideUrlLoading - URL: " + request);

        if(extraHeaders != null){
            view.loadUrl(String.valueOf(request.getUrl()), extraHeaders);
        }else {
            view.loadUrl(String.valueOf(request.getUrl()));
        }
		/*
		* Needed for checking whether current URL is already added in bookmark or not
		* In case of redirect URL change, add/remove bookmark icon needs to be updated
		*/
        if (customWebView != null && tabUtilsListener != null) {
            // Unlike onPageStarted, no URL is passed; the check gets only the view.
            boolean isBookmarked = Utilities.checkIfUrlIsBookmarked(daoSession, customWebView, null);
            tabUtilsListener.updateBookmarkIcon(isBookmarked);
        }
        return true;
    }

    /**
     * Deprecated overload, used where WebView does not call the request-based one; it calls super
     * but ignores its result and always returns true.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading");

        super.shouldOverrideUrlLoading(view, url);
        if (!loadingFinished) {
            redirect = true;
        }
        loadingFinished = false;


        boolean doNotTrack = SharedInstance.getInstance().getDoNotTrackPropertyFromPreferences(context, false);
        // A fresh map on each call, so a DNT header never carries over from an earlier call.
        HashMap<String, String> extraHeaders = new HashMap<String, String>();
        if(doNotTrack){
            extraHeaders.put("DNT", "1");
        }
        Log.i(TAG, "shouldOverrideUrlLoading - URL: " + url);
        if(extraHeaders != null){
            view.loadUrl(url, extraHeaders);
        }else {
            view.loadUrl(url);
        }
		/*
		* Needed for checking whether current URL is already added in bookmark or not
		* In case of redirect URL change, add/remove bookmark icon needs to be updated
		*/
        if (customWebView != null && tabUtilsListener != null) {
            Log.d(TAG, "shouldOverrideUrlLoading: url tabUtilsListener");
            boolean isBookmarked = Utilities.checkIfUrlIsBookmarked(daoSession, customWebView,null);
            tabUtilsListener.updateBookmarkIcon(isBookmarked);
        }
        return true;
    }

    @Override
    public void onFormResubmission(WebView view, @NonNull Message dontResend, Message resend) {
        // An activity context is needed to show a dialog; without one the method returns and
        // neither message is sent.
        Context context = IntentUtils.getContext();
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed without a button, so each shown dialog ends by sending
        // exactly one of the two messages.
        builder.setCancelable(false);
        builder.setTitle(this.context.getResources().getString(R.string.resubmit));
        builder.setMessage(this.context.getResources().getString(R.string.resubmit_message));
        builder.setPositiveButton(this.context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sending resend makes WebView submit the form data again; dontResend below drops
                // it.
                resend.sendToTarget();
            }
        });
        builder.setNegativeButton(this.context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dontResend.sendToTarget();
            }
        });
        builder.create().show();
    }

    /**
     * Maps each SSL error flag that is set to a string resource id in a fixed order; for example
     * an expired, untrusted certificate gives the expired id, then the untrusted id, and an error
     * with none of these six flags gives an empty list.
     */
    @NonNull
    private static List<Integer> getAllSslErrorMessageCodes(@NonNull SslError error) {
        //Identify ssl error
        List<Integer> errorCodes = new ArrayList<>(1);
        if (error.hasError(SslError.SSL_DATE_INVALID)) {
            errorCodes.add(R.string.message_certificate_date_invalid);
        }
        if (error.hasError(SslError.SSL_EXPIRED)) {
            errorCodes.add(R.string.message_certificate_expired);
        }
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            errorCodes.add(R.string.message_certificate_domain_mismatch);
        }
        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            errorCodes.add(R.string.message_certificate_not_yet_valid);
        }
        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            errorCodes.add(R.string.message_certificate_untrusted);
        }
        if (error.hasError(SslError.SSL_INVALID)) {
            errorCodes.add(R.string.message_certificate_invalid);
        }
        return errorCodes;
    }

    @Override
    public void onReceivedSslError(final WebView view, @NonNull final SslErrorHandler handler, SslError error) {
        // Without an activity context the method returns before the handler is called.
        Context context = IntentUtils.getContext();
        if (context == null || !(context instanceof Activity)) {
            return;
        }
        // Let the user decide whether to proceed
        List<Integer> errorCodes = getAllSslErrorMessageCodes(error);
        StringBuilder errStr = new StringBuilder();
        // Each message is followed by a newline, so two errors give two lines in the warning text.
        for (Integer errorCode : errorCodes) {
            errStr.append(this.context.getResources().getString(errorCode));
            errStr.append('\n');
        }
        // The joined messages are passed as the format argument of message_insecure_connection.
        final String sslWarning = this.context.getResources().getString(R.string.message_insecure_connection, errStr.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(this.context.getResources().getString(R.string.warning));
        builder.setMessage(sslWarning)
                .setCancelable(false)
                .setPositiveButton(this.context.getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Continue lets WebView go on loading the page despite the certificate
                        // errors.
                        handler.proceed();
                    }
                })
                .setNegativeButton(this.context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel aborts the load and then reloads the view.
                        handler.cancel();
                        view.reload();
                    }
                });
        builder.create().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(final WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only a 404 for the page itself counts, not one for an image or script it loads.
        super.onReceivedHttpError(view, request, errorResponse);

        // Fall back to the default home page when the saved one is missing
        if (errorResponse.getStatusCode() == 404 && request.isForMainFrame() &&
                view.getUrl().equalsIgnoreCase(SharedInstance.getInstance().getCurrentHomePageUrlFromPreferences(context))) {
            // The home page preference is overwritten with a fixed default address; the page on
            // screen is not reloaded here.
            SharedInstance.getInstance().saveHomePageUrlInSharedPreference(context, "https://home.example/duckduck.html");
        }
    }

    /**
     * Only ERROR_HOST_LOOKUP and ERROR_FILE_NOT_FOUND replace the page with the local error asset.
     * Other codes are left to WebView.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // Show the local error page when the host lookup fails or the file is not found
        if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_FILE_NOT_FOUND)
            customWebView.loadUrl("file:///android_asset/error.html");
    }

    /**
     * A URL not yet in history is inserted with the current time, the URL type and a count of 0,
     * and today's date row is then counted up; a known URL only gets its visit time updated, and
     * its title is kept.
     */
    private void insertRowIntoHistoryDB(String title, String url) {
        // The visit time is stored as the decimal string of milliseconds since the epoch.
        String currentTimeMillis = String.valueOf(System.currentTimeMillis());
        HistoryModel historyRecord = new HistoryModel(title, url, currentTimeMillis, Constants.HISTORY_URL_TYPE, 0);

        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();

        if (!Utilities.checkIfUrlExistsInHistoryDB(daoSession, url)) {
            try {
                historyModelDao.insert(historyRecord);
                //when new Record just added then store count of the date in db
                insertORUpdateDateAsRecordIntoHistoryDB();
            } catch (SQLiteException e) {
                Log.d(TAG, "Unable insert history record into DB");
            }
        } else {
            try {
                // unique() is used, so this lookup assumes at most one history row per URL.
                HistoryModel historyModel = historyModelDao.queryBuilder().
                        where(HistoryModelDao.Properties.HistoryUrl.eq(url)).unique();
                historyModel.setHistoryVisitTime(currentTimeMillis);
                historyModelDao.update(historyModel);
            } catch (SQLiteException e) {
                Log.d(TAG, "Unable to update history record into DB");
            }
        }

    }

    // If record is not available into DB then insert date as record
    // otherwise increment last count + 1 of date Record in DB
    private void insertORUpdateDateAsRecordIntoHistoryDB() {
        // The day row is found by a title equal to today's date string; a failed query leaves
        // isDataAvailable false, so a new day row is inserted.
        HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();
        String todayDate = Utilities.getCurrentDate();
        boolean isDataAvailable =false;
        List<HistoryModel> list = null;
        try {
            list = historyModelDao.queryBuilder().
                    where(HistoryModelDao.Properties.HistoryTitle.eq(todayDate)).list();
            if(list!=null && list.size() > 0){
                isDataAvailable=true;
            }
        } catch (SQLException exception) {
            Log.i(TAG, "Exception in fetching historyDate");
        } catch (IllegalArgumentException exception) {
            Log.i(TAG, "Exception in fetching historyDate");
        }

        //if not available then add todaysDate into DB
        if (!isDataAvailable) {
            String endOfDay = Utilities.getEndOfDay();
            // A new day row takes the end of day as its time and starts its count at 1 for the URL
            // that was just added.
            HistoryModel dateRecord = new HistoryModel(todayDate, null, endOfDay, Constants.HISTORY_DATE_TYPE, 1);
            try {
                historyModelDao.insert(dateRecord);
            } catch (SQLiteException e) {
                //Date already added into DB
                Log.d(TAG, "Date already added into DB");
            }
        } else {
            //otherwise increment the count of record in date
            HistoryModel historyModel = list.get(0);
            // Example: a day row with count 2 becomes 3 when a third new URL is added that day;
            // only the first matching row is updated.
            int nextCnt = historyModel.getCountOfRecords() + 1;
            historyModel.setCountOfRecords(nextCnt);
            historyModelDao.update(historyModel);
        }
    }


    private void insertDateAsRecordIntoHistoryDB() {
        /* Checking date is in DB or not */
        String todayDate = Utilities.getCurrentDate();
        //if not available then add todayDate into DB
        if (!Utilities.checkIfDateExistsInHistoryDB(daoSession, todayDate)) {
            String endOfDay = Utilities.getEndOfDay();
            HistoryModel dateRecord = new HistoryModel(todayDate, null, endOfDay, Constants.HISTORY_DATE_TYPE, 1);
            HistoryModelDao historyModelDao = daoSession.getHistoryModelDao();
            try {
                historyModelDao.insert(dateRecord);
            } catch (SQLiteException e) {
                //Date already added into DB
                Log.d(TAG, "Date already added into DB");
            }
        }
    }
}
