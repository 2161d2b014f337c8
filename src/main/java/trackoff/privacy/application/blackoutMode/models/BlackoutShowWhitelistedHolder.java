/*
 * List-row holder for the blackout section's whitelisted list, filling a row with an AppModel's
 * name, package and icon. Tapping opens a BlackoutWhitelistedAppFragment for that app above the
 * blackout_content container. The model comes from bindApp, so a row must be bound before it can
 * be tapped.
 */
package trackoff.privacy.application.blackoutMode.models;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutWhitelistedAppFragment;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;

public class BlackoutShowWhitelistedHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener{
  private TextView appName;
  private TextView appPackageName;
  private ImageView appIcon;
  private Context context;
  private AppModel app;
  private AppCompatActivity parentActivity;
  private ParentFragment parentFragment;

  public BlackoutShowWhitelistedHolder(Context context, View itemView,
      AppCompatActivity parentActivity, ParentFragment parentFragment) {
    super(itemView);
    this.context = context;
    appName = itemView.findViewById(R.id.blackout_app_name);
    appPackageName = itemView.findViewById(R.id.blackout_app_package);
    appIcon = itemView.findViewById(R.id.blackout_app_icon);
    this.parentActivity = parentActivity;
    this.parentFragment = parentFragment;

    itemView.setOnClickListener(this);
  }

  /**
   * Stores the model for onClick; when RecyclerView recycles this holder, the next bind overwrites
   * it with the new row's app.
   */
  public void bindApp(AppModel app) {
    this.app = app;
    appName.setText(app.getName());
    appPackageName.setText(app.getPackageName());
    appIcon.setImageDrawable(app.getIcon());
  }

  @Override
  public void onClick(View v) {
    // Goes through the activity's fragment manager, so the new screen is part of the activity back
    // stack.
    FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
    BlackoutWhitelistedAppFragment fragment = new BlackoutWhitelistedAppFragment();
    // The fragment receives its parents before its FAB listener is set, then the app it should
    // display.
    fragment.setParents(parentActivity, parentFragment);
    fragment.setFABListener();
    fragment.setAppModel(app);
    // Adding instead of replacing leaves the list underneath, and the back stack entry lets back
    // remove the detail screen.
    transaction.add(R.id.blackout_content, fragment);
    transaction.show(fragment);
    transaction.addToBackStack(null);
    transaction.commit();
  }
}
