package trackoff.wxy.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.securepreferences.SecurePreferences;

import de.blinkt.openvpn.DisconnectVPNActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import trackoff.wxy.vpn.utils.VPNConnectionUtil;

/**
 * Android VPN UI.
 *
 */

public class VPNActivity extends AppCompatActivity {

    ImageView connectionStatus; // image of connection; changes based on connection state
    ImageView statusIcon; // icon image displaying the connection status
    ArrayAdapter<String> spinnerArrayAdapter; // for managing the location list
    ArrayList<String> locations; // remote VPN server locations
    HashMap<String, String> locationToIP; // remote VPN location => remote VPN ip

    TextView connectionText; // text of the current connection state (ex. not connected, connecting, connected)
    LinearLayout locationLayout; // layout showing the currently connected location
    TextView credits;
    TextView currentLocation; // text of the current location connected to
    Spinner locationList; // dropdown list of the possible connection locations

    Button connectButton; // button which connects to the vpn
    Button authorizeButton; // action button which requests VPN authorization
    Button disconnectButton; // button which disconnects from the vpn

    Context context;

    Toolbar toolbar;

    TourGuide tourGuide2; // tutorial for authorizing vpn
    TourGuide tourGuide3; // tutorial for choosing a server
    TourGuide tourGuide4; // tutorial for connecting to the vpn
    TourGuide tourGuide5; // tutorial for disconnecting from the vpn


    private boolean showingTutorial; // true if the tutorial is running

    AsyncTask updateUIChecker; // updates UI based on VPN connection state
    private Timer timeout; // timer that ends a connection attempt which takes too long

    VPNConnectionUtil vpnConnectionUtil; // for managing connecting to the vpn
    /**
     * Read from preferences in onCreate; the spinner listener saves new selections to preferences
     * rather than to this field.
     */
    public int locationIndex; // the index of the selected location
    public boolean vpnAuthorized; // true if the vpn is authorized and therefore ready to connect
    /**
     * Read by the polling task on its background thread and cleared by every state method except
     * setIsConnecting.
     */
    public boolean isConnecting; // true if in the process of connecting to the vpn
    List<String> titles; // titles of the vpn tutorial
    List<String> contents; // contents of the vpn tutorial

    SharedPreferences vpnPrefs;
    SharedPreferences.Editor vpnEditor;

