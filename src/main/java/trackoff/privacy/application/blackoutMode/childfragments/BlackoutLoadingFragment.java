/*
 * A placeholder child fragment shown while the locked or whitelisted app list is still being
 * loaded, which then swaps itself for the fragment that shows that list. The target screen is
 * passed in as a SecondaryFragments name through newInstance. setParents must be called before the
 * view is created, because onViewCreated dereferences both parents. Once the view exists, an
 * AsyncTask waits on a background thread until HomeScreen returns a non-null list for the target.
 * Back on the UI thread, the task re-enables the floating action button and replaces the content
 * container with the matching list fragment.
 */
package trackoff.privacy.application.blackoutMode.childfragments;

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

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

/**
 * Shows loading symbol under specific circumstances as the application is querying for necessary data
 * that may take some time.
 */
public class BlackoutLoadingFragment extends Fragment implements ChildFragment {

    /**
     * Bundle key under which newInstance stores the target's enum name and onCreate reads it back.
     */
    final static private String GOING_TO_KEY = "GOING_TO_FRAGMENT";

    /**
     * Holds a SecondaryFragments constant name such as "PROTECT_SHOW_LOCKED"; both switches turn
     * it back into the enum with valueOf, which throws if the name matches no constant.
     */
    private String goingTo;
    AppCompatActivity parentActivity;
    private ParentFragment parentFragment;
    private LinearLayout loadingLayout;
    private ProgressBar loading;
    private FloatingActionButton fab;

    /**
     * Returns newly created BlackoutLoadingFragment
     * @return newly created BlackoutLoading fragment
     */
    public static BlackoutLoadingFragment newInstance(HomeScreen.SecondaryFragments goingTo) {
        BlackoutLoadingFragment fragment = new BlackoutLoadingFragment();

        Bundle args = new Bundle(2);
        // The enum travels as its name() string, so valueOf can rebuild it after the fragment is
        // recreated from its arguments.
        args.putString(GOING_TO_KEY, goingTo.name());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null unless the fragment was built through newInstance, so creating it
        // with a bare constructor fails here.
        goingTo = getArguments().getString(GOING_TO_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bm_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task starts before fab is assigned below, but onPostExecute is posted to the UI
        // thread and so cannot run until this method has returned.
        new ShowFragmentToOpen().execute();

        //get loading layout and progress bar
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_apps);
        loading = (ProgressBar) view.findViewById(R.id.loading);

        //set color of loading bar depending on API level
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //we need to have local variable that refers to the ProgressBar for API's < v21
            Drawable wrappedDrawable = DrawableCompat.wrap(loading.getIndeterminateDrawable());
            // Before Lollipop, the indeterminate drawable is wrapped, tinted and unwrapped instead
            // of getting a colour filter.
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(getContext(), R.color.faded));
            loading.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
        }
        else{
            //for API v21 and up, a color filter is used
            loading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),R.color.faded),
                    PorterDuff.Mode.SRC_IN);
        }

        // Throws if setParents has not supplied a HomeScreen before the view is created.
        fab = ( (HomeScreen) parentActivity).getFAB();

        parentFragment.setChildFragment(this);
    }

    @Override
    public void setFABListener() {
        // While loading, the FAB is greyed out and made unclickable; onPostExecute restores the
        // accent colour and clickability.
        fab = ( (HomeScreen) parentActivity).getFAB();
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.disabled)));
        fab.setClickable(false);
    }

    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    /**
     * Wait in the background until the needed data is loaded, then open the next fragment.
     */
    class ShowFragmentToOpen extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HomeScreen hs = (HomeScreen) parentActivity;

            // Spins until HomeScreen's getter returns a list. Any other target constant skips the
            // wait, and onPostExecute then re-enables the FAB without opening a fragment.
            switch (HomeScreen.SecondaryFragments.valueOf(goingTo)){
                case PROTECT_SHOW_LOCKED:
                    while (hs.getLockedApps() == null);
                    break;
                case BLACKOUT_SHOW_WHITELISTED:
                    while (hs.getWhitelistedApps() == null);
                    break;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);

            // The target fragment is opened only if the activity still exists, because the task
            // can finish after the user has left.
            if(getActivity() != null && parentActivity != null && !parentActivity.isFinishing() && !parentActivity.isDestroyed()) {
                fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(getActivity(), R.color.colorAccent)));
                fab.setClickable(true);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                switch (HomeScreen.SecondaryFragments.valueOf(goingTo)){
                    case PROTECT_SHOW_LOCKED:
                        ProtectShowLockedFragment lockedFragment = new ProtectShowLockedFragment();
                        // The new child gets the same parents this fragment was given, so it can
                        // call back into them in turn.
                        lockedFragment.setParents(parentActivity, parentFragment);
                        transaction.replace(R.id.protect_content, lockedFragment);
                        // commitAllowingStateLoss lets the replace go through even after the
                        // activity has saved its state, where a plain commit would throw
                        // IllegalStateException.
                        transaction.commitAllowingStateLoss();
                        break;
                    case BLACKOUT_SHOW_WHITELISTED:
                        BlackoutShowWhitelistedFragment whitelistedFragment = new BlackoutShowWhitelistedFragment();
                        whitelistedFragment.setParents(parentActivity, parentFragment);
                        transaction.replace(R.id.blackout_content, whitelistedFragment);
                        transaction.commitAllowingStateLoss();
                        break;
                }
            }
            else{
                // Nothing is replaced here, so the FAB keeps its disabled look.
                Log.d("BlackoutLoadingFragment", "User went away from app, can no longer set fragment.");
            }
        }
    }

}
