/*
 * Tests of the Protect Mode lists on the Total Control home screen, using the TotalControlTesting
 * helpers. The lists load in an AsyncTask behind LoadFragment, after which the locked apps show
 * and the floating button switches between locked and other apps. Tapping a row opens the app's
 * detail with its switches. Pausing the activity saves the locked apps as JSON under LOCKED_APPS.
 * rows gives the names in a list as one string, such as "Chat Notes", and an empty string for no
 * rows.
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static trackoff.privacy.application.totalcontrol.TotalControlTesting.*;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannedString;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import trackoff.privacy.application.totalcontrol.childfragments.LoadFragment;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectLockedAppFragment;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectShowAllFragment;
import trackoff.privacy.application.totalcontrol.childfragments.ProtectShowLockedFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class ProtectListsTest {
    /** The locked apps show after the loading screen, the button switches to the other apps and back. */
    @Test
    public void lockedAppsAfterLoadingAndButtonSwitchesLists() {
        device(true);
        saveLocked(NOTES, "Notes");
        List<Runnable> held = new ArrayList<>();
        // AsyncTask background work is kept in held instead of running, so the screen stays on the
        // loading fragment.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup().get();
        FloatingActionButton fab = home.getFAB();

        assertTrue(child(home) instanceof LoadFragment);
        assertTrue(find(((Fragment) child(home)).getView(), ProgressBar.class) != null);
        // The button is not clickable while loading.
        assertFalse(fab.isClickable());
        tap(fab); // a tap while loading does nothing
        assertTrue(child(home) instanceof LoadFragment);
        // The settings item is handled, but it only shows a toast asking the user to wait.
        assertTrue(org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.protect_settings));
        assertEquals(home.getString(R.string.wait_to_access_settings), ShadowToast.getTextOfLatestToast());

        // The held tasks run on another thread while waitForChild keeps the main looper turning to
        // deliver their results.
        new Thread(() -> held.forEach(Runnable::run)).start();
        ProtectShowLockedFragment locked = waitForChild(home, ProtectShowLockedFragment.class);
        assertEquals("Notes", rows(find(locked.getView(), RecyclerView.class)));
        // The button becomes clickable once loading ends.
        assertTrue(fab.isClickable());

        tap(fab);
        ProtectShowAllFragment all = waitForChild(home, ProtectShowAllFragment.class);
        assertEquals("Chat", rows(find(all.getView(), RecyclerView.class)));
        tap(fab);
        locked = waitForChild(home, ProtectShowLockedFragment.class);
        assertEquals("Notes", rows(find(locked.getView(), RecyclerView.class)));
    }

    /** An app locked from "all apps" leaves that list, shows among the locked ones with Undo, and is saved. */
    @Test
    public void lockingAnAppMovesAndSavesIt() {
        device(true);
        ActivityController<HomeScreen> controller = start();
        HomeScreen home = controller.get();
        tap(home.getFAB());
        ProtectShowAllFragment all = waitForChild(home, ProtectShowAllFragment.class);
        RecyclerView list = find(all.getView(), RecyclerView.class);
        // Notes is at row 1, which switchApp opens next.
        assertEquals("Chat Notes", rows(list));

        switchApp(home, list, 1);
        assertEquals("Chat", rows(list));
        assertEquals("Notes is now protected", snackbar(home));

        // Pausing saves the list and sets the changed flag.
        controller.pause();
        assertTrue(prefs().getString(HomeScreen.LOCKED_APPS, "").contains(NOTES));
        assertTrue(prefs().getBoolean(HomeScreen.PROTECT_MODE_APPS_CHANGED, false));
        controller.resume();
        tap(home.getFAB());
        ProtectShowLockedFragment locked = waitForChild(home, ProtectShowLockedFragment.class);
        assertEquals("Notes", rows(find(locked.getView(), RecyclerView.class)));
    }

    /** An app unlocked from the locked list leaves it, with Undo, and is no longer saved as locked. */
    @Test
    public void unlockingAnAppMovesAndSavesIt() {
        device(true);
        saveLocked(NOTES, "Notes");
        ActivityController<HomeScreen> controller = start();
        HomeScreen home = controller.get();
        RecyclerView list = find(((Fragment) child(home)).getView(), RecyclerView.class);

        switchApp(home, list, 0);
        // No rows are left in the locked list.
        assertEquals("", rows(list));
        assertEquals("Notes is no longer protected", snackbar(home));
        assertTrue(home.getNonLockedApps().containsKey(NOTES));

        controller.pause();
        assertFalse(prefs().getString(HomeScreen.LOCKED_APPS, "").contains(NOTES));
    }

    /** Undo after locking puts the app back among the others, and it is not saved as locked. */
    @Test
    public void undoPutsALockedAppBack() {
        device(true);
        ActivityController<HomeScreen> controller = start();
        HomeScreen home = controller.get();
        tap(home.getFAB());
        RecyclerView list = find(waitForChild(home, ProtectShowAllFragment.class).getView(), RecyclerView.class);
        switchApp(home, list, 1);

        // The snackbar action is the Undo button.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals("Chat Notes", rows(list));
        assertTrue(home.getNonLockedApps().containsKey(NOTES));
        controller.pause();
        assertFalse(prefs().getString(HomeScreen.LOCKED_APPS, "").contains(NOTES));
    }

    /** A saved locked app that is no longer installed is dropped when the lists load. */
    @Test
    public void lockedAppsNoLongerInstalledAreDropped() {
        device(true);
        // saveLocked takes package and name pairs; only NOTES may remain after loading.
        saveLocked(NOTES, "Notes", "com.example.gone", "Gone");
        HomeScreen home = start().get();
        assertEquals(Collections.singleton(NOTES), home.getLockedApps().keySet());
    }

    /** An app's saved alternative passcode shows as on in its detail screen. */
    @Test
    public void detailShowsTheSavedAlternativePasscode() {
        device(true);
        AppModel notes = new AppModel("Notes", NOTES, null);
        notes.setLocked(true);
        notes.setHasAltPass(true);
        // Saves a locked app with its alternative passcode flag set, as a JSON map from package to
        // AppModel.
        prefs().edit().putString(HomeScreen.LOCKED_APPS, new Gson().toJson(Collections.singletonMap(NOTES, notes))).commit();
        HomeScreen home = start().get();
        find(((Fragment) child(home)).getView(), RecyclerView.class).findViewHolderForAdapterPosition(0).itemView.performClick();
        ProtectLockedAppFragment detail = waitForChild(home, ProtectLockedAppFragment.class);
        assertTrue(((SwitchCompat) detail.getView().findViewById(R.id.protect_locked_alternative_pass_switch)).isChecked());
    }

    /** An app whose label is styled text is listed by its name. */
    @Test
    public void anAppWithAStyledLabelIsListed() {
        device(true);
        // The label is a SpannedString; its name must read as plain "Notes".
        install(NOTES, new SpannedString("Notes"), 0);
        HomeScreen home = start().get();
        assertEquals("Notes", home.getNonLockedApps().get(NOTES).getName());
    }

    /** Leaving while the lists still load keeps the saved ones as they are. */
    @Test
    public void leavingWhileLoadingKeepsTheSavedLists() {
        device(true);
        saveLocked(NOTES, "Notes");
        String saved = prefs().getString(HomeScreen.LOCKED_APPS, "");
        // Tasks are dropped, so the load never finishes; pausing then must leave the saved string
        // unchanged.
        ShadowPausedAsyncTask.overrideExecutor(task -> {});
        Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup().pause();
        assertEquals(saved, prefs().getString(HomeScreen.LOCKED_APPS, ""));
    }

    /** Opens the app in the given row, flips its switch and goes back. */
    static void switchApp(HomeScreen home, RecyclerView list, int row) {
        // Opens the row's detail, flips the protect switch, then goes back and waits until the
        // back stack is empty so the list is showing again.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ProtectLockedAppFragment detail = waitForChild(home, ProtectLockedAppFragment.class);
        ((SwitchCompat) detail.getView().findViewById(R.id.protect_locked_is_protected_switch)).performClick();
        home.onBackPressed();
        waitFor(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }
}
