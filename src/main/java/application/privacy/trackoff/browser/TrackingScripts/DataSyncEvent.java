/*
 * Event that GetServerDataJob posts on the default EventBus after fetching a script. It carries
 * the script's text in responseValue and a status code, which that job sets to Constants.SUCCESS.
 */
package application.privacy.trackoff.browser.TrackingScripts;

public class DataSyncEvent {
    private String responseValue;
    int result;

    public DataSyncEvent(String responseValue, int result) {
        this.responseValue = responseValue;
        this.result = result;
    }

    public String getResponseValue() {
        return responseValue;
    }

    public void setResponseValue(String responseValue) {
        this.responseValue = responseValue;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
