/*
 * Waits on a background thread until the device reports an active network that is connected or
 * connecting, asking the connectivity service again every 20 seconds, and then runs
 * VerificationManager.LicenseCheck. Each poll overwrites the manager and network passed to the
 * constructor, so only the context and verification manager affect the result.
 */
package trackoff.privacy.application.screens.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker implements Runnable
{
    private Context context;
    private ConnectivityManager cm;
    private NetworkInfo activeNetwork;
    private VerificationManager vman;

    public ConnectionChecker(Context context, ConnectivityManager cm, NetworkInfo activeNetwork, VerificationManager vman)
    {
        this.context = context;
        this.cm = cm;
        this.activeNetwork = activeNetwork;
        this.vman = vman;
    }

    @Override
    public void run()
    {
        while (true)
        {
            cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
                break;
            try
            {
                Thread.sleep(20000);
            }
            catch (InterruptedException e)
            {
                // An interrupt does not end the loop; polling resumes on the next pass.
                e.printStackTrace();
            }
        }
        vman.LicenseCheck();
    }
}
