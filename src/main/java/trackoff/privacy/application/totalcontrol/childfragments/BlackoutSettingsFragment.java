/*
 * Shows a settings screen that turns a background blackout service on and off and lets the user
 * pick blackout start and end times. When its view is created it takes over the host HomeScreen's
 * toolbar, tabs, FAB and paging, reads from the system whether the service is running to set the
 * switch, and registers itself as the parent's current child after saving the previous one. The
 * switch starts or stops the service through setEnabled and setDisabled, which also recolour the
 * text and enable or disable the time buttons. Leaving by the up arrow goes through OnBackPressed,
 * which may ask for confirmation, and then onExit restores the title, up arrow, tabs, paging and
 * FAB and pops the back stack. setParents must be called before the view is created, because
 * nearly every step uses parentActivity and parentFragment.
 */
package trackoff.privacy.application.totalcontrol.childfragments;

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

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnBackPressedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.services.BlackoutModeService;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;
import trackoff.privacy.application.totalcontrol.utilities.TimePickerPopup;

public class BlackoutSettingsFragment extends Fragment implements ChildFragment, OnBackPressedListener {
    /**
     * Toolbar title saved on entry so onExit can put it back.
     */
    String previousTitle;
    AppBarLayout appBarLayout;
    TabLayout tabs;
    Toolbar toolbar;
    TextView currentStatus, generalHeader, setBlackoutHours, setBlackoutHoursDesc;
    /**
     * Text views grouped by role so setEnabled and setDisabled can recolour each group with one
     * loop; the buttons list is toggled the same way.
     */
    List<TextView> headers, options, descriptions;
    SwitchCompat toggle;
    Button setStart, setEnd;
    List<Button> buttons;
    View rootLayout;
    /**
     * Set once in onViewCreated from the system's service list; the switch listener does not
     * update it afterwards.
     */
    boolean isRunning;

    AppCompatActivity parentActivity;
    ParentFragment parentFragment;
    /**
     * Child that the parent held before this screen registered; onExit hands it back so the parent
     * returns to it.
     */
    ChildFragment previousChild;
    SharedPreferences prefs;

    public static BlackoutSettingsFragment newInstance() {
        return new BlackoutSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is not offered menu items, so onOptionsItemSelected would
        // never see the up arrow.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are rebuilt on every inflation, so recreating the view does not append a
        // second copy of each view to the recolour loops.
        headers = new ArrayList<>();
        options = new ArrayList<>();
        descriptions = new ArrayList<>();
        buttons = new ArrayList<>();
        isRunning = false;

        return inflater.inflate(R.layout.tc_blackout_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // parentActivity must be a HomeScreen already set through setParents; any other activity
        // fails this cast.
        prefs = ((HomeScreen) parentActivity).getPrefs();

        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);

        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();

        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);

        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // The current title is read before it is replaced, so onExit can restore whatever screen
        // title was showing.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.blackout_mode_settings));
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toggle = view.findViewById(R.id.blackout_settings_toggle);
        rootLayout = parentActivity.findViewById(android.R.id.content);
        generalHeader = view.findViewById(R.id.blackout_settings_general_header);
        setBlackoutHours = view.findViewById(R.id.blackout_settings_set_blackout_hours);
        setBlackoutHoursDesc = view.findViewById(R.id.blackout_settings_set_blackout_hours_desc);
        setStart = view.findViewById(R.id.blackout_settings_start_blackout_hours);
        setEnd = view.findViewById(R.id.blackout_settings_end_blackout_hours);
        headers.add(generalHeader);
        options.add(setBlackoutHours);
        descriptions.add(setBlackoutHoursDesc);

        buttons.add(setStart);
        buttons.add(setEnd);

        currentStatus = view.findViewById(R.id.blackout_settings_current_status);

        // The initial switch position comes from the system's list of running services, not from
        // preferences; when it is running, setEnabled still calls startService again.
        isRunning = isServiceRunning(BlackoutModeService.class);

        if(isRunning) {
            toggle.setChecked(true);
            setEnabled();
        } else {
            toggle.setChecked(false);
            setDisabled();
        }

