// Stand-in for the Grant library's PermissionsManager (not served): asks Android for the permissions not yet granted
// and calls each waiting action once the activity hands the result to notifyPermissionsChange.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PermissionsManager {
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;
    private final Map<PermissionsResultAction, Set<String>> waiting = new HashMap<>();

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public synchronized void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions,
                                                                    PermissionsResultAction action) {
        Set<String> missing = new HashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        waiting.put(action, missing);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] grantResults) {
        List<PermissionsResultAction> done = new ArrayList<>();
        for (Map.Entry<PermissionsResultAction, Set<String>> entry : waiting.entrySet()) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                if (!entry.getValue().contains(permissions[i])) {
                    continue;
                }
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    entry.getKey().onDenied(permissions[i]);
                    done.add(entry.getKey());
                    break;
                }
                entry.getValue().remove(permissions[i]);
            }
            if (entry.getValue().isEmpty()) {
                entry.getKey().onGranted();
                done.add(entry.getKey());
            }
        }
        for (PermissionsResultAction action : done) {
            waiting.remove(action);
        }
    }
}
