/*
 * Hosts this feature's fragments in the content container and keeps the set of saved account names
 * for them. On creation it opens an encrypted preferences store, loads the saved names from it as
 * JSON, installs the toolbar, adds the account chooser on a fresh start and runs a tooltip
 * tutorial on the first visit. Fragments read and grow the set through getPrefs,
 * addToSavedAccounts and getSavedAccounts. The set lives only in memory until onPause writes it
 * back, so it must be loaded in onCreate before anything else touches it.
 */
package trackoff.privacy.application.theftdetection.screens;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import trackoff.privacy.application.theftdetection.R;
import trackoff.privacy.application.theftdetection.fragments.ChooseAccountFragment;
import trackoff.privacy.application.theftdetection.utilities.GUIHelper;

public class HomeScreen extends AppCompatActivity {

    private SharedPreferences prefs;

    SharedPreferences tutorialPrefs;

    SharedPreferences.Editor tutorialEditor;

    private Toolbar toolbar;

    /**
     * Sorted, duplicate-free names, loaded by recoverSavedAccounts and written out in onPause; it
     * is null until onCreate has run.
     */
    Set <String> savedAccountsSet;

    private boolean showingTutorial;

    public static final String SAVED_ACCOUNTS_KEY = "TheftDetection_SavedAccounts";

    /**
     * Passed to SecurePreferences as the password for the file below, so changing it would leave
     * already saved data unreadable.
     */
    public static final String CHANGE_THIS_KEY = "Perhaps use device's activation key?";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.td_home);

        prefs = new SecurePreferences(this, CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");

        // Must follow the line above, since it reads from prefs.
        recoverSavedAccounts();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Populates the container with the first fragment, the account chooser. A recreated
        // activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            ChooseAccountFragment chooseAccountFragment = ChooseAccountFragment.newInstance();
            // The chooser is handed this activity directly rather than looking it up later.
            chooseAccountFragment.setParent(this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.content, chooseAccountFragment);
            ft.commit();
        }

        showingTutorial = false;

        // The first-visit flag is kept in a plain preferences file, separate from the encrypted
        // one.
        tutorialPrefs = getSharedPreferences("IDTheftPrefs", MODE_PRIVATE);
        tutorialEditor = tutorialPrefs.edit();

        //start tutorial only the first time
        if (showingTutorial || tutorialPrefs.getBoolean("FirstTimeInIDTheft", true)) {

            startTutorial();

            // Written with commit, which is synchronous, so the flag is on disk before onCreate
            // returns and the tutorial won't show again.
            tutorialEditor.putBoolean("FirstTimeInIDTheft", false);
            tutorialEditor.commit();
            showingTutorial = false;
        }

    }

    /**
     * Needs the toolbar to be set, because the pointer is placed on the toolbar's first child
     * view.
     */
    private void startTutorial() {
        ViewGroup toolTipLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.id_theft_tooltip, null);
        ((TextView) toolTipLayout.findViewById(R.id.id_theft_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.id_theft_introduction_tutorial_title)));
        ((TextView) toolTipLayout.findViewById(R.id.id_theft_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.id_theft_introduction_tutorial_desc)));

        // Slides the tooltip up from 200 pixels below its place to its place over one second,
        // bouncing at the end; fill-after keeps it at the final position.
        Animation enterAnimation = new TranslateAnimation(0f ,0f, 200f, 0f);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());

        final TourGuide mTourGuide = TourGuide.init(this).with(TourGuide.Technique.CLICK);
        final ToolTip toolTip = new ToolTip().setCustomView(toolTipLayout)
                .setShadow(true)
                .setGravity(Gravity.BOTTOM)
                .setEnterAnimation(enterAnimation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mTourGuide.cleanUp();
                    }
                });
        // Color "#AA000000" is ARGB: alpha 0xAA is 170 of 255, about two-thirds opaque black over
        // the rest of the screen.
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);


        if (showingTutorial) {
            overlay = overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTourGuide.cleanUp();
                }
            });


        }
        // Only clicking the tooltip calls cleanUp and removes the tutorial.
        mTourGuide.setToolTip(toolTip).setPointer(new Pointer())
                .setOverlay(overlay).playOn(toolbar.getChildAt(0));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps names added since the last pause even if the process is
        // later killed.
        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SAVED_ACCOUNTS_KEY, gson.toJson(savedAccountsSet));
        // apply writes in the background and does not block the pause.
        editor.apply();
    }

    public SharedPreferences getPrefs(){
        return prefs;
    }

    /**
     * A missing key yields the empty-string default, which starts a new empty set; otherwise Gson
     * rebuilds a TreeSet so ordering and de-duplication still hold.
     */
    private void recoverSavedAccounts(){
        Gson gson = new Gson();
        String savedAccountsJson = prefs.getString(SAVED_ACCOUNTS_KEY, "");
        if (!savedAccountsJson.equals("")) {
            Type type = new TypeToken<TreeSet<String>>(){}.getType();
            savedAccountsSet = gson.fromJson(savedAccountsJson, type);
        } else {
            savedAccountsSet = new TreeSet<>();
        }
    }

    /**
     * Adding a name already present does nothing; TreeSet uses natural ordering, so a null name
     * throws NullPointerException.
     */
    public void addToSavedAccounts(String newAccount){
        savedAccountsSet.add(newAccount);
    }

    /**
     * Returns a copy in sorted order, e.g. after adding "b@x", "a@x", "a@x" it is ["a@x", "b@x"];
     * changing the list does not change the saved set.
     */
    public List<String> getSavedAccounts(){
        return new ArrayList<>(savedAccountsSet);
    }
}
