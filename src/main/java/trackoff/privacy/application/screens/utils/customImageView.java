/*
 * Provides an ImageView that always measures as a square: after the normal measure pass, onMeasure
 * sets the height to the measured width, so the height follows whatever width the parent assigns.
 * The three constructors only pass their arguments on to ImageView, for creation in code or from
 * XML.
 */
package trackoff.privacy.application.screens.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class customImageView extends ImageView {

    public customImageView(Context context) {
        super(context);
    }

    public customImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public customImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
