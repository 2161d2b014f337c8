// Stand-in for the TourGuide library's ToolTip (not served): the custom view and how TourGuide shows it.
package tourguide.tourguide;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;

/**
 * This stub can show only a custom view; TourGuide's ToolTip can also build its own tooltip from
 * setTitle and setDescription, which this stub lacks.
 */
public class ToolTip {
    View customView;
    boolean shadow;
    Animation enterAnimation;
    int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    View.OnClickListener onClickListener;

    public ToolTip setCustomView(View view) {
        customView = view;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setEnterAnimation(Animation animation) {
        enterAnimation = animation;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }
}
