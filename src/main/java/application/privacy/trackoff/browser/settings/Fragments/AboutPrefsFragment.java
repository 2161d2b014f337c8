/*
 * Fills the About settings screen, loaded from an XML resource, with the app's version name and a
 * one-line description of the device's OS. It also handles taps on the EULA entry. onCreate stores
 * the host activity first, because getVersion uses it, and then sets both summaries.
 * onPreferenceTreeClick relaunches the app at TabActivity when the EULA entry is tapped and a tab
 * listener is registered in SharedInstance.
 */
package application.privacy.trackoff.browser.settings.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import application.privacy.trackoff.browser.R;
import application.privacy.trackoff.browser.TabActivity;
import application.privacy.trackoff.browser.Utils.SharedInstance;

public class AboutPrefsFragment extends PreferenceFragment {
    private static final String OS_VERSION = "os_version";
    private static final String SETTINGS_VERSION = "pref_version";
    private Activity mActivity;

    String versionRelease;
    String manufacturer;
    String model;
    int currentVer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_preferences);
        // Must be assigned before getVersion runs two lines below, because getVersion reaches the
        // package manager through it.
        mActivity = getActivity();
        Preference versionPreference = findPreference(SETTINGS_VERSION);
        versionPreference.setSummary(getVersion());
        currentVer = Build.VERSION.SDK_INT;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        versionRelease = Build.VERSION.RELEASE;
        // For release "9" on SDK level 28, this builds "<android_title> 9 <manufacturer>
        // <model>/V28".
        String verData = getResources().getString(R.string.android_title) + " "
                + versionRelease + " " + manufacturer + " " + model + "/V" + currentVer;
        Preference osVersionPreference = findPreference(OS_VERSION);
        osVersionPreference.setSummary(verData);
    }
    private String getVersion() {
        // Returned unchanged if the lookup of the app's own package fails.
        String versionName = "1.0";
        try {
            versionName = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Matches on the title resource id, not the preference key. Every other entry skips the
        // case and goes straight to the default handling below.
        switch (preference.getTitleRes()) {
            case R.string.eula_title:
                if (SharedInstance.getInstance().getTabUtilitiesListener() != null) {
                    // Closes every activity of this affinity before starting TabActivity in a new
                    // task, so the settings screens are not left under it. The SharedInstance flag
                    // records that this launch came from the About screen.
                    getActivity().finishAffinity();
                    Intent intent = new Intent(getActivity(), TabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(intent);
                    SharedInstance.getInstance().setIntentFromAboutPrefsFragment(true);
                }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
