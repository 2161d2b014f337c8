/*
 * Supplies the two swipeable pages of the app list, each an AppListFragment backed by its own
 * AppPermissionsManager. Page 0 lists apps by name and page 1 lists them by summed permission
 * weight, highest first. For each page, getItem builds a manager, initializes it against the
 * activity (a full scan of installed packages), and gives the fragment a "listType" argument
 * matching the manager's sort type. Both the manager and the fragment compare that string against
 * exactly "Alphabetical", so the two values passed for a page must stay equal.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AppListPagerAdapter extends FragmentPagerAdapter {
    private Activity mActivity;

    public AppListPagerAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        mActivity = activity;

    }

    /*
    Implements the base swipeable screens for the app list activity
    Two different lists  are displayed in fragments
     */
    @Override
    public Fragment getItem(int position) {
        Fragment retFrag = null;
        switch (position) {
            case 0: { // alphabetical order
                // putting the correct arguments in the fragment
                Bundle args = new Bundle();
                args.putString("listType", "Alphabetical");
                // creating and initializing the AppPermissionsManager, which is used by
                // AppListFragment to load the correct data into the list
                AppPermissionsManager apm = new AppPermissionsManager();
                // init runs the package scan, the permission lookups and both sorts on this call,
                // before the fragment exists.
                apm.init(mActivity, "Alphabetical");
                // instantiating the reliant fragment here
                AppListFragment frags = AppListFragment.newInstance();
                frags.setArguments(args);
                frags.setAPM(apm);
                retFrag = frags;
                break;
            }
            case 1: { // permissions order
                Bundle args = new Bundle();
                // "enum" is not "Alphabetical", so the manager sorts by descending weight and the
                // fragment uses the second layout.
                args.putString("listType", "enum");
                AppPermissionsManager apm = new AppPermissionsManager();
                apm.init(mActivity, "enum");
                AppListFragment frags = AppListFragment.newInstance();
                frags.setArguments(args);
                frags.setAPM(apm);
                retFrag = frags;
                break;
            }
            // With getCount returning 2, only positions 0 and 1 are requested.
            default: {
                Bundle args = new Bundle();
                args.putString("listType", "alphabetical");
                AppPermissionsManager apm = new AppPermissionsManager();
                apm.init(mActivity, "alphabetical");
                AppListFragment frags = AppListFragment.newInstance();
                frags.setArguments(args);
                frags.setAPM(apm);
                retFrag = frags;
                break;
            }
        }
        return (retFrag);
    }



    @Override
    public int getCount() {
        // This count must match the cases handled in getItem and getPageTitle.
        return (2);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence retString = "Alphabetical";

        // Every position other than 0 gets the weight title.
        if(position == 0) {
            retString = "Alphabetical";
        } else {
            retString = "Permissions Weight";
        }

        return retString;
    }
}
