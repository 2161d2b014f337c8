/*
 * Robolectric tests of the licence check that the launcher home screen starts. Before each test,
 * AppHost.startProcess returns a paused executor that holds background work, and
 * AppHost.storeActivation saves an activation. Each test launches HomeScreen, releases the queued
 * work with executor.runAll, then idles the main looper so that results posted back are handled.
 * The order matters: idling before runAll would find nothing to handle yet. Refusals are expected
 * to finish the dashboard and start onboarding with a "license" int array extra.
 */
package trackoff.privacy.application.screens.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

import trackoff.privacy.application.AppHost;
import trackoff.privacy.application.R;
import trackoff.privacy.application.screens.Onboarding.OnboardingActivity;
import trackoff.privacy.application.screens.home.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    /**
     * Holds tasks submitted during launch until runAll is called; hasQueuedTasks lets the offline
     * test show that nothing reached it.
     */
    private PausedExecutorService executor;

    @Before
    public void setUp() throws Exception {
        executor = AppHost.startProcess();
        AppHost.storeActivation();
    }

    private HomeScreen launch() {
        // Launches as the launcher would, with MAIN and LAUNCHER; setup drives the activity
        // through create, start and resume.
        return Robolectric.buildActivity(HomeScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void aRefusedLicenceOpensTheOnePageLicenceLogin() {
        HomeScreen home = launch();
        // Checked before runAll: the executor is paused, so no check result can have arrived yet.
        assertFalse("the dashboard stays while the check runs", home.isFinishing());
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.TrackOFF_Onboarding", next.getAction());
        // The refused licence is passed on as the codes 1, 2 and 3.
        assertArrayEquals(new int[]{1, 2, 3}, next.getIntArrayExtra("license"));
        OnboardingActivity login = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // The pager is the first child of the content view; a count of 1 means only the login page
        // is offered.
        ViewPager pager = (ViewPager) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(login.getResources().getStringArray(R.array.onboarding_title_license_check)[0],
                ((TextView) login.findViewById(R.id.login_title)).getText().toString());
    }

    @Test
    public void aStoredSubscriptionIsCheckedWithTheStoreAndStillRefused() {
        // Writes a subscription flag, a start time of now and a length of 365 into the same secure
        // preference file and password, so the screen takes the subscription path.
        new SecurePreferences(AppHost.app(), "userpassword", "my_user_prefs.xml").edit().putBoolean("IsSub", true)
                .putLong("DateStarted", System.currentTimeMillis()).putInt("SubLength", 365).commit();
        HomeScreen home = launch();
        // Robolectric records the billing bind intent as the next started service, which proves
        // the store was asked.
        assertEquals("com.android.vending.billing.InAppBillingService.BIND",
                shadowOf(home.getApplication()).getNextStartedService().getAction());
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void offlineTheConnectionDialogShowsAndTheCheckWaits() throws InterruptedException {
        AppHost.goOffline();
        HomeScreen home = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.dashboard_connection_dialog_message_1)
                        + home.getString(R.string.dashboard_connection_dialog_message_2),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // An empty queue shows the check did not go to the executor while offline.
        assertFalse(executor.hasQueuedTasks());
        // The sleep gives the waiting thread time to start; the stack traces of every live thread
        // are then scanned for a ConnectionChecker.run frame.
        Thread.sleep(200);
        assertTrue("the check waits for the network", Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> Arrays.toString(thread.getStackTrace()).contains("ConnectionChecker.run")));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void everyLicenceRefusalOpensTheLicenceLogin() {
        // Each reply is paired by index with the code it must set; "Server Prob" maps to -1.
        String[] replies = {"Bad Activation Key", "UUID Not Found", "Activation Key Suspended", "Server Prob"};
        int[] codes = {1, 2, 3, -1};
        for (int i = 0; i < replies.length; i++) {
            HomeScreen home = launch();
            VerificationManager check = new VerificationManager(home);
            // Built through the outer instance with check.new; the reply is set directly and
            // onPostExecute is called on the test thread, so no network is used.
            VerificationManager.serverVerifyTask reply = check.new serverVerifyTask();
            reply.server_response = replies[i];
            reply.onPostExecute(null);
            // The reply is the assertion message, so a failure names which reply broke.
            assertEquals(replies[i], codes[i], check.getOnVerificationReturn());
            assertTrue(home.isFinishing());
            assertTrue(shadowOf(home).getNextStartedActivity().hasExtra("license"));
        }
    }
}
