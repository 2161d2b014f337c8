// Stand-in for ics-openvpn's OpenVpnApi (not served; the device's VPN is not rebuilt): startVpn starts the
// core.OpenVPNService stand-in with the inline profile.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {

    public static void startVpn(Context context, String inlineConfig, String userName, String pw) throws RemoteException {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, inlineConfig);
        context.startService(intent);
    }
}
