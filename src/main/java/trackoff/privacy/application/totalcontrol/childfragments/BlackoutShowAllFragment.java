/*
 * Lists the apps that are not whitelisted, sorted, in a RecyclerView, or an empty message when
 * there are none. At view creation it copies HomeScreen's map of non-whitelisted apps into a local
 * list and gives the adapter that same list, so onItemRemoved can edit it and notify the adapter
 * by position. A Snackbar undo puts the app back at its old index and moves it back between
 * HomeScreen's collections. setFABListener turns the host's shared FAB into a button that swaps
 * this fragment for the whitelisted list. setParents must be called before setFABListener and
 * before the view is created.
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
import trackoff.privacy.application.totalcontrol.adapters.BlackoutShowAllAdapter;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

/**
 * Each removal keeps the local list, the adapter and the empty message in step.
 */
public class BlackoutShowAllFragment extends Fragment implements ChildFragment, OnItemRemovedListener {
    FloatingActionButton fab;
    AppCompatActivity parentActivity;
    ParentFragment parentFragment;

    TextView emptyMessage;
    List<AppModel> apps;
    RecyclerView list;

    BlackoutShowAllAdapter adapter;

    public static BlackoutShowAllFragment newInstance() {
        return new BlackoutShowAllFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_blackout_show_all, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map's values are copied into a new list, so sorting and removals here change only
        // this list; Collections.sort relies on AppModel's natural ordering.
        apps = new ArrayList<>(((HomeScreen) getActivity()).getNonWhitelistedApps().values());
        Collections.sort(apps);

        emptyMessage = view.findViewById(R.id.blackout_all_empty_message);
        list = view.findViewById(R.id.blackout_all_list);

        // set up the RecyclerView
        if(apps == null || apps.isEmpty()) {
            list.setVisibility(View.GONE);
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            list.setLayoutManager(llm);

            // The adapter gets the same list instance, so every edit to apps below is what the
            // adapter shows once it is notified.
            adapter = new BlackoutShowAllAdapter(getActivity(), R.layout.tc_blackout_list_item, apps, parentActivity, parentFragment);
            list.setAdapter(adapter);

            emptyMessage.setVisibility(View.GONE);
        }

        // Makes this fragment the parent's current child.
        parentFragment.setChildFragment(this);
    }

    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public void setFABListener() {
        // The FAB belongs to the host and is shared, so each list fragment sets its own icon, tint
        // and listener; goToWhitelistedApps on the other screen calls this before committing.
        fab = ((HomeScreen) parentActivity).getFAB();
        fab.setImageDrawable(GUIHelper.getDrawable(parentActivity, R.drawable.tc_back));
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.colorAccent)));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToWhitelistedApps();

                int disabled = GUIHelper.getColor(parentActivity, R.color.disabled);
                int enabled = GUIHelper.getColor(parentActivity, R.color.colorAccent);
                // After the swap the tint fades from the disabled colour to the accent over 750
                // ms, and ArgbEvaluator blends each colour channel.
                ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), disabled, enabled);
                valueAnimator.setDuration(750);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        fab.setBackgroundTintList(ColorStateList.valueOf((int) animator.getAnimatedValue()));
                    }

                });
                valueAnimator.start();
            }
        });
    }

    @Override
    public void onItemRemoved(final AppModel app, CoordinatorLayout layout) {
        // Null apps and apps not in the list are ignored; indexOf matches with AppModel's equals.
        if(app == null) return;
        final int position = apps.indexOf(app);
        if(position == -1) return;

        // Removing and notifying at the same index keeps the adapter aligned with the list.
        apps.remove(position);
        adapter.notifyItemRemoved(position);

        Snackbar bar = Snackbar
                .make(layout, getResources().getString(R.string.app_now_whitelisted).replace("$appName", app.getName()), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If the removal emptied the list, the list is shown again and the message
                        // hidden before the app goes back in.
                        if(apps.size() == 0) {
                            emptyMessage.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                        }

                        // The app goes back at its old index; for example, removing C from [A, B,
                        // C, D] leaves [A, B, D], and undo puts C back at index 2.
                        apps.add(position, app);
                        adapter.notifyItemInserted(position);

                        // set whitelisted same as before
                        app.setWhitelisted(false);
                        ((HomeScreen) parentActivity).removeFromWhitelistedApps(app, false);
                        ((HomeScreen) parentActivity).addToNonWhitelistedApps(app);
                    }
                });
        bar.show();

        // When the last app is removed, the empty message replaces the list.
        if(apps.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * The whitelisted list replaces this one in the blackout_content container; the transaction is
     * not added to the back stack.
     */
    private void goToWhitelistedApps() {
        // show the whitelisted apps when the fab is clicked
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
        BlackoutShowWhitelistedFragment childFragment = new BlackoutShowWhitelistedFragment();
        childFragment.setParents(parentActivity, parentFragment);
        childFragment.setFABListener();
        transaction.replace(R.id.blackout_content, childFragment);
        transaction.commit();
    }
}
