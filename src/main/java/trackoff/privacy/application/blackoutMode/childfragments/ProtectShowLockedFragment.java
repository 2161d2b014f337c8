/*
 * Shows the sorted values of the hosting HomeScreen's getLockedApps map in a RecyclerView, with an
 * empty-state message instead when the map has no entries. The activity's shared floating action
 * button gets a plus icon. On tap, it swaps this fragment for ProtectShowAllFragment in
 * protect_content while its tint fades in from the disabled colour. onItemRemoved takes an app out
 * of the shown list and offers a Snackbar undo that puts it back and relocks it. Call setParents
 * before the view is created and before setFABListener, since both rely on the stored parents.
 */
package trackoff.privacy.application.blackoutMode.childfragments;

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

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.adapters.ProtectShowLockedAdapter;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

public class ProtectShowLockedFragment extends Fragment implements ChildFragment, OnItemRemovedListener {
    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ProtectShowLockedFragment() {

    }

    public static ProtectShowLockedFragment newInstance() {
        return new ProtectShowLockedFragment();
    }

    /**
     * Null until setParents is called; onViewCreated, setFABListener and goToAllApps all read
     * them.
     */
    AppCompatActivity parentActivity;
    ParentFragment parentFragment;

    FloatingActionButton fab;

    RecyclerView list;
    ProtectShowLockedAdapter adapter;

    /**
     * Built from the activity's map values into a new list and shared with the adapter, so each
     * structural change here is paired with a notify call for the same index.
     */
    List<AppModel> apps;
    TextView emptyMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bm_protect_show_locked, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is HomeScreen; the sort uses AppModel's own compareTo.
        apps = new ArrayList<>(((HomeScreen) getActivity()).getLockedApps().values());
        Collections.sort(apps);

        emptyMessage = (TextView) view.findViewById(R.id.protect_empty_message);
        list = (RecyclerView) view.findViewById(R.id.protect_locked_list);

        // With no locked apps the adapter stays unset. onItemRemoved then exits at the indexOf
        // check, since nothing can be found in an empty list.
        if (apps == null || apps.isEmpty()) {
            list.setVisibility(View.GONE);
        }

        else
        {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(mLayoutManager);

            adapter = new ProtectShowLockedAdapter(getActivity(), R.layout.bm_protect_list_item, apps, parentActivity, parentFragment);

            list.setAdapter(this.adapter);
            emptyMessage.setVisibility(View.GONE);
        }

        parentFragment.setChildFragment(this);
    }

    @Override
    public void setFABListener()
    {
        // Both child fragments reconfigure the same activity-owned FAB, so this overwrites the
        // other fragment's icon, tint and click listener.
        fab = ((HomeScreen) parentActivity).getFAB();
        fab.setImageDrawable(GUIHelper.getDrawable(parentActivity, R.drawable.tc_plus));
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.colorAccent)));

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goToAllApps();

                final int colorFrom = GUIHelper.getColor(parentActivity, R.color.disabled);
                final int colorTo = GUIHelper.getColor(parentActivity, R.color.colorAccent);

                // The animator interpolates the ARGB channels from the disabled colour to the
                // accent colour over 750 ms, and each update pushes the current colour into the
                // FAB tint.
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                colorAnimation.setDuration(750);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator)
                    {
                        fab.setBackgroundTintList(ColorStateList.valueOf((Integer) animator.getAnimatedValue()));
                    }

                });

                colorAnimation.start();
            }

        });
    }

    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment)
    {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public void onItemRemoved(final AppModel app, final CoordinatorLayout parent)
    {
        // Nothing happens for a null app or one absent from this list, which also makes a second
        // call for the same app a no-op.
        if (app == null)
            return;

        final int position = apps.indexOf(app);

        if (position == -1)
            return;

        apps.remove(position);
        adapter.notifyItemRemoved(position);

        // "$appName" in the string resource is a literal placeholder swapped for the app's name.
        final Snackbar snack = Snackbar.make(parent, getResources().getString(R.string.app_no_longer_protected).replace("$appName", app.getName()), Snackbar.LENGTH_LONG);
        snack.setAction(getResources().getString(R.string.undo), new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // When the removal left the list empty it was hidden, so visibility is restored
                // before the app goes back in.
                if (apps.size() == 0)
                {
                    emptyMessage.setVisibility(View.GONE);
                    list.setVisibility(View.VISIBLE);
                }

                // Reinserting at the captured index restores the earlier order: unlocking C from
                // [A, C, D] leaves [A, D] with position 1, and undo gives [A, C, D] again.
                apps.add(position, app);
                adapter.notifyItemInserted(position);

                // Undoes the unlocking: the app is marked locked again and moved from the
                // activity's non-locked collection back to the locked one.
                app.setLocked(true);

                ((HomeScreen) parentActivity).removeFromNonLockedApps(app, false);
                ((HomeScreen) parentActivity).addToLockedApps(app);
            }

        }).show();

        // The empty message replaces the list only once the last app is gone.
        if (apps.size() == 0)
        {
            emptyMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }

    /**
     * Parents are handed over before setFABListener because that method reads parentActivity. The
     * FAB is rewired before commit, which only schedules the replace.
     */
    private void goToAllApps()
    {
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();

        ProtectShowAllFragment fragment = new ProtectShowAllFragment();
        fragment.setParents(parentActivity, parentFragment);
        fragment.setFABListener();

        transaction.replace(R.id.protect_content, fragment);
        transaction.commit();
    }
}
