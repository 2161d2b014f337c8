package trackoff.privacy.application.totalcontrol.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Lists the apps installed on the device, system apps included; callers sort them by their flags.
 */
public class DeviceAppGetter {
    public static List<ApplicationInfo> getAllApps(Context context) {
        return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    }
}
