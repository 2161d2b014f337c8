/*
 * Shows one page of the app list as an expandable list, with apps as groups and their granted
 * permissions as children. The data comes from an AppPermissionsManager, which must be handed in
 * through setAPM before the view is built; the page's mode comes from the "listType" argument.
 * setupList picks the layout from that argument and sorts each app's permission list in place. It
 * then binds the manager's own header list and child map to a new adapter. Tapping a group asks
 * the host AppListActivity to clean up its tour guides and then lets the list expand or collapse
 * as usual.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import trackoff.privacy.application.appcheckup.R;

public class AppListFragment extends Fragment {

    private ExpandableListView expListView;
    private AppExpandableListAdapter listAdapter;
    /**
     * Must be set before onCreateView runs, because setupList reads both the headers and the child
     * lists from it.
     */
    private AppPermissionsManager apm;
    private String listType;
    /**
     * These flags stop sortPermissions from running again when the pager rebuilds the view of the
     * same fragment instance.
     */
    private boolean hasSortedAlpha = false;
    private boolean hasSortedWeight = false;
    private AppListActivity parentActivity;

    // set the logic for the view here
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return setupList(parent);
    }

    public void setAPM(AppPermissionsManager _apm) {
        apm = _apm;
    }

    public void setParentActivity(AppListActivity _parentActivity) { parentActivity = _parentActivity; }

    // return the view for the fragment
    private View setupList(ViewGroup parent) {
        View v;
        // The pager adapter sets this argument. Any value other than exactly "Alphabetical"
        // selects the second layout.
        listType = getArguments().getString("listType");
        if(listType.equals("Alphabetical")) {
             v = getActivity().getLayoutInflater().inflate(R.layout.appcheckup_pager_item, parent, false);
            expListView = (ExpandableListView)v.findViewById(R.id.lvExp);
            ((AppListActivity) getActivity()).setCurrentListView(expListView);

            if(!hasSortedAlpha) {
                sortPermissions();
                hasSortedAlpha = true;
            }

        } else {
             v = getActivity().getLayoutInflater().inflate(R.layout.appcheckup_pager_item2, parent, false);
            expListView = (ExpandableListView)v.findViewById(R.id.lvExp2);

            if(!hasSortedWeight) {
                sortPermissions();
                hasSortedWeight = true;
            }
        }

        // The adapter gets the manager's own list and map, not copies, so the in-place sort above
        // is what the list shows.
        listAdapter = new AppExpandableListAdapter(apm.getListDataHeader(), apm.getListDataChild(), apm, getActivity());

        // setting list adapter
        expListView.setAdapter(listAdapter);

        // Listview Group click listener
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ((AppListActivity) getActivity()).cleanUpTourGuides();
                // Returning false keeps the default expand and collapse handling.
                return false;
            }
        });

        return v;
    }

    // Sorts the permissions in each app by risk weight
    public void sortPermissions() {
        HashMap<String, List<AppListPermissionItem>> childLists = apm.getListDataChild();
        Set<String> keys = childLists.keySet();

        for(String key : keys) {
            // Each list is sorted by AppListPermissionItem.compareTo. The package-name row has a
            // null color, so it goes ahead of the granted permissions, and those follow by
            // descending weight.
            Collections.sort(childLists.get(key));
        }
    }

    public AppListFragment() {
    }

    /**
     * The empty Bundle set here is replaced by the pager's setArguments call, which carries
     * "listType".
     */
    public static AppListFragment newInstance() {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
