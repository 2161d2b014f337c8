/*
 * Checks that the blackout block screen's countdown keeps updating after the activity is paused,
 * stopped and restarted. The test uses device, app and waitFor from TotalControlTesting.
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

import trackoff.privacy.application.totalcontrol.screens.BlackoutModeBlockApp;

@RunWith(RobolectricTestRunner.class)
public class BlackoutModeBlockAppTest {
    /** The countdown goes on while the user is away from the block screen and after the return. */
    @Test
    public void countdownGoesOnAfterAReturn() {
        device(true);
        Intent block = new Intent(app(), BlackoutModeBlockApp.class).putExtra("AppPackage", NOTES)
                .putExtra("TotalControl_BlackoutMode_End_Time_Hour", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24);
        ActivityController<BlackoutModeBlockApp> controller = Robolectric.buildActivity(BlackoutModeBlockApp.class, block).setup();
        TextView countdown = controller.get().findViewById(R.id.block_app_countdown);
        // Waits for the first countdown text before leaving the screen.
        waitFor(() -> countdown.getText().toString().startsWith("Blackout will end in:"));

        controller.pause().stop();
        controller.restart().start().resume();
        String shown = countdown.getText().toString();
        // Advancing the looper clock by two seconds must change the text, so updates are scheduled
        // again after the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(shown, countdown.getText().toString());
    }
}
