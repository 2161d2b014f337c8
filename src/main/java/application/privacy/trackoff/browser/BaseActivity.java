package application.privacy.trackoff.browser;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the browser's settings screens, which show their preferences under the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
