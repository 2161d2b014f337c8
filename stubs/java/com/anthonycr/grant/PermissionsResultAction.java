// Stand-in for the Grant library's PermissionsResultAction (not served): what runs when the asked permissions are
// granted, or when one of them is denied.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
