package application.privacy.trackoff.browser.TrackingScripts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import application.privacy.trackoff.browser.DatabaseManager.GreenDaoDBHelper;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

/**
 * Queued job that downloads one script URL, scores its text, stores the score under the resolved
 * URL and posts a DataSyncEvent.
 */
public class GetServerDataJob extends Job {
    public static final int PRIORITY_JOB = 1;
    public static final String TAG = "GetServerDataJob";
    String currentUrl;

    protected GetServerDataJob(Params params) {
        super(params);
    }

    public GetServerDataJob(String url) {
        // requireNetwork makes the job queue hold this job until a network connection is
        // available.
        super(new Params(PRIORITY_JOB).requireNetwork());
        currentUrl = url;
    }

    @Override
    public void onAdded() {
        Log.d(TAG, "queue_impl: Inside onAdded");
    }

    @Override
    public void onRun() throws Throwable {
        Log.d(TAG, "queue_impl: Inside onRun");
        fetchJSURLData(currentUrl);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        Log.d(TAG, "queue_impl: Inside onCancel");
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
        Log.d(TAG, "queue_impl: Inside shouldReRunOnThrowable");
        // A throwing run is never retried. Open failures are caught inside fetchJSURLData, so only
        // errors while reading reach this point.
        return RetryConstraint.CANCEL;
    }

    /*
    This method fetches the JS script data response from js URL
     */
    private synchronized void fetchJSURLData(String js_urls) throws IOException {
        Log.d(TAG, "queue_impl: Inside fetchJSURLData");
        Log.d(TAG, "queue_impl: URL:: " + js_urls);
        String url;
        // A blank or whitespace-only URL does nothing: no database row and no event.
        if (js_urls.trim().length() > 0) {
            BufferedInputStream bufferedInputStream = null;
            BufferedReader in;
            URL urlObject = null;
            try {
                url = js_urls;
                if (url.startsWith("//") && url.length() > 0) {
                    url = "https:" + url;
                }
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    String currentUrl = SharedInstance.getInstance().getLastUrl();
                    urlObject = new URL(new URL(currentUrl), url);
                    Log.d(TAG, "current_url" + currentUrl + url);
                } else {
                    urlObject = new URL(url);
                }
                bufferedInputStream = new BufferedInputStream(urlObject.openStream());
            } catch (MalformedURLException mue) {
                Log.i(TAG, mue.getMessage());
            } catch (IOException ie) {
                Log.i(TAG, ie.getMessage());
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            // If opening the stream failed, the exception was only logged. The stream is then
            // null, and nothing is stored or posted.
            if (bufferedInputStream != null) {
                Log.d(TAG, "queue_impl ::  BIS" + bufferedInputStream.toString());
                StringBuilder stringBuilder = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(bufferedInputStream));
                String inputLine;
                // readLine drops line terminators, so the lines are joined directly with no
                // separator.
                try {
                    while ((inputLine = in.readLine()) != null)
                        stringBuilder.append(inputLine);
                } finally {
                    in.close();
                    bufferedInputStream.close();
                }

                //Calculate the weight of current script and insert into database
                int currentScriptWeight = getScriptWeight(stringBuilder.toString());
                // From here on, url carries the script body for the event, not an address.
                url = stringBuilder.toString();
                // The row is keyed by the resolved URL, not by the string the job was created
                // with.
                GreenDaoDBHelper.getInstance().insertIntoScriptTable(urlObject.toString(), currentScriptWeight);
                Log.d(TAG, "queue_impl: fetchJSURLData before event bus");
                EventBus.getDefault().post(new DataSyncEvent(url, Constants.SUCCESS));
                Log.d(TAG, "queue_impl: fetchJSURLData after event bus");
            }

        }
    }

    /**
     * Adds a fixed weight once for each distinct marker found, no matter how often it occurs. The
     * maximum is 20+20+7×5+10 = 85. A script that reads ".userAgent" three times and ".width" once
     * scores 20+5 = 25.
     */
    public static int getScriptWeight(String scriptData) {
        Log.d(TAG, "queue_impl: data_Script :: == " + scriptData);
        int ResultTrackingStringWeight = 0;
        int jsScriptWeight_userAgent = 20;
        int jsScriptWeight_plugins = 20;
        int jsScriptWeight_width = 5;
        int jsScriptWeight_height = 5;
        int jsScriptWeight_colorDepth = 5;
        int jsScriptWeight_timeZone = 5;
        int jsScriptWeight_language = 5;
        int jsScriptWeight_appVersion = 5;
        int jsScriptWeight_platform = 5;
        int jsScriptWeight_geolocation = 10;
        int trackingStringWeight_userAgent = 0;
        int trackingStringWeight_plugins = 0;
        int trackingStringWeight_width = 0;
        int trackingStringWeight_height = 0;
        int trackingStringWeight_colorDepth = 0;
        int trackingStringWeight_timeZone = 0;
        int trackingStringWeight_language = 0;
        int trackingStringWeight_appVersion = 0;
        int trackingStringWeight_platform = 0;
        int trackingStringWeight_geolocation = 0;
        String trackingString_userAgent = ".userAgent".toLowerCase();
        String trackingString_plugins = ".plugins".toLowerCase();
        String trackingString_width = ".width".toLowerCase();
        String trackingString_height = ".height".toLowerCase();
        String trackingString_colorDepth = ".depth".toLowerCase();
        String trackingString_timeZone = ".getTimezoneOffset".toLowerCase();
        String trackingString_language = ".language".toLowerCase();
        String trackingString_appVersion = ".appVersion".toLowerCase();
        String trackingString_platform = ".platform".toLowerCase();
        String trackingString_geolocation = ".geolocation".toLowerCase();
        // Both sides are lowercased, so matching ignores case. It is a plain substring test, so
        // ".languages" also counts as ".language".
        String currentStringToCompare = scriptData.toLowerCase();
        //Finding out the occurrence of each tracking string in current script
        trackingStringWeight_userAgent = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_userAgent);
        trackingStringWeight_plugins = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_plugins);
        trackingStringWeight_width = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_width);
        trackingStringWeight_height = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_height);
        trackingStringWeight_colorDepth = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_colorDepth);
        trackingStringWeight_timeZone = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_timeZone);
        trackingStringWeight_language = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_language);
        trackingStringWeight_appVersion = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_appVersion);
        trackingStringWeight_platform = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_platform);
        trackingStringWeight_geolocation = Utilities.findStringOccurrenceCount(currentStringToCompare, trackingString_geolocation);
        //Adding the weight of each tracking string that occurs at least once
        if (trackingStringWeight_userAgent > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_userAgent;
        }
        if (trackingStringWeight_plugins > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_plugins;
        }
        if (trackingStringWeight_width > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_width;
        }
        if (trackingStringWeight_height > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_height;
        }
        if (trackingStringWeight_colorDepth > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_colorDepth;
        }
        if (trackingStringWeight_timeZone > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_timeZone;
        }
        if (trackingStringWeight_language > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_language;
        }
        if (trackingStringWeight_appVersion > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_appVersion;
        }
        if (trackingStringWeight_platform > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_platform;
        }
        if (trackingStringWeight_geolocation > 0) {
            ResultTrackingStringWeight = ResultTrackingStringWeight + jsScriptWeight_geolocation;
        }
        Log.d(TAG, "queue_impl: data_Current script weight before return::" + ResultTrackingStringWeight);
        return ResultTrackingStringWeight;
    }
}
