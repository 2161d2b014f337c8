package trackoff.privacy.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.blinkt.openvpn.core.OpenVPNService;
import trackoff.privacy.application.screens.home.HomeScreen;
import trackoff.stubs.VpnServer;

/** Plays Android's part, and the past's, for the dashboard's and the VPN's tests. */
public final class AppHost {

    private static VpnServer vpnServer;
    private static final List<String> running = new ArrayList<>();

    /** A fresh process: AsyncTasks wait in the returned executor until a test runs them (the VPN screen's
     *  status task loops until cancelled); no service runs; the VPN server stand-in answers at server.vpn. */
    public static PausedExecutorService startProcess() throws IOException {
        HomeScreen.initialRun = true;
        running.clear();
        if (vpnServer == null) {
            vpnServer = new VpnServer();
        }
        System.setProperty("server.vpn", vpnServer.url());
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The activation as a real one leaves it (OnboardingScreenFragment.storeFields). */
    public static void storeActivation() {
        new SecurePreferences(app(), "userpassword", "my_user_prefs.xml").edit()
                .putString("ActKey", "AB12CD34")
                .putBoolean("StillValid", true)
                .putString("UUID", "0b6f2c1e-4d5a-4e8b-9c7d-2a1f3e5b6c7d")
                .putString("Device", "robolectric")
                .putString("Email", "user@example.com")
                .commit();
    }

    public static void goOffline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Android's part for started and stopped services: a started OpenVPNService runs, a stopped one does not.
     *  Returns the last start intent, or null. */
    public static Intent runServices() {
        Intent started = null;
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (!running.contains(intent.getComponent().getClassName())) {
                running.add(intent.getComponent().getClassName());
            }
            started = intent;
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            running.remove(intent.getComponent().getClassName());
        }
        listRunning();
        return started;
    }

    /** Lists services as running, by class name (e.g. a module's service that another test run started). */
    public static void setRunning(String... classNames) {
        running.clear();
        for (String name : classNames) {
            running.add(name);
        }
        listRunning();
    }

    public static boolean vpnRunning() {
        return running.contains(OpenVPNService.class.getName());
    }

    private static void listRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), name);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Lets the main looper run until the condition holds (answers of the stand-in servers arrive on it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The texts that the views below the given one show on the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
