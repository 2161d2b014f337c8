package trackoff.privacy.application.totalcontrol.utilities;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

/**
 * Picks the start or the end of the blackout hours and saves the hour (0-23) and minute in the
 * host's secure preferences. It opens on the time saved before, or on the current time.
 */
public class TimePickerPopup extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    protected AppCompatActivity activity;
    private String hourKey, minuteKey;

    /**
     * @param which "start" or "end"
     */
    public void setMembers(AppCompatActivity activity, String which) {
        this.activity = activity;
        boolean start = which.equals("start");
        hourKey = start ? HomeScreen.BLACKOUT_MODE_START_TIME_HOUR : HomeScreen.BLACKOUT_MODE_END_TIME_HOUR;
        minuteKey = start ? HomeScreen.BLACKOUT_MODE_START_TIME_MIN : HomeScreen.BLACKOUT_MODE_END_TIME_MIN;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        int hour = getPrefs().getInt(hourKey, now.get(Calendar.HOUR_OF_DAY));
        int minute = getPrefs().getInt(minuteKey, now.get(Calendar.MINUTE));
        return new TimePickerDialog(activity, this, hour, minute, DateFormat.is24HourFormat(activity));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        getPrefs().edit().putInt(hourKey, hourOfDay).putInt(minuteKey, minute).apply();
    }

    /** The store the times are kept in: the host home screen's secure preferences. */
    protected SharedPreferences getPrefs() {
        return ((HomeScreen) activity).getPrefs();
    }
}