    /**
     * Request code matched in onActivityResult to recognize the disconnect result.
     */
    private static final int DISCONNECT_REQUEST = 0;
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    /**
     * Called when the activity is first created.
     * Defines the vpn UI and the action listeners
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_layout);

        vpnConnectionUtil = new VPNConnectionUtil();
        isConnecting = false;
        showingTutorial = false;

        // Initialize vpn shared prefs
        context = getApplicationContext();
        // One preferences file holds VPNAuthorized, LocationIndex, FirstTimeInVPN,
        // SelectedVPNLocation, SelectedVPNLocationIP and LastLocation.
        vpnPrefs = getSharedPreferences("TrackOFF VPN", MODE_PRIVATE);
        vpnEditor = vpnPrefs.edit();

        setLocationsArray();

        // buttons and connection text and status image
        connectionStatus = (ImageView) findViewById(R.id.vpn_connection_status);
        statusIcon = (ImageView) findViewById(R.id.vpn_status_icon);
        connectionText = (TextView) findViewById(R.id.is_connected_text);
        locationLayout = (LinearLayout) findViewById(R.id.vpn_location_layout);
        credits = (TextView) findViewById(R.id.vpn_credit);
        locationList = (Spinner) findViewById(R.id.vpn_location_list);
        currentLocation = (TextView) findViewById(R.id.vpn_location_text);

        connectButton = (Button) findViewById(R.id.connectToVPN);
        authorizeButton = (Button) findViewById(R.id.authorizeVPN);
        disconnectButton = (Button) findViewById(R.id.disconnectFromVPN);

        // Set up the spinner for the locations
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locations);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        locationList.setAdapter(spinnerArrayAdapter);

        // Retrieve titles and contents for the vpn tutorial
        titles = Arrays.asList(getResources().getStringArray(R.array.vpn_tutorial_titles));
        contents = Arrays.asList(getResources().getStringArray(R.array.vpn_tutorial_contents));

        authorizeButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.GONE);

        vpnAuthorized = vpnPrefs.getBoolean("VPNAuthorized", false);

        // Get the last index that was selected in location list; it is selected once the list
        // has loaded
        locationIndex = vpnPrefs.getInt("LocationIndex", 0);

        // If the vpn is not authorized, show authorize button.
        // Else if vpn is running, show disconnect button.
        // Otherwise, it's not connected so show connect button and location list
        if (!vpnAuthorized) {
            setNotAuthorized();
        } else if (isVPNRunning(OpenVPNService.class)) {
            setDisconnect();
        } else {
            setNotConnected();
        }

        // When clicking the authorize button, start the vpn, setup and start the next app tutorial,
        // and set vpnAuthorized to true
        authorizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authorized flag is stored before the UI switches, so the polling task keeps
                // the not-connected state instead of reverting to not authorized.
                startVpn();
                vpnAuthorized = true;
                vpnEditor.putBoolean("VPNAuthorized", vpnAuthorized);
                vpnEditor.apply();
                setNotConnected();

                boolean firstTime = vpnPrefs.getBoolean("FirstTimeInVPN", true);
                if (firstTime) {
                    // tourGuide2 is assigned only in startTutorial2. This step advances the
                    // tutorial from authorizing to choosing a server.
                    tourGuide2.cleanUp();
                    startTutorial3();
                }
            }
        });

        // When clicking the connect button, set isConnecting to true, show the connecting state,
        // and start the vpn
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isConnecting is set before startVpn so that the polling task starts the timeout.
                // startVpn can clear it again through setNotConnected.
                isConnecting = true;
                setIsConnecting();
                startVpn();

                if ((showingTutorial || vpnPrefs.getBoolean("FirstTimeInVPN", true)) && tourGuide4 != null)
                    tourGuide4.cleanUp();
            }
        });

        // When clicking the disconnect button, use intent to disconnect from the vpn
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                Intent disconnectVPN = new Intent(context, DisconnectVPNActivity.class);
                disconnectVPN.setAction(DISCONNECT_VPN);
                startActivityForResult(disconnectVPN, DISCONNECT_REQUEST);

                if (tourGuide5 != null)
                    tourGuide5.cleanUp();
            }
        });

        // When selecting an item in the location dropdown, remember its index and, if the tutorial
        // is showing, move on to the connect tutorial.
        locationList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen index is persisted on every selection so onCreate can restore it.
                vpnEditor.putInt("LocationIndex", i);
                vpnEditor.apply();

                // Selecting a location advances the tutorial from step three to step four only
                // while step three exists.
                if (showingTutorial || vpnPrefs.getBoolean("FirstTimeInVPN", true)) {
                    Log.d("LocationListListener", "Debugging... test");
                    if (tourGuide3 != null) {
                        tourGuide3.cleanUp();
                        startTutorial4();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // An item was not selected
            }
        });

        // Setup the toolbar so the VPN header shows at the top
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Request the external storage permission from the user
        int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
        ActivityCompat.requestPermissions(VPNActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

        // Initialize the log cache for the OpenVPN API
        VpnStatus.initLogCache(getApplicationContext().getCacheDir());

        // AsyncTask created to update the UI based on the vpn connection state
        updateUIChecker = new CheckForVPNRunning();
        // The task is passed itself as its parameter, and doInBackground does not read it.
        updateUIChecker.execute(new AsyncTask[]{updateUIChecker});

        // Start the app tutorial if this is the first time the user is in the vpn screen
        boolean firstTime = vpnPrefs.getBoolean("FirstTimeInVPN", true);
        // The tutorial chain runs 1 → 2 (or 3 if already authorized) → 3 after authorizing → 4
        // after choosing a location → 5 once connected.
        if (firstTime) {
            startTutorial();
        }
    }

    /**
     * The first vpn app tutorial. This is shown the first time in the vpn screen.
     * It is started in the onCreate method and shown when help is clicked in toolbar.
     */
    private void startTutorial() {
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup mViewGroup = (ViewGroup)inflater.inflate(R.layout.vpn_tooltip, null);

        // Set the first element of the lists to the title and desc
        TextView title = ((TextView)mViewGroup.findViewById(R.id.vpn_tooltip_title));
        // The tutorial steps read titles and contents at indexes 0, 3, 4, 5 and 6, so both arrays
        // need at least seven entries. Entries 1 and 2 are not read by this class.
        title.setText(fromHtml(titles.get(0)));
        TextView desc = (TextView)mViewGroup.findViewById(R.id.vpn_tooltip_desc);
        desc.setText(fromHtml(contents.get(0)));

        // Slides the tooltip up 200 px into place over 1000 ms with a bounce. fillAfter keeps it
        // at the end position.
        Animation mEnterAnimation = new TranslateAnimation(0, 0, 200, 0);
        mEnterAnimation.setDuration(1000);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());


