/*
 * Shows one app's detail screen inside the HomeScreen activity. It temporarily takes over the
 * activity's app bar: it turns off paging, hides the FAB and tabs, flattens the elevation and
 * replaces the toolbar title. It then lists the app's name, package and icon, plus a whitelist
 * switch that moves the app between HomeScreen's whitelisted and non-whitelisted lists. Both
 * setParents and setAppModel must be called before the view is created, because onViewCreated
 * dereferences parentActivity, parentFragment and app. Back or the up arrow restores the saved
 * title, elevation, tabs, paging and previous child, then slides the layout out and pops the back
 * stack once that animation finishes.
 */
package trackoff.privacy.application.totalcontrol.childfragments;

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

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.interfaces.OnBackPressedListener;
import trackoff.privacy.application.totalcontrol.interfaces.ParentFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.utilities.GUIHelper;

public class BlackoutWhitelistedAppFragment extends Fragment implements ChildFragment, OnBackPressedListener {
    //Utility variables and objects, mainly used to emulate an activity
    AppCompatActivity parentActivity;
    /**
     * Holds the currently shown child; this fragment registers itself there and hands the slot
     * back to previousChild on back.
     */
    ParentFragment parentFragment;
    ChildFragment previousChild;
    /**
     * Saved in onViewCreated and written back in OnBackPressed, so the host toolbar regains the
     * title it had before this screen opened.
     */
    String previousTitle;
    /**
     * App bar elevation captured before it is zeroed, so OnBackPressed can restore it.
     */
    float elevation;

    AppBarLayout appBarLayout;
    Toolbar toolbar;
    TabLayout tabs;
    /**
     * Must be supplied through setAppModel before onViewCreated runs, otherwise the first
     * app.getName() call fails.
     */
    AppModel app;

    LinearLayout appLayout;
    ImageView appIcon;

    TextView appName;
    TextView appPackage;
    TextView isWhitelistedText;
    SwitchCompat isWhitelistedSwitch;

    TextView customSettings;
    TextView timedKickout;
    TextView timedKickoutDesc;
    SwitchCompat timeKickoutSwitch;

    /**
     * Parallel groups of option-row views that setEnabled and setDisabled restyle together; at the
     * moment each holds the single timed kickout row.
     */
    List<TextView> headers;
    List<TextView> options;
    List<TextView> descriptions;
    List<SwitchCompat> switches;

    public static BlackoutWhitelistedAppFragment newInstance() {
        return new BlackoutWhitelistedAppFragment();
    }

