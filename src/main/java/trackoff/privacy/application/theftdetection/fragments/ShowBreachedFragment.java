package trackoff.privacy.application.theftdetection.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.adapters.BreachesAdapter;
import trackoff.privacy.application.theftdetection.screens.HomeScreen;
import trackoff.privacy.application.theftdetection.utilities.BreachedAccount;

/**
 * Shows the breaches of one account in a pager and lets the user save the account name. setParent
 * and setBreachedAccount must both be called before the view is created, because onViewCreated
 * reads both fields; a fragment restored with a recreated activity gets them back in onCreate.
 */
public class ShowBreachedFragment extends Fragment {

    HomeScreen parentActivity;

    BreachedAccount breachedAccount;

    Button saveAccount;

    private ViewPager pager;

    private BreachesAdapter adapter;

    private SharedPreferences prefs;

    public static ShowBreachedFragment newInstance() {
        return new ShowBreachedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (HomeScreen) getActivity();
        if (savedInstanceState != null) {
            breachedAccount = (BreachedAccount) savedInstanceState.getSerializable("breachedAccount");
        }
        // Without this, onOptionsItemSelected is not called for the action bar's up button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button pops this fragment off the back stack. The item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            getFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.td_show_breached, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = parentActivity.getPrefs();
        saveAccount = view.findViewById(R.id.show_breached_save_account);

        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        pager = view.findViewById(R.id.show_breached_pager);
        // The adapter uses this fragment's child fragment manager, so the pages leave with it, and
        // the account set before this view was created.
        adapter = new BreachesAdapter(getChildFragmentManager(), getActivity(), breachedAccount);
        pager.setAdapter(adapter);

        saveAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only adds the name to the activity's in-memory set. HomeScreen writes the
                // set to preferences in onPause.
                parentActivity.addToSavedAccounts(breachedAccount.getAccountName());
                Toast.makeText(getActivity(), getResources().getString(R.string.account_saved), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("breachedAccount", breachedAccount);
    }

    public void setParent(HomeScreen parent) {
        parentActivity = parent;
    }

    public void setBreachedAccount(BreachedAccount breachedAccount) {
        this.breachedAccount = breachedAccount;
    }

}
