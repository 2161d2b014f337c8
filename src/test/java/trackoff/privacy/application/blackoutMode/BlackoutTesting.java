package trackoff.privacy.application.blackoutMode;

import static org.robolectric.Shadows.shadowOf;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.app;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.waitFor;

import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutShowWhitelistedFragment;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.parentfragments.BlackoutFragment;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;
import trackoff.privacy.application.totalcontrol.TotalControlTesting;

/** Blackout Mode's side of the shared test set-up (TotalControlTesting): its start, child screens, rows, service state, usage. */
final class BlackoutTesting {
    static final String ACTION = "android.intent.action.TrackOFF_SDK_BlackoutMode_Home";

    /** Starts Blackout Mode as the dashboard does and waits until the whitelisted apps show. */
    static ActivityController<HomeScreen> start() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup();
        waitForChild(controller.get(), BlackoutShowWhitelistedFragment.class);
        return controller;
    }

    static ChildFragment child(HomeScreen home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof BlackoutFragment) return ((BlackoutFragment) f).getChildFragment();
        return null;
    }

    /** Waits until the current child is of the given kind and shows. */
    static <T extends Fragment> T waitForChild(HomeScreen home, Class<T> kind) {
        waitFor(() -> kind.isInstance(child(home)) && kind.cast(child(home)).getView() != null);
        return kind.cast(child(home));
    }

    static String rows(RecyclerView list) {
        return TotalControlTesting.rows(list, R.id.blackout_app_name);
    }

    /** What the device's activity manager reports of BlackoutModeService. */
    static void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), BlackoutModeService.class);
        shadowOf(app().getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The device's usage stats: the package was last used at the given time. */
    static void used(String pkg, long lastUsed) {
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(lastUsed).build());
    }
}
