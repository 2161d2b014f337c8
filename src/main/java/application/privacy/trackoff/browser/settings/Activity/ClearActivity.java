/*
 * Hosts ClearFragment and reports back whether stored data was deleted. onCreate passes the launch
 * extras to the fragment and shows it in the content area, and the fragment calls setDBChange when
 * it deletes something. Leaving through home or Back finishes with RESULT_OK and the flag under
 * DB_CHANGE; when the activity was started with extras it also starts TabActivity.
 */
package application.privacy.trackoff.browser.settings.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import application.privacy.trackoff.browser.BaseActivity;
import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.settings.Fragments.ClearFragment;

public class ClearActivity extends BaseActivity {
    /**
     * Result extra key, which SettingsActivity reads back in onActivityResult.
     */
    public static final String DB_CHANGE = "DB_CHANGE";
    /**
     * Sent back to the caller under DB_CHANGE when the user leaves through the home button or Back.
     */
    private boolean dbChange = false;
    private static final String TAG = ClearActivity.class.getSimpleName();
    private ClearFragment fragment;
    private Bundle intentExtra;

    /**
     * Called by the fragment once it has deleted stored bookmarks or history.
     */
    public void setDBChange(boolean dbChange) {
        this.dbChange = dbChange;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new ClearFragment();
        if(getIntent() != null)
        {
            // getExtras returns null when the intent carries no extras, so intentExtra also marks
            // whether TabActivity is opened on exit.
            intentExtra = getIntent().getExtras();
            fragment.setIntentExtra(intentExtra);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.toolbar_color));
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item returns true, but only home acts.
        if(item.getItemId() == android.R.id.home)
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(DB_CHANGE, dbChange);
            // The result has to be set before finish for the caller to receive it.
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            if(intentExtra!=null)
            {
                triggerTabActivityIntent();
            }
        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Like home, Back returns RESULT_OK with DB_CHANGE.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(DB_CHANGE, dbChange);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            // Unlike the home path, Back applies no slide animation of its own.
            if(intentExtra!=null)
            {
                triggerTabActivityIntent();
            }
            return true;
        }
        return false;
    }

    private void triggerTabActivityIntent()
    {
        // Starts TabActivity with no extras and slides it in from the left.
        Intent intent = new Intent(this, TabActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }


}
