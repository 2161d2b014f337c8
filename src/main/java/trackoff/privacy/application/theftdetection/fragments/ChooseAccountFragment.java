package trackoff.privacy.application.theftdetection.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.screens.HomeScreen;
import trackoff.privacy.application.theftdetection.utilities.BreachedAccount;

/**
 * @id: td_choose_account.xml
 * This is the choose/ enter an account name fragment that pops on Home -> DetectTheft.
 * It loads when the user enters or clicks on choose an account.
 */

public class ChooseAccountFragment extends Fragment
{
    //Pointer to the Home -> DetectTheft -> ChooseAccount activity
    HomeScreen parentActivity;

    //A spinner containing account to check
    Spinner pickAccount;

    //EditText where the user can enter an account
    EditText enterAccount;

    //Button which detects theft
    Button detectTheft;

    /**
     * Backs the spinner. Index 0 is always the prompt and saved accounts follow it.
     */
    ArrayAdapter<String> spinnerArrayAdapter;

    /**
     * Shared Preferences for this fragment
     */

    private SharedPreferences prefs;

    /**
     * Default Constructor
     */

    public ChooseAccountFragment()
    {
    }

    /**
     * Construct fragment by calling default constructor
     */

    public static ChooseAccountFragment newInstance()
    {
        return new ChooseAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //Required
        super.onCreate(savedInstanceState);
        // Also set here for a fragment restored with a recreated activity, which setParent misses.
        parentActivity = (HomeScreen) getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.td_choose_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Establish shared preferences
        super.onViewCreated(view, savedInstanceState);
        // parentActivity comes from setParent or onCreate, both before the view is created.
        prefs = parentActivity.getPrefs();

        // Link variables to widgets
        pickAccount = (Spinner)view.findViewById(R.id.choose_account_pick_name);
        enterAccount = (EditText) view.findViewById(R.id.choose_account_enter_name);
        detectTheft = (Button) view.findViewById(R.id.choose_account_detect_theft);

        // Enable toolbar
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        parentActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Picking a saved account (not the placeholder at position 0) checks it right away
        pickAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Position 0 is the prompt. Skipping it also avoids a request when the adapter is
                // first set and when a result resets the selection to 0.
                if(position != 0)
                {
                    // Disabled while a request is in flight so a second check cannot start. The
                    // response paths below re-enable it.
                    detectTheft.setEnabled(false);
                    detectTheft.setBackgroundResource(R.drawable.disabled_button);
                    String account = spinnerArrayAdapter.getItem(position);
                    haveIBeenPwnedAPI(account, detectTheft);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Detect theft button action
        detectTheft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                detectTheft.setEnabled(false);
                detectTheft.setBackgroundResource(R.drawable.disabled_button);
                // Trimmed so input made only of spaces counts as empty.
                String account = enterAccount.getText().toString().trim();

                if(account.equals(""))
                {
                    // No request is made for empty input, so the button is restored at once.
                    Toast.makeText(parentActivity, R.string.error4, Toast.LENGTH_LONG).show();
                    enterAccount.setText("");
                    detectTheft.setEnabled(true);
                    detectTheft.setBackgroundResource(R.drawable.detect_theft_button);
                }
                else
                {
                    haveIBeenPwnedAPI(account, detectTheft);
                }
            }
        });

        // Call method to set the spinner data
        setSpinner();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        /*
         * Up button
         */
        if (item.getItemId() == android.R.id.home)
        {
            // Up goes through the activity's back handling instead of popping the stack directly.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        /*
         * Whenever we open this fragment, we can update the spinner with newly added
         * accounts.
         */

        super.onResume();

        // Null before the first onViewCreated. Otherwise the saved accounts are reloaded each time
        // the screen returns, so newly saved ones appear.
        if(pickAccount != null)
        {
            List<String> list = parentActivity.getSavedAccounts();
            // The prompt goes at index 0, so spinner positions map to saved accounts starting at
            // 1.
            list.add(0, getString(R.string.pick_account));
            spinnerArrayAdapter.clear();
            spinnerArrayAdapter.addAll(list);
            spinnerArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param parentActivity: Pointer to the activity.
     */

    public void setParent(HomeScreen parentActivity)
    {
        this.parentActivity = parentActivity;
    }

    /**
     * Sets the spinner for choosing an account
     */

    public void setSpinner()
    {
        List<String> list = parentActivity.getSavedAccounts();
        list.add(0, getString(R.string.pick_account));

        // Kept in a field so onItemSelected and onResume can read and refill it.
        spinnerArrayAdapter = new ArrayAdapter<>(parentActivity, android.R.layout.simple_spinner_item, list);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pickAccount.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Requests an email be checked
     * @param account: The account to check
     * @param detect: The button which checks
     */

    public void haveIBeenPwnedAPI(final String account, final Button detect)
    {
        /*
         * Request data from HaveIBeenPwned API
         */

        /*
         * Create new Volley request loop with context environment
         */

        final RequestQueue queue = Volley.newRequestQueue(parentActivity);

        String url;

        /*
         * Encode HTTP URL in case of extended Unicode/UTF-8 character set
         */

        try
        {
            url = System.getProperty("server.breaches", "https://haveibeenpwned.com/api/v2/breachedaccount/") +
                                                        URLEncoder.encode(account, "UTF-8");

        }
        catch (UnsupportedEncodingException | UnsupportedCharsetException e)
        {
            // Aborts before any request and enables the button for another try.
            e.printStackTrace();
            detect.setEnabled(true);
            Toast.makeText(parentActivity, getString(R.string.error1), Toast.LENGTH_LONG).show();
            return;
        }

        // Call for API query
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // One request per queue: its dispatcher threads end with the answer.
                        queue.stop();
                        Log.d("Home/Main/DetectTheft", "Got a response.");
                        try
                        {
                            // A successful reply is a JSON array of breaches, which
                            // BreachedAccount reads for this account.
                            JSONArray breaches = new JSONArray(response);
                            BreachedAccount breachedAccount = new BreachedAccount(breaches, account);

                            // Inputs and the button are reset before leaving, so they are clean
                            // when the user comes back.
                            pickAccount.setSelection(0);
                            enterAccount.setText("");
                            detect.setEnabled(true);
                            detect.setBackgroundResource(R.drawable.detect_theft_button);

                            CompromisedFragment compromisedFragment = CompromisedFragment.newInstance();
                            compromisedFragment.setParent(parentActivity);
                            compromisedFragment.setBreachedAccount(breachedAccount);
                            FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.content, compromisedFragment);
                            // On the back stack, so Back returns to this screen.
                            transaction.addToBackStack(null);
                            // The answer may come after the user left and the state was saved.
                            transaction.commitAllowingStateLoss();
                        }
                        catch(JSONException e)
                        {
                            // A body that is not a JSON array is reported as error1, and the user
                            // can retry.
                            e.printStackTrace();
                            detect.setEnabled(true);
                            detect.setBackgroundResource(R.drawable.detect_theft_button);
                            Toast.makeText(parentActivity, R.string.error1, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                queue.stop();
                Log.d("Home/Main/DetectTheft", "Got an error.");
                Log.d("Home/Main/DetectTheft", error.toString());

                // No response object means no HTTP reply arrived, for example because of no
                // connection or a timeout. The inputs are kept for a retry.
                if(error.networkResponse == null || error.networkResponse.data == null)
                {
                    // No HTTP response (e.g. no connection): let the user try again
                    detect.setEnabled(true);
                    detect.setBackgroundResource(R.drawable.detect_theft_button);
                    Toast.makeText(parentActivity, R.string.error1, Toast.LENGTH_LONG).show();
                    return;
                }

                Log.d("Home/Main/DetectTheft", new String(error.networkResponse.data));

                Log.d("Home/Main/DetectTheft", "" + error.networkResponse.statusCode);

                // Every status resets the inputs and the button. Only 404 navigates away.
                switch (error.networkResponse.statusCode) {
                    // 400 means the request was rejected, for example a malformed account. It is
                    // shown as error2.
                    case 400:
                        pickAccount.setSelection(0);
                        enterAccount.setText("");
                        detect.setEnabled(true);
                        detect.setBackgroundResource(R.drawable.detect_theft_button);
                        Toast.makeText(parentActivity, R.string.error2, Toast.LENGTH_LONG).show();
                        break;
                    // From this API, 404 means the account is in no known breach, so the all-clear
                    // screen opens with an account-only BreachedAccount.
                    case 404:
                        pickAccount.setSelection(0);
                        enterAccount.setText("");
                        detect.setEnabled(true);
                        detect.setBackgroundResource(R.drawable.detect_theft_button);

                        AllClearFragment allClearFragment = AllClearFragment.newInstance();
                        allClearFragment.setParent(parentActivity);
                        allClearFragment.setBreachedAccount(new BreachedAccount(account));
                        FragmentManager fragmentManager = parentActivity.getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.content, allClearFragment);
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                        break;
                    // 429 is the HTTP status for too many requests, shown as error3.
                    case 429:
                        pickAccount.setSelection(0);
                        enterAccount.setText("");
                        detect.setEnabled(true);
                        detect.setBackgroundResource(R.drawable.detect_theft_button);
                        Toast.makeText(parentActivity, R.string.error3, Toast.LENGTH_LONG).show();
                        break;
                    // Any other status, including server errors, shows error1.
                    default:
                        pickAccount.setSelection(0);
                        enterAccount.setText("");
                        detect.setEnabled(true);
                        detect.setBackgroundResource(R.drawable.detect_theft_button);
                        Toast.makeText(parentActivity, R.string.error1, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
        );

        //Add request
        queue.add(stringRequest);
    }
}
