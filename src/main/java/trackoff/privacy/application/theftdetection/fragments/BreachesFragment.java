package trackoff.privacy.application.theftdetection.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.utilities.GUIHelper;

/**
 * @id: breaches_frag.xml
 * This the swipe page showing details for each individual account breach.
 */

public class BreachesFragment extends Fragment
{
    /**
     * Title, domain, etc... all params for BreachedAccount.java
     */

    private String titleStr;
    private String domainStr;
    private String dateStr;
    private String impactedStr;
    private String descriptionStr;


    /**
     * Title, domain, etc... all widgets
     */

    private TextView description;
    private TextView domain;
    private TextView date;
    private TextView impacted;
    private TextView title;

    /**
     * Provide alerts or results
     */

    private TextView resultsProvided;
    private TextView licenseProvided;

    /**
     * Default Constructor
     */

    public BreachesFragment()
    {
    }

    /**
     * Construct fragment by calling default constructor
     */

    public static BreachesFragment newInstance()
    {
        return new BreachesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // The options menu is enabled below so the Up item reaches onOptionsItemSelected.
        super.onCreate(savedInstanceState);
        // A page restored with a recreated activity gets its strings back from the saved state.
        if (savedInstanceState != null)
        {
            setScreen(savedInstanceState.getString("title"), savedInstanceState.getString("domain"),
                    savedInstanceState.getString("date"), savedInstanceState.getString("impacted"),
                    savedInstanceState.getString("description"));
        }

        /*
         * Required
         */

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
            // Up leaves the swipe view by popping one back-stack entry.
            getFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.breaches_frag, container, false);

        // Link variables to widgets
        title = view.findViewById(R.id.theft_oh_no_breached_title);
        domain = (TextView) view.findViewById(R.id.theft_oh_no_breached_domain);
        date = (TextView) view.findViewById(R.id.theft_oh_no_breached_date);
        impacted = (TextView) view.findViewById(R.id.theft_oh_no_breached_impacted);
        description = (TextView) view.findViewById(R.id.theft_oh_no_breached_desc);
        resultsProvided = view.findViewById(R.id.theft_results);
        licenseProvided = view.findViewById(R.id.theft_license);
        // Clickable together with a LinkMovementMethod, so the links in the credit lines open.
        resultsProvided.setClickable(true);
        licenseProvided.setClickable(true);

        // Setting screens strings
        title.setText(titleStr);
        // Label and value are joined with a space and parsed as HTML, so markup in breach data is
        // rendered. A value never passed through setScreen prints as "null".
        domain.setText(GUIHelper.fromHtml(getResources().getString(R.string.domain) + " " + domainStr));
        date.setText(GUIHelper.fromHtml(getResources().getString(R.string.date_breached) + " " + dateStr));
        impacted.setText(GUIHelper.fromHtml(getResources().getString(R.string.compromised) + " " + impactedStr));
        description.setText(GUIHelper.fromHtml(getResources().getString(R.string.event_desc) + " " + descriptionStr));
        // Without LinkMovementMethod, links parsed from the description would show but not respond
        // to taps.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        resultsProvided.setMovementMethod(LinkMovementMethod.getInstance());
        licenseProvided.setMovementMethod(LinkMovementMethod.getInstance());
        // The credit lines use the same label-plus-value pattern, and both strings are parsed as
        // HTML.
        resultsProvided.setText(GUIHelper.fromHtml(getResources().getString(R.string.results_by) + " " + getResources().getString(R.string.have_i_been_pwnd)));
        licenseProvided.setText(GUIHelper.fromHtml(getResources().getString(R.string.license_by) + " " + getResources().getString(R.string.creative_license)));

        // Return view to display UI
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", titleStr);
        outState.putString("domain", domainStr);
        outState.putString("date", dateStr);
        outState.putString("impacted", impactedStr);
        outState.putString("description", descriptionStr);
    }

    /**
     * @param titleStr: Title of the breach
     * @param domainStr: Original domain of the breach
     * @param dateStr: Date of the breach
     * @param impactedStr: Accounts impacted by the breach
     * @param descriptionStr: Description of the breach
     */

    public void setScreen(String titleStr, String domainStr, String dateStr, String impactedStr,
                          String descriptionStr)
    {
        // Call this before the view is created, because onCreateView reads these fields. The
        // values are kept here and in the saved state.
        this.titleStr = titleStr;
        this.domainStr = domainStr;
        this.dateStr = dateStr;
        this.impactedStr = impactedStr;
        this.descriptionStr = descriptionStr;
    }
}
