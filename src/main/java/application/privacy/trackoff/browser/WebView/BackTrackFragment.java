package application.privacy.trackoff.browser.WebView;

import android.support.v4.app.Fragment;

/**
 * A screen shown over the browser tabs. The host hands it the back key first.
 */
public abstract class BackTrackFragment extends Fragment {

    public BackTrackFragment() {
    }

    public abstract String getTagText();

    /**
     * Handles the back key; the fragments pop themselves here.
     */
    public abstract boolean onBackPressed();
}
