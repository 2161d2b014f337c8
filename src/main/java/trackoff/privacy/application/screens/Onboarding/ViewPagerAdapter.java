/*
 * Supplies the onboarding pager's pages from parallel lists indexed by page position. One
 * constructor builds five pages: four informational slides followed by the activation form. The
 * other builds a single activation page. Both constructors set StillValid to false in the shared
 * secure store, so it stays false until an activation succeeds again. getItem creates a new
 * fragment and configures it from the entries at the requested index.
 */
package trackoff.privacy.application.screens.Onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.securepreferences.SecurePreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trackoff.privacy.application.R;
import trackoff.privacy.application.screens.home.HomeScreen;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    /**
     * Every list must be at least as long as titles. getCount uses titles, and getItem indexes
     * each list at the same position.
     */
    private List<Drawable> images;
    private List<String> titles;
    private List<String> contents;
    private List<Boolean> isLogin;
    private List<Integer> positions;
    private List<Integer> visibility;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    public ViewPagerAdapter(FragmentManager fragmentManager, Context ctx) {
        super(fragmentManager);
        context = ctx;
        images = new ArrayList<>();
        images.add(HomeScreen.getDrawable(context, R.drawable.onboarding_img1));
        images.add(HomeScreen.getDrawable(context, R.drawable.onboarding_img2));
        images.add(HomeScreen.getDrawable(context, R.drawable.onboarding_img3));
        images.add(HomeScreen.getDrawable(context, R.drawable.onboarding_img4));
        // The fifth page is the login form, which never shows an image, so null is enough here.
        images.add(null);

        // These string arrays must hold five entries to line up with the other lists.
        titles = Arrays.asList(context.getResources().getStringArray(R.array.onboarding_titles));

        contents = Arrays.asList(context.getResources().getStringArray(R.array.onboarding_contents));

        isLogin = new ArrayList<>();
        isLogin.add(false);
        isLogin.add(false);
        isLogin.add(false);
        isLogin.add(false);
        isLogin.add(true);

        positions = new ArrayList<>();
        positions.add(R.drawable.navigation_1);
        positions.add(R.drawable.navigation_2);
        positions.add(R.drawable.navigation_3);
        positions.add(R.drawable.navigation_4);
        positions.add(R.drawable.navigation_5);

        visibility = new ArrayList<>();
        visibility.add(View.GONE);
        visibility.add(View.GONE);
        visibility.add(View.VISIBLE);
        visibility.add(View.VISIBLE);
        visibility.add(View.GONE);

        sharedPreferences = new SecurePreferences(context, "userpassword", "my_user_prefs.xml");
        editor = sharedPreferences.edit();
            // Marks the activation as not valid until the fragment's storeFields sets it back to
            // true.
            editor.putBoolean("StillValid", false);
            editor.commit();

    }

    /**
     * Used instead of the Context constructor whenever the argument's static type is Activity. It
     * builds only the activation page, drawing its title and content from the license-check string
     * arrays.
     */
    public ViewPagerAdapter(FragmentManager fragmentManager, Activity activity) {
        super(fragmentManager);

        titles =Arrays.asList(activity.getResources().getStringArray(R.array.onboarding_title_license_check));

        contents = Arrays.asList(activity.getResources().getStringArray(R.array.onboarding_content_license_check));

        images = new ArrayList<>();
        images.add(null);

        isLogin = new ArrayList<>();
        isLogin.add(true);

        positions = new ArrayList<>();
        positions.add(R.drawable.navigation_5);

        visibility = new ArrayList<>();
        visibility.add(View.GONE);

        sharedPreferences = new SecurePreferences(activity, "userpassword", "my_user_prefs.xml");
        editor = sharedPreferences.edit();
        editor.putBoolean("StillValid", false);
        editor.commit();

    }

    @Override
    public Fragment getItem(int position) {

        OnboardingScreenFragment fragment = new OnboardingScreenFragment();
        // A new fragment is created on each call, and setScreen must run before the pager creates
        // its view.
        fragment.setScreen(images.get(position), titles.get(position), contents.get(position),isLogin.get(position), positions.get(position), visibility.get(position));

        return fragment;

    }

    @Override
    public int getCount() {
        return titles.size();
    }



}
