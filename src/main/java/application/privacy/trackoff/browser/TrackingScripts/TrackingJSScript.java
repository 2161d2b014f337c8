/*
 * Plain holder for one scored script: a URL or name, its tracking score and a Long uID. The uID
 * stays null unless set, as with every constructor except the three-argument one. The constructor
 * that takes only a URL leaves the score at 0. The empty one leaves every field at its default:
 * null uID and URL, score 0.
 */
package application.privacy.trackoff.browser.TrackingScripts;

public class TrackingJSScript {

    private Long uID;
    private String scriptJSURl;
    private int trackingScore;

    public TrackingJSScript(String scriptJSURl, int trackingScore) {
        this.scriptJSURl = scriptJSURl;
        this.trackingScore = trackingScore;
    }

    public TrackingJSScript(Long uID, String scriptJSURl, int trackingScore) {
        this.uID = uID;
        this.scriptJSURl = scriptJSURl;
        this.trackingScore = trackingScore;
    }

    public TrackingJSScript(String scriptJSURl) {
        this.scriptJSURl = scriptJSURl;
    }

    public TrackingJSScript() {

    }

    public int getTrackingScore() {
        return trackingScore;
    }

    public void setTrackingScore(int trackingScore) {
        this.trackingScore = trackingScore;
    }

    public String getScriptJSURl() {
        return scriptJSURl;
    }

    public void setScriptJSURl(String scriptJSURl) {
        this.scriptJSURl = scriptJSURl;
    }

    public Long getUID() {
        return uID;
    }

    public void setUID(Long uID) {
        this.uID = uID;
    }

}
