// Stand-in for ics-openvpn's DisconnectVPNActivity (not served): stops the OpenVPNService stand-in and answers
// RESULT_OK with "Disconnected" = true.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

public class DisconnectVPNActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopService(new Intent(this, OpenVPNService.class));
        setResult(RESULT_OK, new Intent().putExtra("Disconnected", true));
        finish();
    }
}