        final TourGuide mTourGuide = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        // Create the tooltip
        ToolTip mToolTip = new ToolTip()
                .setCustomView(mViewGroup)
                .setShadow(true)
                .setEnterAnimation(mEnterAnimation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTourGuide.cleanUp();
                        startTutorial2();
                    }
                });

        // Create the tooltip overlay
        Overlay mOverlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.RECTANGLE);

        // If this wasn't the first time this was run, allow the overlay to be clicked once
        // clean up
        if (showingTutorial) {
            mOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTourGuide.cleanUp();
                }
            });
        }

        // Anchors step one on the toolbar's first child view.
        mTourGuide.setToolTip(mToolTip).setOverlay(mOverlay).playOn(toolbar.getChildAt(0));
    }

    /**
     * The second vpn app tutorial. This is shown second in the vpn screen.
     * It is started in the first tutorial after it was completed.
     */
    private void startTutorial2() {

        // If the authorize button is not visible, that means it has been authorized so
        // therefore run the third tutorial
        if (authorizeButton.getVisibility() == View.GONE) {
            startTutorial3();
            return;
        }

        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup mViewGroup = (ViewGroup)inflater.inflate(R.layout.vpn_tooltip, null);
        TextView title = ((TextView)mViewGroup.findViewById(R.id.vpn_tooltip_title));
        title.setText(fromHtml(titles.get(3)));
        TextView desc = (TextView)mViewGroup.findViewById(R.id.vpn_tooltip_desc);
        desc.setText(fromHtml(contents.get(3)));

        Animation mEnterAnimation = new TranslateAnimation(0, 0, 200, 0);
        mEnterAnimation.setDuration(1000);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());


        tourGuide2 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip mToolTip = new ToolTip()
                .setCustomView(mViewGroup)
                .setShadow(true)
                .setEnterAnimation(mEnterAnimation)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        Overlay mOverlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.RECTANGLE);

        // If this wasn't the first time this was run, allow the overlay to be clicked once
        // clean up
        if (showingTutorial) {
            mOverlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    tourGuide2.cleanUp();
                }
            });

            mToolTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide2.cleanUp();
                }
            });
        }

        Pointer pointer = new Pointer();
        pointer.setColor(Color.parseColor("#FFFFFF"));

        tourGuide2.setPointer(pointer).setToolTip(mToolTip).setOverlay(mOverlay).playOn(authorizeButton);
    }

    /**
     * The third vpn app tutorial. This is shown third in the vpn screen.
     * It is started after the vpn was authorized, or from the second tutorial if it already is.
     */
    private void startTutorial3() {
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup mViewGroup = (ViewGroup)inflater.inflate(R.layout.vpn_tooltip, null);
        TextView title = ((TextView)mViewGroup.findViewById(R.id.vpn_tooltip_title));
        title.setText(fromHtml(titles.get(4)));
        TextView desc = (TextView)mViewGroup.findViewById(R.id.vpn_tooltip_desc);
        desc.setText(fromHtml(contents.get(4)));

        Animation mEnterAnimation = new TranslateAnimation(0, 0, 200, 0);
        mEnterAnimation.setDuration(1000);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());

        tourGuide3 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip mToolTip = new ToolTip()
                .setCustomView(mViewGroup)
                .setShadow(true)
                .setEnterAnimation(mEnterAnimation)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        Overlay mOverlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.RECTANGLE);

        // If this wasn't the first time this was run, allow the overlay to be clicked once
        // clean up
        if (showingTutorial) {
            mOverlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    tourGuide3.cleanUp();
                }
            });

            mToolTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide3.cleanUp();
                }
            });
        }

        Pointer pointer = new Pointer();
        pointer.setColor(Color.parseColor("#3498db"));

        tourGuide3.setPointer(pointer).setToolTip(mToolTip).setOverlay(mOverlay).playOn(locationList);
    }

    /**
     * The fourth vpn app tutorial. This is shown fourth in the vpn screen.
     * It is started when a location is selected during the third tutorial.
     */
    private void startTutorial4() {
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup mViewGroup = (ViewGroup)inflater.inflate(R.layout.vpn_tooltip, null);
        TextView title = ((TextView)mViewGroup.findViewById(R.id.vpn_tooltip_title));
        title.setText(fromHtml(titles.get(5)));
        TextView desc = (TextView)mViewGroup.findViewById(R.id.vpn_tooltip_desc);
        desc.setText(fromHtml(contents.get(5)));

        Animation mEnterAnimation = new TranslateAnimation(0, 0, 200, 0);
        mEnterAnimation.setDuration(1000);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());

        tourGuide4 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip mToolTip = new ToolTip()
                .setCustomView(mViewGroup)
                .setShadow(true)
                .setEnterAnimation(mEnterAnimation)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        Overlay mOverlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.RECTANGLE);

        // If this wasn't the first time this was run, allow the overlay to be clicked once
        // clean up
        if (showingTutorial) {
            mOverlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    tourGuide4.cleanUp();
                }
            });

            mToolTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide4.cleanUp();
                }
            });
        }

        Pointer pointer = new Pointer();
        pointer.setColor(Color.parseColor("#FFFFFF"));

        tourGuide4.setPointer(pointer).setToolTip(mToolTip).setOverlay(mOverlay).playOn(connectButton);
    }

    /**
     * The fifth vpn app tutorial. This is shown fifth in the vpn screen.
     * It is started once the vpn is connected while the tutorial is running.
     */
    private void startTutorial5() {
        LayoutInflater inflater = this.getLayoutInflater();
        ViewGroup mViewGroup = (ViewGroup)inflater.inflate(R.layout.vpn_tooltip, null);
        TextView title = ((TextView)mViewGroup.findViewById(R.id.vpn_tooltip_title));
        title.setText(fromHtml(titles.get(6)));
        TextView desc = (TextView)mViewGroup.findViewById(R.id.vpn_tooltip_desc);
        desc.setText(fromHtml(contents.get(6)));

        Animation mEnterAnimation = new TranslateAnimation(0, 0, 200, 0);
        mEnterAnimation.setDuration(1000);
        mEnterAnimation.setFillAfter(true);
        mEnterAnimation.setInterpolator(new BounceInterpolator());

        tourGuide5 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip mToolTip = new ToolTip()
                .setCustomView(mViewGroup)
                .setShadow(true)
                .setEnterAnimation(mEnterAnimation)
                .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tourGuide5.cleanUp();
                    }
                });

        Overlay mOverlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.RECTANGLE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tourGuide5.cleanUp();
                    }
                });

        // As the last step, it can always be dismissed by tapping the tooltip or the overlay,
        // unlike steps two to four.
        tourGuide5.setToolTip(mToolTip).setOverlay(mOverlay).playOn(disconnectButton);
    }

    /**
     * Checks if the given service (the OpenVPN service) is running
     */
    private boolean isVPNRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many running services are listed. A match is by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows/hides components of the vpn UI based on the "not authorized" state of the vpn
     */
    private void setNotAuthorized() {

        // Each state method leaves exactly one of the three buttons visible. INVISIBLE keeps a
        // view's space in the layout, while GONE removes it.
        isConnecting = false;

        if (disconnectButton != null)
            disconnectButton.setVisibility(View.GONE);
        if (connectButton != null)
            connectButton.setVisibility(View.GONE);
        authorizeButton.setVisibility(View.VISIBLE);

        locationLayout.setVisibility(View.INVISIBLE);
        credits.setVisibility(View.GONE);
        locationList.setVisibility(View.INVISIBLE);

        connectionText.setText(R.string.vpn_not_authorized);
        connectionText.setTextColor(getColor(context, R.color.regular_connection_text_color));
    }

    /**
     * Shows/hides components of the vpn UI based on the "not connected" state of the vpn
     */
    public void setNotConnected() {

        // Also called from the timeout and from a failed startVpn, so clearing isConnecting here
        // ends any connection attempt.
        isConnecting = false;

        if (disconnectButton != null)
            disconnectButton.setVisibility(View.GONE);
        if (authorizeButton != null)
            authorizeButton.setVisibility(View.GONE);
        connectButton.setVisibility(View.VISIBLE);

        locationLayout.setVisibility(View.INVISIBLE);
        credits.setVisibility(View.GONE);
        locationList.setVisibility(View.VISIBLE);

        connectionStatus.setImageResource(R.drawable.vpn_not_connected);
        connectionText.setText(R.string.vpn_not_connected);
        connectionText.setTextColor(getColor(context, R.color.regular_connection_text_color));
    }

    /**
     * Shows/hides components of the vpn UI based on the "is connecting" state of the vpn
     */
    private void setIsConnecting() {
        // Does not set isConnecting itself; the connect button sets it before calling this.
        if (connectButton != null)
            connectButton.setVisibility(View.GONE);
        if (authorizeButton != null)
            authorizeButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);

        locationLayout.setVisibility(View.INVISIBLE);
        credits.setVisibility(View.GONE);
        locationList.setVisibility(View.INVISIBLE);

        connectionStatus.setImageResource(R.drawable.vpn_connecting);
        connectionText.setText(R.string.vpn_connecting);
        connectionText.setTextColor(getColor(context, R.color.is_connecting_connection_text_color));
    }

    /**
     * Shows/hides components of the vpn UI based on the "disconnect" state of the vpn
     */
    private void setDisconnect() {

        isConnecting = false;

        if (connectButton != null)
            connectButton.setVisibility(View.GONE);
        if (authorizeButton != null)
            authorizeButton.setVisibility(View.GONE);
        disconnectButton.setVisibility(View.VISIBLE);

        locationList.setVisibility(View.GONE);
        locationLayout.setVisibility(View.VISIBLE);
        credits.setVisibility(View.VISIBLE);

        connectionStatus.setImageResource(R.drawable.vpn_connected);
        // Same preferences file as vpnPrefs. Shows "Unknown" when no last location is stored.
        SharedPreferences sharedPreferences = getSharedPreferences("TrackOFF VPN", MODE_PRIVATE);
        currentLocation.setText(sharedPreferences.getString("LastLocation", "Unknown"));
        connectionText.setText(R.string.vpn_connected);
        connectionText.setTextColor(getColor(context, R.color.connected_connection_text_color));


        // setDisconnect is called again on every polling pass while the service runs. Clearing
        // FirstTimeInVPN and showingTutorial before starting step five makes that step start only
        // once. commit writes the flag synchronously.
        if (showingTutorial || sharedPreferences.getBoolean("FirstTimeInVPN", true)) {
            vpnEditor.putBoolean("FirstTimeInVPN", false);
            vpnEditor.commit();

            showingTutorial = false;
            startTutorial5();
        }
    }

    /**
     * Returns the color of a color resource, using ContextCompat on API level 23 and up.
     * @param context the context to resolve the color with
     * @param color the color resource id
     */
    public static final int getColor(Context context, int color) {
        // Below API level 23 the deprecated Resources.getColor(int) is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, color);
        } else {
            return context.getResources().getColor(color);
        }
    }

    /**
     * Retrieves the current VPN locations and their ip addresses.
     */
    private void retrieveLocations() {
        // Asynchronous: returns at once, and the spinner stays empty until the response arrives or
        // the request fails.
        Log.d("VPNActivity", "In RetrieveLocations");
        // The queue serves this one request and is stopped once it is answered.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = System.getProperty("server.vpn", "https://api.vpn-service.example:3000") + "/get_endpoints";

        // For getting the ActKey preference
        SharedPreferences prefs = new SecurePreferences(this, "userpassword",
                "my_user_prefs.xml");

        // Request the VPN locations
        StringRequest getlocations = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        Log.d("VPNActivity", "Got a response.");

                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            // Add the retrieved locations
                            for (int i = 0, size = jsonArray.length(); i < size; i++)
                            {
                                JSONObject endpoint = jsonArray.getJSONObject(i);
                                locations.add(endpoint.getString("location"));
                                locationToIP.put(endpoint.getString("location"), endpoint.getString("ip"));
                            }

                            // Remove duplicates
                            ArrayList<String> noDups = new ArrayList<>();
                            noDups.addAll(locations);
                            locations.clear();
                            locations.addAll(new HashSet<String>(noDups));
                            // Sort the locations
                            Collections.sort(locations);
                            // The adapter is backed by this same list, so notifying it refreshes
                            // the spinner without a new adapter.
                            spinnerArrayAdapter.notifyDataSetChanged();

                            // Set up the selected item in location list
                            if (locationIndex >= locationList.getAdapter().getCount()) {
                                locationList.setSelection(0);
                            } else {
                                locationList.setSelection(locationIndex);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON array is retried as an object carrying a
                            // "message" field. Known message texts map to localized toasts, and
                            // any other text is shown as sent. An object without "message" shows
                            // nothing. A body that is neither an array nor an object gets the
                            // generic failure toast.
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                // Catch a standard failure
                                if (response != null && response.contains("\"message\":")) {
                                    Log.d("VPNActivity", "Cert pulldown failed.");
                                    Log.d("VPNActivity", response);
                                    Log.d("VPNActivity", jsonObj.getString("message"));

                                    String errorMessage;
                                    // Show a message on screen if missing params
                                    if (response.contains("Required: activation_key")) {
                                        Toast.makeText(getApplicationContext(),
                                                R.string.vpn_authenticate_missing_params,
                                                Toast.LENGTH_LONG).show();
                                    } else if (response.contains("No activation_key found")) { // if VPN service is not offered
                                        Toast.makeText(getApplicationContext(),
                                                R.string.vpn_endpoints_no_service,
                                                Toast.LENGTH_LONG).show();
                                    } else if (response.contains("Inactive account")) { // subscription has expired
                                        Toast.makeText(getApplicationContext(),
                                                R.string.vpn_authenticate_vpn_expired,
                                                Toast.LENGTH_LONG).show();
                                    } else if (response.contains("VPN subscription expired")) { // subscription has expired
                                        Toast.makeText(getApplicationContext(),
                                                R.string.vpn_authenticate_vpn_expired,
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        errorMessage = jsonObj.getString("message");

                                        Toast.makeText(getApplicationContext(),
                                                errorMessage, Toast.LENGTH_LONG).show();
                                    }

                                }
                            } catch (JSONException e1) {
                                // Show a universal vpn failure message
                                e1.printStackTrace();
                                Toast.makeText(getApplicationContext(),
                                        R.string.vpn_locations_failed, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();

                // Log the error
                Log.d("VPNActivity", "That didn't work!");
                Log.d("VPNActivity", error.toString());
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    Log.d("VPNActivity", new String(error.networkResponse.data));
                    Log.d("VPNActivity", "" + error.networkResponse.statusCode);
                }

                Toast.makeText(getApplicationContext(),
                        R.string.vpn_locations_failed, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Add params
                params.put("activation_key", prefs.getString("ActKey", ""));

                return params;
            }
        };

        // Add the request to the RequestQueue.
        queue.add(getlocations);
    }

    /**
     * Helper for initializing the locations ArrayList and retrieving vpn locations from the server
     */
    private void setLocationsArray() {
        locations = new ArrayList<>();
        locationToIP = new HashMap<>();

        retrieveLocations();
    }

    /**
     * Starts the OpenVPN Android service.
     */
    private void startVpn() {
        // There is no selected item when the location list is empty, for example before the
        // request answers or after it fails. The UI is reset instead of requesting a profile.
        if (locationList.getSelectedItem() == null) {
            setNotConnected();

            Toast.makeText(getApplicationContext(),
                    R.string.vpn_locations_failed, Toast.LENGTH_LONG).show();

            return;
        }

        // Remove any previously written profile
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS + File.separator + "TrackOFF");
        // Any profile file left at this path by an earlier attempt is removed before a new
        // certificate is requested. This path is on shared external storage, which is why onCreate
        // requests the write permission.
        File file = new File(path + "/TrackOFF.ovpn");

        if (file.exists()) {
            file.delete();
        }

        String location = locationList.getSelectedItem().toString();
        String locationIP = locationToIP.get(location);

        // The chosen location and its ip are persisted under keys separate from "LastLocation",
        // which setDisconnect reads.
        vpnEditor.putString("SelectedVPNLocation", location);
        vpnEditor.putString("SelectedVPNLocationIP", locationIP);
        vpnEditor.apply();

        vpnConnectionUtil.requestCert(VPNActivity.this, location, locationIP, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean success) {
                // On failure the UI returns to not connected, and that also clears isConnecting.
                if (!success) {
                    setNotConnected();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // The legacy HTML mode matches the behaviour of the one-argument call used
        // below API level 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The back key closes an open navigation drawer first and only otherwise leaves the
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checker is restarted only if onPause cancelled it. A new instance is needed because
        // an AsyncTask can be executed only once.
        if (updateUIChecker != null && updateUIChecker.isCancelled()) {
            updateUIChecker.cancel(true);
            updateUIChecker = new CheckForVPNRunning();
            updateUIChecker.execute(new AsyncTask[]{updateUIChecker});
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops both the polling task and the timeout. If a connection attempt is still
        // pending after resume, the loop creates a new 60-second timer, so the time limit starts
        // over.
        if (updateUIChecker != null) {
            updateUIChecker.cancel(true);
        }

        if (timeout != null) {
            timeout.cancel();
            timeout = null;
            Log.d("VPNActivity", "Timer canceled.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vpn_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (menuItem.getItemId() == R.id.vpn_info) {
            // Set before starting so the replayed steps get click handlers that let the user
            // dismiss them.
            showingTutorial = true;
            startTutorial();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The UI switches only when the disconnect activity returns OK with a true "Disconnected"
        // extra. In other cases the polling task updates the UI on its next pass.
        if (resultCode == Activity.RESULT_OK && requestCode == DISCONNECT_REQUEST && result.hasExtra("Disconnected")) {
            if (result.getBooleanExtra("Disconnected", false)) {
                setNotConnected();
            }
        }
    }

    /**
     * The AsyncTask which will check if the VPN OpenVPN service is running and
     * then update the UI accordingly.
     */
    class CheckForVPNRunning extends AsyncTask<AsyncTask, Void, AsyncTask> {

        protected AsyncTask doInBackground(AsyncTask... tasks) {

            // This loop runs until the task is cancelled and never sleeps between passes. Each
            // pass decides one of four states in fixed priority: not authorized, then service
            // running, then connecting, then not connected. It posts the matching UI update every
            // time, so any state change made elsewhere is overwritten on the next pass.
            while (true) {

                if (isCancelled()) {
                    break;
                }

                try {
                    SharedPreferences sharedPreferences = getSharedPreferences("TrackOFF VPN",
                            MODE_PRIVATE);
                    // The authorized flag is re-read from preferences on every pass, not taken
                    // from the field, because the authorize button writes it there. This thread
                    // also writes the field.
                    vpnAuthorized = sharedPreferences.getBoolean("VPNAuthorized", false);

                    // If the vpn is not authorized, set the UI to reflect that
                    if (!vpnAuthorized) {

                        if (timeout != null) {
                            timeout.cancel();
                            timeout = null;
                            Log.d("VPNActivity", "Timer canceled.");
                        }

                        // Update the UI
                        runOnUiThread(new Runnable() {
                            public void run() {
                                isConnecting = false;
                                setNotAuthorized();
                            }
                        });

                        // If the vpn is running, set the UI to reflect that
                    } else if (isVPNRunning(OpenVPNService.class)) {

                        if (timeout != null) {
                            timeout.cancel();
                            timeout = null;
                            Log.d("VPNActivity", "Timer canceled.");
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                isConnecting = false;
                                setDisconnect();
                            }
                        });

                        // If the vpn isn't running and is trying to connect, update UI for connecting
                    } else if (isConnecting) {

                        // Create a timer for the connection
                        if (timeout == null) {
                            Log.d("VPNActivity", "New Timer created.");
                            timeout = new Timer();
                            timeout.schedule(new TimerTask() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            setNotConnected();
                                            Toast.makeText(getApplicationContext(), R.string.vpn_timed_out, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }, 60000); // 60 seconds until timeout
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                setIsConnecting();
                            }
                        });

                        // The vpn is neither running or trying to connect, therefore it's not connected
                    } else {

                        if (timeout != null) {
                            timeout.cancel();
                            timeout = null;
                            Log.d("VPNActivity", "Timer canceled.");
                        }

                        runOnUiThread(new Runnable() {
                            public void run() {
                                setNotConnected();
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * The loop exits only after cancellation, and AsyncTask then calls onCancelled instead of
         * this method.
         */
        protected void onPostExecute(AsyncTask result) {
            super.onPostExecute(result);
        }
    }
}
