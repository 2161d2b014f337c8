/*
 * Loads a web page off the UI thread, scores each of its script elements for tracking markers and
 * collects the .js links the page references, then hands those links to the tab activity. Building
 * an instance clears the TrackingJSScript table, so each scan starts from an empty table.
 * doInBackground stores the page URL in SharedInstance, fetches and parses the page with Jsoup,
 * saves one weight row per script element and builds the link list in the static lstJSURLs.
 * onPostExecute runs on the UI thread and passes a non-empty list to the listener's
 * fetchJSLinksDataFromServer.
 */
package application.privacy.trackoff.browser.TrackingScripts;

import android.os.AsyncTask;
import android.util.Log;

import application.privacy.trackoff.browser.DatabaseManager.GreenDaoDBHelper;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.Utils.Utilities;
import application.privacy.trackoff.browser.bookmarks.DaoSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RequestUrlScheduler extends AsyncTask<String, String, String> {
    public static final String TAG = "RequestUrlScheduler";
    /**
     * Static, so one listener serves every instance. If setListener was never called,
     * onPostExecute passes nothing on.
     */
    public static TabActivity mListener;
    /**
     * Static and shared by all instances. Each doInBackground starts it empty, so onPostExecute
     * hands on only the links of its own page.
     */
    static List<String> lstJSURLs;
    private static ArrayList<TrackingJSScript> scriptModels = new ArrayList<>();
    private static int scriptWeight;
    private static int totalBackgroundThreadCount;
    private static int totalTrackingScriptWeight;
    /**
     * Returned by doInBackground when Jsoup gives no document or the page has no script elements.
     * onPostExecute does not branch on the result.
     */
    String resultStatus = "no data";
    DaoSession daoSession;
    TrackingJSScriptDao scriptDao;
    private boolean mExecuteHtml = false;


    public RequestUrlScheduler(boolean isExecuteHtml, int backgroundThreadCount, DaoSession daoSession) {
        Log.d(TAG, "queue_impl: Inside RequestUrlScheduler");
        mExecuteHtml = isExecuteHtml;
        this.daoSession = daoSession;
        //Delete all records already stored in the table
        scriptDao = daoSession.getTrackingJSScriptDao();
        scriptDao.deleteAll();
    }

    /**
     * Replaces the listener for all instances at once, including tasks that are already running.
     */
    public static void setListener(TabActivity tabActivity) {
        mListener = tabActivity;
    }

    @Override
    protected String doInBackground(String... url) {
        Log.i(TAG, "queue_impl: inside doInBackground" + url[0]);
        Document doc;
        // Reset first so that a failure below leaves null. onPostExecute then passes nothing on,
        // and a previous run's links are never sent again.
        lstJSURLs = null;
        try {
            // Stored before fetching, so GetServerDataJob can resolve relative script links
            // against this page URL.
            SharedInstance.getInstance().setLastUrl(url[0]);
            // Blocking HTTP fetch and parse. An IOException jumps to the empty catch, so the task
            // ends with an empty result string and no links.
            doc = Jsoup.connect(url[0]).get();
            if (doc == null) {
                return resultStatus;
            }
            Log.i(TAG, "queue_impl: data_doc - " + doc.toString());

            // Collects every script tag, both inline ones and those with a src attribute.
            Elements elements = doc.getElementsByTag("script");
            if (elements == null || elements.isEmpty()) {
                return resultStatus;
            }
            // Inline script bodies are scored and stored here, while the external files are only
            // collected as links and scored later, after each is fetched.
            getBaseUrlWeight(elements);
            lstJSURLs = getSubLinksList(elements);
        } catch (IOException e) {
        }
        // Reached both after a successful scan and after an IOException.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        Log.i(TAG, "queue impl :: inside onPostExecute");
        // Runs on the UI thread. A null or empty list, as after a failed fetch, sends nothing.
        if (mListener != null && lstJSURLs != null && lstJSURLs.size() > 0) {
            mListener.fetchJSLinksDataFromServer(lstJSURLs);

        }
        super.onPostExecute(s);
    }

    /*
    This method extracts sub links (.js files) from the script elements
     */
    private List<String> getSubLinksList(Elements elements) {
        Log.d(TAG, "queue_impl: inside getSubLinksList");
        // Stays null only when there are no elements, a case doInBackground rules out before
        // calling this method.
        List<String> lstElements = null;
        String scriptSrc;
        for (Element element : elements) {
            //src
            List<String> lstLinks = new ArrayList<>();
            // attr returns an empty string when the tag has no src, and the length check drops it.
            // A relative src is kept as written and resolved later by GetServerDataJob.
            scriptSrc = element.attr("src");
            Log.d(TAG, "Trackoff: scriptSrc- " + scriptSrc);
            if (scriptSrc.trim().length() > 0)
                lstLinks.add(scriptSrc);

            //extract .js links from text/javascript
            String script_Element_data = element.toString();
            Log.d(TAG, "Trackoff: script_Element_data - " + script_Element_data);
            Log.d(TAG, "Trackoff: script_Element_data -------- ");
            lstLinks.addAll(extractUrls(script_Element_data));

            // While the collected list is still empty it is replaced rather than appended to.
            // Either way, the result holds every element's links in document order.
            if (lstElements != null && !lstElements.isEmpty()) {
                lstElements.addAll(lstLinks);
            } else {
                lstElements = lstLinks;
            }
        }
        return lstElements;
    }

    private void getBaseUrlWeight(Elements elements) {
        Log.d(TAG, "queue_impl: inside getBaseUrlWeight");
        // Stores one row per script element, named Script-0, Script-1 and so on by position, with
        // the weight of that element's inline code.
        int scriptWeight = 0;
        String baseScriptName = null;
        Log.d(TAG, "Trackoff: data_Enter getBaseUrlWeight");
        for (int i = 0, noOfDocs = elements.size(); i < noOfDocs; i++) {
            // data() gives the script's inline code without the surrounding tag, unlike the
            // toString used in getSubLinksList.
            String currentScript = elements.get(i).data();
            Log.i(TAG, "script data " + currentScript);
            scriptWeight = getScriptWeight(currentScript);
            baseScriptName = "Script-" + i;
            if (!baseScriptName.isEmpty()) {
                GreenDaoDBHelper.getInstance().insertIntoScriptTable(baseScriptName, scriptWeight);
            }
        }
    }


    /**
     * Returns every match of a URL with an http, https, ftp, gopher, telnet or file scheme that
     * ends in .js, in input order. Matches ending in anything else are dropped. For example,
     * a.js?v=2 is matched whole and then dropped, because it ends in 2.
     */
    private List<String> extractUrls(String input) {
        //REGEX to extract .js links from string
        Log.d(TAG, "queue_impl: inside extractUrls");
        List<String> result = new ArrayList<String>();
        // After the scheme and colon the pattern needs one or more // or backslashes, then takes a
        // run of URL-like characters. The run stops at characters outside the class such as quotes
        // or spaces, so a link inside src="..." ends at its closing quote.
        String regex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        // Because of CASE_INSENSITIVE, HTTPS: also matches, but the endsWith(".js") check below is
        // still case-sensitive.
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            String url = input.substring(m.start(0), m.end(0));
            if (url.trim().length() > 0 && url.endsWith(".js")) {
                result.add(url);
            }
            Log.d(TAG, "queue_impl: List of .js files " + result.size());

        }

        return result;
    }

    /**
     * Private copy of the scoring in GetServerDataJob.getScriptWeight: each marker found at least
     * once adds its Constants weight once. The two must change together to keep inline and fetched
     * scripts on one scale.
     */
    private int getScriptWeight(String scriptData) {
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

        // Lower-casing both sides makes the marker search case-insensitive.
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
        Log.d(TAG, "queue_impl: data_Current script weight before return::" + totalTrackingScriptWeight);
        return resultTrackingStringWeight;
    }


}
