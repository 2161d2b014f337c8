/*
 * Tests the dashboard once an activation is stored. It covers the module tiles and their on/off
 * badges, quick search, the menu's EULA and contact-support flow, and the VPN switch. Each test
 * calls launch after setUp, and AppHost stands in for the process: running services, connectivity
 * and queued services. Badge and switch state are re-read on resume, so several tests pause,
 * change AppHost's running set and resume.
 */
package trackoff.privacy.application.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import trackoff.privacy.application.AppHost;
import trackoff.privacy.application.R;

/** The dashboard behind the gate: an activation is stored and its licence check is still on its way. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private ActivityController<HomeScreen> controller;
    private HomeScreen home;

    @Before
    public void setUp() throws Exception {
        AppHost.startProcess();
        // A stored activation keeps the launcher HomeScreen on the dashboard instead of forwarding
        // to onboarding.
        AppHost.storeActivation();
    }

    private void launch() {
        controller = Robolectric.buildActivity(HomeScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        home = controller.get();
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void sixTilesShowTheirNamesAndBadgesAndOpenTheirModules() {
        // Only the VPN and Blackout services are marked running, so those tiles show on, Protect
        // Mode shows off, and tiles without a badge entry show none.
        AppHost.setRunning(OpenVPNService.class.getName(),
                "trackoff.privacy.application.blackoutMode.services.BlackoutModeService");
        launch();
        GridView grid = home.findViewById(R.id.gridView_dashboard);
        int[] names = {R.string.browser_name, R.string.vpn_name, R.string.app_checkup_name,
                R.string.id_theft_name, R.string.protect_mode_name, R.string.blackout_mode_name};
        String on = home.getString(R.string.dashboard_module_state_on);
        String off = home.getString(R.string.dashboard_module_state_off);
        String[] badges = {null, on, null, null, off, on};
        String[] actions = {"Browser_BrowserActivity", "VPN_VPNActivity", "AppCheckup_AppListActivity",
                "TheftDetection_Home", "TotalControl_Home", "BlackoutMode_Home"};
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            View tile = grid.getChildAt(i);
            assertEquals(home.getString(names[i]), text(tile.findViewById(R.id.textview_module_name)));
            View badge = tile.findViewById(R.id.textView_module_state);
            assertEquals(badges[i] != null, badge.isShown());
            if (badges[i] != null) {
                assertEquals(badges[i], text(badge));
            }
            // Each tile must start the action built from the shared prefix and its suffix, and
            // that action must resolve to an activity.
            grid.performItemClick(tile, i, 0);
            Intent module = shadowOf(home).getNextStartedActivity();
            assertEquals("android.intent.action.TrackOFF_SDK_" + actions[i], module.getAction());
            assertNotNull(home.getPackageManager().resolveActivity(module, 0));
        }
        // After the running set changes to Protect Mode alone, resuming and idling must swap the
        // two badges.
        controller.pause();
        AppHost.setRunning("trackoff.privacy.application.totalcontrol.services.ProtectModeService");
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(on, text(grid.getChildAt(4).findViewById(R.id.textView_module_state)));
        assertEquals(off, text(grid.getChildAt(5).findViewById(R.id.textView_module_state)));
    }

    @Test
    public void theVpnTileOfflineShowsItsDialog() {
        launch();
        // Connectivity is dropped after launch, so only the tile tap sees it.
        AppHost.goOffline();
        GridView grid = home.findViewById(R.id.gridView_dashboard);
        // The VPN tile then shows the no-internet dialog and starts nothing.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(home.getString(R.string.vpn_button_no_internet_msg),
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void quickSearchOpensTheBrowserWithTheTextAndRefusesEmptyText() {
        launch();
        AutoCompleteTextView search = home.findViewById(R.id.textView_url_input);
        // With empty text the Go action only shows a toast.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(home.getString(R.string.dashboard_quick_search_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        search.setText("  private search ");
        // Surrounding spaces are trimmed before the text goes out as the quickSearch extra, and
        // the field is cleared afterwards.
        search.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.TrackOFF_SDK_Browser_BrowserActivity", browser.getAction());
        assertEquals("private search", browser.getStringExtra("quickSearch"));
        assertEquals("", search.getText().toString());
    }

    @Test
    public void menuOpensTheEulaAndContactSupportSendsTheMessage() {
        launch();
        // The EULA opens in the in-app browser through its "eula" extra.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.dashboard_eula));
        Intent eula = shadowOf(home).getNextStartedActivity();
        assertEquals("android.intent.action.TrackOFF_SDK_Browser_BrowserActivity", eula.getAction());
        assertEquals(home.getString(R.string.trackoff_eula), eula.getStringExtra("eula"));

        home.onOptionsItemSelected(new RoboMenuItem(R.id.dashboard_contact_support));
        Intent support = shadowOf(home).getNextStartedActivity();
        ContactSupport contact = Robolectric.buildActivity(ContactSupport.class, support).setup().get();
        EditText message = contact.findViewById(R.id.contact_support_message);
        // A message of spaces only is refused with a toast and nothing is sent.
        message.setText("   ");
        contact.findViewById(R.id.contact_support_send).performClick();
        assertEquals(contact.getString(R.string.contact_support_empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(contact).getNextStartedActivity());

        ComponentName mailApp = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        // A mailto handler is registered so that sending has an activity to resolve to.
        shadowOf(contact.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(contact.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        ((Spinner) contact.findViewById(R.id.contact_support_categories)).setSelection(2);
        message.setText("The VPN will not start");
        contact.findViewById(R.id.contact_support_send).performClick();
        // The mail intent is carried wrapped in EXTRA_INTENT of the started intent.
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String category = contact.getResources().getStringArray(R.array.support_categories)[2];
        // The subject ends with the chosen category after a closing bracket.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("] " + category));
        Spanned body = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body.toString().contains("The VPN will not start"));
        // No bold span may cover the position of "148" in the body.
        int version = body.toString().indexOf("148");
        for (StyleSpan bold : body.getSpans(0, body.length(), StyleSpan.class)) {
            assertFalse("only the labels are bold", body.getSpanStart(bold) <= version && version < body.getSpanEnd(bold));
        }
    }

    @Test
    public void theVpnSwitchStartsTheTunnelToTheLastLocationAndStopsIt() throws Exception {
        launch();
        SwitchCompat vpnSwitch = home.findViewById(R.id.toggleButton_vpn);
        // Without the stored authorization the switch is turned back off with the authorize toast.
        vpnSwitch.setChecked(true);
        assertEquals(home.getString(R.string.dashboard_vpn_authorize), ShadowToast.getTextOfLatestToast());
        assertFalse(vpnSwitch.isChecked());

        // Authorization and a chosen location with its IP are stored where the switch reads them.
        home.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).edit().putBoolean("VPNAuthorized", true)
                .putString("SelectedVPNLocation", "Tokyo").putString("SelectedVPNLocationIP", "203.0.113.30").commit();
        vpnSwitch.setChecked(true);
        // The tunnel service is started asynchronously, so the test polls until it is queued.
        AppHost.waitFor(() -> shadowOf(home).peekNextStartedService() != null);
        Intent tunnel = AppHost.runServices();
        // The trailing space in the match keeps it to the whole address on the config's remote
        // line.
        assertTrue(tunnel.getStringExtra(OpenVPNService.EXTRA_CONFIG).contains("remote 203.0.113.30 "));
        // The profile is also written under the files directory, and the location is kept as
        // LastLocation.
        File profile = new File(home.getFilesDir(), "TrackOFF/TrackOFF.ovpn");
        assertTrue(new String(Files.readAllBytes(profile.toPath())).contains("203.0.113.30"));
        assertEquals("Tokyo", home.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).getString("LastLocation", ""));
        assertTrue(vpnSwitch.isChecked());
        assertEquals(home.getString(R.string.dashboard_vpn_status), text(home.findViewById(R.id.textView_vpn_status)));

        // Switching off starts DisconnectVPNActivity for a result.
        vpnSwitch.setChecked(false);
        Intent disconnect = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DisconnectVPNActivity.class.getName(), disconnect.getComponent().getClassName());
    }

    @Test
    public void theVpnServersRefusalsShowAsTheCodeMapsThem() throws Exception {
        // authorized before any location was chosen, then a location that the server no longer serves
        String[][] cases = {{"", "", "vpn_authenticate_missing_params"}, {"Oslo", "192.0.2.99", "vpn_authenticate_cert_error"}};
        for (String[] c : cases) {
            // Each case relaunches so that it starts from a fresh screen.
            launch();
            home.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).edit().putBoolean("VPNAuthorized", true)
                    .putString("SelectedVPNLocation", c[0]).putString("SelectedVPNLocationIP", c[1]).commit();
            ((SwitchCompat) home.findViewById(R.id.toggleButton_vpn)).setChecked(true);
            String message = home.getString(home.getResources().getIdentifier(c[2], "string", home.getPackageName()));
            AppHost.waitFor(() -> ShadowToast.showedToast(message));
            // A refused request starts no service.
            assertEquals(null, shadowOf(home).peekNextStartedService());
        }
    }

    @Test
    public void aRefusedStartTurnsTheSwitchBackOff() throws Exception {
        launch();
        home.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).edit().putBoolean("VPNAuthorized", true)
                .putString("SelectedVPNLocation", "Oslo").putString("SelectedVPNLocationIP", "192.0.2.99").commit();
        SwitchCompat vpnSwitch = home.findViewById(R.id.toggleButton_vpn);
        vpnSwitch.setChecked(true);
        // The error toast arrives asynchronously, and the switch must already be back off.
        AppHost.waitFor(() -> home.getString(R.string.dashboard_vpn_err_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(vpnSwitch.isChecked());
    }

    @Test
    public void theVpnSwitchFollowsTheTunnelOnReturn() {
        launch();
        SwitchCompat vpnSwitch = home.findViewById(R.id.toggleButton_vpn);
        controller.pause();
        // On resume the switch follows whether OpenVPNService runs.
        AppHost.setRunning(OpenVPNService.class.getName());
        controller.resume();
        assertTrue(vpnSwitch.isChecked());
        assertEquals(home.getString(R.string.dashboard_vpn_status), text(home.findViewById(R.id.textView_vpn_status)));
        controller.pause();
        // With no arguments nothing runs, so the switch goes off.
        AppHost.setRunning();
        controller.resume();
        assertFalse(vpnSwitch.isChecked());
    }
}
