/*
 * Shows one app's name, package and icon, with a main switch that locks or unlocks the app and a
 * dependent alternative-passcode row. On view creation it takes over the host HomeScreen's chrome:
 * it disables paging, hides the FAB and tabs, flattens the app bar, swaps the toolbar title and
 * shows the up arrow. It also registers itself as the parent fragment's active child. Back
 * navigation, by the up button or OnBackPressed, restores that chrome, then slides the content out
 * and pops the back stack when the animation ends. setParents and setAppModel must be called
 * before the view is created, because onViewCreated dereferences parentActivity, parentFragment
 * and app without checks.
 */
package trackoff.privacy.application.blackoutMode.childfragments;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnBackPressedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

/**
 * ProtectLockedAppFragment.java
 * <p>
 * This class handles interaction for an application which is locked.
 * Allows the option of protecting the app, enabling custom settings, and setting alternative passcodes.
 */

public class ProtectLockedAppFragment extends Fragment implements ChildFragment, OnBackPressedListener {

    /**
     * The app being shown, set through setAppModel. The main switch changes its locked flag and
     * moves it between HomeScreen's locked and non-locked collections.
     */
    AppModel app;

    // Parents
    AppCompatActivity parentActivity;           // HomeScreen activity
    /**
     * Both parents are assigned only through setParents. parentActivity is cast to HomeScreen
     * throughout, so any other activity type fails with a ClassCastException.
     */
    ParentFragment parentFragment;              // BM Fragment

    // Previous Child
    ChildFragment previousChild;
    /**
     * Captured in onViewCreated and handed back in OnBackPressed so the parent returns to the
     * child and title it had before this screen opened.
     */
    String previousTitle;                       // Previous Toolbar title

    // UI Elements
    TextView appName, appPackage;
    ImageView appIcon;
    TextView isProtectedText;
    SwitchCompat isProtectedSwitch;
    TabLayout tabs;                             // Parents Tabs
    AppBarLayout appBarLayout;                  // Parents App Bar Layout
    Toolbar toolbar;                            // Toolbar (Action Bar);
    LinearLayout appLayout;                     // Main Content

    TextView altPass, altPassDesc;              // Alt Pass Elements
    SwitchCompat altPassSwitch;

    /**
     * Parallel lists of the rows that depend on the main switch; setEnabled and setDisabled walk
     * every entry. Today each list holds one view from the alternative-passcode row, so a new
     * dependent row must be added to these lists to follow the switch.
     */
    List<TextView> options, headers, descriptions;
    List<SwitchCompat> switches;
    TextView customSettings;

    /**
     * App bar elevation saved before it is set to 0, and put back in OnBackPressed. Below Lollipop
     * getElevation is unavailable, so 14 is used instead.
     */
    float elevation;

    public static ProtectLockedAppFragment newInstance() {return new ProtectLockedAppFragment();}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment, and the up arrow would not be routed to OnBackPressed.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are rebuilt on every view creation, so a recreated view does not keep stale
        // views from an earlier layout or add them twice.
        headers = new ArrayList<>();
        options = new ArrayList<>();
        descriptions = new ArrayList<>();
        switches = new ArrayList<>();
        return inflater.inflate(R.layout.bm_protect_locked_app, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Disable paging and hide FAB
        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);

        // Hide tabs and flatten app bar
        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();

