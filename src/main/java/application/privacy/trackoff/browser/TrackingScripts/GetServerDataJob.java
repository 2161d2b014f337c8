/*
 * Background job that downloads one script URL, scores its text for tracking markers and records
 * the score. onRun resolves the URL first: protocol-relative links get https: in front, and
 * relative ones are resolved against the page URL that RequestUrlScheduler stored in
 * SharedInstance. It then reads the whole response, stores the resolved URL with its weight
 * through GreenDaoDBHelper and posts a DataSyncEvent holding the script text. Jobs wait for a
 * network connection and are not retried after a failure. getScriptWeight is static so text can be
 * scored without a job instance.
 */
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

public class GetServerDataJob extends Job {
    /**
     * The one priority given to every job built by the public constructor.
     */
    public static final int PRIORITY_JOB = 1;
    public static final String TAG = "GetServerDataJob";
    /**
     * Set by the public constructor and read once in onRun. The Params-only constructor leaves it
     * unset.
     */
    String currentUrl;

    protected GetServerDataJob(Params params) {
        super(params);
    }

    public GetServerDataJob(String url) {
        // requireNetwork makes the queue hold the job until the device has connectivity, so onRun
        // is not called while offline.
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
        // CANCEL means any exception thrown from onRun ends the job after its first attempt. The
        // queue then calls onCancel, which only logs.
        return RetryConstraint.CANCEL;
    }

    /*
    This method fetches the JS script data response from js URL
     */
    private synchronized void fetchJSURLData(String jsUrl) throws IOException {
        Log.d(TAG, "queue_impl: Inside fetchJSURLData");
        Log.d(TAG, "queue_impl: URL:: " + jsUrl);
        String url;
        // A blank URL does nothing: no fetch, no database row and no event.
        if (jsUrl.trim().length() > 0) {
            BufferedInputStream bufferedInputStream = null;
            BufferedReader in;
            URL urlObject = null;
            try {
                url = jsUrl;
                // A protocol-relative link, one starting with //, gets https: in front so that URL
                // can parse it.
                if (url.startsWith("//") && url.length() > 0) {
                    url = "https:" + url;
                }
                // Anything still lacking an http or https scheme, such as /js/a.js or a.js, is
                // treated as relative and resolved against the last page URL. This relies on
                // RequestUrlScheduler.doInBackground having stored that URL first.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    String currentUrl = SharedInstance.getInstance().getLastUrl();
                    urlObject = new URL(new URL(currentUrl), url);
                    Log.d(TAG, "current_url" + currentUrl + url);
                } else {
                    urlObject = new URL(url);
                }
                // Opening the stream is the only network step in this block. Any failure here is
                // only logged and leaves bufferedInputStream null, which skips every later step:
                // no row is stored and no event is posted.
                bufferedInputStream = new BufferedInputStream(urlObject.openStream());
            } catch (MalformedURLException mue) {
                Log.i(TAG, mue.getMessage());
            } catch (IOException ie) {
                Log.i(TAG, ie.getMessage());
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
            if (bufferedInputStream != null) {
                Log.d(TAG, "queue_impl ::  BIS" + bufferedInputStream.toString());
                StringBuilder stringBuilder = new StringBuilder();
                in = new BufferedReader(new InputStreamReader(bufferedInputStream));
                String inputLine;
                try {
                    // readLine strips the line breaks and they are not added back, so the stored
                    // and scored text is the whole script joined onto one line.
                    while ((inputLine = in.readLine()) != null)
                        stringBuilder.append(inputLine);
                } finally {
                    // Both streams are closed even when reading throws. The exception then leaves
                    // the method and, through onRun, cancels the job.
                    in.close();
                    bufferedInputStream.close();
                }

                //Calculate the weight of current script and insert into database
                int currentScriptWeight = getScriptWeight(stringBuilder.toString());
                // From here url holds the script body, which becomes the event's responseValue.
                url = stringBuilder.toString();
                // The row is stored under the resolved absolute URL, not under the string the job
                // was created with.
                GreenDaoDBHelper.getInstance().insertIntoScriptTable(urlObject.toString(), currentScriptWeight);
                Log.d(TAG, "queue_impl: fetchJSURLData before event bus");
                // Posted from the job's worker thread. Each subscriber's own thread mode decides
                // where it is handled.
                EventBus.getDefault().post(new DataSyncEvent(url, Constants.SUCCESS));
                Log.d(TAG, "queue_impl: fetchJSURLData after event bus");
            }

        }
    }