        // The listener is attached only after the initial setChecked call, so that call does not
        // fire it; the matching setEnabled or setDisabled was already called directly above.
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    setEnabled();
                }
                else {
                    setDisabled();
                }
            }
        });

        setStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerPopup timePickerPopup = new TimePickerPopup();
                // Both buttons open the same popup under the dialog tag "timePicker", telling it
                // apart only by the "start" or "end" string passed with the activity.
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

        // Expands the app bar with animation so the toolbar and its new title are in view.
        appBarLayout.setExpanded(true, true);

        // Order matters: the previous child must be read before this fragment replaces it, or
        // onExit would have nothing to restore.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the up arrow is handled here; any other item goes to the default handling.
        if(id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        OnBackPressed();
        return true;
    }

    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    @Override
    public void setFABListener() {

    }

    @Override
    public void OnBackPressed() {
        // -1 is the default for a time that was never stored. The dialog appears only when the
        // service runs and all four values are -1; if, say, only the start hour is stored as 22,
        // the other three are -1 and the screen exits at once.
        int startTimeHour = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Hour", -1);
        int startTimeMinute = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Minute", -1);
        int endTimeHour = prefs.getInt("TotalControl_BlackoutMode_End_Time_Hour", -1);
        int endTimeMinute = prefs.getInt("TotalControl_BlackoutMode_End_Time_Minute", -1);

        if(isServiceRunning(BlackoutModeService.class) && startTimeHour == -1 && startTimeMinute == -1 && endTimeHour == -1 && endTimeMinute == -1) {
            // "Yes" just closes the dialog and keeps the user on this screen; the "no, exit"
            // button stops the service and then leaves through onExit.
            new AlertDialog.Builder(getContext())
            .setTitle(getActivity().getResources().getString(R.string.blackout_hours_unspecified))
            .setMessage(R.string.blackout_hours_unspecified_desc)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just close dialog
                }
            })
            .setNegativeButton(R.string.no_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(parentActivity, BlackoutModeService.class);
                        parentActivity.stopService(intent);

                        onExit();
                    }
                }).show();
        } else {
            onExit();
        }
    }

    /**
     * Starts the service on every call, including the first display when the system already
     * reports it running.
     */
    public void setEnabled() {
        Intent intent = new Intent(parentActivity, BlackoutModeService.class);
        parentActivity.startService(intent);
        String currentStatusText = getResources().getString(R.string.blackout_mode_enabled);
        currentStatus.setText(GUIHelper.fromHtml(currentStatusText));
        for(TextView text : headers) text.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));
        for(TextView text : options) text.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        for(TextView text : descriptions) text.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        for(Button button : buttons) button.setEnabled(true);
    }

    /**
     * Stops the service on every call, including the first display when it is not running, and
     * fades all grouped text while disabling the time buttons.
     */
    public void setDisabled() {
        Intent intent = new Intent(parentActivity, BlackoutModeService.class);
        parentActivity.stopService(intent);
        String currentStatusText = getResources().getString(R.string.blackout_mode_disabled);
        currentStatus.setText(GUIHelper.fromHtml(currentStatusText));
        for(TextView text : headers) text.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        for(TextView text : options) text.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        for(TextView text : descriptions) text.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        for(Button button : buttons) button.setEnabled(false);
    }

    /**
     * Scans every running service the system reports, with Integer.MAX_VALUE as the limit, and
     * matches on the fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {//check if a service is currently running
        ActivityManager manager = (ActivityManager) parentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Undoes what onViewCreated changed on the host: reinstates the previous child, restores the
     * title, removes the up arrow, shows the tabs and FAB again and re-enables paging.
     */
    private void onExit() {
        parentFragment.setChildFragment(previousChild);

        toolbar.setTitle(previousTitle);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        tabs.setVisibility(View.VISIBLE);
        ((HomeScreen) parentActivity).setPagingEnabled(true);
        // Pops the most recent entry on the activity's back stack, which is expected to be this
        // screen.
        parentActivity.getSupportFragmentManager().popBackStack();

        ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);
    }
}
