/*
 * Runs the app-locking home screen, a tabbed pager, and holds the four app maps that its fragments
 * read and change through public add and remove methods: locked, non-locked, whitelisted and
 * non-whitelisted. On start, a background task loads the saved locked and whitelisted maps from
 * SecurePreferences as Gson JSON. It then lists the device's apps, refreshes icons, drops entries
 * for apps no longer found and builds the two complement maps. onPause writes the two saved maps
 * and their change flags back. The floating action button, the back key and back-stack changes are
 * routed to the current page's child fragment, and onResume checks usage-access permission and may
 * start a three-step tooltip tour.
 */
package trackoff.privacy.application.totalcontrol.screens;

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

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.adapters.TabsPagerAdapter;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnBackPressedListener;
import trackoff.privacy.application.totalcontrol.interfaces.OnItemRemovedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.parentfragments.ProtectFragment;
import trackoff.privacy.application.totalcontrol.services.ProtectModeService;
import trackoff.privacy.application.totalcontrol.utilities.CustomViewPager;
import trackoff.privacy.application.totalcontrol.utilities.DeviceAppGetter;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

public class HomeScreen extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
	/**
	 * Preference keys for values kept in prefs; renaming one leaves anything saved under the old
	 * name unread.
	 */
	public static final String PROTECT_MODE_SAVED_PASSCODE = "TotalControl_ProtectMode_Saved_Passcode";
	public static final String PROTECT_MODE_UNLOCK_METHOD = "TotalControl_ProtectMode_Unlock_Method";
	public static final String BLACKOUT_MODE_START_TIME_HOUR = "TotalControl_BlackoutMode_Start_Time_Hour";
	public static final String BLACKOUT_MODE_START_TIME_MIN = "TotalControl_BlackoutMode_Start_Time_Minute";
	public static final String BLACKOUT_MODE_END_TIME_HOUR = "TotalControl_BlackoutMode_End_Time_Hour";
	public static final String BLACKOUT_MODE_END_TIME_MIN = "TotalControl_BlackoutMode_End_Time_Minute";
	public final static String LOCKED_APPS = "TotalControl_LockedApps";
	public final static String PROTECT_MODE_APPS_CHANGED = "TotalControl_ProtectMode_Apps_Changed";
	public final static String WHITELISTED_APPS = "TotalControl_WhitelistedApps";
	public final static String BLACKOUT_MODE_APPS_CHANGED = "TotalControl_BlackoutMode_Apps_Changed";
	public final static String BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP = "TotalControl_BlackoutMode_Initial_App_Setup";
	/**
	 * Passed to SecurePreferences in onCreate when the encrypted preference file is opened.
	 */
	public final static String CHANGE_THIS_KEY = "Perhaps use device's activation key?";
	public final static String CHANGE_THIS_KEY_2 = "I'm not sure about this one. Should it be dynamic like above, or static across all devices?";
	/**
	 * Intent action that opens the system usage-access settings screen, launched from the
	 * permission dialog.
	 */
	public static final String ACTION_USAGE_ACCESS_SETTINGS = "android.settings.USAGE_ACCESS_SETTINGS";
	private Toolbar toolbar;
	private TabLayout tabs;
	private TabsPagerAdapter adapter;
	private SharedPreferences prefs;
	private CoordinatorLayout rootLayout;
	private AppBarLayout appBarLayout;
	private FloatingActionButton fab;
	private AlertDialog permissionDialog;
	private CustomViewPager viewPager;
	/**
	 * Keyed by package name and null until CompileAllApps calls setLockedApps, so callers must not
	 * add or remove before loading ends; onPause also locks on this object.
	 */
	public TreeMap<String, AppModel> lockedApps;
	public TreeMap<String, AppModel> whitelistedApps;
	/**
	 * Rebuilt on every start from the device app list, never saved, so its add and remove methods
	 * set no change flag.
	 */
	private TreeMap<String, AppModel> nonLockedApps;
	private TreeMap<String, AppModel> nonWhitelistedApps;
	/**
	 * Set to true by add and remove on the locked or whitelisted maps, written to prefs in onPause
	 * and then reset.
	 */
	private boolean protectModeAppsChanged;
	private boolean blackoutModeAppsChanged;
	/**
	 * Model kept by a remove call with saveApp true; onBackStackChanged hands it to the child when
	 * the back stack empties, then clears it.
	 */
	private AppModel lastAppRemoved;

	SharedPreferences tutorialPrefs;
	SharedPreferences.Editor tutorialEditor;
	/**
	 * When true, a tap on the tour overlay closes the tour and onResume replays it; set to false
	 * here and after each tour start.
	 */
	private boolean showingTutorial;

	public enum SecondaryFragments {
		PROTECT_SHOW_LOCKED,
		PROTECT_LOCKED_APP,
		PROTECT_SHOW_ALL,
		BLACKOUT_SHOW_WHITELISTED,
		BLACKOUT_WHITELISTED_APP,
		BLACKOUT_SHOW_ALL
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_home);

		protectModeAppsChanged = false;
		blackoutModeAppsChanged = false;
		rootLayout = findViewById(R.id.root_coordinator_layout);
		appBarLayout = findViewById(R.id.appbar);
		toolbar = findViewById(R.id.toolbar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		viewPager = findViewById(R.id.viewpager);
		setupViewPager(viewPager);
		// Keeps up to two pages on each side of the current one alive, so their fragments and
		// child state survive swipes.
		viewPager.setOffscreenPageLimit(2);
		tabs = findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);
		fab = findViewById(R.id.protect_mode_fab); //Ensure the global fab button is initially disabled
		// Starts with the disabled tint; the enabling is left to fragment code.
		fab.setBackgroundTintList(ColorStateList.valueOf(GUIHelper.getColor(HomeScreen.this, R.color.disabled)));

		//Activate child fragments fab listener when page loads
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {
				// Re-expands the app bar and slides the button back if scrolling had moved it
				// down, so each newly selected page starts with both visible.
				appBarLayout.setExpanded(true, true);
				if(fab.getTranslationY() > 0)
					fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
				// The cast requires every adapter page to implement ParentFragment.
				ParentFragment parent = (ParentFragment) adapter.getItem(position);
				ChildFragment child = parent.getChildFragment();
				if(child != null) {
					child.setFABListener();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		// A tap asks the current child to set its listener and then fires the click again, so that
		// handling reaches the child in the same tap; with no child the tap does nothing.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentItem = viewPager.getCurrentItem();
				ParentFragment parent = (ParentFragment) adapter.getItem(currentItem);
				ChildFragment child = parent.getChildFragment();
				if (child != null) {
					child.setFABListener();
					fab.callOnClick();
				}
			}
		});
		fab.setClickable(false); // after setOnClickListener, which makes it clickable; LoadFragment enables it when loading ends
		getSupportFragmentManager().addOnBackStackChangedListener(this); //Let's us know if back stack is empty or not
		prefs = new SecurePreferences(this, CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure" ); /* Persists app setting. Needed in this activity to pass to child fragments. */
		// Runs asynchronously, so the app maps and their getters stay null until doInBackground
		// has assigned them.
		new CompileAllApps().execute(); //Compile apps each time app is(re)started so changes are accounted for.
		// Also called from onResume; the permissionDialog field stops a second dialog from
		// stacking on the first.
		checkForPermissions();

		showingTutorial = false;
		// Tour state is kept in plain SharedPreferences, apart from the encrypted prefs.
		tutorialPrefs = getSharedPreferences("ProtectModePrefs", Context.MODE_PRIVATE);
		tutorialEditor = tutorialPrefs.edit();
	}
	/**
	 * First of three chained tour steps: tapping its tooltip clears this guide and starts step
	 * two, which then leads to step three.
	 */
	private void startTutorial(){
		//INFLATE
		ViewGroup toolTipRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.pm_tooltip, null);
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.pm_introduction_tutorial_title)));
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.pm_introduction_tutorial_desc)));

		// Slides in from 200 px below its place to 0 over 1000 ms with a bounce; fillAfter keeps
		// it at the end position.
		Animation enterAnimation = new TranslateAnimation(0,0, 200, 0);
		enterAnimation.setDuration(1000);
		enterAnimation.setFillAfter(true);
		enterAnimation.setInterpolator(new BounceInterpolator());

		final TourGuide tourGuide = TourGuide.init(HomeScreen.this).with(TourGuide.Technique.CLICK);

		ToolTip toolTip = new ToolTip()
				.setCustomView(toolTipRoot)
				.setShadow(true)
				.setGravity(Gravity.BOTTOM)
				.setEnterAnimation(enterAnimation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tourGuide.cleanUp();
						startTutorial2();
					}
				});

		// Semi-transparent black (alpha 0xAA, 170 of 255) with a circular cut-out around the
		// target view.
		Overlay overlay = new Overlay()
				.setBackgroundColor(Color.parseColor("#AA000000"))
				.disableClick(true)
				.setStyle(Overlay.Style.CIRCLE);

		// The overlay gets a dismiss listener only while showingTutorial is true.
		if(showingTutorial)
			overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tourGuide.cleanUp();
			}
		});

		// Points at the tab layout's first child view.
		tourGuide.setToolTip(toolTip)
				.setPointer(new Pointer())
				.setOverlay(overlay)
				.playOn(tabs.getChildAt(0));
	}
	/**
	 * Second tour step, opened from step one's tooltip; tapping its tooltip moves on to step
	 * three.
	 */
	private void startTutorial2(){
		//INFLATE
		ViewGroup toolTipRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.pm_tooltip, null);
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.pm_settings_tutorial_title)));
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.pm_settings_tutorial_desc)));

		Animation enterAnimation = new TranslateAnimation(0,0, 200, 0);
		enterAnimation.setDuration(1000);
		enterAnimation.setFillAfter(true);
		enterAnimation.setInterpolator(new BounceInterpolator());

		final TourGuide tourGuide = TourGuide.init(HomeScreen.this).with(TourGuide.Technique.CLICK);

		ToolTip toolTip = new ToolTip()
				.setCustomView(toolTipRoot)
				.setShadow(true)
				.setGravity(Gravity.BOTTOM)
				.setEnterAnimation(enterAnimation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tourGuide.cleanUp();
						startTutorial3();
					}
				});

		Overlay overlay = new Overlay()
				.setBackgroundColor(Color.parseColor("#AA000000"))
				.disableClick(true)
				.setStyle(Overlay.Style.CIRCLE);

		if(showingTutorial)
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tourGuide.cleanUp();
				}
			});

		// Targets the toolbar child at index 2; getChildAt returns null if the toolbar has fewer
		// than three children.
		tourGuide.setToolTip(toolTip)
				.setPointer(new Pointer())
				.setOverlay(overlay)
				.playOn(toolbar.getChildAt(2));
	}
	/**
	 * Last tour step, aimed at the floating action button; tapping its tooltip only clears the
	 * guide.
	 */
	private void startTutorial3(){
		//INFLATE
		ViewGroup toolTipRoot = (ViewGroup) getLayoutInflater().inflate(R.layout.pm_tooltip, null);
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_title)).setText(GUIHelper.fromHtml(getString(R.string.pm_fab_tutorial_title)));
		((TextView)toolTipRoot.findViewById(R.id.pm_tutorial_desc)).setText(GUIHelper.fromHtml(getString(R.string.pm_fab_tutorial_desc)));

		Animation enterAnimation = new TranslateAnimation(0,0, 200, 0);
		enterAnimation.setDuration(1000);
		enterAnimation.setFillAfter(true);
		enterAnimation.setInterpolator(new BounceInterpolator());

		final TourGuide tourGuide = TourGuide.init(HomeScreen.this).with(TourGuide.Technique.CLICK);

		ToolTip toolTip = new ToolTip()
				.setCustomView(toolTipRoot)
				.setShadow(true)
				.setGravity(Gravity.TOP|Gravity.LEFT)
				.setEnterAnimation(enterAnimation)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tourGuide.cleanUp();
					}
				});

		Overlay overlay = new Overlay()
				.setBackgroundColor(Color.parseColor("#AA000000"))
				.disableClick(true)
				.setStyle(Overlay.Style.CIRCLE);

		if(showingTutorial)
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					tourGuide.cleanUp();
				}
			});

		tourGuide.setToolTip(toolTip)
				.setPointer(new Pointer())
				.setOverlay(overlay)
				.playOn(fab);
	}
	/**
	 * Three cases in order: a non-empty back stack goes to the child, a page other than 0 scrolls
	 * back to page 0, and only page 0 with an empty stack uses the default back action.
	 */
	@Override
	public void onBackPressed() {
		int currentItem = viewPager.getCurrentItem();
		// A non-empty stack assumes the current page's child is non-null and implements
		// OnBackPressedListener; otherwise the cast or the call throws.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0){
			ParentFragment parent = (ParentFragment) adapter.getItem(currentItem);
			ChildFragment child = parent.getChildFragment();
			((OnBackPressedListener)child).OnBackPressed();
		}
		else if(currentItem != 0)
			viewPager.setCurrentItem(0, true); //Smooth scroll over
		else
			super.onBackPressed();
	}
	/**
	 * Called on every back-stack change but acts only once the stack is empty, i.e. the child
	 * screen has closed.
	 */
	@Override
	public void onBackStackChanged() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			int currentItem = viewPager.getCurrentItem();
			ParentFragment parent = (ParentFragment) adapter.getItem(currentItem);
			// lastAppRemoved may be null here when the last removal passed saveApp false; the
			// child receives it as is.
			ChildFragment child = parent.getChildFragment();
			((OnItemRemovedListener) child).onItemRemoved(lastAppRemoved, rootLayout);
			// Cleared so the same removal is not reported again on a later empty stack.
			lastAppRemoved = null;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		Gson gson = new Gson();
		// Both maps are stored as JSON strings; CompileAllApps reads them back with the same keys.
		SharedPreferences.Editor editor = prefs.edit();
		// Locks the same objects the background task holds while it changes the maps, so a map is
		// not serialized mid-update. Before the task has read the saved lists, they stay as saved.
		if (lockedApps != null)
			synchronized (lockedApps){
				editor.putString(LOCKED_APPS, gson.toJson(lockedApps));
			}
		if (whitelistedApps != null)
			synchronized (whitelistedApps){
				editor.putString(WHITELISTED_APPS, gson.toJson(whitelistedApps));
			}
		editor.putBoolean(PROTECT_MODE_APPS_CHANGED, protectModeAppsChanged); //Will be false if no changes were made to the protect mode list
		editor.putBoolean(BLACKOUT_MODE_APPS_CHANGED, blackoutModeAppsChanged);
		// apply writes in the background; the flags are reset right after, so the next pause
		// reports only changes made since this one.
		editor.apply();
		protectModeAppsChanged = false;
		blackoutModeAppsChanged = false;
		//Stop the running Protect Mode service if no unlock method has been chosen.
		if(isServiceRunning(ProtectModeService.class)){
			// An empty default means no unlock method has ever been stored.
			String identificationMethod = prefs.getString(PROTECT_MODE_UNLOCK_METHOD, "");
			if(identificationMethod.equals("")) {
				Log.d("HomeScreen onPause", "Killing ProtectModeService since user didn't specify an unlock method.");
				stopService(new Intent(this, ProtectModeService.class));
			}
		}
	}
	/**
	 * The permission check runs on every resume, so returning from the settings screen re-tests
	 * the grant.
	 */
	@Override
	public void onResume(){
		super.onResume();
		//Ensure user has given permission for this app to run properly
		checkForPermissions();

		// Runs on first use (the flag defaults to true) or when showingTutorial is set; the flag
		// is then set to false.
		if(showingTutorial || tutorialPrefs.getBoolean("FirstTimeInProtectMode", true)){
			startTutorial();
			tutorialEditor.putBoolean("FirstTimeInProtectMode", false);
			// commit writes synchronously, so the first-time flag is stored before the method
			// returns.
			tutorialEditor.commit();
			showingTutorial = false;
		}

	}
	/**
	 * Only one page, ProtectFragment, is added, titled from a string resource for its tab.
	 */
	private void setupViewPager(ViewPager viewPager) {
		adapter = new TabsPagerAdapter(getSupportFragmentManager());
		adapter.addFragment(new ProtectFragment(), getResources().getString(R.string.protect_mode_title));
		viewPager.setAdapter(adapter);
	}
	public TabLayout getTabs(){
		return tabs;
	}
	public Toolbar getToolbar(){
		return toolbar;
	}
	public AppBarLayout getAppBarLayout(){ return appBarLayout; }
	public FloatingActionButton getFAB(){
		return fab;
	}
	/**
	 * Delegates to CustomViewPager to allow or block swiping between pages.
	 */
	public void setPagingEnabled(boolean enabled){
		viewPager.setPagingEnabled(enabled);
	}
	public SharedPreferences getPrefs(){ return prefs; }
	/**
	 * Reads the usage-stats app op for this app's own uid; only MODE_ALLOWED counts as granted, so
	 * a default or ignored mode also brings up the dialog.
	 */
	private void checkForPermissions() {
		AppOpsManager appOps = (AppOpsManager) this
				.getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				android.os.Process.myUid(), this.getPackageName());
		boolean granted = mode == AppOpsManager.MODE_ALLOWED;
		if (!granted) {
			// Returns if a dialog is already up; the field is reset only when Continue is tapped,
			// so the next check can show it again.
			if(permissionDialog != null)
				return;
			permissionDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.need_permission))
					.setMessage(R.string.need_permission_prompt)
					.setPositiveButton(R.string.continue_string,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent;
									intent = new Intent(ACTION_USAGE_ACCESS_SETTINGS);
									// NEW_TASK opens the settings screen in its own task, apart
									// from this activity's stack.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
									permissionDialog = null;
								}
							}).show();
			// The dialog can't be dismissed by back or an outside tap, so Continue is the only way
			// out.
			permissionDialog.setCanceledOnTouchOutside(false);
			permissionDialog.setCancelable(false);
		}
	}
	/**
	 * Compares class names with every entry from getRunningServices and returns true on the first
	 * match, false if none match.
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
	/**
	 * Private setters used by CompileAllApps to publish maps built on its worker thread.
	 */
	private void setLockedApps(TreeMap<String, AppModel> map){ this.lockedApps = map; }
	public TreeMap<String, AppModel> getLockedApps(){ return this.lockedApps; }
	/**
	 * put replaces any entry with the same package name, so adding a package twice keeps the newer
	 * model.
	 */
	public void addToLockedApps(AppModel model){
		lockedApps.put(model.getPackageName(), model);
		protectModeAppsChanged = true; //To indicate that settings need to be saved
	}
	/**
	 * When saveApp is true, the model is kept as lastAppRemoved for onBackStackChanged
	 * to hand to the child; false clears any earlier one. Removing an absent package changes
	 * nothing but still marks the list as changed.
	 */
	public void removeFromLockedApps(AppModel model, boolean saveApp){
		lockedApps.remove(model.getPackageName());
		if(saveApp)
			lastAppRemoved = model;
		else
			lastAppRemoved = null;
		protectModeAppsChanged = true;
	}
	private void setNonLockedApps(TreeMap<String, AppModel> map){ this.nonLockedApps = map; }
	public TreeMap<String, AppModel> getNonLockedApps(){ return this.nonLockedApps; }
	/**
	 * No change flag: the non-locked map is rebuilt on each start and never saved.
	 */
	public void addToNonLockedApps(AppModel model){ nonLockedApps.put(model.getPackageName(), model); }
	/**
	 * Like removeFromLockedApps but sets no change flag; saveApp still sets or clears
	 * lastAppRemoved.
	 */
	public void removeFromNonLockedApps(AppModel model, boolean saveApp){
		nonLockedApps.remove(model.getPackageName());
		if(saveApp)
			lastAppRemoved = model;
		else
			lastAppRemoved = null;
	}
	private void setWhitelistedApps(TreeMap<String, AppModel> map){ this.whitelistedApps = map; }
	public TreeMap<String, AppModel> getWhitelistedApps(){ return this.whitelistedApps; }
	/**
	 * Also called from CompileAllApps during the first system-app setup, which sets
	 * blackoutModeAppsChanged there too.
	 */
	public void addToWhitelistedApps(AppModel model){
		whitelistedApps.put(model.getPackageName(), model);
		blackoutModeAppsChanged = true;
	}
	/**
	 * Same pattern as removeFromLockedApps, for the whitelisted map and its change flag.
	 */
	public void removeFromWhitelistedApps(AppModel model, boolean saveApp){
		whitelistedApps.remove(model.getPackageName());
		if(saveApp)
			lastAppRemoved = model;
		else
			lastAppRemoved = null;
		blackoutModeAppsChanged = true;
	}
	private void setNonWhitelistedApps(TreeMap<String, AppModel> map){ this.nonWhitelistedApps = map; }
	public TreeMap<String, AppModel> getNonWhitelistedApps(){ return this.nonWhitelistedApps; }
	public void addToNonWhitelistedApps(AppModel model){ nonWhitelistedApps.put(model.getPackageName(), model); }
	/**
	 * Same pattern as removeFromNonLockedApps: updates lastAppRemoved, sets no change flag.
	 */
	public void removeFromNonWhitelistedApps(AppModel model, boolean saveApp){
		nonWhitelistedApps.remove(model.getPackageName());
		if(saveApp)
			lastAppRemoved = model;
		else
			lastAppRemoved = null;
	}

	/**  Every time the app is launch, all apps of the device are compiled. */
	class CompileAllApps extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Gson gson = new Gson();
			//Initalize the 'locked' and 'whitelisted' apps.
			String json = prefs.getString(LOCKED_APPS, "");
			// A missing or empty saved string yields a new empty map instead of parsing.
			if (json.equals(""))
				setLockedApps(new TreeMap<String, AppModel>());
			else {
				// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
				// TreeMap<String, AppModel> rather than a map of raw JSON values.
				Type type = new TypeToken<TreeMap<String, AppModel>>(){}.getType();
				setLockedApps(gson.fromJson(json, type));
			}
			json = prefs.getString(WHITELISTED_APPS, "");
			if (json.equals(""))
				setWhitelistedApps(new TreeMap<String, AppModel>());
			else {
				Type type = new TypeToken<TreeMap<String, AppModel>>(){}.getType();
				setWhitelistedApps(gson.fromJson(json, type));
			}
			List<ApplicationInfo> list = DeviceAppGetter.getAllApps(HomeScreen.this);
			PackageManager pm = getPackageManager();
			// A TreeSet orders and matches by AppModel's comparison, so the contains checks below
			// use that comparison, not package names.
			TreeSet<AppModel> set = new TreeSet<AppModel>();
			// Defaults to true, so on a fresh install the first pass whitelists every system app
			// found.
			boolean initialSystemAppSetup = prefs.getBoolean(BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP, true);
			for (ApplicationInfo info : list) {
				// Checked before FLAG_SYSTEM: an updated system app carries both flags, but this
				// branch treats it as an ordinary app, neither marked system nor auto-whitelisted.
				if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
					set.add(new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info))); //TODO not sure if I can get icons this way...
				else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					AppModel app = new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info));
					app.setIsSystemApp(true);
					/** System apps are flagged so they stay off the non-locked apps list.
					 * On the first run they are whitelisted.
					 */
					set.add(app);
					// Locked on whitelistedApps like onPause; addToWhitelistedApps also sets
					// blackoutModeAppsChanged, so onPause saves the new whitelist.
					if(initialSystemAppSetup)
						synchronized (whitelistedApps) {
							addToWhitelistedApps(app);
						}
				}
				else
					set.add(new AppModel(pm.getApplicationLabel(info).toString(), info.packageName, pm.getApplicationIcon(info))); //TODO not sure if I can get icons this way...
			}
			/** Set shared pref to ensure the initial system app setup does not occur again */
			prefs.edit().putBoolean(BLACKOUT_MODE_INITIAL_SYSTEM_APP_SETUP, false).apply();
			/** Compare set of all apps to locked apps. Update the icon of locked apps that currently exist
			 * on the device, and remove those that are no longer.
			 * Add apps that are not in locked apps set to nonLockedApps.
			 */
			TreeMap<String, AppModel> nonLockedApps = new TreeMap<String, AppModel>();
			TreeMap<String, AppModel> nonWhitelistedApps = new TreeMap<String, AppModel>();
			for (AppModel app : set) {
				// Example: an unlocked, unwhitelisted system app lands only in nonWhitelistedApps;
				// an unlocked ordinary app lands in both complement maps.
				if (!lockedApps.containsKey(app.getPackageName())) {
					if(!app.getIsSystemApp()) /** Don't add system apps into non-locked apps list */
						nonLockedApps.put(app.getPackageName(), app); /* Add all apps not currently locked */
				}
				else
					lockedApps.get(app.getPackageName()).setIcon(app.getIcon()); /* Update locked apps with valid icons */
				if (!whitelistedApps.containsKey(app.getPackageName()))
					nonWhitelistedApps.put(app.getPackageName(), app); /* Add all apps not currently whitelisted */
				else
					whitelistedApps.get(app.getPackageName()).setIcon(app.getIcon()); /* Update whitelisted apps with valid icons */
			}
			/** Remove apps from locked/whitelisted apps sets that no longer exist. */
			synchronized (lockedApps) {
				// Removal goes through the iterator so entries can be deleted during the loop
				// without a ConcurrentModificationException.
				for(Iterator<Map.Entry<String, AppModel>> it = lockedApps.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, AppModel> app = it.next();
					// A saved entry survives only if the device set holds an AppModel comparing
					// equal to it.
					if (!set.contains(app.getValue()))
						it.remove();
				}
			}
			synchronized (whitelistedApps) {
				for(Iterator<Map.Entry<String, AppModel>> it = whitelistedApps.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, AppModel> app = it.next();
					if (!set.contains(app.getValue())) {
						// Whitelisted entries marked as system apps are kept even when not found
						// on the device.
						if(!app.getValue().getIsSystemApp())
							it.remove();
					}
				}
			}
			// Published only after all loops, so the activity never sees a half-built complement
			// map.
			setNonLockedApps(nonLockedApps);
			setNonWhitelistedApps(nonWhitelistedApps);

			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
		}
	}
}