    /**
     * Scores text by which fingerprinting markers from Constants it mentions. The text and each
     * marker are lower-cased, so matching ignores case, and each marker found at least once adds
     * its fixed weight exactly once. For example, text containing the user-agent marker three
     * times and the plugins marker once scores USERAGENT_WEIGHT + PLUGINS_WEIGHT, because the
     * occurrence counts only decide presence. Text with no markers scores 0.
     */
    public static int getScriptWeight(String scriptData) {
        Log.d(TAG, "queue_impl: data_Script :: == " + scriptData);
        int resultTrackingStringWeight = 0;
        int jsScriptWeight_userAgent = Constants.USERAGENT_WEIGHT;
        int jsScriptWeight_plugins = Constants.PLUGINS_WEIGHT;
        int jsScriptWeight_width = Constants.WIDTH_WEIGHT;
        int jsScriptWeight_height = Constants.HEIGHT_WEIGHT;
        int jsScriptWeight_colorDepth = Constants.DEPTH_WEIGHT;
        int jsScriptWeight_timeZone = Constants.GETTIMEZONEOFFSET_WEIGHT;
        int jsScriptWeight_language = Constants.LANGUAGE_WEIGHT;
        int jsScriptWeight_appVersion = Constants.APPVERSION_WEIGHT;
        int jsScriptWeight_platform = Constants.PLATFORM_WEIGHT;
        int jsScriptWeight_geolocation = Constants.GEOLOCATION_WEIGHT;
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
        String trackingString_userAgent = Constants.USERAGENT_TEXT.toLowerCase();
        String trackingString_plugins = Constants.PLUGINS_TEXT.toLowerCase();
        String trackingString_width = Constants.WIDTH_TEXT.toLowerCase();
        String trackingString_height = Constants.HEIGHT_TEXT.toLowerCase();
        String trackingString_colorDepth = Constants.DEPTH_TEXT.toLowerCase();
        String trackingString_timeZone = Constants.GETTIMEZONEOFFSET_TEXT.toLowerCase();
        String trackingString_language = Constants.LANGUAGE_TEXT.toLowerCase();
        String trackingString_appVersion = Constants.APPVERSION_TEXT.toLowerCase();
        String trackingString_platform = Constants.PLATFORM_TEXT.toLowerCase();
        String trackingString_geolocation = Constants.GEOLOCATION_TEXT.toLowerCase();
        // Lower-casing both the text here and the markers above is what makes the comparison
        // case-insensitive.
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
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_userAgent;
        }
        if (trackingStringWeight_plugins > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_plugins;
        }
        if (trackingStringWeight_width > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_width;
        }
        if (trackingStringWeight_height > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_height;
        }
        if (trackingStringWeight_colorDepth > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_colorDepth;
        }
        if (trackingStringWeight_timeZone > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_timeZone;
        }
        if (trackingStringWeight_language > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_language;
        }
        if (trackingStringWeight_appVersion > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_appVersion;
        }
        if (trackingStringWeight_platform > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_platform;
        }
        if (trackingStringWeight_geolocation > 0) {
            resultTrackingStringWeight = resultTrackingStringWeight + jsScriptWeight_geolocation;
        }
        Log.d(TAG, "queue_impl: data_Current script weight before return::" + resultTrackingStringWeight);
        return resultTrackingStringWeight;
    }
}
