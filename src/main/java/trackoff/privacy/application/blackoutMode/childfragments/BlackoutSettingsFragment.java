package trackoff.privacy.application.blackoutMode.childfragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnBackPressedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;
import trackoff.privacy.application.blackoutMode.utilities.TimePickerPopup;

/**
 * A child-fragment for the application's live blackout mode settings.
 *
 * Prompts user to enable/disable blackout mode and set blackout hours.
 */
public class BlackoutSettingsFragment extends Fragment implements ChildFragment, OnBackPressedListener{

    ParentFragment parentFragment;
    SharedPreferences prefs;
    ChildFragment previousChild;

    String previousTitle;

    AppCompatActivity parentActivity;
    View rootLayout;
    Toolbar toolbar;
    Button setStart, setEnd;
    TextView currentStatus, generalHeader, setBlackoutHours, setBlackoutHoursDesc;
    List<Button> buttons;
    List<TextView> headers, options, descriptions;
    SwitchCompat toggle;
    boolean isRunning;
    AppBarLayout appBarLayout;
    TabLayout tabs;

    /**
     * Returns newly created BlackoutSettingsFragment
     * @return newly created BlackoutSettingsFragment
     */
    public static BlackoutSettingsFragment newInstance() {
        return new BlackoutSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected never receives the home (up) item.
        setHasOptionsMenu(true);
    }