    /**
     * Enables the options menu for this fragment.
     *
     * @param savedInstanceState contains background data about the fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment, so the up arrow would not be handled here.
        setHasOptionsMenu(true);
    }

    /**
     * Inflates the corresponding layout for the fragment.
     * No access to the findViewByID because view first needs to be created.
     *
     * @param inflater used to inflate the correct layout of the fragment
     * @param container where to place the fragment
     * @param savedInstanceState contains background data about the fragment
     * @return the view to display to the user
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The lists are recreated on every view creation, so a recreated view does not add a
        // second copy of the same row to the groups.
        headers = new ArrayList<>();
        options = new ArrayList<>();
        descriptions = new ArrayList<>();
        switches = new ArrayList<>();

        return inflater.inflate(R.layout.tc_blackout_whitelisted_app, container, false);
    }

    /**
     * Here we begin finding views by their ID.
     * Sets the fragment in toolbar with previous information.
     * Starts the slideIntoView transition.
     *
     * @param view the inflated view
     * @param savedInstanceState contains background data about the fragment
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);

        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();
        // getElevation exists only from Lollipop on; older devices record a fixed fallback value
        // to restore later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = appBarLayout.getElevation();
        } else {
            elevation = 14.0f;
        }
        // The app bar is flattened while this screen is shown; the captured value brings the
        // shadow back on exit.
        ViewCompat.setElevation(appBarLayout, 0);

        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);
        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // The toolbar must already have a non-null title here, since it is converted to a string
        // for later restoration.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.whitelisted_app_menu_title));
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        appLayout = (LinearLayout) view.findViewById(R.id.blackout_app_whitelisted_layout);
        appName = (TextView) view.findViewById(R.id.blackout_whitelisted_name);
        appPackage = (TextView) view.findViewById(R.id.blackout_whitelisted_package);
        appIcon = (ImageView) view.findViewById(R.id.blackout_whitelisted_icon);

        isWhitelistedText = (TextView) view.findViewById(R.id.blackout_whitelisted_is_whitelisted_text);
        isWhitelistedSwitch = (SwitchCompat) view.findViewById(R.id.blackout_whitelisted_is_whitelisted_switch);

        customSettings = (TextView) view.findViewById(R.id.blackout_whitelisted_custom_settings);
        timedKickout = (TextView) view.findViewById(R.id.blackout_whitelisted_timed_kickout);
        timedKickoutDesc = (TextView) view.findViewById(R.id.blackout_whitelisted_timed_kickout_desc);
        timeKickoutSwitch = (SwitchCompat) view.findViewById(R.id.blackout_whitelisted_timed_kickout_switch);

        // The row views must be registered before the whitelist state is applied below, or
        // setEnabled and setDisabled would restyle nothing.
        headers.add(customSettings);
        options.add(timedKickout);
        descriptions.add(timedKickoutDesc);
        switches.add(timeKickoutSwitch);

        appName.setText(app.getName());
        appPackage.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());

        // The initial state is applied before the listener is attached, so this setChecked call
        // does not move the app between HomeScreen's lists.
        if (app.isWhitelisted()) {
            isWhitelistedSwitch.setChecked(true);
            setEnabled();
        } else {
            isWhitelistedSwitch.setChecked(false);
            setDisabled();
        }

        // Toggling updates the model first, then removes the app from one HomeScreen list and adds
        // it to the other, so the app sits in exactly one of them.
        isWhitelistedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setEnabled();
                    app.setWhitelisted(true);
                    ((HomeScreen) parentActivity).removeFromNonWhitelistedApps(app, true);
                    ((HomeScreen) parentActivity).addToWhitelistedApps(app);
                } else {
                    setDisabled();
                    app.setWhitelisted(false);
                    ((HomeScreen) parentActivity).removeFromWhitelistedApps(app, true);
                    ((HomeScreen) parentActivity).addToNonWhitelistedApps(app);
                }
            }
        });

        // The $appName placeholder is substituted before HTML parsing, so a name containing markup
        // characters is parsed along with the template.
        String descString = getResources().getString(R.string.timed_kickout_desc);
        timedKickoutDesc.setText(GUIHelper.fromHtml(
                descString.replace("$appName", app.getName())));

        // The switch only mirrors the model's current timed kickout flag.
        if (app.hasTimedKickout()) {
            timeKickoutSwitch.setChecked(true);
        } else {
            timeKickoutSwitch.setChecked(false);
        }

        // The current child is recorded before this fragment registers itself, so OnBackPressed
        // can hand control back to the right fragment.
        appBarLayout.setExpanded(true, true);
        slideIntoView();
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }

    /**
     * Performs one of several operations depending on what item was selected.
     *
     * @param item the option that was selected
     * @return true if the option was handled successfully
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow is routed to the same exit path as the back button, so both restore
                // the app bar identically.
                OnBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Make sure that the appropriate options are shown in the menu.
     *
     * @param menu the currently displayed menu
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the blackout settings entry while the detail screen is open; this assumes the host
        // menu contains that item.
        menu.findItem(R.id.blackout_settings).setVisible(false);
    }

    /**
     * Sets the activity so that the fragment can act as an activity
     *
     * @param parentActivity the AppCompatActivity from which we are loading the fragment
     * @param parentFragment the parentFragment to which to fragment was attached
     */
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }

    /**
     * By default returns to the fragment from which it was loaded.
     */
    @Override
    public void OnBackPressed() {
        // Undoes onViewCreated's changes to the host; the FAB is shown and the back stack popped
        // only in slideOutOfView's end callback.
        parentFragment.setChildFragment(previousChild);
        toolbar.setTitle(previousTitle);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ViewCompat.setElevation(appBarLayout, elevation);
        tabs.setVisibility(View.VISIBLE);
        ((HomeScreen) parentActivity).setPagingEnabled(true);
        slideOutOfView();
    }

    /**
     * Sets the app model instance variable so that the correct app can be shown.
     *
     * @param app the model to be displayed in the fragment.
     */
    public void setAppModel(AppModel app) {
        this.app = app;
    }

    /**
     * Slides the layout up from one full height of itself below its place (Y delta 1.0 relative to
     * self) to its resting position over 750 ms.
     */
    public void slideIntoView() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(750);
        // fillAfter keeps the end frame until onAnimationEnd clears the animation and pins the
        // view to the top at its measured size.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);

        appLayout.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                appLayout.clearAnimation();

                // The cast assumes appLayout's parent is a RelativeLayout; the width and height
                // are the sizes measured at the end of the slide.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        appLayout.getWidth(), appLayout.getHeight());
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                appLayout.setLayoutParams(params);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Mirror of slideIntoView: moves the layout from its place down by one full height of itself
     * over 750 ms.
     */
    public void slideOutOfView() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        slide.setDuration(750);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        appLayout.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Popping waits for the animation to end, so the layout stays on screen while it
                // slides; the FAB hidden in onViewCreated returns here.
                parentActivity.getSupportFragmentManager().popBackStack();
                ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Shows the whitelisted message, colors headers with the primary color and options and
     * descriptions black, and makes the option switches respond to taps.
     */
    public void setEnabled() {
        String whitelistedText = getResources().getString(R.string.app_is_whitelisted);
        isWhitelistedText.setText(GUIHelper.fromHtml(
                whitelistedText.replace("$appName", app.getName())));

        for (TextView header : headers) {
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));
        }

        for (TextView option : options) {
            option.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }

        for (TextView description : descriptions) {
            description.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }

        for (SwitchCompat button : switches) {
            button.setClickable(true);
        }
    }

    /**
     * Shows the not-whitelisted message, fades every grouped text view and makes the switches
     * ignore taps while they stay visible.
     */
    public void setDisabled() {
        String notWhitelistedText = getResources().getString(R.string.app_is_not_whitelisted);
        isWhitelistedText.setText(GUIHelper.fromHtml(
                notWhitelistedText.replace("$appName", app.getName())));

        for (TextView header : headers) {
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }

        for (TextView option : options) {
            option.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }

        for (TextView description : descriptions) {
            description.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }

        for (SwitchCompat button : switches) {
            button.setClickable(false);
        }
    }

    /**
     * Left empty; the FAB is hidden for as long as this fragment is shown.
     */
    @Override
    public void setFABListener() {

    }
}
