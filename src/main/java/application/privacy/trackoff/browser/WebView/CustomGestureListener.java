/*
 * Gesture listener bound to a CustomWebView that keeps a long-press flag: a show-press sets it and
 * a double-tap event clears it. Returning false leaves the double-tap event unconsumed.
 */
package application.privacy.trackoff.browser.WebView;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

    private CustomWebView webView;
    private boolean longPress = true;

    public CustomGestureListener(CustomWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        longPress = true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        longPress = false;
        return false;
    }
}