        // View.getElevation exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = appBarLayout.getElevation();
        } else {
            elevation = 14;
        }
        ViewCompat.setElevation(appBarLayout, 0);

        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);

        // Change toolbar Title (and Back Button)
        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // Assumes the toolbar already has a title; a null title would throw here.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.locked_app_menu_title));
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appLayout = (LinearLayout) v.findViewById(R.id.protect_app_locked_layout);

        appName = (TextView) v.findViewById(R.id.protect_locked_name);
        appPackage = (TextView) v.findViewById(R.id.protect_locked_package);
        appIcon = (ImageView) v.findViewById(R.id.protect_locked_icon);
        isProtectedText = (TextView) v.findViewById(R.id.protect_locked_is_protected_text);
        isProtectedSwitch = (SwitchCompat) v.findViewById(R.id.protect_locked_is_protected_switch);

        customSettings = (TextView) v.findViewById(R.id.protect_locked_custom_settings);

        altPass = (TextView) v.findViewById(R.id.protect_locked_alternative_pass);      // Name
        altPassDesc = (TextView) v.findViewById(R.id.protect_locked_alternative_pass_desc); // Description
        altPassSwitch =(SwitchCompat) v.findViewById(R.id.protect_locked_alternative_pass_switch); // Switch

        // Registering the row makes setEnabled and setDisabled, called just below, recolor it and
        // toggle its switch.
        headers.add(customSettings);
        options.add(altPass);
        descriptions.add(altPassDesc);
        switches.add(altPassSwitch);

        appName.setText(app.getName());
        appPackage.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());

        // The initial state is applied before the listener is attached, so this setChecked does
        // not move the app between the locked and non-locked collections.
        if(app.isLocked()) {
            isProtectedSwitch.setChecked(true);
            setEnabled();
        } else {
            isProtectedSwitch.setChecked(false);
            setDisabled();
        }

        // Main switch toggles protection and enables/disables the custom settings options
        isProtectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The UI is updated first, then the model flag, then the app is taken out of one
                // HomeScreen collection and added to the other.
                if(isChecked) {
                    setEnabled();
                    // Add to locked apps
                    app.setLocked(true);
                    ((HomeScreen) parentActivity).removeFromNonLockedApps(app, true);
                    ((HomeScreen) parentActivity).addToLockedApps(app);
                } else {
                    setDisabled();
                    // Add to non-locked apps
                    app.setLocked(false);
                    ((HomeScreen) parentActivity).removeFromLockedApps(app, true);
                    ((HomeScreen) parentActivity).addToNonLockedApps(app);
                }
            }
        });

        // The $appName placeholder is replaced with the app's name before the string is parsed as
        // HTML, so the name shows up inside the formatted description.
        String desc = getResources().getString(R.string.alternative_passcode_desc);
        altPassDesc.setText(GUIHelper.fromHtml(desc.replace("$appName", app.getName())));

        // Set alternative passcode switch settings
        if(app.hasAltPass()) {
            altPassSwitch.setChecked(true);
        } else {
            altPassSwitch.setChecked(false);
        }

        // Expands the app bar with animation so the toolbar with the new title is visible even if
        // it had been scrolled away.
        appBarLayout.setExpanded(true, true);

        // Animate main content
        slideIntoView();

        // Record previous child, set current frag as active child
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onViewCreated takes the same path as a hardware back press.
            case android.R.id.home:
                OnBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Hide protect settings menu item
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Assumes the host menu contains protect_settings; findItem would otherwise return null.
        MenuItem item = menu.findItem(R.id.protect_settings);
        item.setVisible(false);
    }

    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    /**
     * Empty because the FAB stays hidden while this screen is shown.
     */
    @Override
    public void setFABListener() {

    }

    @Override
    public void OnBackPressed() {
        // Set return as parent
        parentFragment.setChildFragment(previousChild);

        // Set toolbar title back to activity title
        toolbar.setTitle(previousTitle);

        // Revert up Button
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Restores the elevation saved in onViewCreated; the tabs and paging are restored next.
        ViewCompat.setElevation(appBarLayout, elevation);

        // Show tabs again
        tabs.setVisibility(View.VISIBLE);

        ((HomeScreen) parentActivity).setPagingEnabled(true);

        // The back stack is popped only when this animation ends, so the slide-out is seen before
        // the fragment is removed.
        slideOutOfView();
    }

    public void setAppModel(AppModel app) {
        this.app = app;
    }

    public void slideIntoView() {
        // The arguments are fromX, toX, fromY, toY, each relative to the layout's own size. Y goes
        // from 1 to 0, so the content starts one full height below its place and slides up over
        // 750 ms. Fill-after holds the final frame until the listener clears it.
        Animation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animate.setDuration(750);
        animate.setFillAfter(true);
        animate.setFillEnabled(true);


        appLayout.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clear animation and set new layout params
                appLayout.clearAnimation();
                // After clearAnimation the view would jump to its layout position, so it is given
                // fixed params: its measured width and height, pinned to the top of its parent.
                // The parent is assumed to be a RelativeLayout.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(appLayout.getWidth(), appLayout.getHeight());
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                appLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void slideOutOfView() {
        // Mirrors slideIntoView: Y goes from 0 to 1, moving the content down by its own height
        // over 750 ms.
        Animation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        animate.setDuration(750);
        animate.setFillAfter(true);
        animate.setFillEnabled(true);

        appLayout.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Return to previous fragment and show FAB again
                parentActivity.getSupportFragmentManager().popBackStack();
                ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The protected look: the status text names the app, headers use the primary color, option
     * names and descriptions are black, and every dependent switch is clickable.
     */
    public void setEnabled() {
        String isProtectedHTML = getResources().getString(R.string.app_is_protected);
        isProtectedText.setText(GUIHelper.fromHtml(isProtectedHTML.replace("$appName", app.getName())));
        for (TextView tv : headers) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));
        }
        for (TextView tv : options) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for(TextView tv : descriptions) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for (SwitchCompat sc : switches) {
            sc.setClickable(true);
        }
    }

    /**
     * The unprotected look: every dependent row is faded and its switch is not clickable.
     * setClickable(false) blocks taps only, so setChecked calls from code still change the switch.
     */
    public void setDisabled() {
        String isProtectedHTML = getResources().getString(R.string.app_is_not_protected);
        isProtectedText.setText(GUIHelper.fromHtml(isProtectedHTML.replace("$appName", app.getName())));
        for (TextView tv : headers) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (TextView tv : options) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for(TextView tv : descriptions) {
            tv.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (SwitchCompat sc : switches) {
            sc.setClickable(false);
        }
    }

}
