/*
 * Hosts SettingFragment and passes on what it changed. onCreate hands the launch extras to the
 * fragment and shows it in the content area. Home and Back both call setIntentUtil, which copies
 * the fragment's database and preference change flags into IntentUtils and finishes. A
 * ClearActivity result can raise the database flag, and permission results go to
 * PermissionsManager.
 */
package application.privacy.trackoff.browser.settings.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import application.privacy.trackoff.browser.BaseActivity;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.Utils.IntentUtils;
import application.privacy.trackoff.browser.settings.Fragments.SettingFragment;

import com.anthonycr.grant.PermissionsManager;

public class SettingsActivity extends BaseActivity {
    SettingFragment fragment;

    Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_color));
        fragment = new SettingFragment();
        if(getIntent()!=null)
        {
            // getExtras is null when the intent has no extras, so the fragment may receive null
            // here.
            fragment.setIntentExtra(getIntent().getExtras());
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
        {
            // Like Back, the home button publishes the fragment's change flags, then finishes.
            setIntentUtil();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            setIntentUtil();
            return true;
        }
        return false;
    }

    /**
     * Stores both flags in IntentUtils before finishing, whichever exit the user took, copying
     * false values as well as true ones.
     */
    public void setIntentUtil() {
        IntentUtils.setDBChange(fragment.isDBChange());
        IntentUtils.setSPChange(fragment.isSPChange());
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragment's flag is raised only for request code 260 with RESULT_OK and a DB_CHANGE
        // extra that is true. Anything else leaves the flag as it was.
        if(requestCode == 260 && resultCode == Activity.RESULT_OK){
            if(data!=null && data.hasExtra(ClearActivity.DB_CHANGE)) {
                // The OR keeps a flag that is already set: with the fragment's flag true and the
                // extra false it stays true, and with the flag false and the extra true it becomes
                // true.
                fragment.setDBChange(fragment.isDBChange() || data.getBooleanExtra(ClearActivity.DB_CHANGE, false));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // PermissionsManager receives the results first, then the superclass handles them as
        // usual.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
