/*
 * Parent fragment of the blackout tab that tracks one current ChildFragment, which children set
 * through setChildFragment. When its view is created it loads a fresh loading child into
 * blackout_content. The settings item checks the current child. While it is the loading screen, a
 * centred toast is shown. Otherwise a settings child is added on top with a back stack entry, so
 * popping the stack removes only that screen. All fragment changes go through the activity's
 * support fragment manager.
 */
package trackoff.privacy.application.blackoutMode.parentfragments;

import android.os.Bundle;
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

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutLoadingFragment;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutSettingsFragment;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;

/**
 * The Blackout Mode tab: its content starts with the loading screen bound for the whitelisted
 * apps, and its settings item opens BlackoutSettingsFragment over the current child once loading
 * is done.
 */
public class BlackoutFragment extends Fragment implements ParentFragment {
    /**
     * Null until a child registers. In that case instanceof is false, so the settings item opens
     * settings.
     */
    ChildFragment childFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the settings item never shows.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bm_blackout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
        // A new loading child is made each time the view is created, replacing whatever
        // blackout_content held.
        BlackoutLoadingFragment fragment =
                BlackoutLoadingFragment.newInstance(HomeScreen.SecondaryFragments.BLACKOUT_SHOW_WHITELISTED);
        // Parents are set before commit, so the child has them by the time its view is created.
        fragment.setParents(parentActivity, this);
        // The activity's manager is used, not getChildFragmentManager, though the container lies
        // in this fragment's layout.
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.blackout_content, fragment);
        transaction.commit();
    }

    @Override
    public void setChildFragment(ChildFragment fragment) {
        childFragment = fragment;
    }

    @Override
    public ChildFragment getChildFragment() {
        return childFragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bm_blackout_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.blackout_settings) {
            return super.onOptionsItemSelected(item);
        }
        if (childFragment instanceof BlackoutLoadingFragment) {
            Toast toast = Toast.makeText(getActivity(), R.string.wait_to_access_settings, Toast.LENGTH_LONG);
            View view = toast.getView(); // null for the system's own text toasts
            TextView text = view == null ? null : (TextView) view.findViewById(android.R.id.message);
            // Centring applies only when the toast has its own view with a message TextView;
            // otherwise it shows as is.
            if (text != null) text.setGravity(Gravity.CENTER);
            toast.show();
        } else {
            AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
            BlackoutSettingsFragment settings = BlackoutSettingsFragment.newInstance();
            settings.setParents(parentActivity, this);
            FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
            // add, not replace, keeps the current child alive underneath, and the back stack entry
            // lets a single pop remove the settings.
            transaction.add(R.id.blackout_content, settings);
            transaction.addToBackStack(null);
            transaction.commit();
        }
        // The settings item is consumed in both branches.
        return true;
    }
}
