/*
 * Exercises VPNActivity as started by its action string: authorising, choosing a location,
 * connecting, reopening while connected, disconnecting, keeping the chosen location, and the
 * tooltip tour. Every test starts after setUp's AppHost calls, and open() waits until the spinner
 * holds its three locations. Tests that call returningUser() write FirstTimeInVPN as false; the
 * tour test does not, and it sees the tour. Services the screen starts are run with
 * AppHost.runServices(), and a second VPNActivity built later shows the state the first one left.
 */
package trackoff.wxy.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import trackoff.privacy.application.AppHost;

/** The VPN screen as the dashboard's VPN tile opens it, with an activation stored. */
@RunWith(RobolectricTestRunner.class)
public class VPNActivityTest {

    /**
     * The intent carries only this action; buildActivity supplies the class.
     */
    private static final String ACTION = "android.intent.action.TrackOFF_SDK_VPN_VPNActivity";

    @Before
    public void setUp() throws Exception {
        AppHost.startProcess();
        AppHost.storeActivation();
    }

    /**
     * Writes FirstTimeInVPN as false and VPNAuthorized as given into the preferences file the
     * screen reads. commit() finishes before open() builds the screen.
     */
    private static void returningUser(boolean authorized) {
        AppHost.app().getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).edit()
                .putBoolean("FirstTimeInVPN", false).putBoolean("VPNAuthorized", authorized).commit();
    }

    /**
     * The spinner's count is awaited rather than read at once, and open() returns only once
     * exactly three locations are listed.
     */
    private static VPNActivity open() throws InterruptedException {
        VPNActivity vpn = Robolectric.buildActivity(VPNActivity.class, new Intent(ACTION)).setup().get();
        Spinner locations = vpn.findViewById(R.id.vpn_location_list);
        AppHost.waitFor(() -> locations.getCount() == 3);
        return vpn;
    }

    private static String status(Activity vpn) {
        return ((TextView) vpn.findViewById(R.id.is_connected_text)).getText().toString();
    }

    private static boolean shown(Activity vpn, int id) {
        return vpn.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The tooltip's title the tour shows now. */
    private static String tour(Activity vpn) {
        // Searched from the decor view so tooltips added there are found. Returns null when the
        // title is missing or not on screen.
        TextView title = vpn.getWindow().getDecorView().findViewById(R.id.vpn_tooltip_title);
        return title == null || !title.isShown() ? null : title.getText().toString();
    }

    /**
     * The click goes to the title's parent, the view holding the tooltip, not to the title itself.
     */
    private static void tapTooltip(Activity vpn) {
        ((View) vpn.getWindow().getDecorView().findViewById(R.id.vpn_tooltip_title).getParent()).performClick();
    }

    @Test
    public void authorizeConnectToTheChosenLocationAndDisconnect() throws Exception {
        // With VPNAuthorized false, the status first reads not authorised.
        returningUser(false);
        VPNActivity vpn = open();
        Spinner locations = vpn.findViewById(R.id.vpn_location_list);
        assertEquals(Arrays.asList("Amsterdam", "New York", "Tokyo"),
                Arrays.asList(locations.getItemAtPosition(0), locations.getItemAtPosition(1), locations.getItemAtPosition(2)));
        assertEquals(vpn.getString(R.string.vpn_not_authorized), status(vpn));

        // Authorising stores VPNAuthorized true and shows the connect button. The service it
        // starts is awaited and run before connecting.
        vpn.findViewById(R.id.authorizeVPN).performClick();
        assertTrue(vpn.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).getBoolean("VPNAuthorized", false));
        assertTrue(shown(vpn, R.id.connectToVPN));
        AppHost.waitFor(() -> shadowOf(vpn).peekNextStartedService() != null);
        AppHost.runServices();

        // Index 2 is Tokyo in the Amsterdam, New York, Tokyo order; false skips the selection
        // animation.
        locations.setSelection(2, false);
        vpn.findViewById(R.id.connectToVPN).performClick();
        assertEquals(vpn.getString(R.string.vpn_connecting), status(vpn));
        AppHost.waitFor(() -> shadowOf(vpn).peekNextStartedService() != null);
        // runServices returns the intent the tunnel service received. The trailing space in the
        // match keeps a longer address that merely starts with the same digits from passing.
        Intent tunnel = AppHost.runServices();
        assertTrue(tunnel.getStringExtra(OpenVPNService.EXTRA_CONFIG).contains("remote 203.0.113.30 "));

        // back on the VPN screen while the tunnel runs
        ActivityController<VPNActivity> again = Robolectric.buildActivity(VPNActivity.class, new Intent(ACTION)).setup();
        // A fresh activity instance, built while the tunnel runs, reads connected and Tokyo.
        VPNActivity connected = again.get();
        assertEquals(connected.getString(R.string.vpn_connected), status(connected));
        assertEquals("Tokyo", ((TextView) connected.findViewById(R.id.vpn_location_text)).getText().toString());

        connected.findViewById(R.id.disconnectFromVPN).performClick();
        // Disconnect starts DisconnectVPNActivity for a result. That activity is run with the same
        // intent, and receiveResult hands its result code and data back to the VPN screen. After
        // that the screen shows not connected and offers connect again.
        ShadowActivity.IntentForResult disconnect = shadowOf(connected).getNextStartedActivityForResult();
        Activity stopper = Robolectric.buildActivity(DisconnectVPNActivity.class, disconnect.intent).setup().get();
        AppHost.runServices();
        assertFalse(AppHost.vpnRunning());
        shadowOf(connected).receiveResult(disconnect.intent, shadowOf(stopper).getResultCode(), shadowOf(stopper).getResultIntent());
        assertEquals(connected.getString(R.string.vpn_not_connected), status(connected));
        assertTrue(shown(connected, R.id.connectToVPN));
    }

    @Test
    public void theChosenLocationIsSelectedAgainOnReturn() throws Exception {
        returningUser(true);
        // LocationIndex 1, stored before the screen opens, is expected to select New York, and
        // opening must leave the stored index at 1.
        AppHost.app().getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).edit().putInt("LocationIndex", 1).commit();
        VPNActivity vpn = open();
        AppHost.waitFor(() -> true);
        assertEquals("New York", ((Spinner) vpn.findViewById(R.id.vpn_location_list)).getSelectedItem());
        assertEquals(1, vpn.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).getInt("LocationIndex", -1));
    }

    @Test
    public void theTourLeadsThroughAuthorizeChooseConnectAndDisconnect() throws Exception {
        VPNActivity vpn = open();
        // Tour steps are compared by index into vpn_tutorial_titles. The expected sequence is 0 on
        // opening, 3 after tapping the first tooltip, 4 after authorising, 5 after choosing a
        // location, none while connecting, 6 on a later visit while connected, and 0 again from
        // the info menu item.
        List<String> titles = Arrays.asList(vpn.getResources().getStringArray(R.array.vpn_tutorial_titles));
        assertEquals(titles.get(0), tour(vpn));
        tapTooltip(vpn);
        AppHost.waitFor(() -> titles.get(3).equals(tour(vpn)));

        vpn.findViewById(R.id.authorizeVPN).performClick();
        AppHost.waitFor(() -> titles.get(4).equals(tour(vpn)));
        ((Spinner) vpn.findViewById(R.id.vpn_location_list)).setSelection(1, false);
        AppHost.waitFor(() -> titles.get(5).equals(tour(vpn)));
        vpn.findViewById(R.id.connectToVPN).performClick();
        assertEquals(null, tour(vpn));
        AppHost.waitFor(() -> shadowOf(vpn).peekNextStartedService() != null);
        AppHost.runServices();

        VPNActivity connected = Robolectric.buildActivity(VPNActivity.class, new Intent(ACTION)).setup().get();
        AppHost.waitFor(() -> titles.get(6).equals(tour(connected)));
        // By the connected visit FirstTimeInVPN has been written false, and tapping the step-6
        // tooltip closes the tour.
        assertFalse(connected.getSharedPreferences("TrackOFF VPN", Context.MODE_PRIVATE).getBoolean("FirstTimeInVPN", true));
        tapTooltip(connected);
        assertEquals(null, tour(connected));

        connected.onOptionsItemSelected(new RoboMenuItem(R.id.vpn_info));
        AppHost.waitFor(() -> titles.get(0).equals(tour(connected)));
    }
}
