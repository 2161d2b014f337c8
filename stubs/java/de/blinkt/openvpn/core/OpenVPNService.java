// Stand-in for ics-openvpn's OpenVPNService (not served; no tunnel is built): a plain service of this app that
// runs while the VPN is up, from OpenVpnApi.startVpn until DisconnectVPNActivity stops it.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {

    /** The inline .ovpn profile the service was started with. */
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.INLINE_CONFIG";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
