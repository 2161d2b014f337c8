package trackoff.privacy.application.totalcontrol.childfragments;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

/**
 * Temporarily acts as the fragment when the app is in the process of being prepared.
 * It will be used in circumstances when the app takes a long time to load.
 *
 */
public class LoadFragment extends Fragment implements ChildFragment {
    //Argument key of the fragment to open once loading is done
    private static final String GOING_TO_KEY = "GOING_TO_FRAGMENT";

    //Parent objects are used to emulate an activity because the fragment is being used as one
    AppCompatActivity parentActivity;
    /**
     * Both parents must be set through setParents before onViewCreated, which dereferences each of
     * them.
     */
    private ParentFragment parentFragment;
    private FloatingActionButton fab;

    //Layout Objects
    private LinearLayout loadingLayout;
    private ProgressBar loading;

    //Helper objects
    private String goingTo;

    public static LoadFragment newInstance(HomeScreen.SecondaryFragments goingTo) {
        LoadFragment f = new LoadFragment();
        // The capacity hint is 2, but only one entry is stored.
        Bundle args = new Bundle(2);
        // Stored as the enum constant's name and read back with valueOf, which throws if the name
        // no longer matches a constant.
        args.putString(GOING_TO_KEY, goingTo.name());
        f.setArguments(args);
        return f;
    }

    /**
     * Prepares the fragment according to previous saved instance or default initialization.
     * Takes the argument in order to know which fragment we are going to.
     *
     * @param savedInstanceState contains background data about the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance. Without arguments, getArguments is null and this
        // throws.
        goingTo = getArguments().getString(GOING_TO_KEY);
    }

    /**
     * Inflates the corresponding layout for the fragment.
     * No access to the findViewByID because view first needs to be created.
     * Notifies user that we are still loading the targeted fragment.
     *
     * @param inflater used to inflate the correct layout of the fragment
     * @param container where to place the fragment
     * @param savedInstanceState contains background data about the fragment
     * @return the view to display to the user
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_loading, container, false);
    }

    /**
     * Starts the AsyncTask that waits until the AppModels of the target fragment are available.
     * Tints the loading indicator to match the theme.
     *
     * @param view the inflated view
     * @param savedInstanceState contains background data about the fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onPostExecute runs on the main thread, so it cannot run before this method returns. By
        // then fab has been assigned below.
        new ShowFragmentToOpen().execute();

        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_apps);
        loading = (ProgressBar) view.findViewById(R.id.loading);

        // Below Lollipop the drawable is wrapped to tint it. From Lollipop on, SRC_IN recolours
        // the drawable while keeping its shape.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable wrappedDrawable = DrawableCompat.wrap(loading.getIndeterminateDrawable());
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(),
                    R.color.faded));
            loading.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        } else {
            loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(
                    getContext(), R.color.faded), PorterDuff.Mode.SRC_IN);
        }

        fab = ((HomeScreen) parentActivity).getFAB();
        parentFragment.setChildFragment(this);
    }

    /**
     * Emulates what is done in onCreate in other fragments, here the goal is to modify the FAB.
     */
    @Override
    public void setFABListener() {
        // The FAB is greyed out and unclickable while loading. onPostExecute gives it the accent
        // colour and makes it clickable again.
        fab = ((HomeScreen) parentActivity).getFAB();
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity,
                R.color.disabled)));
        fab.setClickable(false);
    }

    /**
     * Sets the activity so that the fragment can act as an activity
     *
     * @param parentActivity the AppCompatActivity from which we are loading the fragment
     * @param parentFragment the parentFragment to which to fragment was attached
     */
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    class ShowFragmentToOpen extends AsyncTask<Void, Void, Void> {
        /**
         * Waits in the background until the AppModels needed by the target fragment are available.
         *
         * @param voids nothing at the moment
         * @return nothing at the moment
         */
        @Override
        protected Void doInBackground(Void... voids) {
            HomeScreen activity = (HomeScreen) parentActivity;

            // Only these two targets wait for data. Any other value continues straight to
            // onPostExecute, which opens nothing for it.
            switch (HomeScreen.SecondaryFragments.valueOf(goingTo)) {
                case PROTECT_SHOW_LOCKED:
                    // Spins on this background thread until the activity's list is no longer null.
                    while (activity.getLockedApps() == null) {}
                    break;

                case BLACKOUT_SHOW_WHITELISTED:
                    while (activity.getWhitelistedApps() == null) {}
                    break;

                default:
                    break;
            }

            return null;
        }

        /**
         * Opens the next fragment according to the one selected on the option menu.
         * Checks if the activity is active and return otherwise.
         * Sets the FAB to the right color and makes it clickable.
         *
         * @param result of the background thread
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The wait can outlast the screen. If the activity is gone, the fragment swap and FAB
            // update are skipped.
            if (getActivity() == null || parentActivity == null || parentActivity.isFinishing() ||
                    parentActivity.isDestroyed()){
                Log.d("LoadFragment", "User went away from app, can no longer set fragment.");
                return;
            }

            fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(
                    getActivity(), R.color.colorAccent)));
            fab.setClickable(true);

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            switch (HomeScreen.SecondaryFragments.valueOf(goingTo)) {
                case PROTECT_SHOW_LOCKED:
                    ProtectShowLockedFragment protectLockedApps = new ProtectShowLockedFragment();
                    // Parents are set before the commit, so the new fragment has them when its
                    // view is created.
                    protectLockedApps.setParents(parentActivity, parentFragment);
                    transaction.replace(R.id.protect_content, protectLockedApps);
                    // Allows the commit after the activity's state was saved. In that case the
                    // swap may not survive a restore.
                    transaction.commitAllowingStateLoss();
                    break;

                case BLACKOUT_SHOW_WHITELISTED:
                    BlackoutShowWhitelistedFragment blackoutWhitelistedApps = new BlackoutShowWhitelistedFragment();
                    blackoutWhitelistedApps.setParents(parentActivity, parentFragment);
                    transaction.replace(R.id.blackout_content, blackoutWhitelistedApps);
                    transaction.commitAllowingStateLoss();
                    break;

                default:
                    break;
            }
        }
    }
}
