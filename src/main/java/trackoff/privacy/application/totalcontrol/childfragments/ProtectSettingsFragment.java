/*
 * Lets the user turn protect mode on or off and choose how the block screen is unlocked, writing
 * each choice to the host HomeScreen's preferences as soon as it is made. setParents must run
 * before the view is built, because onViewCreated uses the activity and parent fragment it stores.
 * onViewCreated records the toolbar title and the parent's current child so that onExit can
 * restore both. OnBackPressed, reached by Back or the Up arrow, decides whether onExit runs at
 * once or only after a dialog. showState fades and disables the unlock controls whenever the
 * toggle is off.
 */
package trackoff.privacy.application.totalcontrol.childfragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnBackPressedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.services.ProtectModeService;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

/**
 * Settings screen for protect mode, built like BlackoutSettingsFragment: the toggle starts or stops
 * ProtectModeService, the unlock method ("fingerprint" or "passcode") and the 4-digit passcode are
 * saved at once in the host's secure preferences. While it is shown, the host's tabs and FAB are
 * hidden and paging is off; onExit undoes each of these.
 */
public class ProtectSettingsFragment extends Fragment implements ChildFragment, OnBackPressedListener {
    /**
     * Values saved under PROTECT_MODE_UNLOCK_METHOD; onViewCreated and OnBackPressed compare the
     * saved string against these exactly.
     */
    public static final String FINGERPRINT = "fingerprint";
    public static final String PASSCODE = "passcode";
    /**
     * The toolbar title from before this screen opened, which onExit puts back.
     */
    String previousTitle;
    TabLayout tabs;
    Toolbar toolbar;
    TextView currentStatus;
    /**
     * The unlock header and the passcode description, whose text colour showState switches between
     * black and faded.
     */
    List<TextView> options;
    SwitchCompat toggle;
    RadioGroup unlockMethod;
    EditText passcode;

    AppCompatActivity parentActivity;
    ParentFragment parentFragment;
    /**
     * The child the parent held when this screen opened; onExit registers it again as the parent's
     * child.
     */
    ChildFragment previousChild;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu is not called for this fragment, so the settings item
        // would stay visible on its own screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_protect_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefs = ((HomeScreen) parentActivity).getPrefs();

        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);
        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);
        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // Read before the title changes, so the old title survives for onExit.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.protect_mode_settings));
        // Shows the Up arrow, which onOptionsItemSelected sends to OnBackPressed.
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toggle = view.findViewById(R.id.protect_settings_toggle);
        currentStatus = view.findViewById(R.id.protect_settings_current_status);
        unlockMethod = view.findViewById(R.id.protect_settings_unlock_method);
        passcode = view.findViewById(R.id.protect_settings_passcode_input);
        options = Arrays.asList((TextView) view.findViewById(R.id.protect_settings_unlock_header),
                (TextView) view.findViewById(R.id.protect_settings_passcode_desc));

        // The saved choices are shown before the listeners are attached, so showing them saves nothing.
        String method = prefs.getString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "");
        // Any other saved value, the empty default included, leaves neither radio button checked.
        if (method.equals(FINGERPRINT))
            unlockMethod.check(R.id.protect_settings_fingerprint);
        else if (method.equals(PASSCODE))
            unlockMethod.check(R.id.protect_settings_passcode);
        passcode.setText(prefs.getString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, ""));
        // The toggle starts from whether the service is running now, not from a stored flag.
        toggle.setChecked(((HomeScreen) parentActivity).isServiceRunning(ProtectModeService.class));
        showState(toggle.isChecked());

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent(parentActivity, ProtectModeService.class);
                if (isChecked)
                    parentActivity.startService(intent);
                else
                    parentActivity.stopService(intent);
                showState(isChecked);
            }
        });

        unlockMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the fingerprint button is saved as the passcode method.
                String chosen = checkedId == R.id.protect_settings_fingerprint ? FINGERPRINT : PASSCODE;
                prefs.edit().putString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, chosen).apply();
            }
        });

        passcode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The block screen compares the entry at its 4th digit, so only 4 digits are kept.
                if (s.length() == 4) {
                    // Shorter entries save nothing, so the passcode saved before stays in place
                    // until four digits are typed again.
                    prefs.edit().putString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, s.toString()).apply();
                    Toast.makeText(parentActivity, R.string.tc_passcode_saved, Toast.LENGTH_SHORT).show();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        ((HomeScreen) parentActivity).getAppBarLayout().setExpanded(true, true);

        // The parent's current child is remembered first, then this screen becomes the current
        // child.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the protect_settings item from the parent's menu, so settings cannot be opened on
        // top of themselves.
        menu.findItem(R.id.protect_settings).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; every other item gets the default handling.
        if (item.getItemId() != android.R.id.home) {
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

    /**
     * Left empty because the FAB is hidden while this screen is shown.
     */
    @Override
    public void setFABListener() {

    }

    /**
     * When protect mode runs with no way to unlock (no method, or the passcode method without a
     * 4-digit passcode), a dialog asks first: "Yes" stays here, the other button stops the service
     * and leaves.
     */
    @Override
    public void OnBackPressed() {
        String method = prefs.getString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "");
        // Example: method "passcode" with "12" saved gives true; method "fingerprint" gives false
        // whatever passcode is saved.
        boolean noUnlock = method.equals("") || (method.equals(PASSCODE)
                && prefs.getString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, "").length() != 4);
        // The dialog only appears while the service is running; when it is stopped, leaving with
        // no unlock method is allowed.
        if (((HomeScreen) parentActivity).isServiceRunning(ProtectModeService.class) && noUnlock) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.unlock_unspecified)
                    .setMessage(R.string.unlock_unspecified_desc)
                    .setPositiveButton(R.string.yes, null)
                    .setNegativeButton(R.string.no_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            parentActivity.stopService(new Intent(parentActivity, ProtectModeService.class));
                            onExit();
                        }
                    }).show();
        } else {
            onExit();
        }
    }

    /**
     * Called once with the initial toggle state and again on every toggle change; each child of
     * the radio group is enabled or disabled, whatever its number.
     */
    private void showState(boolean enabled) {
        currentStatus.setText(GUIHelper.fromHtml(getResources().getString(
                enabled ? R.string.protect_mode_enabled : R.string.protect_mode_disabled)));
        int colour = GUIHelper.getColor(parentActivity, enabled ? android.R.color.black : R.color.faded);
        for (TextView text : options) text.setTextColor(colour);
        for (int i = 0; i < unlockMethod.getChildCount(); i++) unlockMethod.getChildAt(i).setEnabled(enabled);
        passcode.setEnabled(enabled);
    }

    /**
     * Undoes each change onViewCreated made to the host, then pops the back stack entry added when
     * settings opened, which removes this fragment.
     */
    private void onExit() {
        parentFragment.setChildFragment(previousChild);

        toolbar.setTitle(previousTitle);
        tabs.setVisibility(View.VISIBLE);
        ((HomeScreen) parentActivity).setPagingEnabled(true);
        parentActivity.getSupportFragmentManager().popBackStack();

        ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);
    }
}
