/*
 * Callbacks from web view clients to the hosting browser UI. CustomWebChromeClient forwards
 * new-window requests and custom view show and hide here; the rest report progress, address text,
 * autocomplete and long presses.
 */
package application.privacy.trackoff.browser.WebView;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface BrowserController {
    void updateAutoComplete();
    void updateInputBox(String url);
    void updateProgress(int progress);
    boolean onShowCustomView(final View view, final int requestedOrientation, WebChromeClient.CustomViewCallback callback);
    boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
    boolean onHideCustomView();
    void onCreateView(final WebView view, final Message resultMsg);
    void onLongPress(String url);
}
