// The app's own in-app billing interface (the store's billing service as this app binds it): only getPurchases.
package trackoff.android.vending.billing;

import android.os.Bundle;

interface IInAppBillingService {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);
}
