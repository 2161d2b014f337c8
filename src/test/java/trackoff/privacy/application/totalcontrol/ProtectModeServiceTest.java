package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.app.usage.UsageStatsManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import trackoff.privacy.application.totalcontrol.screens.ProtectModeBlockApp;
import trackoff.privacy.application.totalcontrol.services.ProtectModeService;

@RunWith(RobolectricTestRunner.class)
public class ProtectModeServiceTest {
    /** A locked app that comes to the front is covered by the block screen. */
    @Test
    public void blocksALockedAppComingToTheFront() {
        saveLocked(NOTES, "Notes");
        used(CHAT, 1000);
        used(NOTES, 2000);
        ServiceController<ProtectModeService> service = Robolectric.buildService(ProtectModeService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent block = shadowOf(app()).getNextStartedActivity();
        service.destroy();
        assertEquals(ProtectModeBlockApp.class.getName(), block.getComponent().getClassName());
        assertEquals(NOTES, block.getStringExtra("AppPackage"));
        assertEquals("Notes", block.getStringExtra("AppName"));
    }

    /** An app that is not locked, or TrackOFF itself in front of a locked one, is left alone. */
    @Test
    public void leavesUnlockedAppsAndTrackOffAlone() throws InterruptedException {
        saveLocked(NOTES, "Notes");
        used(NOTES, 1000);
        used(CHAT, 2000);
        assertNull(startedWhileRunning());
        used(app().getPackageName(), 3000);
        assertNull(startedWhileRunning());
    }

    /** A service started again, as the settings may do, still polls with one thread, which ends with the service. */
    @Test
    public void startedTwicePollsOnceAndStops() throws InterruptedException {
        saveLocked(NOTES, "Notes");
        waitFor(() -> pollers() == 0);
        ServiceController<ProtectModeService> service = Robolectric.buildService(ProtectModeService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(300);
        assertEquals(1, pollers());
        service.destroy();
        waitFor(() -> pollers() == 0);
    }

    /** The threads that run the service's polling loop now. */
    static long pollers() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ProtectModeService.class.getName() + "$"))).count();
    }

    static Intent startedWhileRunning() throws InterruptedException {
        ServiceController<ProtectModeService> service = Robolectric.buildService(ProtectModeService.class).create().startCommand(0, 1);
        Thread.sleep(500);
        service.destroy();
        Thread.sleep(100);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The device's usage stats: the package was last used at the given time. */
    static void used(String pkg, long lastUsed) {
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(lastUsed).build());
    }
}
