/*
 * Lists the apps that HomeScreen reports as not whitelisted, sorted, in a RecyclerView, and uses
 * the activity's shared floating action button to switch to the whitelisted list. setParents must
 * run before the view is created, because onViewCreated passes parentActivity and parentFragment
 * to the adapter and registers this fragment as parentFragment's current child. setFABListener
 * restyles the shared FAB and makes its click replace this fragment with
 * BlackoutShowWhitelistedFragment. onItemRemoved takes an app out of the local list and shows a
 * snackbar whose undo puts it back, both here and in the activity's collections.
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
import trackoff.privacy.application.blackoutMode.adapters.BlackoutShowAllAdapter;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

public class BlackoutShowAllFragment extends Fragment implements ChildFragment, OnItemRemovedListener
{

    /**
     * Injected by setParents rather than looked up, so both stay null until that call.
     */
    AppCompatActivity parentActivity;
    ParentFragment parentFragment;

    /**
     * Cached from HomeScreen in setFABListener; the sibling list fragment reuses the same button,
     * so changes made to it outlive this fragment.
     */
    FloatingActionButton fab;

    /**
     * Built only when the first list is non-empty.
     */
    BlackoutShowAllAdapter adapter;
    /**
     * Sorted local copy of the activity's non-whitelisted apps; its indices are the positions
     * reported to the adapter.
     */
    List<AppModel> apps;

    TextView emptyMessage;
    RecyclerView list;


    // Fragment Stuff ==================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.bm_blackout_show_all, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The map's values are copied into a new ArrayList so they can be sorted and edited here;
        // Collections.sort uses AppModel's natural order.
        apps = new ArrayList<AppModel>(((HomeScreen) getActivity()).getNonWhitelistedApps().values());
        Collections.sort(apps);

        emptyMessage = (TextView) view.findViewById(R.id.blackout_all_empty_message);
        list = (RecyclerView) view.findViewById(R.id.blackout_all_list);

        // On an empty list the RecyclerView is hidden, no adapter is made, and the empty message
        // keeps its layout visibility.
        if (apps == null || apps.isEmpty()) {
            list.setVisibility(View.GONE);
        } else {
            LinearLayoutManager manager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(manager);

            adapter = new BlackoutShowAllAdapter(getActivity(), R.layout.bm_blackout_list_item, apps, parentActivity, parentFragment);
            list.setAdapter(adapter);
            emptyMessage.setVisibility(View.GONE);
        }

        // Registration comes last, after the views and adapter are set up.
        parentFragment.setChildFragment(this);
    }


    // Public Fragment Related Messages/Calls ==========================================================================
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment)
    {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }


    @Override
    public void setFABListener()
    {
        // Reads the FAB from parentActivity, so setParents must come first; the sibling fragment
        // calls this before committing the swap, before this fragment's view exists.
        fab = ((HomeScreen) parentActivity).getFAB();

        fab.setImageDrawable(GUIHelper.getDrawable(parentActivity, R.drawable.tc_back));
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(parentActivity, R.color.colorAccent)));

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The swap is committed first. The animation then runs on the shared FAB, which
                // outlives the replaced fragment, fading its tint from the disabled colour to the
                // accent over 750 ms.
                goToWhitelistedApps();

                // create the color changing animation
                final int start = GUIHelper.getColor(parentActivity, R.color.disabled);
                final int end = GUIHelper.getColor(parentActivity, R.color.colorAccent);

                // ArgbEvaluator blends each colour channel on its own, so every frame is a true
                // colour between the two ends rather than an arithmetic mix of the packed ints.
                ValueAnimator animation = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);

                animation.setDuration(750);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator)
                    {
                        // Each frame's value arrives boxed as an Integer colour and is applied as
                        // a single-colour tint.
                        fab.setBackgroundTintList(ColorStateList.valueOf((Integer) valueAnimator.getAnimatedValue()));
                    }
                });
                animation.start();
            }
        });
    }


    @Override
    public void onItemRemoved(AppModel app, CoordinatorLayout coordinatorLayout)
    {
        if (app == null) {
            return;
        }

        // indexOf matches through AppModel.equals; an app not in the list gives -1 and is ignored,
        // so a second call for the same app does nothing.
        final int position = apps.indexOf(app);

        if (position == -1) {
            return;
        }

        // The list changes before the adapter is told, so the adapter sees the new size when it
        // lays out again.
        apps.remove(position);
        adapter.notifyItemRemoved(position);

        // String.replace swaps every $appName in the resource text for the app's name.
        Snackbar.make(coordinatorLayout, getResources().getString(R.string.app_now_whitelisted).replace("$appName", app.getName()), Snackbar.LENGTH_LONG)
                .setAction(getResources().getString(R.string.undo), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // When undo refills an emptied list, the list is shown again and the empty
                        // message hidden before the insert.
                        if (apps.size() == 0) {
                            emptyMessage.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                        }

                        // position was captured at removal, so if nothing else changed, the app
                        // returns to its sorted place.
                        apps.add(position, app);
                        adapter.notifyItemInserted(position);

                        // Undo also reverses the model flag and moves the app back from the
                        // activity's whitelisted collection to the non-whitelisted one.
                        app.setWhitelisted(false);
                        ((HomeScreen) parentActivity).removeFromWhitelistedApps(app, false);
                        ((HomeScreen) parentActivity).addToNonWhitelistedApps(app);
                    }
                }).show();

        // Runs after the snackbar is shown, so removing the last app switches to the empty message
        // at once while undo stays available.
        if (apps.size() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
        }
    }


    // Private Helper Methods ==========================================================================================
    private void goToWhitelistedApps()
    {
        // The replacement is not added to the back stack, so Back does not return to this list.
        FragmentTransaction transaction = parentActivity.getSupportFragmentManager().beginTransaction();
        BlackoutShowWhitelistedFragment newFragment = new BlackoutShowWhitelistedFragment();

        // Parents and FAB are set before commit because the new fragment's onViewCreated uses
        // parentFragment.
        newFragment.setParents(parentActivity, parentFragment);
        newFragment.setFABListener();

        transaction.replace(R.id.blackout_content, newFragment);
        transaction.commit();
    }


    // Public Static Methods ===========================================================================================
    public static BlackoutShowAllFragment newInstance() { return new BlackoutShowAllFragment(); }
}
