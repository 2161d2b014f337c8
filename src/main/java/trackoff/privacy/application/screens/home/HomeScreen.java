package trackoff.privacy.application.screens.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.securepreferences.SecurePreferences;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;

import trackoff.privacy.application.R;
import trackoff.privacy.application.screens.utils.ConnectionChecker;
import trackoff.privacy.application.screens.utils.ExpandableGridView;
import trackoff.privacy.application.screens.utils.GridAdapter;
import trackoff.privacy.application.screens.utils.VerificationManager;
import trackoff.wxy.vpn.utils.VPNConnectionUtil;

/**
 * The main dashboard home screen for TrackOFF.
 *
 * @see GridAdapter
 * @see ExpandableGridView
 * @see DisconnectVPNActivity
 * @see Activity
 * @see OpenVPNService
 * @see VpnStatus
 */
public class HomeScreen extends AppCompatActivity {
    /**
     * Request code for DisconnectVPNActivity, passed to startActivityForResult in disconnectVPN.
     */
    private static final int DISCONNECT_REQUEST = 0;
    private static final String TAG = "HomeScreen";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    public static Context contextOfApplication;
    private VPNConnectionUtil vpnConnectionUtil;
    private static NetworkInfo activeNetwork;
    private static ConnectivityManager cm;
    private Thread licenseChecker;
    public VerificationManager vman;
    /**
     * This is static, so it survives across HomeScreen instances in the same process. The license
     * check therefore runs once per process, not on every recreation.
     */
    public static boolean initialRun = true;

    private boolean isVPNToggled = false;
    public boolean vpnAuthorized;

