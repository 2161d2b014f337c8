// Stand-in for ics-openvpn's VpnStatus (not served): the stand-in service keeps no log, so there is no cache to set up.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {

    public static void initLogCache(File cacheDir) {
    }
}
