/*
 * Static helpers that turn HTML into styled text and load drawables, colors and pixel dimensions
 * from resources, picking the call that suits the running Android version so callers need not
 * branch.
 */
package trackoff.privacy.application.appcheckup.utilities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

public class GUIHelper {
    public static Spanned fromHtml(String htmlString){
        // From API 24 the overload taking a flag is used; legacy mode keeps the older
        // single-argument parsing behavior.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        }else{
            return Html.fromHtml(htmlString);
        }
    }

    public static final Drawable getDrawable(Context parentContext, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getDrawable(parentContext, id);
        } else {
            return parentContext.getResources().getDrawable(id);
        }
    }

    public static final int getColor(Context parentContext, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(ContextCompat.getColor(parentContext, id));
        } else {
            return parentContext.getResources().getColor(id);
        }
    }

    public static int getDimension(Context parentContext, int id) {
        // getDimension yields pixels as a float, and the cast truncates toward zero, so 12.7
        // becomes 12.
        return (int)parentContext.getResources().getDimension(id);
    }
}
