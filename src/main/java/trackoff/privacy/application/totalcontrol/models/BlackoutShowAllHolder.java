package trackoff.privacy.application.totalcontrol.models;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.childfragments.BlackoutWhitelistedAppFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;

/**
 * BlackoutShowAllHolder
 *
 * The viewholder for the showing all installed apps.
 */

public class BlackoutShowAllHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
     * One row of the installed-app list. The activity and parent fragment are kept so a click can
     * open the detail screen beneath them.
     */
    public BlackoutShowAllHolder(Context context, View itemView, AppCompatActivity parentActivity, ParentFragment parentF) {
        super(itemView);
        this.context = context;
        appName = (TextView) itemView.findViewById(R.id.blackout_app_name);
        appPackageName = (TextView) itemView.findViewById(R.id.blackout_app_package);
        appIcon = (ImageView) itemView.findViewById(R.id.blackout_app_icon);

        this.parentActivity = parentActivity;
        this.parentFragment = parentF;

        // The whole row is clickable; onClick uses whichever app bindApp set last.
        itemView.setOnClickListener(this);
    }

    /**
     * Binds the data for this view holder to this App object.
     *
     * @param appToBind the app to bind
     */
    public void bindApp(AppModel appToBind) {
        // Holders are recycled, so each bind replaces the previous app and overwrites all three
        // views.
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
        BlackoutWhitelistedAppFragment newFragment = new BlackoutWhitelistedAppFragment();
        // Parents, FAB listener and app are set before commit, so they are already in place when
        // the fragment is attached.
        newFragment.setParents(parentActivity, parentFragment);
        newFragment.setFABListener();
        newFragment.setAppModel(app);

        // add rather than replace keeps the list underneath in blackout_content; the back stack
        // entry lets Back pop the detail and show the list again.
        fragmentTransaction.add(R.id.blackout_content, newFragment);
        fragmentTransaction.show(newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
