/*
 * Carries one autocomplete outcome on the EventBus: the suggestion list, a result code and the
 * query text the list was built for, so a receiver can tell which query the list belongs to.
 */
package application.privacy.trackoff.browser.Autosuggestions;

import java.util.ArrayList;

public class AutoSuggestionSearchEvent {
    private ArrayList<AutoCompleteItem> suggestionResponseList;
    private String queryString;
    /**
     * Package-private, unlike the other fields; OkHttpHandler sets it to Constants.SUCCESS even
     * when the list is empty.
     */
    int suggestionResult;

    public AutoSuggestionSearchEvent(ArrayList<AutoCompleteItem> suggestionResponseList, int suggestionResult, String queryString) {
        this.suggestionResponseList = suggestionResponseList;
        this.suggestionResult = suggestionResult;
        this.queryString = queryString;
    }

    public int getSuggestionResult() {
        return suggestionResult;
    }

    public void setSuggestionResult(int suggestionResult) {
        this.suggestionResult = suggestionResult;
    }

    /**
     * Returns the stored list itself, so changes by a receiver show in the event.
     */
    public ArrayList<AutoCompleteItem> getSuggestionResponseList() {
        return suggestionResponseList;
    }

    public void setSuggestionResponseList(ArrayList<AutoCompleteItem> suggestionResponseList) {
        this.suggestionResponseList = suggestionResponseList;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
