/*
 * Drives BlackoutModeService with settings stored in shared preferences and app usage recorded
 * through the shared test helpers, then watches which activity the service starts. whitelist() and
 * window() store the allowed apps and the blocking hours before the service is created. In the
 * first test the service starts BlackoutModeBlockApp for the app in front, and the test then
 * checks that screen's countdown. The last test calls the private hour check directly through
 * reflection.
 */
package trackoff.privacy.application.blackoutMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.blackoutMode.BlackoutTesting.*;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Calendar;
import java.util.TreeMap;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.screens.BlackoutModeBlockApp;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;

@RunWith(RobolectricTestRunner.class)
public class BlackoutModeServiceTest {
    /** Inside the window, a non-whitelisted app that comes to the front is covered by the countdown screen, which counts on after a return. */
    @Test
    public void blocksANonWhitelistedAppInsideTheWindow() {
        device(true);
        whitelist(CHAT);
        window(-2, 2);
        used(CHAT, 1000);
        // NOTES is recorded after CHAT with the larger value, and it is NOTES that the block
        // intent must name.
        used(NOTES, 2000);
        // The service must post a foreground notification as soon as it starts.
        ServiceController<BlackoutModeService> service = Robolectric.buildService(BlackoutModeService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // peek leaves the intent in place, so the following getNextStartedActivity still returns
        // it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent block = shadowOf(app()).getNextStartedActivity();
        // The service is destroyed once the intent is captured, so it starts nothing more during
        // the screen checks.
        service.destroy();
        assertEquals(BlackoutModeBlockApp.class.getName(), block.getComponent().getClassName());
        assertEquals(NOTES, block.getStringExtra("AppPackage"));
        assertEquals(prefs().getInt(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, -1), block.getIntExtra(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, -1));

        // Time is read before the screen is built, so the countdown shown later can only be the
        // same or smaller.
        Calendar now = Calendar.getInstance();
        ActivityController<BlackoutModeBlockApp> controller = Robolectric.buildActivity(BlackoutModeBlockApp.class, block).setup();
        BlackoutModeBlockApp screen = controller.get();
        assertEquals("Notes", ((TextView) screen.findViewById(R.id.block_app_protect_name)).getText().toString());
        TextView countdown = screen.findViewById(R.id.block_app_countdown);
        String start = screen.getString(R.string.blackout_countdown_text);
        waitFor(() -> countdown.getText().toString().startsWith(start));
        // the time to the window's end (a whole hour), to the second; a second or two may pass before it shows
        int left = (block.getIntExtra(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, -1) * 3600 + 86400 - now.get(Calendar.HOUR_OF_DAY) * 3600
                - now.get(Calendar.MINUTE) * 60 - now.get(Calendar.SECOND)) % 86400;
        String[] shown = countdown.getText().toString().substring(start.length()).split(" ");
        // After the fixed prefix, tokens 0, 2 and 4 are read as hours, minutes and seconds; the
        // words between them are skipped.
        int seconds = Integer.parseInt(shown[0]) * 3600 + Integer.parseInt(shown[2]) * 60 + Integer.parseInt(shown[4]);
        // Allows up to two seconds between reading the clock and the countdown being shown.
        assertTrue(countdown.getText() + " for " + left + " s", left - 2 <= seconds && seconds <= left);

        controller.pause().stop(); // the user goes home and comes back to the screen
        controller.restart().start().resume();
        String before = countdown.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A changed text after two seconds of looper time shows that the countdown resumed ticking
        // after the restart.
        assertNotEquals(before, countdown.getText().toString());
    }

    /** A whitelisted app, TrackOFF itself, or any app outside the window is left alone. */
    @Test
    public void leavesWhitelistedAppsTrackOffAndOtherHoursAlone() throws InterruptedException {
        whitelist(CHAT);
        window(-2, 2);
        used(NOTES, 1000);
        used(CHAT, 2000);
        // CHAT, whitelisted, is the later app here.
        assertNull(startedWhileRunning());
        used(app().getPackageName(), 3000);
        assertNull(startedWhileRunning());
        // Moves the window to start two hours from now, so the current hour is outside it.
        window(2, 3);
        used(NOTES, 4000);
        assertNull(startedWhileRunning());
    }

    /** The window is [start, end): start inclusive, end exclusive, past midnight too; one within an hour needs start < end. */
    @Test
    public void windowIncludesStartExcludesEndAndWrapsPastMidnight() throws Exception {
        // The check is private, so reflection with its six int parameters reaches it; invoke
        // returns the boolean boxed.
        Method inWindow = BlackoutModeService.class.getDeclaredMethod("checkIfBlackoutHours",
                int.class, int.class, int.class, int.class, int.class, int.class);
        inWindow.setAccessible(true);
        BlackoutModeService service = new BlackoutModeService();
        // The rows cover a same-day window, one that wraps past midnight (21:30 to 9:15), and one
        // inside a single hour.
        int[][] cases = { // start h, m, end h, m, now h, m, blocked (1) or not (0)
                {8, 30, 11, 15, 8, 29, 0}, {8, 30, 11, 15, 8, 30, 1}, {8, 30, 11, 15, 10, 0, 1},
                {8, 30, 11, 15, 11, 14, 1}, {8, 30, 11, 15, 11, 15, 0}, {8, 30, 11, 15, 12, 0, 0},
                {21, 30, 9, 15, 21, 29, 0}, {21, 30, 9, 15, 21, 30, 1}, {21, 30, 9, 15, 0, 0, 1},
                {21, 30, 9, 15, 9, 14, 1}, {21, 30, 9, 15, 9, 15, 0}, {21, 30, 9, 15, 12, 0, 0},
                {10, 15, 10, 45, 10, 15, 1}, {10, 15, 10, 45, 10, 45, 0}, {10, 15, 10, 45, 11, 30, 0},
        };
        for (int[] c : cases)
            assertEquals(java.util.Arrays.toString(c), c[6] == 1, inWindow.invoke(service, c[0], c[1], c[2], c[3], c[4], c[5]));
    }

    static void whitelist(String pkg) {
        TreeMap<String, AppModel> apps = new TreeMap<>();
        apps.put(pkg, new AppModel(pkg, pkg, null));
        // Replaces any stored whitelist with a JSON map from package name to AppModel holding only
        // this package; commit() stores it at once.
        prefs().edit().putString(HomeScreen.WHITELISTED_APPS, new Gson().toJson(apps)).commit();
    }

    /** Saves a window from the whole hour that is this many hours from now to the one that many hours from now. */
    static void window(int fromHours, int toHours) {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Adding 24 keeps the value non-negative before the modulo; at hour 1, window(-2, 2)
        // stores 23:00 to 3:00.
        prefs().edit().putInt(HomeScreen.BLACKOUT_MODE_START_TIME_HOUR, (now + 24 + fromHours) % 24)
                .putInt(HomeScreen.BLACKOUT_MODE_START_TIME_MIN, 0)
                .putInt(HomeScreen.BLACKOUT_MODE_END_TIME_HOUR, (now + 24 + toHours) % 24)
                .putInt(HomeScreen.BLACKOUT_MODE_END_TIME_MIN, 0).commit();
    }

    static Intent startedWhileRunning() throws InterruptedException {
        // Uses real sleeps rather than looper idling: the service runs for 500 ms, is destroyed,
        // and gets 100 ms more before the started-activity queue is read; the result is null when
        // nothing was started.
        ServiceController<BlackoutModeService> service = Robolectric.buildService(BlackoutModeService.class).create().startCommand(0, 1);
        Thread.sleep(500);
        service.destroy();
        Thread.sleep(100);
        return shadowOf(app()).getNextStartedActivity();
    }
}
