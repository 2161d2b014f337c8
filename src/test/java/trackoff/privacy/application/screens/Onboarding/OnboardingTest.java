/*
 * Drives the first-start flow from a cold process. The launcher dashboard forwards to onboarding,
 * whose pager shows intro pages and then a login page. setUp captures the paused background
 * executor so tests can decide when network work runs. page selects a pager position and finds its
 * fragment by title. signIn fills the login fields and taps sign in. Replies to an activation are
 * also fed straight to onVerificationReturn, to cover every server answer without a server.
 */
package trackoff.privacy.application.screens.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.securepreferences.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

import trackoff.privacy.application.AppHost;
import trackoff.privacy.application.R;
import trackoff.privacy.application.screens.home.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Holds background tasks queued by the app until runAll, so tests control when activation
     * requests execute.
     */
    private PausedExecutorService executor;
    private OnboardingActivity onboarding;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        executor = AppHost.startProcess();
        // Without a stored activation, the launcher HomeScreen finishes at once and forwards to
        // onboarding with no "license" extra.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(home.isFinishing());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.TrackOFF_Onboarding", next.getAction());
        assertFalse(next.hasExtra("license"));
        onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
        // The pager is taken as the first child of the content view.
        pager = (ViewPager) ((ViewGroup) onboarding.findViewById(android.R.id.content)).getChildAt(0);
    }

    private OnboardingScreenFragment page(int position) {
        // The jump is made without smooth scrolling, and idling the main looper lets the pager
        // create and attach the page's fragment.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager also holds neighbouring pages, so each one is matched by its title against
        // the titles array at that position.
        for (Fragment fragment : onboarding.getSupportFragmentManager().getFragments()) {
            OnboardingScreenFragment page = (OnboardingScreenFragment) fragment;
            if (page.getView() != null && page.title.equals(onboarding.getResources().getStringArray(R.array.onboarding_titles)[position])) {
                return page;
            }
        }
        // Reached when no attached page carries the expected title.
        throw new AssertionError("no page " + position);
    }

    private String text(OnboardingScreenFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private void signIn(OnboardingScreenFragment page, String email, String key) {
        ((EditText) page.getView().findViewById(R.id.login_email)).setText(email);
        ((EditText) page.getView().findViewById(R.id.login_key)).setText(key);
        page.getView().findViewById(R.id.login_sign_in).performClick();
    }

    @Test
    public void firstStartShowsFourIntroPagesAndTheLoginPage() {
        // Five pages in all: four intro pages and the login page.
        assertEquals(5, pager.getAdapter().getCount());
        String[] titles = onboarding.getResources().getStringArray(R.array.onboarding_titles);
        for (int i = 0; i < 4; i++) {
            OnboardingScreenFragment page = page(i);
            assertEquals(titles[i], text(page, R.id.onboarding_title));
            // Intro pages keep the login layout gone.
            assertEquals(View.GONE, page.getView().findViewById(R.id.trackoff_login_layout).getVisibility());
            // The "new" label shows only from the third intro page on, that is at positions 2 and
            // 3.
            assertEquals(i >= 2, page.getView().findViewById(R.id.onboarding_new_label).isShown());
        }
        OnboardingScreenFragment login = page(4);
        assertEquals(titles[4], text(login, R.id.login_title));
        assertTrue(login.getView().findViewById(R.id.login_sign_in).isShown());
    }

    @Test
    public void loginSendsTheActivationAndStaysWhenTheServerDoesNotAnswer() {
        OnboardingScreenFragment login = page(4);
        signIn(login, "user@example.com", "ab12cd34");
        // Signing in first asks for confirmation, and the dialog repeats the entered email.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("user@example.com"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle, run the queued request, then idle again so its result is delivered back on the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // With no server answer the page shows the server error and stays open.
        assertEquals(onboarding.getString(R.string.server_error), text(login, R.id.login_content));
        assertFalse(onboarding.isFinishing());
        // No activation key is written to the secure preferences when activation fails.
        assertFalse(new SecurePreferences(onboarding, "userpassword", "my_user_prefs.xml").contains("ActKey"));
    }

    @Test
    public void loginChecksRunInOrderAndShowTheFirstFailure() {
        OnboardingScreenFragment login = page(4);
        // The checks run in order and only the first failure shows. A whitespace email counts as
        // blank, and a four-character key fails on length before the email is checked.
        String[][] cases = {
                {" ", "", "onboarding_fields_blank"},
                {"not an email", "AB12", "onboarding_key_length"},
                {"not an email", "AB12CD34", "onboarding_invalid_email"},
        };
        for (String[] c : cases) {
            signIn(login, c[0], c[1]);
            assertEquals(onboarding.getString(R.string.error), text(login, R.id.login_title));
            // Message names are resolved to string ids at run time, so the table can list them by
            // name.
            int message = onboarding.getResources().getIdentifier(c[2], "string", onboarding.getPackageName());
            assertEquals(onboarding.getString(message), text(login, R.id.login_content));
        }
        // No failed check reaches the confirmation dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void activationRefusalsShowTheirMessageAndClearTheirFields() {
        // Each server reply decides which fields are cleared, as the table's last two columns
        // record.
        OnboardingScreenFragment login = page(4);
        // reply, message, email kept, key kept
        Object[][] cases = {
                {"Bad Activation Key", R.string.key_not_recognized, true, false},
                {"Invalid email", R.string.email_not_recognized, false, true},
                {"Device Limit Was Reached", R.string.device_limit_reached, false, false},
                {"Request Invalid", R.string.device_error, true, true},
                {"Activation Key Suspended", R.string.activation_key_suspended, false, false},
                {"Server Prob", R.string.server_error, true, true},
                {null, R.string.check_internet_connection, false, false},
        };
        for (Object[] c : cases) {
            ((EditText) login.getView().findViewById(R.id.login_email)).setText("user@example.com");
            ((EditText) login.getView().findViewById(R.id.login_key)).setText("AB12CD34");
            // A null reply stands for no answer at all and maps to the connection message.
            login.onVerificationReturn((String) c[0]);
            assertEquals(onboarding.getString((Integer) c[1]), text(login, R.id.login_content));
            assertEquals(c[2], !text(login, R.id.login_email).isEmpty());
            assertEquals(c[3], !text(login, R.id.login_key).isEmpty());
        }
        // The retry reads these fields directly, so they are set rather than typed.
        login.key = "AB12CD34";
        login.email = "user@example.com";
        // This reply queues a fresh request instead of finishing onboarding.
        login.onVerificationReturn("UUID Already Exists");
        assertTrue("a new request with a new UUID", executor.hasQueuedTasks());
        assertFalse(onboarding.isFinishing());
    }
}