    /**
     * Inflate fragment's layout.
     * @param inflater -- layout inflater
     * @param container -- layout's parent view
     * @param savedInstanceState -- previous instance
     * @return -- view corresponding to the layout file
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are rebuilt each time the view is created, so setEnabled and setDisabled only
        // touch views from the current layout.
        headers = new ArrayList<>();
        options = new ArrayList<>();
        descriptions = new ArrayList<>();
        buttons = new ArrayList<>();
        isRunning = false;
        return inflater.inflate(R.layout.bm_blackout_settings, container, false);
    }

    /**
     * After view is created, proceed to tie UI elements to functionality (e.g. on click).
     * @param view -- layout inflated by onCreateView
     * @param savedInstanceState -- previous instance
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every HomeScreen cast assumes setParents ran first with a HomeScreen activity.
        prefs = ((HomeScreen) parentActivity).getPrefs();

        //disable swipe capabilities, hide fab and tabs
        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);
        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();
        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);

        //set toolbar title
        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // The title is saved so that onExit can restore it.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.blackout_mode_settings));
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get UI elements
        toggle = (SwitchCompat) view.findViewById(R.id.blackout_settings_toggle);
        rootLayout = parentActivity.findViewById(android.R.id.content);

        generalHeader = (TextView) view.findViewById(R.id.blackout_settings_general_header);
        setBlackoutHours = (TextView) view.findViewById(R.id.blackout_settings_set_blackout_hours);
        setBlackoutHoursDesc = (TextView) view.findViewById(R.id.blackout_settings_set_blackout_hours_desc);
        setStart = (Button) view.findViewById(R.id.blackout_settings_start_blackout_hours);
        setEnd = (Button) view.findViewById(R.id.blackout_settings_end_blackout_hours);
        // Views are grouped by how they are styled, and setEnabled/setDisabled restyle each group.
        // A new settings view must be added to one of these lists to follow the toggle.
        headers.add(generalHeader);  options.add(setBlackoutHours);  descriptions.add(setBlackoutHoursDesc);
        buttons.add(setStart); buttons.add(setEnd);

        currentStatus = (TextView) view.findViewById(R.id.blackout_settings_current_status);

        //toggle button is enabled or disabled depending on whether service is running
        isRunning = isServiceRunning(BlackoutModeService.class);
        if(isRunning) {
            toggle.setChecked(true);
            setEnabled();
        }
        else{
            toggle.setChecked(false);
            setDisabled();
        }

        //when toggle is clicked, enable or disable blackout mode, as well as other settings
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setEnabled();
                }
                else{
                    setDisabled();
                }
            }
        });

        setStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerPopup timePickerPopup = new TimePickerPopup();
                // Both buttons open the same popup under the "timePicker" tag, and differ only in
                // the string passed here.
                timePickerPopup.setMembers(parentActivity, "start");
                timePickerPopup.show(parentActivity.getSupportFragmentManager(), "timePicker");
            }
        });

        setEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerPopup timePickerPopup = new TimePickerPopup();
                timePickerPopup.setMembers(parentActivity, "end");
                timePickerPopup.show(parentActivity.getSupportFragmentManager(), "timePicker");
            }
        });

        //set the AppBarLayout to be expanded.
        appBarLayout.setExpanded(true, true);

        // Remembered so that onExit can give the parent back its earlier child.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    @Override
    public void setFABListener() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow goes through the same path as the back button, including the
            // confirmation dialog.
            case android.R.id.home:
                OnBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Setter method for members that the fragment will want to keep track of
     * @param parentActivity -- AppCompatActivity for fragment holder
     * @param parentFragment -- ParentFragment for fragment holder
     */
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    /**
     * When back button is pressed while the service runs without blackout hours set,
     * ask user whether to stay on the page; otherwise exit.
     */
    @Override
    public void OnBackPressed(){

        // -1 is the default for a missing key and stands for "never set".
        int startHour = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Hour", -1);
        int startMinute = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Minute", -1);
        int endHour = prefs.getInt("TotalControl_BlackoutMode_End_Time_Hour", -1);
        int endMinute = prefs.getInt("TotalControl_BlackoutMode_End_Time_Minute", -1);

        //if service is running but no blackout hours have been set
        if((isServiceRunning(BlackoutModeService.class)) && (startHour == -1)
                && (startMinute == -1) && (endHour == -1) && (endMinute == -1)){
            // Choosing yes leaves the page open and the service running.
            new AlertDialog.Builder(getContext())
                    .setTitle(getActivity().getResources().getString(R.string.blackout_hours_unspecified))
                    .setMessage(R.string.blackout_hours_unspecified_desc)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,  int which) {
                            //user hit "yes"; do nothing and life goes on...
                        }
                    }).setNegativeButton(R.string.no_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,  int which) {
                    //user hit "no - exit"; exit page and disable service
                    Intent blackoutModeIntent = new Intent(parentActivity, BlackoutModeService.class);
                    // The service is stopped before leaving, so it does not keep running without
                    // blackout hours.
                    parentActivity.stopService(blackoutModeIntent);
                    onExit();
                }
            }).show();
        }
        else{
            //user does not need to confirm any situation; exit page
            onExit();
        }

    }

    /**
     * Enable blackout mode functionality:
     *      start service
     *      enable lower layout organize visually enabled
     */
    public void setEnabled(){

        //start service
        Intent blackoutModeIntent = new Intent(parentActivity, BlackoutModeService.class);
        // Starting an already running service creates no second instance; it only delivers another
        // start command.
        parentActivity.startService(blackoutModeIntent);

        //update status message
        String currentStatusText = getResources().getString(R.string.blackout_mode_enabled);
        currentStatus.setText( GUIHelper.fromHtml(currentStatusText) );

        //enable clickability for blackout hour settings, and color options black.
        for (TextView header : headers){
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));
        }
        for (TextView option : options){
            option.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for (TextView description : descriptions){
            description.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for (Button button : buttons){
            button.setEnabled(true);
        }
    }


    /**
     * Disable blackout mode functionality:
     *      stop service
     *      disable lower layout to organize visually disabled
     */
    public void setDisabled(){

        //stop service
        Intent blackoutModeIntent = new Intent(parentActivity, BlackoutModeService.class);
        // stopService has no effect when the service is not running.
        parentActivity.stopService(blackoutModeIntent);

        //update status message
        String currentStatusText = getResources().getString(R.string.blackout_mode_disabled);
        currentStatus.setText( GUIHelper.fromHtml(currentStatusText) );

        //disable clickability for blackout hour settings, and color options faded.
        for (TextView header : headers){
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (TextView option : options){
            option.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (TextView description : descriptions){
            description.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (Button button : buttons){
            button.setEnabled(false);
        }


    }

    /**
     * Check if the specified service is running.
     *
     * For every running service, compare its class name with the name of the given class
     * -- return true if a match is found.
     * @param serviceClass service class to look for.
     * @return true if service exists in list of running services, otherwise, return false.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) parentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match is not cut off by a
        // limit. Matching is by class name only.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clean up after user is exiting/finished BlackoutSettingsFragment:
     *      set back child/shown fragment to previous state
     *      enable Tabs once again
     *      enable FAB once again
     *      pop off current fragment from view
     */
    private void onExit(){

        //set back fragment
        parentFragment.setChildFragment(previousChild);
        // Restores what onViewCreated changed: child, title, tabs, paging and FAB.
        toolbar.setTitle(previousTitle);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabs.setVisibility(View.VISIBLE);

        ((HomeScreen) parentActivity).setPagingEnabled(true);
        // The pop is asynchronous, so the fragment is removed after this method returns.
        parentActivity.getSupportFragmentManager().popBackStack();
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);

    }

}
