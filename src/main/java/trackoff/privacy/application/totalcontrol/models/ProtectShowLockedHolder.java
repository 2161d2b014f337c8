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
 * ProtectShowLockedHolder
 *
 * The viewholder for showing locked apps.
 */

public class ProtectShowLockedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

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
     * Row holder for locked apps. It opens the same ProtectLockedAppFragment as
     * ProtectShowAllHolder, in the same protect_content container.
     */
    public ProtectShowLockedHolder(Context context, View itemView, AppCompatActivity parentActivity, ParentFragment parentF) {
        super(itemView);
        this.context = context;
        appName = (TextView) itemView.findViewById(R.id.protect_app_name);
        appPackageName = (TextView) itemView.findViewById(R.id.protect_app_package);
        appIcon = (ImageView) itemView.findViewById(R.id.protect_app_icon);

        this.parentActivity = parentActivity;
        this.parentFragment = parentF;

        // The whole row is clickable; the app acted on is the one most recently bound.
        itemView.setOnClickListener(this);
    }

    /**
     * Binds the data for this view holder to this App object.
     *
     * @param appToBind the app to bind
     */
    public void bindApp(AppModel appToBind) {
        // Each recycle rebinds this holder to another app, so the stored app and all three views
        // are replaced.
        app = appToBind;
        appName.setText(app.getName());
        appPackageName.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());
    }

    /**
     * Overrides the onClick to show that the user has selected a locked
     * app that they wish to view
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        ProtectLockedAppFragment newFragment = new ProtectLockedAppFragment();
        // Configuration happens before commit, which only schedules the attach, so the fragment
        // starts with its parents, FAB listener and app set.
        newFragment.setParents(parentActivity, parentFragment);
        newFragment.setFABListener();
        newFragment.setAppModel(app);

        // add keeps the locked list beneath the detail; addToBackStack(null) makes Back remove the
        // detail and show the list.
        fragmentTransaction.add(R.id.protect_content, newFragment);
        fragmentTransaction.show(newFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
}
