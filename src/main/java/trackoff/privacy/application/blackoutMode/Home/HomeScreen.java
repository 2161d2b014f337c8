/*
 * Runs the Blackout Mode screen. It is a tabbed pager of parent fragments whose child fragments
 * take over a shared floating action button, and it holds the app lists those fragments edit. On
 * create, the CompileAllApps background task reads the locked and whitelisted maps from
 * SecurePreferences and scans the installed apps. It then builds the matching non-locked and
 * non-whitelisted maps. Fragments change all four maps through the public add and remove methods,
 * which set change flags and remember the last removed app. onPause writes both saved maps and the
 * flags back, and stops BlackoutModeService when no schedule hours are saved.
 */
package trackoff.privacy.application.blackoutMode.Home;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.adapters.TabsPagerAdapter;
import trackoff.privacy.application.blackoutMode.interfaces.ChildFragment;
import trackoff.privacy.application.blackoutMode.interfaces.OnBackPressedListener;
import trackoff.privacy.application.blackoutMode.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.blackoutMode.interfaces.ParentFragment;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.parentfragments.BlackoutFragment;
import trackoff.privacy.application.blackoutMode.services.BlackoutModeService;
import trackoff.privacy.application.blackoutMode.utilities.BlackoutCustomViewPager;
import trackoff.privacy.application.blackoutMode.utilities.DeviceAppGetter;
import trackoff.privacy.application.blackoutMode.utilities.GUIHelper;

/**
 * Registers itself as a back stack listener in onCreate, so onBackStackChanged runs each time a
 * child fragment is popped.
 */
public class HomeScreen extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener{
    private CoordinatorLayout rootLayout;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TabLayout tabs;
    /**
     * Custom pager whose paging can be switched on and off through setPagingEnabled.
     */
    private BlackoutCustomViewPager viewPager;
    private FloatingActionButton fab;

    private TabsPagerAdapter adapter;

    /**
     * Non-null while the usage-access dialog is open. checkForPermissions uses it to avoid
     * stacking a second dialog on each resume.
     */
    private AlertDialog permissionDialog;

    /**
     * Set by the add and remove methods of the locked and whitelisted maps. onPause writes them to
     * prefs and then resets them, so each pause records only the changes made since the previous
     * pause.
     */
    private boolean protectModeAppsChanged;
    private boolean blackoutModeAppsChanged;

    /**
     * Preference keys under which the locked and whitelisted maps are stored as Gson JSON.
     */
    public static final String LOCKED_APPS = "TotalControl_LockedApps";
    public static final String WHITELISTED_APPS = "TotalControl_WhitelistedApps";

    public static final String PROTECT_MODE_APPS_CHANGED = "TotalControl_ProtectMode_Apps_Changed";
    public static final String BLACKOUT_MODE_APPS_CHANGED = "TotalControl_BlackoutMode_Apps_Changed";

    /**
     * Schedule hour and minute keys. onPause reads both hours with a default of -1, which it
     * treats as not set.
     */
    public static final String BLACKOUT_MODE_START_TIME_HOUR = "TotalControl_BlackoutMode_Start_Time_Hour";
    public static final String BLACKOUT_MODE_START_TIME_MIN = "TotalControl_BlackoutMode_Start_Time_Minute";

    public static final String BLACKOUT_MODE_END_TIME_HOUR = "TotalControl_BlackoutMode_End_Time_Hour";
    public static final String BLACKOUT_MODE_END_TIME_MIN = "TotalControl_BlackoutMode_End_Time_Minute";

    /**
     * Reads as true until the first CompileAllApps scan finishes. While it is true, each plain
     * system app is whitelisted automatically.
     */
    public static final String BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP = "TotalControl_BlackoutMode_Initial_App_Setup";

    public static final String PROTECT_MODE_SAVED_PASSCODE = "TotalControl_ProtectMode_Saved_Passcode";

    public static final String PROTECT_MODE_UNLOCK_METHOD = "TotalControl_ProtectMode_Unlock_Method";

    public static final String CHANGE_THIS_KEY = "Perhaps use device's activation key?";
    public static final String CHANGE_THIS_KEY_2 = "I'm not sure about this one. Should it be dynamic like above, or static across all devices?";

    /**
     * Same action string as Settings.ACTION_USAGE_ACCESS_SETTINGS; the permission dialog opens
     * this screen.
     */
    public static final String ACTION_USAGE_ACCESS_SETTINGS = "android.settings.USAGE_ACCESS_SETTINGS";

