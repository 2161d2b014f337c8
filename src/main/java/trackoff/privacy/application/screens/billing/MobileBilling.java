/*
 * Holds a ServiceConnection for the in-app billing service and the interface it yields. The
 * constructor only builds the connection. getBillingService returns null until the system calls
 * onServiceConnected through that connection, and null again after onServiceDisconnected.
 */
package trackoff.privacy.application.screens.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import trackoff.android.vending.billing.IInAppBillingService;

public class MobileBilling
{
    private IInAppBillingService billingService = null;

    private ServiceConnection serviceConnection = null;

    public MobileBilling()
    {
        initBillingService();
    }

    /**
     * Every product name, known or not, yields 365. A null name throws NullPointerException from
     * the string switch.
     */
    public int getSubLength(String product)
    {

        switch(product){
            case("free_trial_sub_test2"):
                return 365;
            case("one_year_sub_test2"):
                return 365;
            default:
                return 365;
        }

    }

    private void initBillingService()
    {
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                billingService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // asInterface wraps the raw binder in the typed Stub proxy that getBillingService
                // hands to callers.
                billingService = IInAppBillingService.Stub.asInterface(service);
            }
        };
    }

    public IInAppBillingService getBillingService()
    {
        return billingService;
    }

    public ServiceConnection getServiceConnection()
    {
        return serviceConnection;
    }
}
