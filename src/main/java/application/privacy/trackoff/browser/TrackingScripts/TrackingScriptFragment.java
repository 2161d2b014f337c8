/*
 * Lists the tracking scripts stored in the database in an expandable list, under a toolbar whose
 * text, colour and tap action depend on two protection settings read from preferences. onAttach
 * keeps the hosting TabActivity and the fragment manager, and onCreateView inflates the layout and
 * wires the back arrow. onResume then rereads both settings, takes the DAO from the application's
 * session, rebuilds the list and restyles the toolbar, so changes made on the settings screen
 * appear when the user returns. The toolbar arrow and onBackPressed both pop the back stack
 * through handleBackEvent.
 */
package application.privacy.trackoff.browser.TrackingScripts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import application.privacy.trackoff.browser.Application.TrackOffApplication;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.Constants;
import application.privacy.trackoff.browser.Utils.SharedInstance;
import application.privacy.trackoff.browser.WebView.BackTrackFragment;
import application.privacy.trackoff.browser.bookmarks.DaoSession;
import application.privacy.trackoff.browser.settings.Activity.SettingsActivity;

import java.util.ArrayList;

public class TrackingScriptFragment  extends BackTrackFragment {

    private TabActivity tabActivity;
    private ExpandableListView trackingScriptListView;
    private Toolbar tracking_script_toolbar;

    private FragmentManager manager;
    private ArrayList<TrackingJSScript> scriptList;
    private TrackingScriptListAdapter scriptListAdapter;
    private TrackingJSScriptDao scriptDao;
    private DaoSession daoSession;
    private TextView noTrackedScriptAvailableText;
    /**
     * Both flags start false and are refreshed from preferences on every onResume and
     * setToolbarTitle call.
     */
    private boolean trackingAttemptDetectionOn = false;
    private boolean digitalFingerPrintProtectionOn = false;

    public final static String TAG = "TrackingScriptFragment";

