/*
 * Runs the Protect Mode settings screen on top of the blackout host. setParents must come first,
 * because onViewCreated casts the stored activity to HomeScreen and registers this fragment with
 * the stored parent. Creating the view hides the host's tabs, FAB and paging, and swaps in this
 * screen's title. It then loads the saved choices, wires the listeners and records the child it
 * replaces. The switch mirrors whether the service runs, and the unlock controls are enabled only
 * while it is on. onExit undoes each host change and pops the back stack.
 */
package trackoff.privacy.application.blackoutMode.childfragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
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

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnBackPressedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.services.ProtectModeService;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

/**
 * Protect Mode settings for this package's host, as Total Control's keeps them (same layout and
 * keys): the toggle starts or stops this package's ProtectModeService; the unlock method
 * ("fingerprint" or "passcode") and a 4-digit passcode are saved as they are chosen. Tabs, FAB and
 * paging are off while it shows; leaving with the service on and no way to unlock asks first.
 */
public class ProtectSettingsFragment extends Fragment implements ChildFragment, OnBackPressedListener {
    /**
     * Both parents arrive through setParents, before the view exists.
     */
    AppCompatActivity parentActivity;
    ParentFragment parentFragment;
    /**
     * The child that was current before this screen, handed back to the parent in onExit.
     */
    ChildFragment previousChild;
    String previousTitle;
    SharedPreferences prefs;
    HomeScreen home;
    TextView status;
    RadioGroup method;
    EditText passcode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_protect_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity must be a HomeScreen or this cast throws.
        home = (HomeScreen) parentActivity;
        prefs = home.getPrefs();
        showHost(false);
        // Saved before retitling so onExit can put the old title back.
        previousTitle = home.getToolbar().getTitle().toString();
        home.getToolbar().setTitle(R.string.protect_mode_settings);

        SwitchCompat toggle = view.findViewById(R.id.protect_settings_toggle);
        status = view.findViewById(R.id.protect_settings_current_status);
        method = view.findViewById(R.id.protect_settings_unlock_method);
        passcode = view.findViewById(R.id.protect_settings_passcode_input);
        String saved = prefs.getString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "");
        // An empty value leaves both buttons unchecked. Any saved value other than "fingerprint"
        // checks the passcode button.
        if (!saved.equals(""))
            method.check(saved.equals("fingerprint") ? R.id.protect_settings_fingerprint : R.id.protect_settings_passcode);
        passcode.setText(prefs.getString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, ""));
        // The state is set before the listener is attached, so opening the screen neither starts
        // nor stops the service.
        toggle.setChecked(home.isServiceRunning(ProtectModeService.class));
        showState(toggle.isChecked());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                Intent intent = new Intent(parentActivity, ProtectModeService.class);
                if (on) parentActivity.startService(intent);
                else parentActivity.stopService(intent);
                showState(on);
            }
        });
        method.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String chosen = checkedId == R.id.protect_settings_fingerprint ? "fingerprint" : "passcode";
                prefs.edit().putString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, chosen).apply();
            }
        });
        passcode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Only a length of exactly 4 is saved. Typing "12345" keeps "1234", and deleting
                // back to "123" also leaves "1234" saved.
                if (s.length() == 4) prefs.edit().putString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, s.toString()).apply();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Read before replacing it, or the previous child would be lost.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the protect_settings item while this screen is shown.
        menu.findItem(R.id.protect_settings).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        // The up arrow goes through the same unlock check as Back.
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
        String method = prefs.getString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, "");
        // There is no way to unlock when no method is saved, or when passcode is chosen without a
        // 4-digit saved code. For example, "passcode" with "12" saved counts as no unlock.
        // "fingerprint" counts as a way to unlock with no further check.
        boolean noUnlock = method.equals("") || (method.equals("passcode")
                && prefs.getString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, "").length() != 4);
        // Leaves at once when the service is stopped or an unlock method exists; otherwise it asks
        // first.
        if (!home.isServiceRunning(ProtectModeService.class) || !noUnlock) {
            onExit();
            return;
        }
        // The yes button has no listener, so it only closes the dialog and keeps the user here to
        // choose a method.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.unlock_unspecified)
                .setMessage(R.string.unlock_unspecified_desc)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stops the service before leaving, so this path never exits with the
                        // service running and no unlock method.
                        parentActivity.stopService(new Intent(parentActivity, ProtectModeService.class));
                        onExit();
                    }
                }).show();
    }

    private void showState(boolean on) {
        status.setText(GUIHelper.fromHtml(getString(on ? R.string.protect_mode_enabled : R.string.protect_mode_disabled)));
        // Turning protection off disables the controls, but the saved values stay.
        for (int i = 0; i < method.getChildCount(); i++) method.getChildAt(i).setEnabled(on);
        passcode.setEnabled(on);
    }

    private void showHost(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        // With shown false, paging is off and the FAB and tabs take no space (GONE); onExit passes
        // true to restore them.
        home.setPagingEnabled(shown);
        home.getFAB().setVisibility(visibility);
        home.getTabs().setVisibility(visibility);
        // The app bar is expanded either way, so the toolbar and its title are visible.
        home.getAppBarLayout().setExpanded(true, true);
    }

    private void onExit() {
        // The parent, title and host controls are restored before the pop, because the pop leaves
        // no later point in this fragment to do it.
        parentFragment.setChildFragment(previousChild);
        home.getToolbar().setTitle(previousTitle);
        showHost(true);
        parentActivity.getSupportFragmentManager().popBackStack();
    }
}
