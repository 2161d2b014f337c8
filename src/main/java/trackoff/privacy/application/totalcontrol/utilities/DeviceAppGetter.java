package trackoff.privacy.application.totalcontrol.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Iterator;
import java.util.List;

/**
 * Lists the apps installed on the device, system apps included (callers sort them by their flags),
 * but not this app, which the services never block.
 */
public class DeviceAppGetter {
    public static List<ApplicationInfo> getAllApps(Context context) {
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (Iterator<ApplicationInfo> it = apps.iterator(); it.hasNext(); )
            if (it.next().packageName.equals(context.getPackageName()))
                it.remove();
        return apps;
    }
}
