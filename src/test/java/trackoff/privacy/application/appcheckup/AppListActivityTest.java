/*
 * Installs five fake packages into Robolectric's package manager before each test, starts
 * AppListActivity through its manifest action, and checks what it shows. Covered are the
 * alphabetical and score-sorted lists, the colour bands, the expanded permission rows, the
 * settings tutorial, the first-run tooltip tour, search intents and the help dialogs. Helpers read
 * the lists back by building each group view from the ExpandableListAdapter and reading its title
 * and score text views. The stored flag "FirstTimeInAppCheckup" decides whether the tour runs, so
 * every test except the tour test clears it before starting.
 */
package trackoff.privacy.application.appcheckup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import trackoff.privacy.application.appcheckup.maindirectory.AppListActivity;
import trackoff.privacy.application.appcheckup.maindirectory.AppListItem;

/**
 * App Checkup started as the dashboard starts it, with apps installed in Robolectric's package
 * manager. Scores: CRITICAL 20, HIGH 12, MEDIUM 6, MINOR 3, LOW 1 (assets/permissions.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    /**
     * The action start() resolves; it asserts that the manifest maps this action to
     * AppListActivity.
     */
    static final String ACTION = "android.intent.action.TrackOFF_SDK_AppCheckup_AppListActivity";

    /**
     * The application context, set before each test; its package manager is the one install()
     * fills.
     */
    private Context context;

    /**
     * Runs before every test, so each test starts from the same five packages plus the app itself.
     */
    @Before
    public void installApps() {
        context = RuntimeEnvironment.getApplication();
        // CAMERA is requested first: it must count. 20+20+20+3 = 63, red.
        install("com.example.camera", "Snap Cam", false, "android.permission.CAMERA", true,
                "android.permission.RECORD_AUDIO", true, "android.permission.ACCESS_FINE_LOCATION", true,
                "android.permission.INTERNET", true);
        // 20+12 = 32, orange; CALL_PHONE is requested but not granted.
        install("com.example.dialer", "dialer", false, "android.permission.READ_CONTACTS", true,
                "android.permission.CALL_PHONE", false, "android.permission.READ_PHONE_STATE", true);
        // 1+1 = 2, green; the unknown permission weighs nothing.
        install("com.example.notes", "Notes", false, "android.permission.VIBRATE", true,
                "android.permission.WAKE_LOCK", true, "com.example.notes.permission.SYNC_NOTES", true);
        // System apps: only the allow-listed ones are shown.
        install("com.android.chrome", "Chrome", true, "android.permission.INTERNET", true);
        // A system package that is not allow-listed; it must be absent from every expected list.
        install("com.android.hidden", "Hidden System", true, "android.permission.CAMERA", true);
    }

    /**
     * The varargs must alternate a String permission name and a Boolean granted flag, so their
     * length is even; any other type throws ClassCastException.
     */
    private void install(String pkg, CharSequence label, boolean system, Object... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM is what makes Chrome and Hidden System system apps, which the list hides
        // unless they are allow-listed.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = new String[permissions.length / 2];
        info.requestedPermissionsFlags = new int[permissions.length / 2];
        for (int i = 0; i < permissions.length; i += 2) {
            info.requestedPermissions[i / 2] = (String) permissions[i];
            // A false flag leaves the bits at 0, so the permission is requested but not granted;
            // dialer's CALL_PHONE is later missing from its expanded rows.
            info.requestedPermissionsFlags[i / 2] = (Boolean) permissions[i + 1]
                    ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0;
        }
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        spm.installPackage(info);
        // Every fake package also gets a plain grey icon in the package manager.
        spm.setApplicationIcon(pkg, new ColorDrawable(0xFF888888));
    }

    /** Resolves the dashboard's intent through the manifest and starts what answers it. */
    private AppListActivity start() {
        Intent intent = new Intent(ACTION);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        // Fails when another activity answers the action; a null resolution would throw here
        // instead.
        assertEquals(AppListActivity.class.getName(), resolved.activityInfo.name);
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        // Runs the tasks that setup queued on the main looper before the test reads any view.
        idle();
        return activity;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void skipFirstRunTour() {
        // commit() writes synchronously, so the flag is stored before start() launches the
        // activity that reads it.
        context.getSharedPreferences("TrackOFF AppCheckup", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeInAppCheckup", false).commit();
    }

    private static ExpandableListView list(AppListActivity activity, int id) {
        return (ExpandableListView) activity.findViewById(id);
    }

    /** Each shown group as "label score", in list order. */
    private static List<String> rows(ExpandableListView lv) {
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each group, e.g.
            // "dialer" with score 32 gives "dialer 32".
            View row = adapter.getGroupView(i, false, null, lv);
            rows.add(text(row, R.id.txtTitle) + " " + text(row, R.id.weightTxt));
        }
        return rows;
    }

    /**
     * Returns the index of the first group whose title equals the label, or fails the test when
     * none does.
     */
    private static int group(ExpandableListView lv, String label) {
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (text(adapter.getGroupView(i, false, null, lv), R.id.txtTitle).equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> mine(List<String> rows) {
        List<String> kept = new ArrayList<>();
        for (String row : rows) {
            if (!row.startsWith("TrackOFF ")) { // the app itself is installed too
                kept.add(row);
            }
        }
        return kept;
    }

    private static String visibleTooltipTitle(AppListActivity activity) {
        View title = activity.getWindow().getDecorView().findViewById(R.id.appcheckup_tooltip_title);
        // Null means no tooltip title is on screen, which the tour test uses to detect that the
        // tour has ended.
        return title == null ? null : ((TextView) title).getText().toString();
    }

    // Installed apps A to Z with their scores; first requested permission counted.
    @Test
    public void listsAppsAlphabeticallyWithScores() {
        skipFirstRunTour();
        AppListActivity activity = start();
        ExpandableListView lv = list(activity, R.id.lvExp);
        // dialer sits between Chrome and Notes, so the order ignores case; a plain String compare
        // would put lowercase 'd' after 'S'. Chrome's 3 is INTERNET at MINOR, and Hidden System is
        // absent.
        assertEquals(List.of("Chrome 3", "dialer 32", "Notes 2", "Snap Cam 63"), mine(rows(lv)));
    }

    // An app whose label is styled text is listed like the others.
    @Test
    public void listsAnAppWithAStyledLabel() {
        // A SpannedString rather than a String as the label checks that any CharSequence label is
        // read.
        install("com.example.styled", new SpannedString("Styled"), false, "android.permission.VIBRATE", true);
        skipFirstRunTour();
        assertEquals(List.of("Chrome 3", "dialer 32", "Notes 2", "Snap Cam 63", "Styled 1"),
                mine(rows(list(start(), R.id.lvExp))));
    }

    // Page 1 sorts by score, highest first; the menu items switch the pages.
    @Test
    public void sortsByScoreOnSecondPageAndMenu() {
        skipFirstRunTour();
        AppListActivity activity = start();
        // The second page lists 63, 32, 3, 2, highest first.
        assertEquals(List.of("Snap Cam 63", "dialer 32", "Chrome 3", "Notes 2"),
                mine(rows(list(activity, R.id.lvExp2))));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // clickMenuItem returns true when the item exists and was handled; page 1 is the score
        // page and page 0 the alphabetical one.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sort_weight));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.sort_alphabetical));
        assertEquals(0, pager.getCurrentItem());
    }

    // Rules: bands green up to 25, orange up to 60, red above, on the number, icon and arrow.
    @Test
    public void scoreBands() {
        skipFirstRunTour();
        AppListActivity activity = start();
        ExpandableListView lv = list(activity, R.id.lvExp);
        // Each row holds the group index, the expected score text colour, the band icon and the
        // arrow drawable.
        int[][] expected = {
                {group(lv, "Notes"), R.color.app_list_green, R.drawable.app_list_check, R.drawable.arrow_green},
                {group(lv, "dialer"), R.color.app_list_orange, R.drawable.app_list_question, R.drawable.arrow_orange},
                {group(lv, "Snap Cam"), R.color.app_list_red, R.drawable.app_list_alert, R.drawable.arrow_red}};
        for (int[] e : expected) {
            View row = lv.getExpandableListAdapter().getGroupView(e[0], false, null, lv);
            // Compares the resolved colour value, because the row's text colour is already
            // resolved.
            assertEquals(context.getColor(e[1]), ((TextView) row.findViewById(R.id.weightTxt)).getCurrentTextColor());
            assertEquals(e[2], shadowOf(((ImageView) row.findViewById(R.id.app_weight_visual)).getDrawable())
                    .getCreatedFromResId());
            assertEquals(e[3], shadowOf(((ImageView) row.findViewById(R.id.app_arrow)).getDrawable())
                    .getCreatedFromResId());
        }
        // The edges of each band are checked on AppListItem directly: 25 green, 26 and 60 orange,
        // 61 red; getColor returns the colour resource id, not a resolved colour.
        int[][] limits = {{25, R.color.app_list_green}, {26, R.color.app_list_orange}, {60, R.color.app_list_orange},
                {61, R.color.app_list_red}};
        for (int[] limit : limits) {
            assertEquals(limit[1], new AppListItem(null, "x", limit[0]).getColor());
        }
        // Passing isExpanded true must swap the arrow for its pointing-down variant.
        View open = lv.getExpandableListAdapter().getGroupView(expected[0][0], true, null, lv);
        assertEquals(R.drawable.arrow_green_down,
                shadowOf(((ImageView) open.findViewById(R.id.app_arrow)).getDrawable()).getCreatedFromResId());
    }

    // An expanded app shows its settings row, then its granted permissions by risk.
    @Test
    public void expandedAppShowsGrantedPermissionsByRisk() {
        skipFirstRunTour();
        AppListActivity activity = start();
        ExpandableListView lv = list(activity, R.id.lvExp);
        int g = group(lv, "dialer");
        // expandGroup returns true only when the group was collapsed before.
        assertTrue(lv.expandGroup(g));
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        assertEquals(3, adapter.getChildrenCount(g)); // settings row + 2 granted, CALL_PHONE left out
        // Child 0 is always the settings row; the permission rows start at index 1.
        assertNotNull(adapter.getChildView(g, 0, false, null, lv).findViewById(R.id.app_settings_btn));

        View contacts = adapter.getChildView(g, 1, false, null, lv);
        // The row shows the name after the last dot, so android.permission.READ_CONTACTS is shown
        // as READ_CONTACTS; at CRITICAL (20) it comes before READ_PHONE_STATE at HIGH (12).
        assertEquals("READ_CONTACTS", text(contacts, R.id.app_perm_description));
        assertEquals("Critical", text(contacts, R.id.app_perm_risk));
        assertTrue(text(contacts, R.id.app_perm_detailed_description).contains("contacts"));
        View phone = adapter.getChildView(g, 2, false, null, lv);
        assertEquals("READ_PHONE_STATE", text(phone, R.id.app_perm_description));
        assertEquals("High", text(phone, R.id.app_perm_risk));

        // A permission the data file does not know: unknown risk, default text, last.
        int notes = group(lv, "Notes");
        // Index 3 for Notes is the settings row, then VIBRATE and WAKE_LOCK, then the unknown
        // permission, which sorts last.
        View unknown = adapter.getChildView(notes, 3, false, null, lv);
        assertEquals("SYNC_NOTES", text(unknown, R.id.app_perm_description));
        assertEquals("Unknown", text(unknown, R.id.app_perm_risk));
        assertEquals(context.getString(R.string.app_checkup_default_desc),
                text(unknown, R.id.app_perm_detailed_description));
    }

    // The settings row opens the app's App-info page, the first time after three screens.
    @Test
    public void settingsRowOpensAppInfoAfterTutorialOnce() {
        skipFirstRunTour();
        AppListActivity activity = start();
        ExpandableListView lv = list(activity, R.id.lvExp);
        int g = group(lv, "Snap Cam");
        lv.expandGroup(g);
        View settingsRow = lv.getExpandableListAdapter().getChildView(g, 0, false, null, lv);
        // The first click shows a three-screen tutorial instead of opening App info directly.
        settingsRow.findViewById(R.id.app_settings_btn).performClick();

        String[] titles = context.getResources().getStringArray(R.array.app_list_settings_tutorial_titles);
        for (int screen = 0; screen < 3; screen++) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            idle();
            assertTrue(dialog.isShowing());
            View title = dialog.findViewById(R.id.app_list_tutorial_title);
            // The first two screens show their title in the custom layout, the third in the
            // dialog's own alert title.
            CharSequence shown = screen < 2 ? ((TextView) title).getText() : ((TextView) dialog.findViewById(
                    android.support.v7.appcompat.R.id.alertTitle)).getText();
            assertEquals(titles[screen], shown.toString());
            // Nothing may be started while the tutorial is still open.
            assertNull(shadowOf(activity).getNextStartedActivity());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // App info opens only after the third positive button.
        assertAppInfo(shadowOf(activity).getNextStartedActivity(), "com.example.camera");

        Dialog last = ShadowDialog.getLatestDialog();
        settingsRow.findViewById(R.id.app_settings_btn).performClick();
        // Comparing the latest dialog by identity proves that no new dialog was created by the
        // second click.
        assertEquals(last, ShadowDialog.getLatestDialog()); // no tutorial the second time
        assertAppInfo(shadowOf(activity).getNextStartedActivity(), "com.example.camera");
    }

    private static void assertAppInfo(Intent intent, String pkg) {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + pkg, intent.getDataString());
        // FLAG_ACTIVITY_NEW_TASK must be set in the flags; other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static void tapTooltip(AppListActivity activity) {
        ((View) activity.getWindow().getDecorView().findViewById(R.id.appcheckup_tooltip_title).getParent())
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps 1 to 3 by their tooltips, step 4 by opening the first app, which leads to step 5. */
    private void tourToStep5(AppListActivity activity, ExpandableListView lv, String[] titles) {
        // Tooltips 1 to 3 advance by tapping; tooltip 4 waits for a tap on the list itself.
        for (int step = 0; step < 3; step++) {
            assertEquals(titles[step], visibleTooltipTitle(activity));
            tapTooltip(activity);
        }
        assertEquals(titles[3], visibleTooltipTitle(activity));
        // Flat position 0 is the first group, so this expands group 0, and that advances the tour.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        idle();
        assertTrue(lv.isGroupExpanded(0));
        assertEquals(titles[4], visibleTooltipTitle(activity));
    }

    // The first-run tour goes through all seven steps; the menu replays it.
    @Test
    public void tourRunsOnFirstStartAndReplaysFromMenu() {
        // There is no skipFirstRunTour here, so the stored flag is missing and the tour starts.
        AppListActivity activity = start();
        ExpandableListView lv = list(activity, R.id.lvExp);
        String[] titles = context.getResources().getStringArray(R.array.app_list_tutorial_titles);
        // The default true means this passes only if the activity itself stored false on its first
        // start.
        assertFalse(context.getSharedPreferences("TrackOFF AppCheckup", Context.MODE_PRIVATE)
                .getBoolean("FirstTimeInAppCheckup", true));
        tourToStep5(activity, lv, titles);
        tapTooltip(activity);
        assertEquals(titles[5], visibleTooltipTitle(activity));
        tapTooltip(activity);
        assertEquals(titles[6], visibleTooltipTitle(activity));
        tapTooltip(activity);
        // After the seventh tooltip no tooltip title remains on screen.
        assertNull(visibleTooltipTitle(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.app_list_info));
        idle();
        // The replay collapses group 0 first, so the step-4 click in tourToStep5 expands it again.
        assertFalse(lv.isGroupExpanded(0));
        tourToStep5(activity, lv, titles);
    }

    // A search intent, later with the app list or at launch without it, leaves the list shown.
    @Test
    public void searchIntentsKeepTheListShown() {
        skipFirstRunTour();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Notes");
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class,
                new Intent(ACTION)).setup();
        // Copies the search intent before adding the "list" extra, so the later launch uses the
        // intent without it.
        controller.newIntent(new Intent(search).putStringArrayListExtra("list", new ArrayList<>(List.of("Notes"))));
        // This path launches a fresh activity with the search intent and no list extra.
        AppListActivity launched = Robolectric.buildActivity(AppListActivity.class, search).setup().get();
        idle();
        // The query "Notes" does not narrow the list: all four apps stay shown.
        assertEquals(List.of("Chrome 3", "dialer 32", "Notes 2", "Snap Cam 63"), mine(rows(list(launched, R.id.lvExp))));
    }

    // The two help dialogs from the menu.
    @Test
    public void helpDialogsFromMenu() {
        skipFirstRunTour();
        AppListActivity activity = start();
        String[] titles = context.getResources().getStringArray(R.array.app_list_settings_tutorial_titles);
        // The menu items, the screenshots and the first two settings-tutorial titles are matched
        // by index.
        int[] items = {R.id.show_cache_tutorial, R.id.show_permissions_tutorial};
        int[] images = {R.drawable.app_list_tutorial_storage, R.drawable.app_list_tutorial_perm};
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            idle();
            assertEquals(titles[i], ((TextView) dialog.findViewById(R.id.app_list_tutorial_title)).getText().toString());
            assertEquals(images[i], shadowOf(((ImageView) dialog.findViewById(R.id.app_list_tutorial_screenshot))
                    .getDrawable()).getCreatedFromResId());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The positive button dismisses each help dialog.
            assertFalse(dialog.isShowing());
        }
    }
}
