/*
 * Runs the protect tab. When its view is made, it fills the protect_content container with a
 * LoadFragment in its locked-apps mode, and child fragments report the current one through
 * setChildFragment. The settings menu entry reads that child: while it is a LoadFragment, a toast
 * asks the user to wait; otherwise a ProtectSettingsFragment is stacked over the container. Both
 * transactions go through the host activity's fragment manager, so the host must be an
 * AppCompatActivity.
 */
package trackoff.privacy.application.totalcontrol.parentfragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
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

import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.childfragments.LoadFragment;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectSettingsFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;

public class ProtectFragment extends Fragment implements ParentFragment {
  public static final String SAVED_STATE_KEY = "SAVED_STATE";
  public static final String APP_TO_SHOW_KEY = "APP_TO_SHOW";
  ChildFragment childFragment;
  CoordinatorLayout protectContent;

  public static ProtectFragment newInstance() {
    return new ProtectFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never called.
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.tc_protect, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
    protectContent = view.findViewById(R.id.protect_content);

    FragmentTransaction transaction =
        parentActivity.getSupportFragmentManager().beginTransaction();
    LoadFragment fragment =
        LoadFragment
            .newInstance(HomeScreen.SecondaryFragments.PROTECT_SHOW_LOCKED);
    // Hands the child its activity and this parent before the commit.
    fragment.setParents(parentActivity, this);
    // Replace rather than add, so a view made again does not pile a second LoadFragment into the
    // container.
    transaction.replace(R.id.protect_content, fragment);
    transaction.commit();
  }

  @Override
  public void setChildFragment(ChildFragment fragment) {
    childFragment = fragment;
  }

  @Override
  public ChildFragment getChildFragment() {
    // Null until some child reports itself.
    return childFragment;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.tc_protect_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.protect_settings){
      // A null child fails this check, so settings open even before any child has reported.
      if (childFragment instanceof LoadFragment){
        Toast toast = Toast.makeText(getActivity(),
            R.string.wait_to_access_settings, Toast.LENGTH_LONG);
        View view = toast.getView(); // null for the system's own text toasts
        TextView v = view == null ? null : (TextView) view.findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        toast.show();
      }
      else {
        openSettings();
      }
      return true;
    }
    // Any other item goes to the default handling, which returns false so the activity can take
    // it.
    return super.onOptionsItemSelected(item);

  }

  private void openSettings() {
    AppCompatActivity parentActivity = (AppCompatActivity) getActivity();
    FragmentTransaction transaction =
        parentActivity.getSupportFragmentManager().beginTransaction();
    ProtectSettingsFragment fragment =
        new ProtectSettingsFragment();
    fragment.setParents(parentActivity, this);
    fragment.setFABListener();
    // Added over the current child instead of replacing it, so the child keeps its state
    // underneath.
    transaction.add(R.id.protect_content, fragment);
    transaction.show(fragment);
    // Back then pops the settings and shows the child again.
    transaction.addToBackStack(null);
    transaction.commit();
  }
}
