/*
 * Lists the apps the home screen reports as not locked, sorted, and lets the user lock them one by
 * one with an undo Snackbar. The list, the RecyclerView adapter and the home screen's app
 * collections are kept in step on each removal and undo. The home screen's shared floating action
 * button is rebound to swap this fragment for ProtectShowLockedFragment. setParents must run
 * before the view is created and before setFABListener, because both use the parent references.
 */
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
import trackoff.privacy.application.totalcontrol.adapters.ProtectShowAllAdapter;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

public class ProtectShowAllFragment extends Fragment implements ChildFragment, OnItemRemovedListener {

    public static ProtectShowAllFragment newInstance() {
        return new ProtectShowAllFragment();
    }

    /*
        VARIABLES
     */
    ParentFragment parentFragment;
    /**
     * Cast to HomeScreen wherever the FAB or the app collections are needed, so it must be a
     * HomeScreen.
     */
    AppCompatActivity parentActivity;

    /**
     * A sorted copy of the home screen's non-locked apps. The adapter is given this same list, so
     * its indices are the adapter positions.
     */
    List<AppModel> apps;
    /**
     * Stays null when there were no apps at view creation. onItemRemoved never reaches it then,
     * because indexOf on an empty list returns -1.
     */
    ProtectShowAllAdapter adapter;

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
        return inflater.inflate(R.layout.tc_protect_show_all, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the non-locked apps
        apps = new ArrayList<>(((HomeScreen)(getActivity())).getNonLockedApps().values());

        // Sort them
        Collections.sort(apps);

        // Set up empty, list
        emptyMessage = (TextView)view.findViewById(R.id.protect_all_empty_message);
        list = (RecyclerView)view.findViewById(R.id.protect_all_list);
        // With no apps, only the list is hidden. The empty message keeps whatever visibility the
        // layout gives it.
        if (apps == null || apps.isEmpty()) {
            list.setVisibility(View.GONE);
        } else {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(layoutManager);
            adapter = new ProtectShowAllAdapter(
                    getActivity(), R.layout.tc_protect_list_item, apps,
                    parentActivity, parentFragment
            );
            list.setAdapter(adapter);

            emptyMessage.setVisibility(View.GONE);
        }

        // Tell the parent fragment who we are
        parentFragment.setChildFragment(this);
    }

    @Override
    public void setFABListener() {
        /**
         *          FLOATING ACTION BUTTONS
         */
        // Set up the main fab to switch back to the "locked" apps list
        // Make sure the FAB is different
        fab = ((HomeScreen)parentActivity).getFAB();
        // Icon and tint change at once, even before this fragment is on screen, since the caller
        // can wire the FAB before committing.
        fab.setImageDrawable(GUIHelper.getDrawable(parentActivity, R.drawable.tc_back));
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.colorAccent)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The replacing fragment sets its own icon and listener first. The tint then fades
                // from disabled to accent over 750 ms, ending on the same accent colour it set.
                goToLockedApps();

                int startColor = GUIHelper.getColor(parentActivity, R.color.disabled);
                int endColor = GUIHelper.getColor(parentActivity, R.color.colorAccent);
                ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // fab is the home screen's shared button, so the fade keeps tinting it
                        // after this fragment is replaced.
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
        // Both fields are dereferenced in onViewCreated and setFABListener, so they must be set
        // before either runs.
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
        if (position == -1) {
            return; // Attempting to delete something that doesn't exist
        }

        // Ok it exists, so now remove it from the list and alert the adapter
        apps.remove(position);
        // Must pass the same index just removed, or the RecyclerView animates and rebinds the
        // wrong row.
        adapter.notifyItemRemoved(position);

        // Show that it's locked
        Snackbar s = Snackbar.make(cLayout, getResources().getString(R.string.app_now_protected).replace("$appName", app.getName()), Snackbar.LENGTH_LONG);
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
                // After the view is updated, the model is marked unlocked and moved back from the
                // home screen's locked apps to its non-locked apps.
                adapter.notifyItemInserted(position);

                // Set it unlocked
                app.setLocked(false);

                // Pass the app back to the home screen
                ((HomeScreen)parentActivity).removeFromLockedApps(app, false);
                ((HomeScreen)parentActivity).addToNonLockedApps(app);
            }
        });
        // The Snackbar is shown before the emptiness check, which runs at once rather than when
        // the Snackbar closes.
        s.show();

        // If need be, show the text
        if (apps.size() == 0) {
            // For example, removing the only app leaves size 0, so the message replaces the list.
            emptyMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /*
        SENDING US ELSEWHERE
     */
    private void goToLockedApps() {
        // Start the fragment part
        FragmentTransaction fragmentTransaction = parentActivity.getSupportFragmentManager().beginTransaction();
        // The new fragment gets the same parents and takes over the FAB before the transaction, so
        // its button can switch back here.
        ProtectShowLockedFragment fragment = new ProtectShowLockedFragment();
        fragment.setParents(parentActivity, parentFragment);
        fragment.setFABListener();
        // Swaps this fragment out of the protect_content container. commit() only schedules the
        // change.
        fragmentTransaction.replace(R.id.protect_content, fragment);
        fragmentTransaction.commit();
    }
}
