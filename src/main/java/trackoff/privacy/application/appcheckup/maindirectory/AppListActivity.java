/*
 * Shows the installed apps in a view pager, where the menu pairs page 0 with alphabetical order
 * and page 1 with permissions-weight order, and runs a seven-step guided tour over the list.
 * onCreate builds the pager, toolbar and AppPermissionsManager, then starts step 1 when the stored
 * first-time flag is true. Tooltip clicks chain the steps from 1 to 4; step 5 starts when a page
 * reports a child row, and steps 5, 6 and 7 chain the same way. Pages supply anchor views through
 * the setTutorialViews methods, each accepted once until a replay clears the reported flags, and
 * each step stops early if its anchor is still null. Search intents get the app name list attached
 * in startActivity and read back in handleIntent, and the menu also opens non-cancelable dialogs
 * about settings.
 */
package trackoff.privacy.application.appcheckup.maindirectory;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import trackoff.privacy.application.appcheckup.R;
import trackoff.privacy.application.appcheckup.utilities.GUIHelper;

/**
 * Activity that lists the installed apps in sortable pages and
 * walks the user through a step-by-step tutorial.
 */

public class AppListActivity extends AppCompatActivity {

    private String search_result;
    /**
     * Holds the first-time flag for the tour; it is written through checkupEditor, and commit
     * writes it synchronously.
     */
    private SharedPreferences checkupPrefs;
    private SharedPreferences.Editor checkupEditor;
    /**
     * Anchor views for the tour steps. Apart from the title view taken from the toolbar, the pages
     * supply these through the setTutorialViews methods, and they stay null until then.
     */
    private View tutorialTitleView, tutorialDropdown, tutorialIcon, tutorialWeight, tutorialChildView, tutorialChildSettings;
    /**
     * Index i of both lists holds step i+1 of the tour, so the seven steps read indexes 0 to 6.
     */
    private List<String> titles, contents;
    /**
     * One guide per step, kept so that the step's own click handler and cleanUpTourGuides can
     * remove it.
     */
    private TourGuide tourGuide1, tourGuide2, tourGuide3, tourGuide4, tourGuide5, tourGuide6, tourGuide7;
    /**
     * The reported flags make each setter accept only the first view it receives. showingTutorial
     * marks a tour started on first run, and replayingTutorial marks a tour started from the info
     * menu.
     */
    private boolean tutorialViewsForGroupReported, tutorialViewsForChildReported, tutorialViewsForChildSettingReported,
            showingTutorial, replayingTutorial;
    private Toolbar toolbar;
    private ViewPager pager;

    private AppExpandableListAdapter adapter;
    private ExpandableListView expListView;