    @Override
    public String getTagText() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        handleBackEvent();
        return false;
    }
    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.activity_tracking_script, container, false);
        trackingScriptListView = (ExpandableListView) rootView.findViewById(R.id.tracking_script_listview);
        noTrackedScriptAvailableText = (TextView) rootView.findViewById(R.id.no_tracked_scripts_textview);
        // The next line casts the host to AppCompatActivity to make this Toolbar the action bar;
        // the cast throws if the host is not one.
        tracking_script_toolbar = (Toolbar)rootView.findViewById(R.id.toolbar_main_top_menuitems);
        ((AppCompatActivity) getActivity()).setSupportActionBar(tracking_script_toolbar);
        tracking_script_toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        tracking_script_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackEvent();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read before setTrackedScriptListAdapter runs, because that method tests
        // trackingAttemptDetectionOn to decide whether to show the list.
        trackingAttemptDetectionOn = SharedInstance.getInstance().getTrackingAttemptStatusFromPreferences(tabActivity, false);
        digitalFingerPrintProtectionOn = SharedInstance.getInstance().getDigitalFingerPrintStatusFromPreferences(tabActivity, false);
        // The DAO is fetched again on each resume from the application-wide session.
        daoSession = TrackOffApplication.getInstance().getDaoSession();
        scriptDao = daoSession.getTrackingJSScriptDao();
        // A fresh load on each resume picks up scripts recorded since the last visit.
        setTrackedScriptListAdapter();
        setHasOptionsMenu(true);
        setToolbarTitle();
    }

    @SuppressLint("ResourceAsColor")
    private void setToolbarTitle(){
        TextView toolbartitle = (TextView) tracking_script_toolbar.findViewById(R.id.toolbar_title);
        trackingAttemptDetectionOn = SharedInstance.getInstance().getTrackingAttemptStatusFromPreferences(tabActivity, false);
        digitalFingerPrintProtectionOn = SharedInstance.getInstance().getDigitalFingerPrintStatusFromPreferences(tabActivity, false);
        if(trackingAttemptDetectionOn && digitalFingerPrintProtectionOn){
            tracking_script_toolbar.setBackgroundResource(R.drawable.toolbar_color);
            // The toolbar view lives across resumes, so a click listener set by an earlier
            // off-state call is still attached; making it not clickable keeps taps from opening
            // settings once both settings are on.
            tracking_script_toolbar.setClickable(false);
            toolbartitle.setText(R.string.scripts_title);
            toolbartitle.setTextSize(17);
            toolbartitle.setTypeface(null, Typeface.BOLD);
        }else if(!trackingAttemptDetectionOn && !digitalFingerPrintProtectionOn){
            toolbartitle.setText(getResources().getString(R.string.tracking_attempts_toolbar_title_1));
            toolbartitle.setGravity(Gravity.CENTER_VERTICAL);
            toolbartitle.setTextColor(Color.parseColor("#FFFFFF"));
            toolbartitle.setTextSize(13);
            tracking_script_toolbar.setBackgroundResource(R.drawable.complete_protection_off_toolbar_color);
            tracking_script_toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSettingsActivityIntent(Constants.HIGHLIGHT_TRACKING_ATTEMPT_DETECTION);
                }
            });
        } else if(!trackingAttemptDetectionOn){
            toolbartitle.setText(getResources().getString(R.string.tracking_attempts_toolbar_title_2));
            toolbartitle.setGravity(Gravity.CENTER_VERTICAL);
            toolbartitle.setTextColor(Color.parseColor("#FFFFFF"));
            toolbartitle.setTextSize(15);
            tracking_script_toolbar.setBackgroundResource(R.drawable.tracking_attempts_toolbar_color);
            tracking_script_toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSettingsActivityIntent(Constants.HIGHLIGHT_TRACKING_ATTEMPT_DETECTION);
                }
            });
        } else if(!digitalFingerPrintProtectionOn){
            toolbartitle.setText(getResources().getString(R.string.tracking_attempts_toolbar_title_3));
            toolbartitle.setGravity(Gravity.CENTER_VERTICAL);
            toolbartitle.setTextColor(Color.parseColor("#FFFFFF"));
            toolbartitle.setTextSize(15);
            tracking_script_toolbar.setBackgroundResource(R.drawable.fingerprint_detection_toolbar_color);
            tracking_script_toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSettingsActivityIntent(Constants.HIGHLIGHT_DIGITAL_FINGERPRINT_PROTECTION);
                }
            });
        }
    }
    /**
     * Starts SettingsActivity from tabActivity, which onAttach set, passing key under
     * Constants.HIGHLIGHT_SETTING so the settings screen can single out that entry.
     */
    private void setSettingsActivityIntent(String key){
        Intent intent = new Intent(tabActivity, SettingsActivity.class);
        intent.putExtra(Constants.HIGHLIGHT_SETTING, key);
        tabActivity.startActivity(intent);
    }

    private void handleBackEvent() {
        // manager comes from onAttach; popping removes this fragment's entry from the back stack.
        manager.popBackStack();
    }

    private void setTrackedScriptListAdapter(){
        // The list is shown only while tracking attempt detection is on; otherwise only the list
        // is hidden, and the empty-state text keeps whatever visibility the layout gave it.
        if(scriptDao != null && trackingAttemptDetectionOn) {
            try {
                // Load failures are logged instead of thrown, so the screen still opens.
                scriptList = (ArrayList<TrackingJSScript>) scriptDao.loadAll();
            }catch (Exception e){
                Log.e("TrackingScriptList", "Exception in fetching - " + e.getMessage());
            }
            // A null or empty list shows the "no tracked scripts" text in place of the list.
            if (scriptList != null  && scriptList.size() > 0) {
                noTrackedScriptAvailableText.setVisibility(View.GONE);
                trackingScriptListView.setVisibility(View.VISIBLE);
                // A new adapter is built on each call so it wraps the list just loaded.
                scriptListAdapter = new TrackingScriptListAdapter(getContext(), scriptList);
                trackingScriptListView.setAdapter(scriptListAdapter);
                scriptListAdapter.notifyDataSetChanged();
            } else {
                trackingScriptListView.setVisibility(View.GONE);
                noTrackedScriptAvailableText.setVisibility(View.VISIBLE);
            }
        }else{
            trackingScriptListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a TabActivity, since the settings intent and back handling depend on
        // tabActivity and manager set here.
        tabActivity = (TabActivity) getActivity();
        manager = getFragmentManager();
    }
}
