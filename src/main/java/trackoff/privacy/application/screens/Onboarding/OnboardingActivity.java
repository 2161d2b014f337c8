package trackoff.privacy.application.screens.Onboarding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Hosts the onboarding pages (action TrackOFF_Onboarding): the intro pages and the login page, or, when the
 * intent carries "license" (a refused licence), the one licence login page.
 */
public class OnboardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        if (getIntent().hasExtra("license")) {
            viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), (Activity) this));
        } else {
            viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), (Context) this));
        }
        setContentView(viewPager);
    }
}
