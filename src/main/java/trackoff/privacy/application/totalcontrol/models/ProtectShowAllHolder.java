package trackoff.privacy.application.totalcontrol.models;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectLockedAppFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;

/**
 * ProtectShowAllHolder
 *
 * The viewholder for all the apps installed on the system.
 */

public class ProtectShowAllHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /* Context */
    private Context context;

    /* The currently bound app */
    private AppModel app;

    /* Name of this app */
    private TextView appName;

    /* Package name of this app */
    private TextView appPackageName;

    /* Icon associated with this app */
    private ImageView appIcon;

    private AppCompatActivity parentActivity;
    private ParentFragment parentFragment;

    /**
     * Row holder for every installed app under Protect. The activity and parent fragment are kept
     * so a click can open the locked-app detail.
     */
    public ProtectShowAllHolder(Context context, View itemView, AppCompatActivity parentActivity, ParentFragment parentF) {
        super(itemView);
        this.context = context;
        appName = (TextView) itemView.findViewById(R.id.protect_app_name);
        appPackageName = (TextView) itemView.findViewById(R.id.protect_app_package);
        appIcon = (ImageView) itemView.findViewById(R.id.protect_app_icon);

        this.parentActivity = parentActivity;
        this.parentFragment = parentF;

        // The whole row is clickable; onClick reads the app stored by the last bindApp.
        itemView.setOnClickListener(this);
    }

    /**
     * Binds the data for this view holder to this App object.
     *
     * @param appToBind the app to bind
     */
    public void bindApp(AppModel appToBind) {
        // Holders are reused across rows, so each bind replaces the stored app and refreshes name,
        // package and icon.
        app = appToBind;
        appName.setText(app.getName());
        appPackageName.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());
    }

    /**
     * Overrides the onClick to show that the user has selected an
     * app that they wish to view
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        ProtectLockedAppFragment newFragment = new ProtectLockedAppFragment();
        // Parents, FAB listener and app are set before commit, so the fragment has them by the
        // time it is attached.
        newFragment.setParents(parentActivity, parentFragment);
        newFragment.setFABListener();
        newFragment.setAppModel(app);

        // Added into protect_content on top of the list rather than replacing it; the back stack
        // entry lets Back return to the list.
        fragmentTransaction.add(R.id.protect_content, newFragment);
        fragmentTransaction.show(newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
