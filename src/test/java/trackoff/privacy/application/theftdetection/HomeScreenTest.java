/*
 * Robolectric tests of the theft detection screen against a local BreachServer stub whose base
 * address is published through the system property "server.breaches". Each test opens HomeScreen,
 * types an account into the chooser, taps the detect button and calls await. await keeps idling
 * the main looper because Volley delivers its answers there. The fragment held in R.id.content
 * tells which result screen is showing. Saved accounts live in SecurePreferences, and several
 * tests recreate the activity to check that each screen keeps its account.
 */
package trackoff.privacy.application.theftdetection;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.securepreferences.SecurePreferences;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import trackoff.privacy.application.theftdetection.fragments.AllClearFragment;
import trackoff.privacy.application.theftdetection.fragments.ChooseAccountFragment;
import trackoff.privacy.application.theftdetection.fragments.CompromisedFragment;
import trackoff.privacy.application.theftdetection.screens.HomeScreen;
import trackoff.stubs.BreachServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The current stub; serve replaces it and stopServer stops it after each test.
     */
    private BreachServer server;

    @Before
    public void startServer() throws Exception {
        // Serves BreachServer.DATA with a third argument of 0; the too-many-checks test uses 60000
        // there instead.
        serve(new BreachServer(0, BreachServer.DATA, 0));
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that a later test cannot pick up the address of a stopped stub.
        System.clearProperty("server.breaches");
    }

    @Test
    public void typedAccountInBreachesShowsCompromised() throws Exception {
        HomeScreen home = open().get();
        // The surrounding spaces must not stop the account from matching.
        check(home, " alice@example.com ");
        assertTrue(content(home) instanceof CompromisedFragment);
        assertEquals("Results provided by Have I Been Pwned", text(content(home).getView(), R.id.compromised_results));
    }

    @Test
    public void savedAccountPickedFromSpinnerIsChecked() throws Exception {
        // Seeds one saved account as a JSON array under the key and file that the screen's
        // saved-account list is read from.
        new SecurePreferences(RuntimeEnvironment.getApplication(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure")
                .edit().putString(HomeScreen.SAVED_ACCOUNTS_KEY, "[\"dave@example.net\"]").commit();
        HomeScreen home = open().get();
        Spinner spinner = home.findViewById(R.id.choose_account_pick_name);
        // Two entries: the saved account plus the one at position 0; selecting position 1 starts a
        // check without tapping the button.
        assertEquals(2, spinner.getCount());
        spinner.setSelection(1);
        await(() -> content(home) instanceof CompromisedFragment);
    }

    @Test
    public void learnMorePagesThroughEachBreach() throws Exception {
        HomeScreen home = open().get();
        check(home, "alice@example.com");
        home.findViewById(R.id.compromised_learn_more).performClick();
        shadowOf(getMainLooper()).idle();
        ViewPager pager = home.findViewById(R.id.show_breached_pager);
        // page moves the pager and idles, so the page fragment has a view before it is read.
        View first = page(pager, 0);
        assertEquals("Example Shop", text(first, R.id.theft_oh_no_breached_title));
        assertEquals("Domain: shop.example.com", text(first, R.id.theft_oh_no_breached_domain));
        assertEquals("Breach date: 2016-05-01", text(first, R.id.theft_oh_no_breached_date));
        assertEquals("Compromised data: Email addresses, Passwords, Usernames", text(first, R.id.theft_oh_no_breached_impacted));
        TextView desc = first.findViewById(R.id.theft_oh_no_breached_desc);
        assertTrue(desc.getText().toString().contains("customer database of Example Shop was copied"));
        // The description must carry exactly one link span.
        assertEquals(1, ((Spanned) desc.getText()).getSpans(0, desc.length(), URLSpan.class).length);
        assertEquals("Example Forum", text(page(pager, 1), R.id.theft_oh_no_breached_title));
        assertEquals("Example Mailing List", text(page(pager, 2), R.id.theft_oh_no_breached_title));
        // The pages follow the order of the stub's answer, which shows the shop title again at
        // position 3.
        assertEquals("Example Shop", text(page(pager, 3), R.id.theft_oh_no_breached_title));
    }

    @Test
    public void savedAccountIsInSpinnerAfterReopening() throws Exception {
        ActivityController<HomeScreen> controller = open();
        check(controller.get(), "bob_smith");
        controller.get().findViewById(R.id.compromised_save_account).performClick();
        assertEquals("Account saved", ShadowToast.getTextOfLatestToast());
        // A full teardown makes the reopened spinner load from storage rather than from the old
        // instance.
        controller.pause().stop().destroy();
        Spinner spinner = open().get().findViewById(R.id.choose_account_pick_name);
        assertEquals(2, spinner.getCount());
        assertEquals("bob_smith", spinner.getItemAtPosition(1));
    }

    @Test
    public void introTooltipShowsOnceAndClosesOnTap() {
        HomeScreen home = open().get();
        View title = home.getWindow().getDecorView().findViewById(R.id.id_theft_tutorial_title);
        assertEquals("Theft Detection", ((TextView) title).getText().toString());
        ((View) title.getParent()).performClick();
        // Tapping the tooltip's parent removes it from the decor view.
        assertNull(home.getWindow().getDecorView().findViewById(R.id.id_theft_tutorial_title));
        // A fresh instance shows no tooltip, so the shown-once state outlives the activity.
        HomeScreen again = open().get();
        assertNull(again.getWindow().getDecorView().findViewById(R.id.id_theft_tutorial_title));
    }

    @Test
    public void accountInNoBreachShowsAllClear() throws Exception {
        HomeScreen home = open().get();
        check(home, "nobody@example.com");
        assertTrue(content(home) instanceof AllClearFragment);
        assertTrue(text(home.findViewById(R.id.content), R.id.all_clear_text2).startsWith("This account appears in no known"));
    }

    @Test
    public void rejectedAccountAndTooManyChecksShowTheirErrors() throws Exception {
        server.stop();
        // The first check is rejected with error2 and clears the input; the next gives error3 and
        // stays on the chooser.
        serve(new BreachServer(0, BreachServer.DATA, 60000));
        HomeScreen home = open().get();
        check(home, "not an account!");
        assertEquals(home.getString(R.string.error2), ShadowToast.getTextOfLatestToast());
        assertEquals("", input(home).getText().toString());
        // Reset so that the old toast cannot satisfy check's wait at once.
        ShadowToast.reset();
        check(home, "alice@example.com");
        assertEquals(home.getString(R.string.error3), ShadowToast.getTextOfLatestToast());
        assertTrue(content(home) instanceof ChooseAccountFragment);
    }

    @Test
    public void serverErrorClearsInputButNoAnswerKeepsIt() throws Exception {
        server.stop();
        // A data path that does not exist gives error1 and clears the input; once the stub is
        // stopped, error1 still shows but the input is kept and the button is enabled again.
        serve(new BreachServer(0, Paths.get("target/no-such-breaches.json"), 0));
        HomeScreen home = open().get();
        check(home, "alice@example.com");
        assertEquals(home.getString(R.string.error1), ShadowToast.getTextOfLatestToast());
        assertEquals("", input(home).getText().toString());
        server.stop();
        ShadowToast.reset();
        check(home, "alice@example.com");
        assertEquals(home.getString(R.string.error1), ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.com", input(home).getText().toString());
        assertTrue(button(home).isEnabled());
    }

    @Test
    public void emptyFieldShowsErrorWithoutCheck() {
        HomeScreen home = open().get();
        // Whitespace alone counts as empty: error4 shows, no request is made and the button stays
        // enabled.
        input(home).setText("   ");
        button(home).performClick();
        assertEquals(home.getString(R.string.error4), ShadowToast.getTextOfLatestToast());
        assertTrue(button(home).isEnabled());
        assertTrue(content(home) instanceof ChooseAccountFragment);
    }

    @Test
    public void allClearLearnMoreShowsItsDialog() throws Exception {
        HomeScreen home = open().get();
        check(home, "nobody@example.com");
        tap(home, R.id.all_clear_learn_more);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.learn_more_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(content(home) instanceof AllClearFragment);
    }

    @Test
    public void eachCheckEndsItsRequestThreads() throws Exception {
        // Counts Volley dispatcher threads before opening; await then waits until the count falls
        // back, so each check's request threads must end.
        long before = dispatchers();
        HomeScreen home = open().get();
        check(home, "alice@example.com");
        await(() -> dispatchers() <= before);
    }

    private static long dispatchers() {
        // The keys of getAllStackTraces are the live threads; only NetworkDispatcher instances are
        // counted.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void rotatedChooserAndAllClearKeepWorking() throws Exception {
        ActivityController<HomeScreen> controller = open();
        controller.recreate();
        // Recreating must not stack a second fragment on the restored chooser.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        check(controller.get(), "nobody@example.com");
        controller.recreate();
        tap(controller.get(), R.id.all_clear_save_account);
        // Saving from All Clear after a recreate must still know the checked account.
        assertEquals(List.of("nobody@example.com"), controller.get().getSavedAccounts());
    }

    @Test
    public void rotatedCompromisedAndBreachScreensKeepTheirAccount() throws Exception {
        ActivityController<HomeScreen> controller = open();
        check(controller.get(), "alice@example.com");
        controller.recreate();
        tap(controller.get(), R.id.compromised_learn_more);
        controller.recreate();
        tap(controller.get(), R.id.show_breached_save_account);
        assertEquals(List.of("alice@example.com"), controller.get().getSavedAccounts());
    }

    @Test
    public void upFromBreachPagesReturnsToCompromised() throws Exception {
        HomeScreen home = open().get();
        check(home, "alice@example.com");
        tap(home, R.id.compromised_learn_more);
        // The home menu item is the up button.
        shadowOf(home).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();
        assertTrue(content(home) instanceof CompromisedFragment);
    }

    @Test
    public void rotatedBreachPageKeepsItsBreach() throws Exception {
        ActivityController<HomeScreen> controller = open();
        check(controller.get(), "alice@example.com");
        tap(controller.get(), R.id.compromised_learn_more);
        controller.recreate();
        View first = page(controller.get().findViewById(R.id.show_breached_pager), 0);
        assertEquals("Example Shop", text(first, R.id.theft_oh_no_breached_title));
        assertEquals("Domain: shop.example.com", text(first, R.id.theft_oh_no_breached_domain));
    }

    @Test
    public void answerAfterLeavingTheScreenIsThereOnReturn() throws Exception {
        ActivityController<HomeScreen> controller = open();
        input(controller.get()).setText("alice@example.com");
        button(controller.get()).performClick();
        // The state is saved and the activity stopped before the answer arrives; the answer must
        // still leave Compromised showing.
        controller.pause().saveInstanceState(new Bundle()).stop();
        await(() -> content(controller.get()) instanceof CompromisedFragment);
    }

    private static void tap(HomeScreen home, int id) {
        home.findViewById(id).performClick();
        // Idling runs the work the click posts, such as fragment transactions.
        shadowOf(getMainLooper()).idle();
    }

    private void serve(BreachServer breachServer) {
        server = breachServer;
        // Publishes the stub's base address under the property that stopServer clears.
        System.setProperty("server.breaches", server.base());
    }

    private static ActivityController<HomeScreen> open() {
        // Opens through the theft detection home action; setup runs the activity to resumed.
        return Robolectric.buildActivity(HomeScreen.class,
                new Intent("android.intent.action.TrackOFF_SDK_TheftDetection_Home")).setup();
    }

    /** Types the account, taps "Detect theft" and waits for the screen to change or a toast to show. */
    private static void check(HomeScreen home, String account) throws InterruptedException {
        input(home).setText(account);
        button(home).performClick();
        // Stops on a toast or on any fragment other than the chooser, whichever comes first.
        await(() -> ShadowToast.getLatestToast() != null || !(content(home) instanceof ChooseAccountFragment));
    }

    /** Volley answers on the main looper: runs it until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; the assertion fails once it has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            // The sleep lets the network threads progress between idles.
            Thread.sleep(10);
        }
        // A final idle runs the work that was posted along with the change.
        shadowOf(getMainLooper()).idle();
    }

    private static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position, false);
        shadowOf(getMainLooper()).idle();
        // After setCurrentItem, instantiateItem returns the page's fragment, whose view is read.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static Fragment content(HomeScreen home) {
        // R.id.content holds the one fragment whose type names the current screen.
        return home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static EditText input(HomeScreen home) {
        return home.findViewById(R.id.choose_account_enter_name);
    }

    private static Button button(HomeScreen home) {
        return home.findViewById(R.id.choose_account_detect_theft);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
