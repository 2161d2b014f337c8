package application.privacy.trackoff.browser.Utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModel;
import application.privacy.trackoff.browser.HistoryWithGreenDao.HistoryModelDao;
import application.privacy.trackoff.browser.WebView.CustomWebView;

import java.io.File;
import java.util.ArrayList;

public class WebUtils {
    private static final String TAG = "WebUtils";
    
    /**
     * Method to clear cookies from browser
     * @param context The Context for creating CookieSyncManager
     */
    public static void clearCookies(@NonNull Context context) {
        final CookieManager cookieManager = CookieManager.getInstance();
        // From Lollipop on, removal is asynchronous and the null callback means no completion
        // notice. Older versions need a CookieSyncManager created before cookies are removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } 
        else {
            CookieSyncManager.createInstance(context);
            cookieManager.removeAllCookie();
            Log.i(TAG,"clear settings: cookies successfully deleted");
        }
    }

    /**
     * Method to clear WebStorage from browser
     *
     */
    public static void clearWebStorage() {
        final WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
        Log.i(TAG,"clear settings: web storage successfully deleted");
    }

    /**
     * Method to clear History from browser
     *
     * @param context The Context whose cache directory is trimmed
     */
    public static void clearHistory(Context context) {
        // Deletes every stored history row, then removes the app cache directory.
        HistoryModelDao historyModelDao = TrackOffApplication.getInstance().getDaoSession().getHistoryModelDao();
        if (historyModelDao != null) {
            historyModelDao.deleteAll();
        }
        trimCache(context);
    }

    /**
     * Keeps the entries at indices 0 to 5 and deletes the rest by id. Which rows survive depends
     * on the order of the list.
     */
    private static void deleteHistoryExceptRecentFive(HistoryModelDao historyModelDao, ArrayList<HistoryModel> historyModelList) {
        for (int i = 6; i < historyModelList.size(); i++) {
            historyModelDao.deleteByKey(historyModelList.get(i).getId());
        }
    }

    /**
     * Method to clear cache of browser
     * @param context The Context whose cache directory is deleted
     */
    public static void trimCache(@NonNull Context context) {
        // Deletes the cache directory itself, not only its contents. Any failure is swallowed.
        try {
            final File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
                Log.i(TAG,"clear settings: cache successfully deleted");
            }
        } 
        catch (Exception ignored) {
        }
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, which leaves the
     * rest in place. Plain files are deleted directly. Null gives false.
     */
    private static boolean deleteDir(@Nullable File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir != null && dir.delete();
    }

    /*
     * Method to clear cache of WebView
     * @param currentWebView The WebView whose cache to be deleted
     */
    public static void clearCache(@Nullable CustomWebView currentWebView) {
        // A null web view is a no-op. true also removes disk-cached files, not only the in-memory
        // cache.
        if(currentWebView==null)
            return;
        currentWebView.clearCache(true);
    }

}
