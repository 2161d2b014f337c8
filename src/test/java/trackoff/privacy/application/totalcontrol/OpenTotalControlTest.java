/*
 * Opens the Total Control home screen on a device set up with device(false) and checks three
 * things. It checks the app lists, the usage access prompt that leads to its settings, and a
 * three-step tour that does not show on a second start.
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class OpenTotalControlTest {
    /** The lists load, missing usage access sends the user to its settings, the tour shows once. */
    @Test
    public void opensWithListsUsageAccessPromptAndOneTour() {
        device(false);
        assertEquals(HomeScreen.class.getName(),
                app().getPackageManager().resolveActivity(new Intent(ACTION), 0).activityInfo.name);
        HomeScreen home = start().get();

        assertTrue(home.getNonLockedApps().containsKey(NOTES));
        assertTrue(home.getNonLockedApps().containsKey(CHAT));
        // CLOCK is whitelisted and so is kept out of the non-locked apps.
        assertTrue(!home.getNonLockedApps().containsKey(CLOCK) && home.getWhitelistedApps().containsKey(CLOCK));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        // The positive button must start the usage access settings screen.
        assertEquals(HomeScreen.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // The tour titles must come in this order; tapping a title's parent moves on to the next
        // step.
        for (String step : new String[] {"Protect Mode", "Settings", "Add apps"}) {
            TextView title = home.getWindow().getDecorView().findViewById(R.id.pm_tutorial_title);
            assertEquals(step, title.getText().toString());
            ((View) title.getParent()).performClick();
        }
        // After the last step no tour title is left.
        assertNull(home.getWindow().getDecorView().findViewById(R.id.pm_tutorial_title));
        HomeScreen again = start().get();
        // A second start shows no tour, so having seen it is remembered.
        assertNull(again.getWindow().getDecorView().findViewById(R.id.pm_tutorial_title));
    }
}
