/*
 * Exercises the Blackout Mode whitelist through the real screens. It covers the loading phase,
 * switching between the whitelisted and the other apps with the floating button, and moving apps
 * between the two maps from an app's detail switch with snackbar feedback and Undo. It also checks
 * what is written to preferences on pause. switchApp is the shared path: it opens a row, flips the
 * switch and returns to the list, reporting the switch's earlier state.
 */
package trackoff.privacy.application.blackoutMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trackoff.privacy.application.blackoutMode.BlackoutTesting.*;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannedString;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutLoadingFragment;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutShowAllFragment;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutShowWhitelistedFragment;
import trackoff.privacy.application.blackoutMode.childfragments.BlackoutWhitelistedAppFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;

@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {
    /** The whitelisted apps show after the loading screen, the button switches to the other apps and back. */
    @Test
    public void whitelistedAppsAfterLoadingAndButtonSwitchesLists() {
        device(true);
        // Every AsyncTask runnable is captured here instead of run, so the screen stays on its
        // loading child until the test releases them.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup().get();
        FloatingActionButton fab = home.getFAB();

        assertTrue(child(home) instanceof BlackoutLoadingFragment);
        tap(fab); // a tap while loading does nothing
        assertTrue(child(home) instanceof BlackoutLoadingFragment);
        // The settings menu item is handled while loading, but it only shows the wait toast.
        assertTrue(org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.blackout_settings));
        assertEquals(home.getString(R.string.wait_to_access_settings), ShadowToast.getTextOfLatestToast());

        // The held tasks run on another thread so that waitForChild can keep polling while they
        // finish.
        new Thread(() -> held.forEach(Runnable::run)).start();
        BlackoutShowWhitelistedFragment whitelisted = waitForChild(home, BlackoutShowWhitelistedFragment.class);
        // rows joins the visible app names with spaces: one whitelisted app gives "Clock", and two
        // other apps give "Chat Notes".
        assertEquals("Clock", rows(find(whitelisted.getView(), RecyclerView.class)));
        // The button becomes clickable once loading has ended, unlike the ignored tap above.
        assertTrue(fab.isClickable());

        // Each tap toggles the child between the whitelisted list and the other apps.
        tap(fab);
        BlackoutShowAllFragment all = waitForChild(home, BlackoutShowAllFragment.class);
        assertEquals("Chat Notes", rows(find(all.getView(), RecyclerView.class)));
        tap(fab);
        whitelisted = waitForChild(home, BlackoutShowWhitelistedFragment.class);
        assertEquals("Clock", rows(find(whitelisted.getView(), RecyclerView.class)));
    }

    /**
     * A first-run system app shows as whitelisted and can be taken off (Undo puts it back); an
     * app whitelisted from the other apps leaves that list; the whitelist and its change flag are saved.
     */
    @Test
    public void whitelistMovesAndIsSaved() {
        device(true);
        ActivityController<HomeScreen> controller = start();
        HomeScreen home = controller.get();
        // The child is cast to Fragment only to reach its view and the list inside it.
        RecyclerView list = find(((Fragment) child(home)).getView(), RecyclerView.class);

        // Row 0 is Clock, which was whitelisted on first run, so turning its switch off empties
        // the whitelisted list and moves it into the other map.
        assertTrue(switchApp(home, list, 0));
        assertEquals("", rows(list));
        assertEquals("Clock is no longer allowed", snackbar(home));
        assertTrue(home.getNonWhitelistedApps().containsKey(CLOCK));
        // Undo on the snackbar restores Clock both in the list and in the maps.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("Clock", rows(list));
        assertTrue(home.getWhitelistedApps().containsKey(CLOCK) && !home.getNonWhitelistedApps().containsKey(CLOCK));

        tap(home.getFAB());
        list = find(waitForChild(home, BlackoutShowAllFragment.class).getView(), RecyclerView.class);
        // In the other apps' list, row 1 is Notes, which was not whitelisted, so whitelisting it
        // leaves only Chat there.
        assertFalse(switchApp(home, list, 1));
        assertEquals("Chat", rows(list));
        assertEquals("Notes is now allowed", snackbar(home));

        // Pausing is what writes the whitelist and the change flag to preferences.
        controller.pause();
        String saved = prefs().getString(HomeScreen.WHITELISTED_APPS, "");
        // The saved JSON is checked by substring: Notes and Clock present, and Chat absent.
        assertTrue(saved.contains(NOTES) && saved.contains(CLOCK) && !saved.contains(CHAT));
        assertTrue(prefs().getBoolean(HomeScreen.BLACKOUT_MODE_APPS_CHANGED, false));
    }

    /** System apps are whitelisted on the first run only: one taken off stays off on the next visit. */
    @Test
    public void firstRunWhitelistingHappensOnce() {
        device(true);
        ActivityController<HomeScreen> controller = start();
        switchApp(controller.get(), find(((Fragment) child(controller.get())).getView(), RecyclerView.class), 0);
        // A full teardown makes the next start read only what was saved.
        controller.pause().stop().destroy();

        HomeScreen again = start().get();
        // Clock stays off, so the system-app whitelisting did not run again on the second visit.
        assertFalse(again.getWhitelistedApps().containsKey(CLOCK));
        assertTrue(again.getNonWhitelistedApps().containsKey(CLOCK));
    }

    /** An app's saved timed kickout shows as on in its detail screen. */
    @Test
    public void detailShowsTheSavedTimedKickout() {
        device(true);
        AppModel notes = new AppModel("Notes", NOTES, null);
        notes.setWhitelisted(true);
        notes.setHasTimedKickout(true);
        // The whitelist is stored as Gson JSON mapping package to AppModel, which is the form the
        // screen reads at start.
        prefs().edit().putString(HomeScreen.WHITELISTED_APPS, new Gson().toJson(Collections.singletonMap(NOTES, notes))).commit();
        HomeScreen home = start().get();
        RecyclerView list = find(((Fragment) child(home)).getView(), RecyclerView.class);
        // Clock still joins the saved Notes, so a saved whitelist alone does not skip the
        // first-run whitelisting.
        assertEquals("Clock Notes", rows(list));
        // Row 1 is Notes, whose detail must show the saved timed kickout as checked.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        BlackoutWhitelistedAppFragment detail = waitForChild(home, BlackoutWhitelistedAppFragment.class);
        assertTrue(((SwitchCompat) detail.getView().findViewById(R.id.blackout_whitelisted_timed_kickout_switch)).isChecked());
    }

    /** An app whose label is styled text is listed by its name. */
    @Test
    public void anAppWithAStyledLabelIsListed() {
        device(true);
        // The label is passed as a SpannedString, and getName must still yield the plain text.
        install(NOTES, new SpannedString("Notes"), 0);
        assertEquals("Notes", start().get().getNonWhitelistedApps().get(NOTES).getName());
    }

    /** Leaving while the lists still load keeps the saved ones as they are. */
    @Test
    public void leavingWhileLoadingKeepsTheSavedLists() {
        device(true);
        // A marker value that the pause below must leave untouched.
        prefs().edit().putString(HomeScreen.WHITELISTED_APPS, "{}").commit();
        // Background tasks are dropped, so loading never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        // Pausing before loading ends must not overwrite the saved lists with incomplete ones.
        Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup().pause();
        assertEquals("{}", prefs().getString(HomeScreen.WHITELISTED_APPS, ""));
    }

    /** Opens the app in the given row, flips its switch and goes back; returns whether it was shown as whitelisted. */
    static boolean switchApp(HomeScreen home, RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        BlackoutWhitelistedAppFragment detail = waitForChild(home, BlackoutWhitelistedAppFragment.class);
        SwitchCompat whitelisted = detail.getView().findViewById(R.id.blackout_whitelisted_is_whitelisted_switch);
        boolean was = whitelisted.isChecked();
        whitelisted.performClick();
        home.onBackPressed();
        // Waits until the detail is popped off the back stack, so the caller's list is on screen
        // again.
        waitFor(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        return was;
    }
}
