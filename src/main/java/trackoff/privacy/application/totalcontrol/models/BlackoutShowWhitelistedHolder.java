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
 * BlackoutShowWhitelistedHolder
 *
 * The viewholder for the showing of whitelisted apps.
 */

public class BlackoutShowWhitelistedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
     * Row holder for the whitelisted list. It opens the same detail fragment as
     * BlackoutShowAllHolder, inside the same blackout_content container.
     */
    public BlackoutShowWhitelistedHolder(Context context, View itemView, AppCompatActivity parentActivity, ParentFragment parentF) {
        super(itemView);
        this.context = context;
        appName = (TextView) itemView.findViewById(R.id.blackout_app_name);
        appPackageName = (TextView) itemView.findViewById(R.id.blackout_app_package);
        appIcon = (ImageView) itemView.findViewById(R.id.blackout_app_icon);

        this.parentActivity = parentActivity;
        this.parentFragment = parentF;

        // The whole row is clickable; a click acts on the app from the most recent bindApp.
        itemView.setOnClickListener(this);
    }

    /**
     * Binds the data for this view holder to this App object.
     *
     * @param appToBind the app to bind
     */
    public void bindApp(AppModel appToBind) {
        // Called again each time the holder is recycled for another row, so all three views are
        // overwritten every time.
        app = appToBind;
        appName.setText(app.getName());
        appPackageName.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());
    }

    /**
     * Overrides the onClick to show that the user has selected a whitelisted
     * app that they wish to view
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        BlackoutWhitelistedAppFragment newFragment = new BlackoutWhitelistedAppFragment();
        // The new fragment is fully configured before the transaction commits, because commit only
        // schedules it to be attached.
        newFragment.setParents(parentActivity, parentFragment);
        newFragment.setFABListener();
        newFragment.setAppModel(app);

        // Added on top, not replacing, so the list survives underneath; addToBackStack(null)
        // records an unnamed entry that Back pops.
        fragmentTransaction.add(R.id.blackout_content, newFragment);
        fragmentTransaction.show(newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
