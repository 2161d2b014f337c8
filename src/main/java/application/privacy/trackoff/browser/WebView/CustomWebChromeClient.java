package application.privacy.trackoff.browser.WebView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import application.privacy.trackoff.browser.R;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;

/**
 * Forwards WebView chrome events to the CustomWebView and its BrowserController. The context must
 * be an Activity because the geolocation prompt casts it.
 */
public class CustomWebChromeClient extends WebChromeClient {


    private static final String TAG = "CustomWebChromeClient";
    private static final String[] PERMISSIONS = {android.Manifest.permission.ACCESS_FINE_LOCATION};
    private CustomWebView customWebView;
    private Context context;

//This class was handled for Web Chrome Client
    public CustomWebChromeClient(CustomWebView customWebView, Context context) {
        this.customWebView = customWebView;
        this.context = context;
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
//Override method for creating new window
        // Returning true tells WebView that the host will deliver the new window through
        // resultMsg. Windows opened without a user gesture return false and get no window.
        if (isUserGesture) {
            customWebView.getBrowserController().onCreateView(view,resultMsg);
        }
        return isUserGesture;
    }

    @Override
    public void onCloseWindow(WebView window) {
//Override method for closing window
        super.onCloseWindow(window);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
//Override method for managing web progress changes
        super.onProgressChanged(view, newProgress);
        customWebView.update(newProgress);
    }

    @Override
    public void onReceivedTitle(final WebView view, String title) {
//Override method for updating web title
        super.onReceivedTitle(view, title);
        customWebView.update(title,view.getUrl());
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, final int requestedOrientation, final CustomViewCallback callback) {
//Override method for showing custom view
        customWebView.getBrowserController().onShowCustomView(view, requestedOrientation, callback);
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, final CustomViewCallback callback) {
//Override method for showing custom view
        customWebView.getBrowserController().onShowCustomView(view, callback);
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
//Override method for hiding custom view
        customWebView.getBrowserController().onHideCustomView();
        super.onHideCustomView();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
//Override method for showing location permission popup
        Log.d("geolocation permission", "permission >>>" + origin);
        // The OS location permission is requested first, and the site prompt appears only once it
        // is granted. A denial, or the cancelable dialog dismissed without a button, refuses the
        // site.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult((Activity) context, PERMISSIONS, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                final String[] providers = new String[1];
                AlertDialog.Builder locationAlertBox = new AlertDialog.Builder(context);
                locationAlertBox.setTitle(context.getString(R.string.location_access_title));
                // Long origins are cut to 50 characters plus "..." to keep the message readable. A
                // 60-character origin shows its first 50.
                String locationOrigin = origin.length() > 50 ? origin.subSequence(0, 50) + "..." : origin;
                locationAlertBox.setMessage(locationOrigin + context.getString(R.string.message_location)).setCancelable(true)
                        .setPositiveButton(context.getString(R.string.action_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The third argument, retain, keeps the decision for this origin.
                                // Allowing is remembered, and refusing is not.
                                callback.invoke(origin, true, true);
                                // This setting lists the enabled providers separated by commas.
                                // Location settings open unless both GPS and network are enabled.
                                providers[0] = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                                if (providers[0].contains(LocationManager.GPS_PROVIDER) && providers[0].contains(LocationManager.NETWORK_PROVIDER)) {
                                    Log.i(TAG, "onClick: Provider contains HighAcuuracy");
                                } else
                                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton(context.getString(R.string.action_dont_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                callback.invoke(origin, false, false);
                            }
                        });
                AlertDialog locationDialog = locationAlertBox.create();
                locationDialog.show();
            }

            @Override
            public void onDenied(String permission) {
                Log.i(TAG, "Location Services are off! Please try again later");
                callback.invoke(origin, false, false);
            }
        });
    }
}