    GridAdapter gridAdapter;
    ExpandableGridView expandableGridView;
    Toolbar toolbar;
    TextView vpnStatus;
    String privateSearchString;
    SharedPreferences vpnPrefs;
    SwitchCompat switchCompat;
    Boolean switchCompatStatus;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    AutoCompleteTextView privateSearchInput;
    RelativeLayout vpnLoaderStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_home);
        contextOfApplication = getApplicationContext();
        vpnConnectionUtil = new VPNConnectionUtil();
        vpnPrefs = getSharedPreferences(
                "TrackOFF VPN",
                Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.toolbar_dashboard);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        //Start the license check on initial launch, not every time we return from another activity
        if (initialRun){
            initialRun = false;
            licenseChecker = startLicenseCheck(HomeScreen.this);
        }


        expandableGridView = findViewById(R.id.gridView_dashboard);
        gridAdapter = new GridAdapter(this);
        expandableGridView.setAdapter(gridAdapter);
        expandableGridView.setExpanded(true);

        //VPN Progress bar
        vpnLoaderStatus = findViewById(R.id.vpn_loader_container);
        privateSearchInput = findViewById(R.id.textView_url_input);

        //basic status for the VPN
        vpnStatus = findViewById(R.id.textView_vpn_status);

        //Hide the progress bar until we need it for the VPN
        vpnLoaderStatus.setVisibility(View.INVISIBLE);

        //Initialize the toggle button
        switchCompat = findViewById(R.id.toggleButton_vpn);
        //Set the initial status of the VPN toggle checker
        if (isVPNRunning(OpenVPNService.class)) {
            switchCompat.setChecked(true);
            vpnStatus.setText(getResources().getString(R.string.dashboard_vpn_status));
        }

        VpnStatus.initLogCache(getApplicationContext().getCacheDir());
    }
    @Override
    protected void onResume() {
        super.onResume();

        //refresh the grid view icons
        initGridView();
        // The listener is attached on every resume because onPause removes it. Switch state
        // restored by the system while paused therefore cannot start or stop the VPN.
        initVPNSwitchToggle();
        //The listener for any search the users input into the browser search bar feature
        privateSearchBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Remove the listener for the VPN toggle on the home screen
        switchCompat.setOnCheckedChangeListener(null);
    }

    /**
     * Opens the text typed into the quick search bar in the private browser
     */
    private void privateSearchBar(){
        // Empty input only shows a toast and consumes the action. Non-empty input opens the
        // browser through an implicit action with the text in the "quickSearch" extra.
        privateSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                privateSearchString = privateSearchInput.getText().toString().trim();

                if(privateSearchString.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dashboard_quick_search_toast), Toast.LENGTH_LONG).show();
                    return true;
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("quickSearch", privateSearchString);
                    intent.setAction("android.intent.action.TrackOFF_SDK_Browser_BrowserActivity");
                    startActivity(intent);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dashboard_quick_search_redirect_msg) + privateSearchString, Toast.LENGTH_LONG).show();
                }

                // Hide the keyboard and clear the input on the done/go action
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    privateSearchInput.getEditableText().clear();

                    return true;
                }

                // Other action ids still launch the search above but return false, leaving the
                // text and keyboard as they are.
                return false;
            }
        });
    }

    /**
     * Check if the user is connected to the internet
     * @return true if connected, false if not
     */
    private boolean checkIfConnectedToInternet(){
        // A network that is still connecting counts as connected. The result is also stored in the
        // static cm and activeNetwork fields.
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Startup the license check thread for this Activity
     * @param context
     * @return the connection checker thread when offline, otherwise null
     */
    private Thread startLicenseCheck(final Activity context){
        // There are three outcomes. With ActKey stored and no network, a dialog is shown and a
        // ConnectionChecker thread is started and returned. With ActKey stored and a network,
        // LicenseCheck runs on the calling thread and null is returned. Without ActKey, onboarding
        // starts and this activity finishes. An IllegalArgumentException is only logged.
        try {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            vman = new VerificationManager(context);

            //Check if actkey is set if it's not this is the user first time booting
            SecurePreferences sp = new SecurePreferences(context, "userpassword", "my_user_prefs.xml");
            // The presence of ActKey alone decides between license checking and onboarding; its
            // value is not read here.
            if (sp.contains("ActKey")) {
                if (!isConnected) {
                    connectionDialog(context);
                    final VerificationManager finalV = vman;
                    Thread licenseChecker = new Thread(new ConnectionChecker(contextOfApplication, cm, activeNetwork, finalV));
                    licenseChecker.start();
                    return licenseChecker;
                }
                vman.LicenseCheck();
            } else {
                // This is reset so that the HomeScreen shown after onboarding runs the license
                // check.
                initialRun = true;
                Intent intent = new Intent();
                intent.setAction("android.intent.action.TrackOFF_Onboarding");
                context.startActivity(intent);
                // finish() does not return from onCreate, so the rest of the view setup still runs
                // on this instance.
                context.finish();
            }
        }catch (IllegalArgumentException e){
            e.printStackTrace();
            Log.d(TAG, "Caught an error!");
        }
        return null;
    }

    /**
     * Prompt the user to check their connection, no connection to the server
     */
    private static void connectionDialog(final Activity context){
        // The OK button only dismisses the dialog. Retrying is left to the ConnectionChecker
        // thread.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.dashboard_connection_dialog_title))
                .setMessage(context.getResources().getString(R.string.dashboard_connection_dialog_message_1)
                        + context.getResources().getString(R.string.dashboard_connection_dialog_message_2))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Change the color of the status bar to match the nav bar color, for Android api 21 and greater
     */
    public static void changeStatusBarColor(Window win, Context context){
        // setStatusBarColor exists only from API 21, and the color takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            //Let the window draw the system bar backgrounds
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //Status bar
            win.setStatusBarColor(getColor(context, R.color.navbar_color));
        }
    }

    /**
     * Return the System color resource for older devices and new devices
     * @param id
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final int getColor(Context context, int id) {
        // From API 23, ContextCompat resolves the color. Below that, the deprecated call without a
        // theme is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        }
        else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Return the System drawable resource for older devices and new devices.
     * @param id
     * @return
     */
    @SuppressWarnings("deprecation")
    public static final Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getDrawable(context, id);
        }
        else {
            return context.getResources().getDrawable(id);
        }
    }


    /**
     * initializes the toggle button, allowing for the user to switch from whether the VPN is running
     */
    public void initVPNSwitchToggle() {
        startAnim();

        // The switch is disabled while a change is processed. Turning it on requires the
        // "VPNAuthorized" preference. Without it, the switch is forced back off silently and a
        // toast explains why.
        checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton v, boolean switchedOn ) {
                /*
                   Disable the VPN switch, allow the user to initialize their VPN choice.
                   After the VPN has started, enable the VPN switch again so the user may now turn off the VPN
                 */
                isVPNToggled = true;
                if (switchedOn) {
                    switchCompat.setEnabled(false);
                    vpnAuthorized = vpnPrefs.getBoolean("VPNAuthorized", false);

                    if(vpnAuthorized){
                        vpnLoaderStatus.setVisibility(View.VISIBLE);

                        vpnStatus.setText(getResources().getString(R.string.dashboard_vpn_connecting_status));

                        quickStartVpn(new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean result) {
                                Log.i(TAG, "result is returned as [" + result + "]");

                                //true if success, false if not
                                if(result) {
                                    //update new status
                                    vpnStatus.setText(getResources().getString(R.string.dashboard_vpn_status));
                                    // The checked state is reapplied with the listener detached, so
                                    // the switch's listener is not re-entered. Passing it keeps it
                                    // attached afterwards.
                                    overrideVPNSwitch(true, checkedChangeListener);
                                }else{
                                    vpnLoaderStatus.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.dashboard_vpn_err_toast), Toast.LENGTH_LONG).show();
                                    overrideVPNSwitch(false, checkedChangeListener);
                                }
                            }
                        });

                    }else{
                        overrideVPNSwitch(false, this);
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dashboard_vpn_authorize), Toast.LENGTH_LONG).show();
                    }

                    // Re-enable button
                    switchCompat.setEnabled(true);

                }else {

                    switchCompat.setEnabled(false);
                    vpnLoaderStatus.setVisibility(View.INVISIBLE);

                    //disconnect the VPN
                    stopAnim();
                    // The switch stays off whatever DisconnectVPNActivity does.
                    disconnectVPN();
                    switchCompat.setEnabled(true);
                }
            }
        };


        // This is a one-shot flag. It is cleared here so only a single resume skips the
        // running-state sync.
        if (isVPNToggled) {
            //If VPN is already toggled, don't check the running state or set a new listener.
            isVPNToggled = false;
        } else {
            //Check if the VPN's running and update the switch to match the current VPN's state
            if (isVPNRunning(OpenVPNService.class)) {
                enabledQuickVPNSwitch();

            } else {
                //Turn the VPN toggle off since we got here from returning from another activity while not in a VPN service usually
                overrideVPNSwitch(false, checkedChangeListener);
                vpnLoaderStatus.setVisibility(View.INVISIBLE);
            }
        }

        //The listener essentially
        switchCompat.setOnCheckedChangeListener(checkedChangeListener);

    }

    /**
     * This will activate the button based off of a few steps, first the system will check if the VPN was already running and
     * if it is it will update the UI
     */ private void enabledQuickVPNSwitch(){
        overrideVPNSwitch(true, checkedChangeListener);

        //Change status
        vpnStatus.setText(getResources().getString(R.string.dashboard_vpn_status));
        vpnLoaderStatus.setVisibility(View.VISIBLE);
    }

    /**
     * This will allow for us to override any other action listeners for the button
     * @param checked
     * @param listener
     */
    private void overrideVPNSwitch(boolean checked, CompoundButton.OnCheckedChangeListener listener){
        // The listener is detached before setChecked. Otherwise setting false would call
        // disconnectVPN, and setting true would run quickStartVpn again.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(checked);
        switchCompat.setOnCheckedChangeListener(listener);
        // This also re-enables the switch, so the listener's own setEnabled(true) calls are not
        // what restores it.
        switchCompat.setEnabled(true); //Always turn the button back on
    }

    /**
     * Kills the VPN
     */
    private void disconnectVPN() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, DisconnectVPNActivity.class);
        intent.setAction(DISCONNECT_VPN);
        startActivityForResult(intent, DISCONNECT_REQUEST);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        Intent intent;

        // The EULA branch falls through to super and returns its result, while contact support
        // returns true.
        if (id == R.id.dashboard_eula) {
            intent = new Intent();
            intent.setAction("android.intent.action.TrackOFF_SDK_Browser_BrowserActivity");
            intent.putExtra("eula", getResources().getString(R.string.trackoff_eula));
            startActivity(intent);
        } else if(id == R.id.dashboard_contact_support){
            Intent contactSupport = new Intent(this, ContactSupport.class);
            startActivity(contactSupport);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Check whether a service of the given class is running
     */
    private boolean isVPNRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // From API 26, getRunningServices lists only the caller's own services, so the VPN service
        // is detected only when it runs in this app.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    public void startVPN() {
        // When offline, only a dialog is shown and the VPN screen is not opened.
        if(checkIfConnectedToInternet()) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.TrackOFF_SDK_VPN_VPNActivity");
            startActivity(intent);
            Log.i(TAG, "transitioning from dashboard_home screen to vpn activity");
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dashboard_connection_dialog_title))
                    .setMessage(getString(R.string.vpn_button_no_internet_msg))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
            return;
        }
    }
    private void quickStartVpn(Response.Listener<Boolean> done) {
        // The profile path is Documents/TrackOFF/TrackOFF.ovpn on public external storage.
        File vpnCRTLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + File.separator + "TrackOFF");
        File quickProfile = new File(vpnCRTLocation + "/TrackOFF.ovpn");

        //Delete the last profile
        if (quickProfile.exists()) {
            // The previous profile is removed before a new certificate is requested. The result of
            // delete() is ignored.
            quickProfile.delete();
        }

        // If no location was chosen, both values are empty strings and are passed to requestCert
        // as they are.
        String vpnServerLocation = vpnPrefs.getString("SelectedVPNLocation", "");
        String vpnServerIP = vpnPrefs.getString("SelectedVPNLocationIP", "");
        vpnConnectionUtil.requestCert(this, vpnServerLocation, vpnServerIP, done);
    }

    void startAnim(){

    }
    void stopAnim(){

    }

    /**
     * Click positions are hard-wired to tiles: 0 browser, 1 VPN, 2 app checkup, 3 theft, 4 total
     * control, 5 blackout. Reordering the adapter's items needs matching changes here. Any other
     * position only refreshes the grid.
     */
    public void initGridView() {
        expandableGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    case 0:
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.TrackOFF_SDK_Browser_BrowserActivity");
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setAction("android.intent.action.TrackOFF_SDK_AppCheckup_AppListActivity");
                        startActivity(intent);
                        break;
                    case 1:
                        startVPN();
                        break;
                    case 3:
                        //theft
                        Intent theft = new Intent("android.intent.action.TrackOFF_SDK_TheftDetection_Home");
                        startActivity(theft);
                        break;
                    case 4:
                        //totalControl
                        Intent totalControl = new Intent("android.intent.action.TrackOFF_SDK_TotalControl_Home");
                        startActivity(totalControl);
                        break;
                    case 5:
                        //blackout mode
                        Intent blackOut = new Intent("android.intent.action.TrackOFF_SDK_BlackoutMode_Home");
                        startActivity(blackOut);
                        break;
                }

                gridAdapter.notifyDataSetChanged();
            }
        });

        // This refreshes the tile icons on every resume.
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * UTILS
     */
    public static Spanned fromHtml(String html){
        Spanned result;

        // FROM_HTML_MODE_LEGACY on Nougat and up matches the behavior of the deprecated
        // one-argument call used below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

}