    /**
     * called at the first time the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        tutorialViewsForGroupReported = false;
        tutorialViewsForChildReported = false;
        tutorialViewsForChildSettingReported = false;
        showingTutorial = false;
        replayingTutorial = false;
        // The first-time flag defaults to true when it is absent, so a fresh install sees the tour
        // automatically.
        checkupPrefs = getSharedPreferences("TrackOFF AppCheckup", Context.MODE_PRIVATE);
        checkupEditor = checkupPrefs.edit();

        // Both arrays need at least seven entries, because step 7 reads index 6 and a shorter
        // array throws when that step is shown.
        titles = Arrays.asList(getResources().getStringArray(R.array.app_list_tutorial_titles));
        contents = Arrays.asList(getResources().getStringArray(R.array.app_list_tutorial_contents));

        changeStatusBarColor(getWindow(), getApplicationContext());
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new AppListPagerAdapter(getSupportFragmentManager(),AppListActivity.this));
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        search_result = "";

        // Starts with alphabetical sorting, matching page 0, which the pager shows first.
        apm = new AppPermissionsManager();
        apm.init(this, "Alphabetical");
        appNameList = apm.getAppNameArrayList();

        // get the intent, verify the action and get the query
        Intent intent = getIntent();

        // The launching intent goes through the same search handling that onNewIntent uses.
        handleIntent(intent);

        // Step 1 anchors on the first child view of the toolbar as it stands when the activity is
        // created.
        tutorialTitleView = toolbar.getChildAt(0);
        // showingTutorial was cleared above, so here the stored flag alone decides. The flag is
        // stored as false at once, so a tour abandoned midway does not start automatically again.
        // showingTutorial is set only after startTutorial returns, so step 1's overlay gets no
        // dismiss listener on this run.
        if(  showingTutorial|| checkupPrefs.getBoolean("FirstTimeInAppCheckup", true)) {
            startTutorial();

            checkupEditor.putBoolean("FirstTimeInAppCheckup", false);
            checkupEditor.commit();
            showingTutorial = true;
        }
    }

    /**
     * Shows step 1 on tutorialTitleView, and a click on its tooltip removes it and moves to step
     * 2. The overlay ends the tour only if showingTutorial is already true when this runs, for
     * example on a replay before a first tour was finished.
     */
    private void startTutorial(){
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(0)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(0)));

        // The tooltip slides up from 200 pixels below its final place over 1000 ms with a bounce,
        // and fillAfter keeps it at the end position. Every step rebuilds this same animation.
        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide1 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tourGuide1.cleanUp();
                        startTutorial2();
                    }
                });
        // #AA000000 is black with alpha 0xAA, which is 170 of 255, so it is about two-thirds
        // opaque and dims everything outside the anchor.
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        if(showingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide1.cleanUp();
                }
            });
        }
        tourGuide1.setToolTip(toolTip).setOverlay(overlay).playOn(tutorialTitleView);
    }

    private void startTutorial2(){
        // The anchors for steps 2 to 6 come only from the pages. If this one has not been
        // reported, the tour stops silently here, and the previous step has already been cleaned
        // up.
        if(tutorialWeight==null){
            return;
        }
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(1)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(1)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide2 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tourGuide2.cleanUp();
                        startTutorial3();
                    }
                });
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        // During a replay, a tap on the dimmed area ends the tour and clears replayingTutorial.
        // Otherwise only the tooltip advances it.
        if(replayingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide2.cleanUp();
                    replayingTutorial = false;
                }
            });
        }
        tourGuide2.setToolTip(toolTip).setOverlay(overlay).playOn(tutorialWeight);
    }

    private void startTutorial3(){
        if(tutorialIcon==null){
            return;
        }
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(2)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(2)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide3 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        // The tooltip sits below the anchor and to the left, unlike the centred tooltips of the
        // other steps.
        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.LEFT).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tourGuide3.cleanUp();
                        startTutorial4();
                    }
                });
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        if(replayingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide3.cleanUp();
                    replayingTutorial = false;
                }
            });
        }
        tourGuide3.setToolTip(toolTip).setOverlay(overlay).playOn(tutorialIcon);
    }

    /**
     * Points at the dropdown with a blue pointer. Its tooltip advances nothing: outside a replay
     * it has no click listener, and during a replay both the tooltip and the overlay just end the
     * tour. Step 5 starts instead from setTutorialViewsForChild once a page reports a child row.
     */
    private void startTutorial4(){
        if(tutorialDropdown==null) {
            return;
        }

        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(3)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(3)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide4 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);


        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        if(replayingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide4.cleanUp();
                    replayingTutorial = false;
                }
            });
            toolTip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide4.cleanUp();
                    replayingTutorial = false;
                }
            });
        }

        Pointer pointer = new Pointer().setColor(Color.parseColor("#3498db"));
        tourGuide4.setPointer(pointer).setToolTip(toolTip).setOverlay(overlay).playOn(tutorialDropdown);
    }

    /**
     * Shows step 5 on the reported child row. Its tooltip leads to step 6, which stops early if no
     * settings view has been reported.
     */
    private void startTutorial5(){
        if(tutorialChildView==null) {
            return;
        }
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(4)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(4)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide5 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        tourGuide5.cleanUp();
                        startTutorial6();
                    }
                });
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        if(replayingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide5.cleanUp();
                    replayingTutorial = false;
                }
            });
        }
        tourGuide5.setToolTip(toolTip).setOverlay(overlay).playOn(tutorialChildView);
    }

    /**
     * Shows step 6 on the child's settings view, and a click on its tooltip chains to the final
     * step.
     */
    private void startTutorial6(){
        if(tutorialChildSettings==null) {
            return;
        }
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(5)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(5)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide6 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        tourGuide6.cleanUp();
                        startTutorial7();
                    }
                });
        Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE);
        if(replayingTutorial){
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tourGuide6.cleanUp();
                    replayingTutorial = false;
                }
            });
        }
        tourGuide6.setToolTip(toolTip).setOverlay(overlay).playOn(tutorialChildSettings);
    }

    /**
     * Final step, anchored on the whole toolbar, which exists from onCreate and so needs no null
     * check. Unlike the earlier steps, both the tooltip and the overlay end the tour in every
     * mode.
     */
    private void startTutorial7(){
        ViewGroup child = (ViewGroup) getLayoutInflater().inflate(R.layout.tooltip_appcheckup, null);
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_title)).setText(fromHtml(titles.get(6)));
        ((TextView) child.findViewById(R.id.appcheckup_tooltip_desc)).setText(fromHtml(contents.get(6)));

        TranslateAnimation enterAnimation = new TranslateAnimation(0, 0, 200, 0);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new BounceInterpolator());
        tourGuide7 = TourGuide.init(this).with(TourGuide.Technique.CLICK);

        ToolTip toolTip = new ToolTip()
                .setCustomView(child)
                .setShadow(true)
                .setEnterAnimation(enterAnimation)
                .setGravity(Gravity.BOTTOM).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        tourGuide7.cleanUp();
                        // Stores the first-time flag as false again and clears both mode flags, so
                        // later child-row reports no longer start step 5.
                        checkupEditor.putBoolean("FirstTimeInAppCheckup", false);
                        checkupEditor.commit();
                        showingTutorial=false;
                        replayingTutorial = false;
                    }
                });
      Overlay overlay = new Overlay().setBackgroundColor(Color.parseColor("#AA000000")).disableClick(true).setStyle(Overlay.Style.RECTANGLE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

              tourGuide7.cleanUp();
              checkupEditor.putBoolean("FirstTimeInAppCheckup", false);
              checkupEditor.commit();
              showingTutorial=false;
              replayingTutorial = false;
          }
      });

        tourGuide7.setToolTip(toolTip).setOverlay(overlay).playOn(toolbar);
    }




    /**
     * Converts the tutorial HTML strings to styled text. API 24 and up use legacy mode, which
     * separates block elements with blank lines as earlier versions did, and older versions use
     * the single-argument form.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html); // or for older api
        }
        return result;
    }


    /**
     * Names taken once in onCreate. startActivity fetches a fresh list from apm each time instead.
     */
    private ArrayList<String> appNameList;

    /**
     * Holds the app data and its current sort order. It is created in onCreate with alphabetical
     * order and re-sorted from the menu.
     */
    private AppPermissionsManager apm;

    /**
     * Attaches the list of app names to search intents before starting them.
     */
    @Override
    public void startActivity(Intent intent) {


        // Only search intents are changed. The names come back out as the list extra in
        // handleIntent, so a query can be matched against the apps apm holds at that moment.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            intent.putStringArrayListExtra("list", apm.getAppNameArrayList());

        }
        super.startActivity(intent);

    }


    //////////
    //MENU ///
    //////

    /**
     *
     * Add menuResource items to the action bar if it is present.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.applist_menu, menu);

        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * This will be called on every new intent
     * and will pass the intent to a function to
     * check for a search intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to the running activity goes through the same handling as the
        // launching intent.
        handleIntent(intent);
    }

    /**
     * This function extracts the query string from the given intent;
     * query string is then looked up in the list of app names.
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        // Intents that are not searches, such as the normal launch, are ignored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            ArrayList<String> appNames = intent.getStringArrayListExtra("list");

            // A search intent that was not started through startActivity has no list.
            int i = appNames == null ? -1 : appNames.indexOf(query);
            System.out.print("inde ");

        }
    }

    /**
     * Methods here are for changing colors of the status bar on API 21 and up.
     */
    public static void changeStatusBarColor(Window w, Context context) {
        // setStatusBarColor takes effect only while the window draws the system bar backgrounds,
        // so that flag is added first. Below API 21 the status bar keeps its default color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(GUIHelper.getColor(context, R.color.navbar_color));
        }
    }
    /**
     * Shows a dialog with a screenshot that explains a settings topic. Index 1 uses the
     * permissions picture and any other index uses the storage picture; the menu passes 1 or 0,
     * and the title and text come from index i of the settings tutorial arrays.
     */
    private void showSpecificDialog(int i){
        // These locals shadow the fields of the same names, so the tour's arrays are left
        // untouched here.
        List<String> titles, contents;
        titles = Arrays.asList(getResources().getStringArray(R.array.app_list_settings_tutorial_titles));
        contents = Arrays.asList(getResources().getStringArray(R.array.app_list_settings_tutorial_contents));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        // Neither back nor a tap outside closes the dialog, so the user leaves through the dismiss
        // button. Its empty listener relies on AlertDialog closing itself after a button click.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        View view = getLayoutInflater().inflate(R.layout.app_list_settings_tutorial, null);
        alertDialog.setView(view);
        // Requested before show(), while the dialog's window content is not yet installed, which
        // is when a window feature may still be requested.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ImageView screenshot = (ImageView) view.findViewById(R.id.app_list_tutorial_screenshot);
        TextView title = (TextView) view.findViewById(R.id.app_list_tutorial_title);
        TextView content = (TextView) view.findViewById(R.id.app_list_tutorial_content);
       title.setText(fromHtml(titles.get(i)));
        content.setText(fromHtml(contents.get(i)));
        if(i==1){
            screenshot.setImageDrawable(GUIHelper.getDrawable(this,R.drawable.app_list_tutorial_perm));
        }
        else {
            screenshot.setImageDrawable(GUIHelper.getDrawable(this,R.drawable.app_list_tutorial_storage));
        }
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.app_list_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });


        alertDialog.show();
    }

    /**
     * Handles sorting, back navigation, replaying the tutorial
     * and showing the settings tutorial dialogs.
     *
     * @param item selected by a user
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.sort_alphabetical) {
            // The page index and the sort key always change together: page 0 goes with
            // alphabetical order and page 1 with permissions weight.
            pager.setCurrentItem(0);
            apm.sortBy("Alphabetical");
            return true;
        }

        if (id == R.id.sort_weight) {
            pager.setCurrentItem(1);
            apm.sortBy("Permissions Weight");
            return true;
        }

        if(id== android.R.id.home){

            // The up arrow enabled in onCreate behaves like back.
            onBackPressed();
            return true;
        }
        if(id== R.id.app_list_info){
            // Before a replay, any tour in progress is removed so that overlays do not stack, and
            // expanded groups are collapsed.
            cleanUpTourGuides();
            closeExpandedGroups();
            // Clearing the reported flags lets the pages report fresh anchor views, because the
            // rows shown after collapsing and scrolling can differ from the ones stored earlier.
            tutorialViewsForGroupReported = false;
                     tutorialViewsForChildReported = false;
                     tutorialViewsForChildSettingReported = false;

            // A replay always runs on the alphabetical page, scrolled to the top. This and
            // closeExpandedGroups need a page to have reported its list view and adapter, because
            // both fields stay null until then.
            pager.setCurrentItem(0);
            apm.sortBy("Alphabetical");
            expListView.smoothScrollToPosition(0);
            // Set before startTutorial so that steps 2 to 6, built from now on, attach their
            // dismiss-on-overlay listeners.
            replayingTutorial = true;
            startTutorial();
            return true;
        }
        if(id == R.id.show_permissions_tutorial){
             showSpecificDialog(1);
            return true;
            }
        if(id == R.id.show_cache_tutorial){
             showSpecificDialog(0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Keeps the adapter of the page in use for closeExpandedGroups and onResume.
     */
    public void setCurrentAdapter(AppExpandableListAdapter adapter){
        this.adapter = adapter;
    }



    /**
     * Kept for collapsing groups and for scrolling to the top on replay.
     */
    public void setCurrentListView(ExpandableListView listView){
        this.expListView = listView;
    }

    /**
     * Stores the anchors for steps 2, 3 and 4 from the first group row reported, and ignores later
     * reports until a replay clears the flag. Nothing starts here, since step 2 follows step 1's
     * tooltip.
     */
    public void setTutorialViewsForGroup(View tutorialWeight, View tutorialIcon, View tutorialDropdown){
        if(tutorialViewsForGroupReported){
            return;
        }

        tutorialViewsForGroupReported = true;
        this.tutorialDropdown = tutorialDropdown;
        this.tutorialIcon = tutorialIcon;
        this.tutorialWeight = tutorialWeight;

    }


    /**
     * Stores the step 5 anchor from the first child reported and, while a tour is pending or
     * running, shows step 5 at once. After onCreate the stored first-time flag is already false,
     * so on first run it is showingTutorial that lets this through.
     */
    public void setTutorialViewsForChild(View tutorialChild){
        if(tutorialViewsForChildReported){
            return;
        }
        tutorialViewsForChildReported = true;

        this.tutorialChildView = tutorialChild;

        if(checkupPrefs.getBoolean("FirstTimeInAppCheckup", true)|| showingTutorial || replayingTutorial){
                          startTutorial5();
                      }

    }
    /**
     * Only stores the step 6 anchor. Step 6 is started from step 5's tooltip.
     */
    public void setTutorialViewsForChildSettings(View tutorialChildSettings){
        if(tutorialViewsForChildSettingReported){
            return;
        }
        tutorialViewsForChildSettingReported = true;

        this.tutorialChildSettings = tutorialChildSettings;


    }

    /**
     * Collapses every group of the current adapter in expListView. The loop runs position from 1
     * to count and collapses position - 1, so with count 3 it collapses groups 0, 1 and 2, and
     * with count 0 it does nothing.
     */
    public void closeExpandedGroups(){
        int count = adapter.getGroupCount();
        Log.d("Count:",Integer.toString(count));

        for (int position = 1; position <= count; position++)
            expListView.collapseGroup(position - 1);

    }

    /**
     * Removes each step's guide that exists and sets its field to null, so a second call skips it.
     */
    public void cleanUpTourGuides(){
        if(tourGuide1!=null) {
            tourGuide1.cleanUp();
            tourGuide1 = null;
        }
        if(tourGuide2!=null) {
            tourGuide2.cleanUp();
            tourGuide2 = null;

        }
        if(tourGuide3!=null) {
            tourGuide3.cleanUp();
            tourGuide3 = null;
        }
        if(tourGuide4!=null) {
            tourGuide4.cleanUp();
            tourGuide4 = null;
        }
        if(tourGuide5!=null) {
            tourGuide5.cleanUp();
            tourGuide5 = null;
        }
        if(tourGuide6!=null) {
            tourGuide6.cleanUp();
            tourGuide6 = null;
        }
        if(tourGuide7!=null) {
            tourGuide7.cleanUp();

            tourGuide7 = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // the adapter is only set once a page has reported it
            adapter.refresh();
            // Notifying after the refresh makes the list redraw its rows from the refreshed data
            // when the user returns to the screen.
            adapter.notifyDataSetChanged();
        }
    }




}
