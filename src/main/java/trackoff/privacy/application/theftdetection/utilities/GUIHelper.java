/*
 * Static helpers that pick the Html or resource call that fits the device's API level, so callers
 * needn't check the version themselves.
 */
package trackoff.privacy.application.theftdetection.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

public class GUIHelper {

    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The legacy mode flag gives the same parsing as the one-argument call used on older
            // versions.
            return Html.fromHtml(source,Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    public final static Drawable getDrawable(Context context, int drawableId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getDrawable(context, drawableId);
        }
        // Before API level M the Resources call without a theme is used.
        return context.getResources().getDrawable(drawableId);
    }

    public final static int getColor(Context context, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, colorId);
        }
        return context.getResources().getColor(colorId);
    }

    public static int getDimension(Context context, int dimenId) {
        // The float pixel size is truncated, not rounded, e.g. 12.7 becomes 12.
        return (int) context.getResources().getDimension(dimenId);
    }

}
