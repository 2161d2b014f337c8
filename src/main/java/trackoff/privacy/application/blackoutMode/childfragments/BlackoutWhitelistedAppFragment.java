/*
 * Shows the detail screen for one AppModel on top of a list child, where the user can turn
 * whitelisting on or off and see the timed-kickout option. setParents and setAppModel must both be
 * called before the view is created, since onViewCreated reads parentActivity, parentFragment and
 * app straight away. On entry it hides the tabs and FAB, stops paging, flattens the app bar, swaps
 * the toolbar title, slides the app layout up, and registers itself as parentFragment's child
 * while keeping the previous one. OnBackPressed undoes those changes and slides the layout down,
 * and only when that slide ends pops the back stack and shows the FAB again.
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

public class BlackoutWhitelistedAppFragment extends Fragment implements ChildFragment, OnBackPressedListener
{

    AppCompatActivity parentActivity;
    ParentFragment parentFragment;
    /**
     * The child registered before this one; OnBackPressed hands the parent back to it.
     */
    ChildFragment previousChild;

    AppBarLayout appBarLayout;
    TabLayout tabs;

    Toolbar toolbar;
    /**
     * Title and app bar elevation saved on entry and put back by OnBackPressed.
     */
    String previousTitle;
    float elevation;

    LinearLayout appLayout;
    TextView appName, appPackage;
    ImageView appIcon;

    TextView isWhitelistedText;
    SwitchCompat isWhitelistedSwitch;

    TextView customSettings;
    TextView timedKickout, timedKickoutDesc;
    SwitchCompat timeKickoutSwitch;

    /**
     * Views recoloured together by setEnabled and setDisabled; each list holds one view at
     * present, so another option only needs adding to these lists.
     */
    List<TextView> headers, options, descriptions;
    List<SwitchCompat> switches;

    /**
     * Set through setAppModel; onViewCreated dereferences it with no null check.
     */
    AppModel app;

    // Fragment Stuff ==================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this the fragment gets no onPrepareOptionsMenu or onOptionsItemSelected calls,
        // so the up arrow would not reach OnBackPressed and the settings item would stay visible.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Made fresh with each view, so a recreated view does not keep the old view's widgets in
        // the lists.
        headers = new ArrayList<TextView>();
        options = new ArrayList<TextView>();
        descriptions = new ArrayList<TextView>();
        switches = new ArrayList<SwitchCompat>();

        return inflater.inflate(R.layout.bm_blackout_whitelisted_app, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);

        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();
        // View.getElevation exists only from API 21, so older devices restore a fixed 14.0f
        // instead of a value read from the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = appBarLayout.getElevation();
        } else {
            elevation = 14.0f;
        }
        ViewCompat.setElevation(appBarLayout, 0.0f);

        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);

        toolbar = ((HomeScreen) parentActivity).getToolbar();
        // Saved so OnBackPressed can restore the list screen's title.
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.whitelisted_app_menu_title));
        // The up arrow reports its click as android.R.id.home, which onOptionsItemSelected
        // handles.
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

        // The custom-settings header is greyed or coloured by the same loops as the option rows.
        headers.add(customSettings);
        options.add(timedKickout);
        descriptions.add(timedKickoutDesc);
        switches.add(timeKickoutSwitch);

        appName.setText(app.getName());
        appPackage.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());

        // The initial state is applied before the listener is attached, so these setChecked calls
        // do not move the app between the activity's collections.
        if (app.isWhitelisted()) {
            isWhitelistedSwitch.setChecked(true);
            setEnabled();
        } else {
            isWhitelistedSwitch.setChecked(false);
            setDisabled();
        }

        isWhitelistedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Turning on sets the model flag and moves the app from the non-whitelisted to the
                // whitelisted collection; turning off does the reverse. Both pass true as the
                // second argument, where the list screens' undo passes false.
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

        // $appName is replaced in the raw resource text before GUIHelper.fromHtml renders it, so
        // the string's markup is kept.
        String kickoutDescription = getResources().getString(R.string.timed_kickout_desc);
        timedKickoutDesc.setText(GUIHelper.fromHtml(kickoutDescription.replace("$appName", app.getName())));

        // Reflects the saved timed-kickout state; when the app is not whitelisted, setDisabled has
        // already made this switch unclickable.
        if (app.hasTimedKickout()) {
            timeKickoutSwitch.setChecked(true);
        } else {
            timeKickoutSwitch.setChecked(false);
        }


        // Expanding with animation brings the toolbar fully into view while the tabs are hidden.
        appBarLayout.setExpanded(true, true);
        slideIntoView();

        // Read before this fragment registers, so the list child can be restored on back.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow takes the same path as the Back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                OnBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Hides the activity's settings entry while this screen is shown.
        MenuItem item = menu.findItem(R.id.blackout_settings);
        item.setVisible(false);
    }


    // Public Fragment Related Messages/Calls ==========================================================================
    @Override
    public void setParents(AppCompatActivity parentActivity, ParentFragment parentFragment)
    {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }


    /**
     * The FAB is hidden on this screen, so there is no listener to set.
     */
    @Override
    public void setFABListener()
    {
        // nothing
    }


    @Override
    public void OnBackPressed()
    {
        // Restores what onViewCreated changed; the FAB stays hidden until the slide-out ends.
        parentFragment.setChildFragment(previousChild);

        toolbar.setTitle(previousTitle);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewCompat.setElevation(appBarLayout, elevation);
        tabs.setVisibility(View.VISIBLE);
        ((HomeScreen) parentActivity).setPagingEnabled(true);

        // The fragment leaves the back stack only after this animation finishes.
        slideOutOfView();
    }


    // Java Setters and Getters ========================================================================================
    public void setAppModel(AppModel model)
    {
        this.app = model;
    }


    // Animation Helper Methods ========================================================================================
    public void slideIntoView()
    {
        // Arguments are fromX, toX, fromY, toY as fractions of the layout's own size. X stays put
        // and Y goes from 1.0 to 0.0, so a 400 px tall layout starts 400 px lower and rises into
        // place over 750 ms.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        slide.setDuration(750);
        // Fill-after holds the end position until the end listener replaces the transform with
        // real layout params.
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        appLayout.startAnimation(slide);

        // The listener is attached after startAnimation but still gets onAnimationEnd, since the
        // animation only starts on the next draw.
        slide.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Clearing the animation drops the held transform. The new params then pin the
                // layout to the top of its RelativeLayout parent at its current size, and being a
                // new object they discard any margins or rules from the layout XML.
                appLayout.clearAnimation();
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(appLayout.getWidth(), appLayout.getHeight());
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                appLayout.setLayoutParams(lp);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }


    public void slideOutOfView()
    {
        // The reverse move: Y goes from 0.0 to 1.0, sliding the layout down by its own height, and
        // fill-after keeps it there until the pop.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

        slide.setDuration(750);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        appLayout.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Popping removes this screen; the FAB comes back only once the panel has left the
                // view.
                parentActivity.getSupportFragmentManager().popBackStack();
                ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
    }


    // Helper Methods ==================================================================================================
    public void setEnabled()
    {
        // Whitelisted look: explanation text, primary-coloured header, black option text and
        // clickable switches.
        String enabledDescription = getResources().getString(R.string.app_is_whitelisted);
        isWhitelistedText.setText(GUIHelper.fromHtml(enabledDescription.replace("$appName", app.getName())));

        for (TextView view : headers) {
            view.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));
        }
        for (TextView view : options) {
            view.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for (TextView view : descriptions) {
            view.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));
        }
        for (SwitchCompat swtch : switches) {
            swtch.setClickable(true);
        }
    }


    public void setDisabled()
    {
        // Non-whitelisted look: every grouped view is faded and every grouped switch made
        // unclickable, so the options read as unavailable.
        String disabledDescription = getResources().getString(R.string.app_is_not_whitelisted);
        isWhitelistedText.setText(GUIHelper.fromHtml(disabledDescription.replace("$appName", app.getName())));

        for (TextView view : headers) {
            view.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (TextView view : options) {
            view.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (TextView view : descriptions) {
            view.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));
        }
        for (SwitchCompat swtch : switches) {
            // setClickable(false) ignores taps but still shows each switch's checked state.
            swtch.setClickable(false);
        }
    }


    // Public Static Methods ===========================================================================================
    public static BlackoutWhitelistedAppFragment newInstance() { return new BlackoutWhitelistedAppFragment(); }
}
