package application.privacy.trackoff.browser.Utils;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * Custom JavaScript Interface for receiving the HTML as string from the current loading page
 */
public class CustomJavaScriptInterface {
    String TAG = "CustomJavaScriptInterface";
    /**
     * Static, so one listener serves every instance and the last one set wins. While it is null,
     * weight updates are skipped.
     */
    private static ICustomJavaScriptListener iCustomJavaScriptListener;

    public interface ICustomJavaScriptListener
    {
        void updateScriptWeight(int scriptWeight);
    }

    public static void setiCustomJavaScriptListener(ICustomJavaScriptListener iCustomJavaScriptListener) {
        CustomJavaScriptInterface.iCustomJavaScriptListener = iCustomJavaScriptListener;
    }

    /**
     * Process the HTML returned from the WebView to java code
     *
     * @param html HTML String of the WebView
     */
    @JavascriptInterface
    @SuppressLint("LongLogTag")
    public void processHTML(String html) {
        // Only the length is logged; the page content may hold private data
        Log.i(TAG,"processHTML html length-"+(html != null ? html.length() : 0));
        // WebView calls JavaScript interface methods on a background thread rather than the UI
        // thread, so any view work must be posted back to it.
        if(iCustomJavaScriptListener!=null)
            iCustomJavaScriptListener.updateScriptWeight(0);

        SharedInstance.getInstance().setUrlHTMLProcessed(true);
    }
}
