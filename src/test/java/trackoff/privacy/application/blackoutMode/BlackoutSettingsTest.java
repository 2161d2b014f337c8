/*
 * Opens the Blackout Mode settings on HomeScreen from its menu, turns the mode on and off, and
 * sets the hours through time pickers, checking which service is started or stopped. Other tests
 * cover leaving the settings while the mode is running: with no hours set a dialog asks first, and
 * pausing the screen stops the service unless both hours are stored. openSettings and pick hold
 * the menu and picker steps, while start, running, waitForChild and prefs come from the shared
 * test helpers.
 */
package trackoff.privacy.application.blackoutMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.blackoutMode.BlackoutTesting.*;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutSettingsFragment;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutShowWhitelistedFragment;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;

@RunWith(RobolectricTestRunner.class)
public class BlackoutSettingsTest {
    /** The settings item turns Blackout Mode on, which starts this package's service, and the pickers keep the hours. */
    @Test
    public void settingsTurnBlackoutModeOnAndKeepTheHours() {
        device(true);
        HomeScreen home = start().get();
        View settings = openSettings(home);

        ((SwitchCompat) settings.findViewById(R.id.blackout_settings_toggle)).performClick();
        // Turning the switch on starts BlackoutModeService in this package.
        assertEquals(BlackoutModeService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        pick(settings, R.id.blackout_settings_start_blackout_hours, 22, 30);
        pick(settings, R.id.blackout_settings_end_blackout_hours, 6, 15);
        // The picked 22:30 and 6:15 are stored as four separate ints, a window that wraps past
        // midnight.
        assertEquals(22, prefs().getInt(HomeScreen.BLACKOUT_MODE_START_TIME_HOUR, -1));
        assertEquals(30, prefs().getInt(HomeScreen.BLACKOUT_MODE_START_TIME_MIN, -1));
        assertEquals(6, prefs().getInt(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, -1));
        assertEquals(15, prefs().getInt(HomeScreen.BLACKOUT_MODE_END_TIME_MIN, -1));

        running(true);
        home.onBackPressed();
        // Back from the settings returns to the whitelist fragment, and the tabs and the FAB are
        // shown again.
        waitForChild(home, BlackoutShowWhitelistedFragment.class);
        assertEquals(View.VISIBLE, home.getTabs().getVisibility());
        assertEquals(View.VISIBLE, home.getFAB().getVisibility());

        settings = openSettings(home);
        SwitchCompat toggle = settings.findViewById(R.id.blackout_settings_toggle);
        // On reopening, the switch shows the mode as on, so turning it off stops the service.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals(BlackoutModeService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Leaving while Blackout Mode runs with no hours asks first: "Yes" stays, "No, exit" stops the service and leaves. */
    @Test
    public void leavingWithoutHoursAsksAndNoExitStops() {
        device(true);
        HomeScreen home = start().get();
        running(true);
        openSettings(home);

        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is read from the platform's message view.
        assertEquals(home.getString(R.string.blackout_hours_unspecified_desc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button is "Yes": the settings fragment stays and no service is stopped.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(child(home) instanceof BlackoutSettingsFragment);
        assertNull(shadowOf(app()).getNextStoppedService());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForChild(home, BlackoutShowWhitelistedFragment.class);
        assertEquals(BlackoutModeService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    /** A running Blackout Mode outlives the screen's pause once its hours are set; without them the pause stops it. */
    @Test
    public void serviceKeepsRunningPastThePauseOnlyWithHours() {
        device(true);
        running(true);
        // Only the hours are stored; the minute keys stay unset.
        prefs().edit().putInt(HomeScreen.BLACKOUT_MODE_START_TIME_HOUR, 22).putInt(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, 6).commit();
        ActivityController<HomeScreen> controller = start();
        controller.pause();
        // With both hours stored, the pause leaves the service running.
        assertNull(shadowOf(app()).getNextStoppedService());

        // Removing the end hour alone is enough for the next pause to stop the service.
        prefs().edit().remove(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR).commit();
        controller.resume().pause();
        assertEquals(BlackoutModeService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    static View openSettings(HomeScreen home) {
        // Fails when the menu item is missing; the fragment is then awaited, because the test
        // reads its view right away.
        assertTrue(shadowOf(home).clickMenuItem(R.id.blackout_settings));
        return waitForChild(home, BlackoutSettingsFragment.class).getView();
    }

    /** Taps the button and sets the time in the picker it opens. */
    static void pick(View settings, int button, int hour, int minute) {
        settings.findViewById(button).performClick();
        // Waits for the picker to be shown, checking its type so that a dialog shown earlier is
        // not taken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // updateTime sets the picker, and the positive button hands that time to the screen.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the picker is closed, so the next pick cannot find this dialog again.
        waitFor(() -> !picker.isShowing());
    }
}
