package trackoff.privacy.application.blackoutMode.utilities;

import android.content.Context;
import android.util.AttributeSet;

import trackoff.privacy.application.totalcontrol.utilities.CustomViewPager;

/**
 * Total Control's pager whose swiping can be turned off, as this package's layout names it.
 */
public class BlackoutCustomViewPager extends CustomViewPager {
    public BlackoutCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
