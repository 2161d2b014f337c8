package trackoff.privacy.application.blackoutMode.utilities;

import android.content.SharedPreferences;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;

/**
 * Total Control's picker for the start or end of the blackout hours (same keys), saving into this
 * package's home screen's secure preferences.
 */
public class TimePickerPopup extends trackoff.privacy.application.totalcontrol.utilities.TimePickerPopup {
    @Override
    protected SharedPreferences getPrefs() {
        return ((HomeScreen) activity).getPrefs();
    }
}
