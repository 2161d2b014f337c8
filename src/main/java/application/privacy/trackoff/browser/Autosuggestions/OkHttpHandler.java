/*
 * Fetches search suggestions off the main thread and posts them as an AutoSuggestionSearchEvent.
 * doInBackground sends a GET to the URL given as the first execute argument and keeps the body
 * text in a field. onPostExecute then runs on the UI thread: it strips brackets and quotes, splits
 * on commas, wraps each piece as a GOOGLE_SEARCH item with no URL and posts the list with
 * Constants.SUCCESS and the query. An event is posted even when the request fails, carrying an
 * empty list.
 */
package application.privacy.trackoff.browser.Autosuggestions;

import android.os.AsyncTask;
import android.util.Log;

import application.privacy.trackoff.browser.Adapters.AutoCompleteAdapter;
import application.privacy.trackoff.browser.Utils.Constants;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class OkHttpHandler extends AsyncTask<String, Void, String> {
    private static final String TAG = "OkHttpHandler";
    OkHttpClient client = new OkHttpClient();

    private String suggestionResponse;
    ArrayList<AutoCompleteItem> suggestionResultList = new ArrayList<>();
    ArrayList<AutoCompleteItem> resultList = new ArrayList<>();
    AutoCompleteAdapter autoCompleteAdapter;
    private String queryString;


    public OkHttpHandler(String queryString) {
        this.queryString = queryString;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.i(TAG, "AutoComplete :: Inside OkHttpHandler-doInBackground()");
        Request.Builder builder = new Request.Builder();
        // execute must be called with the suggestion URL as its first argument; with no arguments
        // this index throws.
        builder.url(params[0]);
        Request request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            // Any failure, including a missing body, is caught, leaving suggestionResponse null so
            // onPostExecute skips parsing.
            suggestionResponse = response.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return suggestionResponse;
    }

    @Override
    protected void onPostExecute(String updateResult) {
        super.onPostExecute(updateResult);
        // Reads the field written in the background, which holds the same text as updateResult.
        if (suggestionResponse != null && suggestionResponse.trim().length() > 0) {
            suggestionResponse = updateResult;
            suggestionResponse = suggestionResponse.replaceAll("[\\[\\]]", "");// To remove [ ]
            suggestionResponse = suggestionResponse.replaceAll("[\"]", "");// To remove double quotes
            // Example: a body of ["cat","cats"] becomes cat,cats and splits into "cat" and "cats";
            // a suggestion that itself contains a comma is split into two items.
            String[] result_array = suggestionResponse.split("[,]");
            for (String resultItem : result_array) {
                Log.i(TAG, "resultItem-" + resultItem);
                suggestionResultList.add(new AutoCompleteItem(resultItem, null, Constants.AUTO_SUGGESTIONS_TYPE.GOOGLE_SEARCH));
            }
            Log.i(TAG, "AutoComplete :: before filling resultList");
            resultList.addAll(suggestionResultList);
            Log.i(TAG, "AutoComplete :: resultList:: " + resultList);
        }
        // Posted on every run, so subscribers hear about failures too, as an empty list.
        EventBus.getDefault().post(new AutoSuggestionSearchEvent(resultList, Constants.SUCCESS, queryString));
    }
}
