package trackoff.privacy.application.theftdetection.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.screens.HomeScreen;
import trackoff.privacy.application.theftdetection.utilities.BreachedAccount;
import trackoff.privacy.application.theftdetection.utilities.GUIHelper;

/**
 * @id: td_compromised.xml
 * This is what pops on a "Oh No! You've been breached page"
 * Redirects to the swipe view.
 */

public class CompromisedFragment extends Fragment
{
    //Pointer to the Home -> DetectTheft -> Compromised activity
    HomeScreen parentActivity;

    //Buttons
    Button learnMore;
    Button saveAccount;

    //The breach event
    BreachedAccount breachedAccount;

    /**
     * Shared Preferences for this fragment
     */

    private SharedPreferences prefs;

    /**
     * Provide results and license credits
     */

    private TextView resultsProvided;
    private TextView licenseProvided;

    /**
     * Default Constructor
     */

    public CompromisedFragment()
    {
    }

    /**
     * Construct fragment by calling default constructor
     */

    public static CompromisedFragment newInstance()
    {
        return new CompromisedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //Required
        super.onCreate(savedInstanceState);
        // A fragment restored with a recreated activity gets its parent and account back here.
        parentActivity = (HomeScreen) getActivity();
        if (savedInstanceState != null)
        {
            breachedAccount = (BreachedAccount) savedInstanceState.getSerializable("breachedAccount");
        }

        // Without this, onOptionsItemSelected never receives the Up item.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /*
         * Up button
         */

        if (item.getItemId() == android.R.id.home)
        {
            // Up pops one entry, which returns to the account choice screen that added this one.
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.td_compromised, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Establish shared preferences
        super.onViewCreated(view, savedInstanceState);
        // parentActivity comes from setParent or onCreate, both before the view is created.
        prefs = parentActivity.getPrefs();

        // Link variables to widgets
        learnMore = (Button) view.findViewById(R.id.compromised_learn_more);
        saveAccount = (Button) view.findViewById(R.id.compromised_save_account);
        resultsProvided = view.findViewById(R.id.compromised_results);
        licenseProvided = view.findViewById(R.id.compromised_license);
        // Clickable together with a LinkMovementMethod, so the links in the credit lines open.
        resultsProvided.setClickable(true);
        licenseProvided.setClickable(true);

        // Enable toolbar
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Learn more button action
        learnMore.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Opens the swipe view for the same account. It goes on the back stack, so Back
                // returns here.
                ShowBreachedFragment showBreached = ShowBreachedFragment.newInstance();
                showBreached.setParent(parentActivity);
                showBreached.setBreachedAccount(breachedAccount);
                FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content, showBreached);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        resultsProvided.setMovementMethod(LinkMovementMethod.getInstance());
        licenseProvided.setMovementMethod(LinkMovementMethod.getInstance());
        // Both credit strings hold markup, so each is joined to its label and parsed as HTML.
        resultsProvided.setText(GUIHelper.fromHtml(getResources().getString(R.string.results_by) + " " + getResources().getString(R.string.have_i_been_pwnd)));
        licenseProvided.setText(GUIHelper.fromHtml(getResources().getString(R.string.license_by) + " "+ getResources().getString(R.string.creative_license)));

        // Save account button action
        saveAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // breachedAccount must already be set through setBreachedAccount when this is
                // tapped.
                parentActivity.addToSavedAccounts(breachedAccount.getAccountName());

                Toast.makeText(getActivity(), getResources().getString(R.string.account_saved), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("breachedAccount", breachedAccount);
    }

    /**
     * @param parentActivity: Pointer to the activity.
     */

    public void setParent(HomeScreen parentActivity)
    {
        this.parentActivity = parentActivity;
    }

    /**
     * @param breachedAccount: The account we check.
     */

    public void setBreachedAccount(BreachedAccount breachedAccount)
    {
        // Set by the caller right after newInstance. It is kept in the saved state too.
        this.breachedAccount = breachedAccount;
    }
}