    /**
     * Created in onCreate before CompileAllApps starts, because that task reads it on its
     * background thread.
     */
    private SharedPreferences prefs;

    /**
     * Both maps are keyed by package name and stay null until CompileAllApps assigns them. The
     * background task and onPause both touch them, so each synchronizes on the map object.
     */
    public TreeMap<String, AppModel> lockedApps;
    public TreeMap<String, AppModel> whitelistedApps;
    /**
     * Installed non-system apps missing from lockedApps, and installed apps missing from
     * whitelistedApps. Both are built fresh on each scan and are never persisted.
     */
    private TreeMap<String, AppModel> nonLockedApps;
    private TreeMap<String, AppModel> nonWhitelistedApps;

    /**
     * Set by the remove methods when saveApp is true. onBackStackChanged hands it to the current
     * child fragment and then clears it.
     */
    private AppModel lastAppRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.bm_home);
        protectModeAppsChanged = false;
        blackoutModeAppsChanged = false;
        rootLayout = (CoordinatorLayout) findViewById(R.id.root_coordinator_layout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The up and home buttons are set only when the layout has a toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        viewPager = (BlackoutCustomViewPager) findViewById(R.id.blackout_mode_viewpager);
        // The adapter must be attached before tabs.setupWithViewPager, which builds its tabs from
        // the pager's adapter.
        setupViewPager(viewPager);
        // Keeps up to two pages on each side alive, so their fragments are not rebuilt on each
        // swipe.
        viewPager.setOffscreenPageLimit(2);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        fab = (FloatingActionButton) findViewById(R.id.blackout_fab);
        // The button starts tinted with the disabled color.
        fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(this, R.color.disabled)));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // On each page change the app bar expands again, because a collapsed bar from the
                // previous page would hide the tabs.
                appBarLayout.setExpanded(true, true);

                // A positive translationY means the button was moved down. Animating it back to 0
                // shows it again on the new page.
                if (fab.getTranslationY() > 0) {
                    fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
                }

                // Each page is a ParentFragment. When its child is non-null, that child installs
                // its own button listener, replacing the previous page's.
                ChildFragment fragment = ((ParentFragment) adapter.getItem(position)).getChildFragment();

                if (fragment != null) {
                    fragment.setFABListener();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click handoff: the current child installs its listener, and callOnClick
                // re-dispatches this same click to it. When the child is null, the click does
                // nothing.
                int currentPage = viewPager.getCurrentItem();
                ChildFragment fragment = ((ParentFragment) adapter.getItem(currentPage)).getChildFragment();

                if (fragment != null) {
                    fragment.setFABListener();
                    fab.callOnClick();
                }
            }
        });
        fab.setClickable(false); // after setOnClickListener, which makes it clickable; BlackoutLoadingFragment enables it when loading ends

        // Lets onBackStackChanged pass lastAppRemoved back once a child's back stack is empty.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        prefs = new SecurePreferences(this, CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");

        // Runs asynchronously, so the four app maps may still be null while the first frames are
        // drawn.
        new CompileAllApps().execute();

        // Shows the usage-access dialog at once if access is missing. onResume checks again.
        checkForPermissions();

        showingTutorial = false;

        // The tutorial flag lives in a plain private preferences file, separate from the
        // SecurePreferences store.
        tutorialPrefs = getSharedPreferences("BlackoutModePrefs", Context.MODE_PRIVATE);

        tutorialEditor = tutorialPrefs.edit();
    }

    private boolean showingTutorial;

    SharedPreferences tutorialPrefs;

    SharedPreferences.Editor tutorialEditor;

    /**
     * First of three chained tutorial steps. Clicking each tooltip removes it and starts the next
     * step, and the third step only removes itself.
     */
    private void startTutorial() {

        /**
         * FIRST PART OF TUTORIAL
         */
        ViewGroup firstTutorialLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.bm_tooltip, null);

        ((TextView) firstTutorialLayout.findViewById(R.id.bm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.bm_introduction_tutorial_title)));
        ((TextView) firstTutorialLayout.findViewById(R.id.bm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.bm_introduction_tutorial_desc)));

        // The tooltip slides up from 200 px below over 1000 ms with a bounce. fillAfter keeps it
        // at its final position.
        Animation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);

        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());

        // CLICK technique: the guide waits for a click. The tooltip listener cleans up this
        // handler before starting step two, so two overlays never stack.
        final TourGuide mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK);
        ToolTip toolTip = new ToolTip()
                .setCustomView(firstTutorialLayout)
                .setShadow(true)
                .setGravity(Gravity.BOTTOM)
                .setEnterAnimation(enterAnimation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                        startTutorial2();
                    }
                });

        // Semi-transparent black overlay with clicks disabled and a circular cutout around the
        // target view.
        Overlay overlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.CIRCLE);

        if (showingTutorial) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTourGuideHandler.cleanUp();
                }
            });
        }

        // Points the first step at the first child view of the tab bar.
        mTourGuideHandler.setToolTip(toolTip)
                .setPointer(new Pointer()).setOverlay(overlay)
                .playOn(tabs.getChildAt(0));
    }

    /**
     * SECOND PART OF TUTORIAL
     */
    private void startTutorial2() {

        // Second step: same structure as the first, but anchored on the floating action button
        // with the tooltip above and to the left.
        ViewGroup secondTutorialLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.bm_tooltip, null);
        ((TextView) secondTutorialLayout.findViewById(R.id.bm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.bm_fab_tutorial_title)));
        ((TextView) secondTutorialLayout.findViewById(R.id.bm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.bm_fab_tutorial_desc)));

        Animation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);

        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());

        final TourGuide mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK);
        ToolTip toolTip = new ToolTip()
                .setCustomView(secondTutorialLayout)
                .setShadow(true)
                .setGravity(Gravity.TOP | Gravity.LEFT)
                .setEnterAnimation(enterAnimation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                        startTutorial3();
                    }
                });

        Overlay overlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.CIRCLE);

        if (showingTutorial) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTourGuideHandler.cleanUp();
                }
            });
        }

        mTourGuideHandler.setToolTip(toolTip)
                .setPointer(new Pointer()).setOverlay(overlay)
                .playOn(fab);
    }

    /**
     * THIRD (AND FINAL) PART OF TUTORIAL
     */
    private void startTutorial3() {

        // Third step: its tooltip click only calls cleanUp, which ends the tutorial.
        ViewGroup thirdTutorialLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.bm_tooltip, null);
        ((TextView) thirdTutorialLayout.findViewById(R.id.bm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.bm_settings_tutorial_title)));
        ((TextView) thirdTutorialLayout.findViewById(R.id.bm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.bm_settings_tutorial_desc)));

        Animation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);

        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());

        final TourGuide mTourGuideHandler = TourGuide.init(this).with(TourGuide.Technique.CLICK);
        ToolTip toolTip = new ToolTip()
                .setCustomView(thirdTutorialLayout)
                .setShadow(true)
                .setGravity(Gravity.BOTTOM)
                .setEnterAnimation(enterAnimation)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTourGuideHandler.cleanUp();
                    }
                });

        Overlay overlay = new Overlay()
                .setBackgroundColor(Color.parseColor("#AA000000"))
                .disableClick(true)
                .setStyle(Overlay.Style.CIRCLE);

        if (showingTutorial) {
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTourGuideHandler.cleanUp();
                }
            });
        }

        // Targets the third child view of the toolbar, so this depends on how many views the
        // toolbar holds.
        mTourGuideHandler.setToolTip(toolTip)
                .setPointer(new Pointer()).setOverlay(overlay)
                .playOn(toolbar.getChildAt(2));
    }

    @Override
    public void onBackPressed() {

        // Back handling order: the open child fragment handles back first, then the pager returns
        // to page 0, and only on page 0 does the activity finish.
        int currentPage = viewPager.getCurrentItem();

        // Any back stack entry means a child screen is open. The current child must implement
        // OnBackPressedListener, or the cast throws.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((OnBackPressedListener) ((ParentFragment) adapter.getItem(currentPage)).getChildFragment()).OnBackPressed();
        } else if (currentPage != 0) {
            viewPager.setCurrentItem(0, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {

        // Acts only when the back stack becomes empty, that is, on return to the top-level list.
        // The child must implement OnItemRemovedListener and receives lastAppRemoved, which may be
        // null, together with rootLayout.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            int currentPage = viewPager.getCurrentItem();

            ((OnItemRemovedListener) ((ParentFragment) adapter.getItem(currentPage)).getChildFragment()).onItemRemoved(lastAppRemoved, rootLayout);
            // Clearing it stops the same app from being reported again on a later back stack
            // change.
            lastAppRemoved = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Gson gson = new Gson();
        Type lockType = new TypeToken<TreeMap<String, AppModel>>() {
        }.getType();
        // Both maps are serialized with the same TreeMap<String, AppModel> type that
        // CompileAllApps reads back.
        SharedPreferences.Editor editor = prefs.edit();
        // Both maps are written in full on every pause. The JSON shape must match what
        // CompileAllApps reads back. Until CompileAllApps has read the saved maps, they stay as
        // saved.
        if (lockedApps != null) {
            // Locks on the same map as CompileAllApps, which may still be removing apps from it.
            synchronized (lockedApps) {
                editor.putString(LOCKED_APPS, gson.toJson(lockedApps));
            }
        }

        if (whitelistedApps != null) {
            synchronized (whitelistedApps) {
                editor.putString(WHITELISTED_APPS, gson.toJson(whitelistedApps));
            }
        }

        // Both flags are written on every pause, so a pause with no edits stores false and
        // overwrites a true saved earlier.
        editor.putBoolean(PROTECT_MODE_APPS_CHANGED, protectModeAppsChanged);
        editor.putBoolean(BLACKOUT_MODE_APPS_CHANGED, blackoutModeAppsChanged);

        editor.apply();

        protectModeAppsChanged = false;
        blackoutModeAppsChanged = false;

        // With the service running, no saved start hour or no saved end hour means no schedule.
        // For example, a start hour of 22 with the end hour still at -1 stops the service.
        if (isServiceRunning(BlackoutModeService.class)) {
            if (prefs.getInt(BLACKOUT_MODE_START_TIME_HOUR, -1) == -1 || prefs.getInt(BLACKOUT_MODE_END_TIME_HOUR, -1) == -1) {
                Log.d("HomeScreen onPause", "Killing BlackoutModeService since user didn't specify start and end times.");
                stopService(new Intent(this, BlackoutModeService.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking on each resume re-prompts after a return from Settings if access is still not
        // granted.
        checkForPermissions();

        // The stored flag defaults to true, so the tutorial runs on the first resume. commit
        // writes false synchronously, and later resumes skip it.
        if (showingTutorial || tutorialPrefs.getBoolean("FirstTimeInBlackoutMode", true)) {
            startTutorial();
            tutorialEditor.putBoolean("FirstTimeInBlackoutMode", false);
            tutorialEditor.commit();
            showingTutorial = false;
        }
    }

    /**
     * One BlackoutFragment tab is added, titled with the blackout mode string.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BlackoutFragment(), getResources().getString(R.string.blackout_mode_title));
        viewPager.setAdapter(adapter);
    }

    public TabLayout getTabs() {
        return tabs;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    public FloatingActionButton getFAB() {
        return fab;
    }

    /**
     * Lets fragments lock swiping, for example while a child screen is open.
     */
    public void setPagingEnabled(boolean enabled) {
        viewPager.setPagingEnabled(enabled);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Builds alert dialog asking the user if they want to navigate to the
     * <code>Settings.ACTION_USAGE_ACCESS_SETTINGS</code> screen to enable permissions
     * (required).
     */
    private void checkForPermissions() {
        // checkOpNoThrow returns a mode instead of throwing. Any mode other than MODE_ALLOWED,
        // including default or ignored, counts as not granted.
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        if (!granted) {

            // A dialog is already showing, so none is added.
            if (permissionDialog != null) {
                return;
            }

            permissionDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.need_permission))
                    .setMessage(R.string.need_permission_prompt)
                    .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system usage-access screen. The flag starts it in a new
                            // task.
                            Intent goToSettings = new Intent(ACTION_USAGE_ACCESS_SETTINGS);
                            goToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(goToSettings);
                            // Clearing the field lets the next check show the dialog again if
                            // access is still missing.
                            permissionDialog = null;
                        }
                    })
                    .show();

            // With no negative button and no cancel, the only way out of the dialog is Continue.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setCancelable(false);
        }
    }

    /**
     * Matches the service's fully qualified class name against every running service the system
     * reports. It returns false when there are none.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

//--------------------------------------------------------LOCKED APPS-----------------------------------------------------------//

    private void setLockedApps(TreeMap<String, AppModel> apps) {
        lockedApps = apps;
    }

    public TreeMap<String, AppModel> getLockedApps() {
        return lockedApps;
    }

    /**
     * put replaces any entry with the same package name, so adding twice keeps one entry.
     * lockedApps must already be set by CompileAllApps.
     */
    public void addToLockedApps(AppModel app) {
        lockedApps.put(app.getPackageName(), app);
        protectModeAppsChanged = true;
    }

    /**
     * saveApp decides whether this app is handed to the child fragment on the next empty back
     * stack. Passing false clears any earlier saved app.
     */
    public void removeFromLockedApps(AppModel app, boolean saveApp) {
        lockedApps.remove(app.getPackageName());

        if (saveApp) {
            lastAppRemoved = app;
        } else {
            lastAppRemoved = null;
        }

        protectModeAppsChanged = true;
    }

    private void setNonLockedApps(TreeMap<String, AppModel> apps) {
        nonLockedApps = apps;
    }

    public TreeMap<String, AppModel> getNonLockedApps() {
        return nonLockedApps;
    }

    /**
     * No change flag is set, because the non-locked map is rebuilt from the scan and never saved.
     */
    public void addToNonLockedApps(AppModel app) {
        nonLockedApps.put(app.getPackageName(), app);
    }

    public void removeFromNonLockedApps(AppModel app, boolean saveApp) {
        nonLockedApps.remove(app.getPackageName());

        if (saveApp) {
            lastAppRemoved = app;
        } else {
            lastAppRemoved = null;
        }
    }

//--------------------------------------------------------WHITELISTED APPS-----------------------------------------------------------//

    private void setWhitelistedApps(TreeMap<String, AppModel> apps) {
        whitelistedApps = apps;
    }

    public TreeMap<String, AppModel> getWhitelistedApps() {
        return whitelistedApps;
    }

    /**
     * Marks the blackout whitelist as changed so the next onPause records it.
     */
    public void addToWhitelistedApps(AppModel app) {
        whitelistedApps.put(app.getPackageName(), app);
        blackoutModeAppsChanged = true;
    }

    /**
     * Same saveApp rule as removeFromLockedApps, but it sets the blackout change flag.
     */
    public void removeFromWhitelistedApps(AppModel app, boolean saveApp) {
        whitelistedApps.remove(app.getPackageName());

        if (saveApp) {
            lastAppRemoved = app;
        } else {
            lastAppRemoved = null;
        }

        blackoutModeAppsChanged = true;
    }

    private void setNonWhitelistedApps(TreeMap<String, AppModel> apps) {
        nonWhitelistedApps = apps;
    }

    public TreeMap<String, AppModel> getNonWhitelistedApps() {
        return nonWhitelistedApps;
    }

    /**
     * Like addToNonLockedApps, this only edits the in-memory complement map.
     */
    public void addToNonWhitelistedApps(AppModel app) {
        nonWhitelistedApps.put(app.getPackageName(), app);
    }

    /**
     * Updates lastAppRemoved by the same saveApp rule, without a change flag.
     */
    public void removeFromNonWhitelistedApps(AppModel app, boolean saveApp) {
        nonWhitelistedApps.remove(app.getPackageName());

        if (saveApp) {
            lastAppRemoved = app;
        } else {
            lastAppRemoved = null;
        }
    }

//--------------------------------------------------------------------------------------------------------------------------------//

    class CompileAllApps extends AsyncTask<Void, Void, Void> {

        /**
         * Loads the saved maps first, then scans installed apps, then builds the complements, and
         * last prunes entries whose apps are gone. Every step runs off the UI thread, and nothing
         * here touches views.
         */
        @Override
        protected Void doInBackground(Void... params) {

            Gson gson = new Gson();

            //Protect Mode
            String jsonLockedApps = prefs.getString(LOCKED_APPS, "");

            // getString returns the given default when nothing is stored, and a new empty map is
            // used in that case.
            if (jsonLockedApps.equals("")) {
                setLockedApps(new TreeMap<String, AppModel>());
            } else {
                Type lockType = new TypeToken<TreeMap<String, AppModel>>() {
                }.getType();
                // Gson builds a TreeMap from the TypeToken type, so entries stay sorted by package
                // name.
                setLockedApps((TreeMap<String, AppModel>) gson.fromJson(jsonLockedApps, lockType));
            }

            //Blackout Mode
            String jsonWhitelistedApps = prefs.getString(WHITELISTED_APPS, "");

            if (jsonWhitelistedApps.equals("")) {
                setWhitelistedApps(new TreeMap<String, AppModel>());
            } else {
                Type whitelistType = new TypeToken<TreeMap<String, AppModel>>() {
                }.getType();
                setWhitelistedApps((TreeMap<String, AppModel>) gson.fromJson(jsonWhitelistedApps, whitelistType));
            }

            // DeviceAppGetter supplies the application list, and PackageManager loads each label
            // and icon.
            List<ApplicationInfo> appList = DeviceAppGetter.getAllApps(HomeScreen.this);

            PackageManager pm = getPackageManager();

            TreeSet<AppModel> installedApps = new TreeSet<>();

            boolean initialAppSetup = prefs.getBoolean(BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP, true);

            for (ApplicationInfo info : appList) {
                // Updated system apps carry both FLAG_UPDATED_SYSTEM_APP and FLAG_SYSTEM. Checking
                // the update flag first treats them as normal apps, so they are neither marked as
                // system apps nor auto-whitelisted.
                if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {

                    installedApps.add(new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info)));

                } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {

                    AppModel model = new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info));
                    model.setIsSystemApp(true);
                    installedApps.add(model);

                    // Only on the first scan, each plain system app is whitelisted.
                    // addToWhitelistedApps also sets the blackout change flag, so the next pause
                    // saves it.
                    if (initialAppSetup) {
                        model.setWhitelisted(true);
                        // Locks the same monitor that onPause uses while serializing the map.
                        synchronized (whitelistedApps) {
                            addToWhitelistedApps(model);
                        }
                    }
                } else {
                    installedApps.add(new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info)));
                }
            }

            // Cleared after the first scan, so system apps the user later removes from the
            // whitelist are not added back.
            prefs.edit().putBoolean(BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP, false).apply();

            TreeMap<String, AppModel> nonLockedApps = new TreeMap<>();
            TreeMap<String, AppModel> nonWhitelistedApps = new TreeMap<>();

            for (AppModel app : installedApps) {

                // Apps that are not locked go to the non-locked list unless they are system apps,
                // so plain system apps never appear there.
                if (!lockedApps.containsKey(app.getPackageName())) {

                    if (!app.getIsSystemApp()) {
                        nonLockedApps.put(app.getPackageName(), app);
                    }

                } else {
                    // The stored model for an app found in the scan gets the icon just loaded from
                    // PackageManager.
                    lockedApps.get(app.getPackageName()).setIcon(app.getIcon());
                }

                // Whitelist complement: every installed app not whitelisted, system apps included.
                if (!whitelistedApps.containsKey(app.getPackageName())) {

                    nonWhitelistedApps.put(app.getPackageName(), app);

                } else {
                    whitelistedApps.get(app.getPackageName()).setIcon(app.getIcon());
                }
            }

            // Remove any locked apps that are no longer installed from the locked apps map
            synchronized (lockedApps) {
                Iterator<Map.Entry<String, AppModel>> iterator = lockedApps.entrySet().iterator();

                while (iterator.hasNext()) {
                    // TreeSet.contains compares with AppModel's ordering, so an entry is kept only
                    // if the scan yielded a model that orders equal to it.
                    if (!installedApps.contains(iterator.next().getValue())) {
                        iterator.remove();
                    }
                }
            }

            // Remove any whitelisted non-system apps that are no longer installed from the whitelisted apps map
            synchronized (whitelistedApps) {
                Iterator<Map.Entry<String, AppModel>> iterator = whitelistedApps.entrySet().iterator();

                while (iterator.hasNext()) {

                    Map.Entry<String, AppModel> entry = iterator.next();

                    // System apps stay whitelisted even when the scan did not find them. Only
                    // non-system apps are removed.
                    if (!installedApps.contains(entry.getValue()) && !entry.getValue().getIsSystemApp()) {
                        iterator.remove();
                    }
                }
            }

            // Assigned last, so the complement maps appear only after pruning has finished.
            setNonLockedApps(nonLockedApps);
            setNonWhitelistedApps(nonWhitelistedApps);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    public enum SecondaryFragments {
        PROTECT_SHOW_LOCKED,
        PROTECT_LOCKED_APP,
        PROTECT_SHOW_ALL,
        BLACKOUT_SHOW_WHITELISTED,
        BLACKOUT_WHITELISTED_APP,
        BLACKOUT_SHOW_ALL
    }
}
