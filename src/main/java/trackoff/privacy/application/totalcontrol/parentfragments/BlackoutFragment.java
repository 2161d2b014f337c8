/*
 * Parent fragment for the blackout screen, which inflates tc_blackout and, once the view exists,
 * fills its blackout_content container with a LoadFragment set up for the whitelisted-apps list,
 * passing itself as that child's parent. It keeps whichever ChildFragment was last given to
 * setChildFragment, and the options menu reads that reference to decide whether settings may open.
 * Settings are stacked over the current child inside the same container, with a back stack entry,
 * so going back reveals the child underneath again.
 */
package trackoff.privacy.application.totalcontrol.parentfragments;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.childfragments.BlackoutSettingsFragment;
import trackoff.privacy.application.totalcontrol.childfragments.LoadFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

/**
 * BlackoutFragment
 *
 * The implementation for the Blackout Parent Fragment...
 */

public class BlackoutFragment extends Fragment implements ParentFragment {

    /* Holds the current child fragment */
    ChildFragment childFragment;

    /* CoordinatorLayout which contains the blackout fragment children */
    CoordinatorLayout blackoutContent;

    /**
     * Returns a new instance of BlackoutFragment.
     */
    public static BlackoutFragment newInstance() {
        return new BlackoutFragment();
    }

    /* Basic constructor */
    public BlackoutFragment() { }

    /* Enables the options menu for this fragment */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Without this, the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, and the settings item would not appear.
        setHasOptionsMenu(true);

    }

    /* Inflates the blackout layout */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself; passing true would add it twice.
        return inflater.inflate(R.layout.tc_blackout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is an AppCompatActivity; any other host throws
        // ClassCastException here and in openSettings.
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();

        blackoutContent = (CoordinatorLayout) view.findViewById(R.id.blackout_content);

        FragmentTransaction fragTransaction = parentActivity.getSupportFragmentManager().beginTransaction();

        // This runs in onViewCreated because blackout_content only exists after the layout is
        // inflated; replace clears anything already in the container, so each new view starts over
        // with a fresh LoadFragment.
        LoadFragment loadFragment = LoadFragment.newInstance(HomeScreen.SecondaryFragments.BLACKOUT_SHOW_WHITELISTED);
        // Parents are set before commit, so the child already holds the activity and this fragment
        // when it starts.
        loadFragment.setParents(parentActivity, this);

        fragTransaction.replace(R.id.blackout_content, loadFragment);
        // The transaction is not added to the back stack, so going back does not remove this first
        // child and leave the container empty.
        fragTransaction.commit();
    }

    /**
     * Sets the child fragment that will be shown.
     *
     * @param childFragment The selected ChildFragment
     */
    @Override
    public void setChildFragment(ChildFragment childFragment) {
        this.childFragment = childFragment;
    }

    /**
     * Returns the current child fragment.
     *
     * @return returns the current ChildFragment
     */
    @Override
    public ChildFragment getChildFragment() {
        return childFragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tc_blackout_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.blackout_settings) {
            // Check and make sure the LoadFragment is complete
            if(childFragment instanceof LoadFragment) {
                Toast toast = Toast.makeText(getActivity(), R.string.wait_to_access_settings, Toast.LENGTH_LONG);
                TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
                // Guards against the message TextView lookup returning null; the toast is shown
                // either way, just without centred text.
                if (text != null) {
                    text.setGravity(Gravity.CENTER);
                }
                toast.show();
            } else {
                openSettings();
            }
            // Returning true in both branches consumes the settings click, so no other handler
            // also acts on it.
            return true;
        }

        // Any other menu item falls through to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }

    /* Opens the blackout settings fragment as a sub fragment */
    private void openSettings() {
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();

        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        BlackoutSettingsFragment newFragment = new BlackoutSettingsFragment();
        newFragment.setParents(parentActivity, this);
        newFragment.setFABListener();

        // add rather than replace keeps the current child alive beneath settings, and
        // addToBackStack(null) lets a back press pop only the settings fragment.
        fragmentTransaction.add(R.id.blackout_content, newFragment);
        fragmentTransaction.show(newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }
}
