/*
 * Shows one app's lock status in a panel that slides up inside HomeScreen, and lets the user turn
 * its protection on or off. setParents and setAppModel must be called before the view is created,
 * because onViewCreated casts the activity to HomeScreen and reads the app model. While the panel
 * is shown it hides the tabs and FAB, disables paging, flattens the app bar, swaps the toolbar
 * title and registers itself as the parent's child fragment. OnBackPressed undoes these steps and
 * slides the panel out, and the fragment is popped only when that animation ends.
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

public class ProtectLockedAppFragment extends Fragment implements ChildFragment, OnBackPressedListener {


    AppCompatActivity parentActivity;
    ParentFragment parentFragment;
    /**
     * Child fragment that was active before this one, put back by OnBackPressed.
     */
    ChildFragment previousChild;

    LinearLayout appLayout;

    AppBarLayout appBarLayout;
    /**
     * The title and elevation are captured in onViewCreated so OnBackPressed can restore the app
     * bar exactly as it was.
     */
    String previousTitle;
    float elevation;
    Toolbar toolbar;
    TabLayout tabs;

    AppModel app;
    TextView appName;
    TextView appPackage;
    ImageView appIcon;
    TextView isProtectedText;
    SwitchCompat isProtectedSwitch;
    TextView customSettings;

    TextView altPass;
    TextView altPassDesc;
    SwitchCompat altPassSwitch;

    /**
     * Rows that depend on protection, grouped by style so setEnabled and setDisabled can restyle
     * each group in one loop; each list currently holds one view.
     */
    List<TextView> headers;
    List<TextView> options;
    List<TextView> descriptions;
    List<SwitchCompat> switches;


    public static ProtectLockedAppFragment newInstance() {
        return new ProtectLockedAppFragment();
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called, so the
        // settings item would stay visible and Up would not close the panel.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The lists are rebuilt on every view creation, so views from an earlier inflation never
        // stay in them.
        headers = new ArrayList<>();
        options = new ArrayList<>();
        descriptions = new ArrayList<>();
        switches = new ArrayList<>();

        return inflater.inflate(R.layout.tc_protect_locked_app, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((HomeScreen) parentActivity).setPagingEnabled(false);
        ((HomeScreen) parentActivity).getFAB().setVisibility(View.GONE);

        appBarLayout = ((HomeScreen) parentActivity).getAppBarLayout();
        // Below Lollipop the elevation cannot be read, so a fixed 14 is stored as the value to
        // restore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            elevation = appBarLayout.getElevation();

        else
            elevation = 14;

        // ViewCompat is used because it works on every API level, unlike the getter above.
        ViewCompat.setElevation(appBarLayout, 0);

        tabs = ((HomeScreen) parentActivity).getTabs();
        tabs.setVisibility(View.GONE);

        toolbar = ((HomeScreen) parentActivity).getToolbar();
        previousTitle = toolbar.getTitle().toString();
        toolbar.setTitle(getResources().getString(R.string.locked_app_menu_title));
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        appLayout = (LinearLayout) view.findViewById(R.id.protect_app_locked_layout);

        appName = (TextView) view.findViewById(R.id.protect_locked_name);
        appPackage = (TextView) view.findViewById(R.id.protect_locked_package);
        appIcon = (ImageView) view.findViewById(R.id.protect_locked_icon);
        isProtectedText = (TextView) view.findViewById(R.id.protect_locked_is_protected_text);
        isProtectedSwitch = (SwitchCompat) view.findViewById(R.id.protect_locked_is_protected_switch);

        customSettings = (TextView) view.findViewById(R.id.protect_locked_custom_settings);


        altPass = (TextView) view.findViewById(R.id.protect_locked_alternative_pass);
        altPassDesc = (TextView) view.findViewById(R.id.protect_locked_alternative_pass_desc);
        altPassSwitch = (SwitchCompat) view.findViewById(R.id.protect_locked_alternative_pass_switch);


        // Registering each row here is what lets setEnabled and setDisabled style it; a new
        // dependent row must be added to the matching list.
        headers.add(customSettings);

        options.add(altPass);

        descriptions.add(altPassDesc);

        switches.add(altPassSwitch);


        // app must already be set through setAppModel, or these calls fail.
        appName.setText(app.getName());
        appPackage.setText(app.getPackageName());
        appIcon.setImageDrawable(app.getIcon());


        // The initial state is applied before the listener is attached, so this setChecked does
        // not move the app between HomeScreen's lists.
        if (app.isLocked()) {
            isProtectedSwitch.setChecked(true);
            setEnabled();

        } else {
            isProtectedSwitch.setChecked(false);
            setDisabled();
        }

        isProtectedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Turning protection on takes the app out of HomeScreen's non-locked apps and adds
                // it to the locked apps; turning it off does the reverse, and the model flag is
                // updated in both cases.
                if (isChecked){
                    setEnabled();
                    app.setLocked(true);
                    ((HomeScreen) parentActivity).removeFromNonLockedApps(app, true);
                    ((HomeScreen) parentActivity).addToLockedApps(app);
                }
                else {
                    setDisabled();
                    app.setLocked(false);
                    ((HomeScreen) parentActivity).removeFromLockedApps(app, true);
                    ((HomeScreen) parentActivity).addToNonLockedApps(app);
                }
            }
        });


        String altPassText = getResources().getString(R.string.alternative_passcode_desc);
        // The $appName placeholder is replaced before HTML parsing, so a name such as Maps turns
        // the resource text into markup that names Maps.
        altPassDesc.setText(GUIHelper.fromHtml(altPassText.replace("$appName", app.getName())));
        // The switch only shows the stored alternative passcode state; no listener is attached to
        // it here.
        if (app.hasAltPass())
            altPassSwitch.setChecked(true);
        else
            altPassSwitch.setChecked(false);


        // The app bar is fully expanded with animation just before the slide-in starts.
        appBarLayout.setExpanded(true, true);
        slideIntoView();

        // The current child is read before this fragment replaces it; reversing the two lines
        // would store this fragment as its own predecessor.
        previousChild = parentFragment.getChildFragment();
        parentFragment.setChildFragment(this);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        int id = item.getItemId();

        // The Up arrow runs the same path as the back button.
        if (id == android.R.id.home) {
            OnBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the protect settings item while this panel is open; the menu must contain that
        // item or findItem returns null.
        menu.findItem(R.id.protect_settings).setVisible(false);
    }

    @Override
    public void setParents (AppCompatActivity parentActivity, ParentFragment parentFragment) {
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
    }


    @Override
    public void OnBackPressed() {

        // Hands back-press handling back to the fragment that had it before this panel opened.
        parentFragment.setChildFragment(previousChild);

        toolbar.setTitle(previousTitle);
        parentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ViewCompat.setElevation(appBarLayout, elevation);
        tabs.setVisibility(View.VISIBLE);

        ((HomeScreen) parentActivity).setPagingEnabled(true);
        // The fragment is not popped here; slideOutOfView pops it after the animation, so the
        // panel stays visible while it slides.
        slideOutOfView();
    }

    @Override
    public void setFABListener() { }


    public void setAppModel (AppModel app) {
        this.app = app;
    }


    public void slideIntoView () {

        // The Y offset runs from 1.0 to 0 of the layout's own height, so a 600px panel starts
        // 600px below its final place and rises into it over 750 ms.
        Animation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);
        move.setDuration(750);
        // fillAfter holds the end position until onAnimationEnd replaces it with real layout
        // params.
        move.setFillAfter(true);
        move.setFillEnabled(true);
        appLayout.startAnimation(move);

        move.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart (Animation animation) {

            }

            @Override
            public void onAnimationRepeat (Animation animation) {

            }

            @Override
            public void onAnimationEnd (Animation animation) {

                // The animation is cleared and fixed width, height and top alignment are set, so
                // the resting position comes from the layout rather than from the animation's
                // transform.
                appLayout.clearAnimation();

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(appLayout.getWidth(), appLayout.getHeight());
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                appLayout.setLayoutParams(lp);
            }
        });


    }

    public void slideOutOfView () {


        // The Y offset runs from 0 to 1.0 of the height, so the panel drops by its own height, and
        // fillAfter keeps it there until the pop.
        Animation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        move.setDuration(750);
        move.setFillAfter(true);
        move.setFillEnabled(true);
        appLayout.startAnimation(move);

        move.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart (Animation animation) {

            }

            @Override
            public void onAnimationRepeat (Animation animation) {

            }

            @Override
            public void onAnimationEnd (Animation animation) {

                // The back stack is popped and the FAB shown only once the slide has finished.
                parentActivity.getSupportFragmentManager().popBackStack();
                ((HomeScreen) parentActivity).getFAB().setVisibility(View.VISIBLE);


            }
        });


    }

    /**
     * Shows the protected message, colors headers with the primary color and options and
     * descriptions in black, and makes the dependent switches clickable.
     */
    public void setEnabled () {


        String protectedText = getResources().getString(R.string.app_is_protected);
        isProtectedText.setText(GUIHelper.fromHtml(protectedText.replace("$appName", app.getName())));

        for (TextView header : headers)
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.colorPrimary));

        for (TextView option : options)
            option.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));

        for (TextView description : descriptions)
            description.setTextColor(GUIHelper.getColor(parentActivity, android.R.color.black));

        // The dependent switches respond to taps only while the app is protected.
        for (SwitchCompat button : switches)
            button.setClickable(true);
    }



    /**
     * Mirror of setEnabled: shows the not-protected message and fades every dependent row.
     */
    public void setDisabled () {



        String notProtectedText = getResources().getString(R.string.app_is_not_protected);
        isProtectedText.setText( GUIHelper.fromHtml( notProtectedText.replace("$appName", app.getName()) ) );

        for (TextView header : headers)
            header.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));

        for (TextView option : options)
            option.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));

        for (TextView description : descriptions)
            description.setTextColor(GUIHelper.getColor(parentActivity, R.color.faded));

        // Only clicking is blocked; each switch keeps its checked state, so the alternative
        // passcode setting survives while the app is unprotected.
        for (SwitchCompat button : switches)
            button.setClickable(false);
    }

}
