/*
 * Settings screen whose whole content is AboutPrefsFragment. Its up arrow closes the screen with a
 * sideways slide.
 */
package application.privacy.trackoff.browser.settings.Activity;

import android.os.Bundle;
import android.view.MenuItem;

import application.privacy.trackoff.browser.BaseActivity;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.settings.Fragments.AboutPrefsFragment;

/**
 * Shows the About preferences: app version, OS version and the EULA entry.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_color));
        // Replacing android.R.id.content makes the fragment the whole window. It goes through the
        // framework fragment manager, not the support one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutPrefsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called right after finish so the previous screen slides in from the left while this
            // one leaves to the right.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
