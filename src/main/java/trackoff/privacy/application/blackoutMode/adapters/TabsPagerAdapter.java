package trackoff.privacy.application.blackoutMode.adapters;

import android.support.v4.app.FragmentManager;

/**
 * Total Control's pager adapter (one page per added fragment, titled), under this package's name.
 */
public class TabsPagerAdapter extends trackoff.privacy.application.totalcontrol.adapters.TabsPagerAdapter {
    public TabsPagerAdapter(FragmentManager manager) {
        super(manager);
    }
}
