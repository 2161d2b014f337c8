/*
 * Builds the data behind the app list. It loads permission descriptions from the permissions.xml
 * asset, scans installed packages, and keeps every non-system app plus a fixed set of system ones.
 * For each kept app it records the granted permissions and their summed risk weight.
 * listDataHeader holds one AppListItem per app, and listDataChild maps the app label to its rows,
 * the package-name row first. init must run before any getter and rebuilds everything in a fixed
 * order: descriptions before packages, because formatPermission looks them up, then the app sort,
 * then the permission sort. refresh repeats init with the activity and type stored from the
 * previous call.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AppPermissionsManager {

    private List<AppListItem> listDataHeader;
    /**
     * Keyed by the application label. If two apps share a label, only the last one's list stays in
     * the map, while both keep a header.
     */
    private HashMap<String, List<AppListPermissionItem>> listDataChild;
    private PackageManager pm;

    private Activity mActivity;
    /**
     * Maps a short permission name, the part from its first upper-case letter on, to the described
     * item built from permissions.xml.
     */
    private HashMap<String, AppListPermissionItem> permissionDescriptions;
    private String listType;

    // returns an arraylist of app names from the data created here
    public ArrayList<String> getAppNameArrayList() {
        ArrayList<String> list = new ArrayList<String>();
        for (AppListItem item : listDataHeader) {
            list.add(item.getTitle());
        }
        return list;
    }

    /**
     * Depends on an earlier init, because it reuses the activity and type saved there.
     */
    public void refresh() {
        init(mActivity, listType);
    }

    // Initializes the AppPermissionsManager with the needed data.
    public void init(Activity activity, String _type) {
        mActivity = activity;
        listType = _type;
        pm = activity.getPackageManager();
        // The map is rebuilt on every init, so a refresh re-reads the asset file.
        permissionDescriptions = new HashMap<>();
        setupDescriptions();
        fetchPackages();
        sortBy(_type);
        sortPermissions();
    }

    public List<AppListItem> getListDataHeader() {
        return listDataHeader;
    }

    public HashMap<String, List<AppListPermissionItem>> getListDataChild() {
        return listDataChild;
    }

    public HashMap<String, AppListPermissionItem> getPermissionDescriptions() {
        return permissionDescriptions;
    }

    public List<AppListPermissionItem> getPermissionItems(String title) {
        return listDataChild.get(title);
    }

    private AppListPermissionItem formatPermission(String permission) {
        int i = 0;
        // Skips to the first upper-case character, so "android.permission.CAMERA" becomes
        // "CAMERA". A name with no upper-case letter falls back to "title out of bounds".
        while (!Character.isUpperCase(permission.charAt(i))) {
            ++i;
            if (i >= permission.length()) {
                break;
            }
        }
        String title = i >= permission.length() ? "title out of bounds" : permission.substring(i);
        AppListPermissionItem match = permissionDescriptions.get(title);
        if (match != null) {
            // Matches are shared instances from the map, so several apps' lists point to the same
            // item object.
            return match;
        }
        // An unknown permission gets a new item with null risk, "" color and weight 0, so it adds
        // nothing to the app's weight.
        return new AppListPermissionItem(title, null, "", "");
    }


    private void fetchPackages() {
        listDataHeader = new ArrayList<AppListItem>();
        listDataChild = new HashMap<String, List<AppListPermissionItem>>();

        List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for(ApplicationInfo info : applications) {
            // Non-system apps are always kept. System apps are kept only when checkAppForInclude
            // allows their package name.
            if((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                inputApp(info);
            } else if(checkAppForInclude(info.packageName)) {
                inputApp(info);
            }
        }
    }


    // Sets up AppPermissionsManagers data
    @SuppressLint("WrongConstant")
    private void inputApp(ApplicationInfo info) {
        // used to remove unwanted permissions from the actual app's permission list
        try {
            PackageInfo packageInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;

            List<AppListPermissionItem> appPermissions = new ArrayList<AppListPermissionItem>();

            int weight = 0;
            // requestedPermissions is null when an app requests nothing. That app gets only its
            // package-name row and weight 0.
            if(permissions != null) {
                // first entry of appPermissions holds the package name; the granted ones follow
                appPermissions.add(new AppListPermissionItem(info.packageName, ""));

                for (int i = 0; i < permissions.length; ++i) {
                    // Only granted permissions count. Example: two granted permissions weighted 20
                    // and 45 give the app 65, which AppListItem shows in its red band.
                    int permissionState = pm.checkPermission(permissions[i], info.packageName);
                    // if the permission is granted, else don't add it
                    if(permissionState == PackageManager.PERMISSION_GRANTED) {
                        AppListPermissionItem permissionItem = formatPermission(permissions[i]);
                        appPermissions.add(permissionItem);
                        weight += permissionItem.getWeight();
                    }
                }

            listDataChild.put(pm.getApplicationLabel(info).toString(), appPermissions);
            } else {
                appPermissions.add(new AppListPermissionItem(info.packageName, ""));
                listDataChild.put(pm.getApplicationLabel(info).toString(), appPermissions);
            }
            // add the data to the object
            listDataHeader.add(new AppListItem(pm.getApplicationIcon(info.packageName),
                    pm.getApplicationLabel(info).toString(), weight));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be looked up, the exception is logged and the scan goes on. An
            // exception at the icon lookup comes after the child list was stored, so that app then
            // has children but no header.
            e.printStackTrace();
        }

    }


    private boolean checkAppForInclude(String packageName) {
        // System packages pass only by exact name within these two prefixes. Any other prefix is
        // excluded.
        if(packageName.startsWith("com.google.android")) {
            return packageName.equals("com.google.android.youtube") ||
                    packageName.equals("com.google.android.googlequicksearchbox") ||
                    packageName.equals("com.google.android.gm") ||
                    packageName.equals("com.google.android.apps.maps") ||
                    packageName.equals("com.google.android.apps.docs") ||
                    packageName.equals("com.google.android.videos") ||
                    packageName.equals("com.google.android.music") ||
                    packageName.equals("com.google.android.talk") ||
                    packageName.equals("com.google.android.apps.photos") ||
                    packageName.equals("com.google.android.apps.docs.editors.docs") ||
                    packageName.equals("com.google.android.calendar") ||
                    packageName.equals("com.google.android.gsf") ||
                    packageName.equals("com.google.android.play.games") ||
                    packageName.equals("com.google.android.voicesearch") ||
                    packageName.equals("com.google.android.apps.walletnfcrel");
        }
        else if(packageName.startsWith("com.android")) {
            return packageName.equals("com.android.providers.calendar") ||
                    packageName.equals("com.android.chrome") ||
                    packageName.equals("com.android.browser") ||
                    packageName.equals("com.android.gallery");
        }
        return false;
    }

    // sorts the app list by name or by permission weight
    public void sortBy(String sortStyle) {
        // Only exactly "Alphabetical" sorts by name, ignoring case. Every other value sorts by
        // descending weight, and Collections.sort is stable, so equal weights keep the package
        // manager's order.
        if(sortStyle.equals("Alphabetical")) {
            Collections.sort(listDataHeader, AppListItem.AppListItemNameComparator);
        } else {
            Collections.sort(listDataHeader, AppListItem.AppListItemPermissionsComparator);
        }
    }

    // sets up the AppListPermissionItem's details for each permission in the app
    // the data is stored in the file permissions.xml
    private void setupDescriptions() {
        List<AppListPermissionItem> descriptions = null;
        try {
            InputStream is = mActivity.getAssets().open("permissions.xml");
            XMLPullParserHandler parser = new XMLPullParserHandler();
            descriptions = parser.parse(is);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each parsed entry is rebuilt through the full constructor so that its color and weight
        // come from its risk. The risk string must exactly match a PermissionRisk constant, or
        // valueOf throws IllegalArgumentException.
        for (AppListPermissionItem descriptor: descriptions) {
            permissionDescriptions.put(descriptor.getTitle(), new AppListPermissionItem(descriptor.getTitle(),
                    Enum.valueOf(PermissionRisk.class, descriptor.getRisk()),
                    descriptor.getDesc(), descriptor.getDetailed_desc()));
        }
    }

    // Sorts the permissions in each app by risk weight
    public void sortPermissions() {
        HashMap<String, List<AppListPermissionItem>> childLists = getListDataChild();
        Set<String> keys = childLists.keySet();

        for(String key : keys) {
            // Sorts each app's stored list in place. Because the fragment receives these same
            // lists, it sees the same order.
            Collections.sort(childLists.get(key));
        }
    }

    public void AppPermissionsManager() {

    }
}
