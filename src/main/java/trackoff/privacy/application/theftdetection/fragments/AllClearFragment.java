package trackoff.privacy.application.theftdetection.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.screens.HomeScreen;
import trackoff.privacy.application.theftdetection.utilities.BreachedAccount;
import trackoff.privacy.application.theftdetection.utilities.GUIHelper;

/**
 * @id: td_all_clear.xml
 * This is the all clear fragment that pops on Home -> DetectTheft.
 * It loads when the user entered an account that has no breaches.
 */

public class AllClearFragment extends Fragment
{
    //Pointer to the Home -> DetectTheft -> AllClear activity
    HomeScreen parentActivity;

    /**
     * Set through setBreachedAccount; its account name is what the save button stores.
     */
    BreachedAccount breachedAccount;

    /**
     * Toolbar, buttons, and text
     */

    Toolbar toolbar;
    Button saveAccount;
    Button learnMore;

    TextView text2;

    /**
     * Shared Preferences for this fragment
     */

    private SharedPreferences prefs;

    /**
     * Default Constructor
     */

    public AllClearFragment()
    {
    }

    /**
     * Construct fragment by calling default constructor
     */

    public static AllClearFragment newInstance()
    {
        return new AllClearFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.td_all_clear, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Establish shared preferences
        super.onViewCreated(view, savedInstanceState);
        // parentActivity comes from setParent or onCreate, both before the view is created.
        prefs = parentActivity.getPrefs();

        // Link variables to widgets
        saveAccount  = (Button) view.findViewById(R.id.all_clear_save_account);
        learnMore = (Button) view.findViewById(R.id.all_clear_learn_more);

        // Enable toolbar
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Second text block is rendered from HTML
        text2 = view.findViewById(R.id.all_clear_text2);
        // The string resource holds markup, so it is parsed as HTML rather than shown as raw text.
        text2.setText(GUIHelper.fromHtml(getString(R.string.all_clear_text2)));

        // Save account button action
        saveAccount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                parentActivity.addToSavedAccounts(breachedAccount.getAccountName());

                Toast.makeText(getActivity(), getResources().getString(R.string.account_saved), Toast.LENGTH_LONG).show();
            }
        });

        // Learn more button action: show the learn more dialog
        learnMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                learnMoreDialog();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /*
         * Up button
         */
        if (item.getItemId() == android.R.id.home)
        {
            // Up pops one back-stack entry and returns to the account choice screen.
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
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
        this.breachedAccount = breachedAccount;
    }

    /**
     * Pop up the learn more dialog.
     */

    private void learnMoreDialog()
    {
        // Declared final so the close listener can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a root because the dialog has no parent view yet.
        View dialogLayout = inflater.inflate(R.layout.learn_more_dialog, null);
        dialog.setView(dialogLayout);
        // Must come before show, because a window feature cannot be requested once the content is
        // displayed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Button close = (Button) dialogLayout.findViewById(R.id.learn_more_close);

        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
