/*
 * Opens Total Control's settings from the home screen's menu and checks the Protect Mode switch,
 * the unlock choice and what going back does. Starting and stopping ProtectModeService are read
 * from the application shadow's started and stopped services. Whether the service counts as
 * running is whatever running() makes the activity manager report. Both tests call device(true)
 * before start(), so the test apps are installed and usage access is allowed.
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import trackoff.privacy.application.totalcontrol.childfragments.ProtectSettingsFragment;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectShowLockedFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.services.ProtectModeService;

@RunWith(RobolectricTestRunner.class)
public class ProtectSettingsTest {
    /** The settings item turns Protect Mode on, which starts the service, and keeps the unlock method and passcode. */
    @Test
    public void settingsTurnProtectModeOnAndKeepTheUnlock() {
        device(true);
        HomeScreen home = start().get();
        View settings = openSettings(home);

        ((SwitchCompat) settings.findViewById(R.id.protect_settings_toggle)).performClick();
        // The switch's click alone starts the service. The radio button and passcode field are
        // saved as they change, with no confirm step, so the stored method and passcode can be
        // read straight away.
        assertEquals(ProtectModeService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ((RadioButton) settings.findViewById(R.id.protect_settings_passcode)).performClick();
        ((EditText) settings.findViewById(R.id.protect_settings_passcode_input)).setText("1234");
        assertEquals("passcode", prefs().getString(HomeScreen.PROTECT_MODE_UNLOCK_METHOD, ""));
        assertEquals("1234", prefs().getString(HomeScreen.PROTECT_MODE_SAVED_PASSCODE, ""));

        // The service is made to look running before going back. With a passcode chosen, back
        // returns to the locked-apps list with the tabs and the floating button visible again.
        running(true);
        home.onBackPressed();
        waitForChild(home, ProtectShowLockedFragment.class);
        assertEquals(View.VISIBLE, home.getTabs().getVisibility());
        assertEquals(View.VISIBLE, home.getFAB().getVisibility());

        settings = openSettings(home);
        SwitchCompat toggle = settings.findViewById(R.id.protect_settings_toggle);
        // Reopened settings show the switch on while the service is reported running, and clicking
        // it now stops the service.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(ProtectModeService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Leaving while Protect Mode runs with no way to unlock asks first; "No, exit" stops the service. */
    @Test
    public void leavingWithoutUnlockMethodWarnsAndStops() {
        device(true);
        HomeScreen home = start().get();
        openSettings(home);
        running(true);

        // No unlock method was chosen here, so back raises a dialog with the
        // unlock_unspecified_desc text. Its negative button stops the service and returns to the
        // list.
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.unlock_unspecified_desc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForChild(home, ProtectShowLockedFragment.class);
        assertEquals(ProtectModeService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * clickMenuItem is true only if the menu item was found and handled. The settings fragment is
     * then awaited, because the switch of child fragments runs through the looper.
     */
    static View openSettings(HomeScreen home) {
        assertTrue(shadowOf(home).clickMenuItem(R.id.protect_settings));
        return waitForChild(home, ProtectSettingsFragment.class).getView();
    }

    /** What the device's activity manager reports of ProtectModeService. */
    static void running(boolean running) {
        // The entry names the service by component only. When running is false, an empty list is
        // reported, so no services are seen at all.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), ProtectModeService.class);
        shadowOf(app().getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }
}
