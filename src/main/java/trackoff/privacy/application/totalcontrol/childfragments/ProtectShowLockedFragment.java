package trackoff.privacy.application.totalcontrol.childfragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.adapters.ProtectShowLockedAdapter;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

/**
 * Shows the locked apps. Removing an item means it was just unlocked, and the snackbar's undo
 * locks it again. It swaps places with ProtectShowAllFragment through the home screen's shared
 * FAB.
 */
public class ProtectShowLockedFragment extends Fragment implements ChildFragment, OnItemRemovedListener {

    /**
     * Takes no arguments. setParents must be called before the view is created, because
     * onViewCreated passes both parents to the adapter and registers with parentFragment.
     */
    public static ProtectShowLockedFragment newInstance() {
        return new ProtectShowLockedFragment();
    }

    /*
        VARIABLES
     */
    ParentFragment parentFragment;
    AppCompatActivity parentActivity;

    List<AppModel> apps;
    ProtectShowLockedAdapter adapter;

    RecyclerView list;
    TextView emptyMessage;

    FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.tc_protect_show_locked, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the locked apps
        apps = new ArrayList<>(((HomeScreen)(getActivity())).getLockedApps().values());

        // Sort them
        Collections.sort(apps);

        // Set up empty, list
        emptyMessage = (TextView)view.findViewById(R.id.protect_empty_message);
        list = (RecyclerView)view.findViewById(R.id.protect_locked_list);
        // apps is a fresh copy of the locked map's values, so list edits here never change the
        // home screen's map. When empty, no adapter is made and only the list is hidden; the
        // message keeps its layout visibility.
        if (apps == null || apps.isEmpty()) {
            list.setVisibility(View.GONE);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(layoutManager);
            adapter = new ProtectShowLockedAdapter(
                    getActivity(), R.layout.tc_protect_list_item, apps,
                    parentActivity, parentFragment
            );
            list.setAdapter(adapter);

            emptyMessage.setVisibility(View.GONE);
        }

        // Tell the parent fragment who we are
        parentFragment.setChildFragment(this);
    }

    /**
     * HomeScreen owns a single FAB, so this overwrites whatever icon, tint and listener the
     * previous child set. parentActivity must already be set through setParents.
     */
    @Override
    public void setFABListener() {
        /**
         *          FLOATING ACTION BUTTONS
         */
        // Set up the main fab to switch to the list of all apps
        // Make sure the FAB is different (Drawable FIRST(ish?), colour SECOND)
        fab = ((HomeScreen)parentActivity).getFAB();
        fab.setImageDrawable(GUIHelper.getDrawable(parentActivity, R.drawable.tc_plus));
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.colorAccent)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new fragment has already set the FAB up inside goToAllApps; this only fades
                // the tint from the disabled colour to the accent over 750 ms.
                goToAllApps();

                int startColor = GUIHelper.getColor(parentActivity, R.color.disabled);
                int endColor = GUIHelper.getColor(parentActivity, R.color.colorAccent);
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // ArgbEvaluator returns a packed ARGB Integer, which is unboxed for the
                        // tint.
                        fab.setBackgroundTintList(ColorStateList.valueOf((int)animator.getAnimatedValue()));
                    }
                });
                animator.start();
            }
        });
    }

    // To keep the parents updated
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public void onItemRemoved(final AppModel app, CoordinatorLayout cLayout) {
        // Make sure that it was passed
        if (app == null) {
            return;
        }

        // Figure out if it actually exists
        final int position = apps.indexOf(app);
        // Matching uses AppModel.equals. The index is final so the undo can put the app back where
        // it was.
        if (position == -1) {
            return; // Attempting to delete something that doesn't exist
        }

        // Ok it exists, so now remove it from the list and alert the adapter
        apps.remove(position);
        // The list shrinks first so the adapter sees the new size when notified.
        adapter.notifyItemRemoved(position);

        // Show that it's no longer locked
        Snackbar s = Snackbar.make(cLayout, getResources().getString(R.string.app_no_longer_protected).replace("$appName", app.getName()), Snackbar.LENGTH_LONG);
        s.setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the empty lock
                if (apps.size() == 0) {
                    emptyMessage.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }

                // Put it back in the list, notifying the adapter of the change
                apps.add(position, app);
                adapter.notifyItemInserted(position);

                // Set it locked
                app.setLocked(true);

                // Pass the app back to the home screen
                ((HomeScreen)parentActivity).removeFromNonLockedApps(app, false);
                ((HomeScreen)parentActivity).addToLockedApps(app);
            }
        });
        s.show();

        // If need be, show the text
        if (apps.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /*
        SENDING US ELSEWHERE
     */
    private void goToAllApps() {
        // Start the fragment part
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        ProtectShowAllFragment fragment = new ProtectShowAllFragment();
        // Parents are set before setFABListener, which reads parentActivity. Both run before
        // commit, because the FAB lives on the activity and not in the new fragment's view.
        fragment.setParents(parentActivity, parentFragment);
        fragment.setFABListener();
        fragmentTransaction.replace(R.id.protect_content, fragment);
        fragmentTransaction.commit();
    }
}
