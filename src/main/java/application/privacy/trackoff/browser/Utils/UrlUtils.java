package application.privacy.trackoff.browser.Utils;

import android.text.TextUtils;

public class UrlUtils {

    /**
     * The URL line of a suggestion, as HTML: the URL escaped and shown in the link colour.
     */
    public static String urlWrapper(String url) {
        return "<font color=\"#2E6DB4\">" + TextUtils.htmlEncode(url) + "</font>";
    }
}
