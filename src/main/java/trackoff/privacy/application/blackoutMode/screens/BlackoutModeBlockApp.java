/*
 * Shows a full-screen block for the app named by the "AppPackage" extra and counts down, second by
 * second, to the blackout end time given as hour and minute extras. onCreate fills in the app's
 * icon and label. A worker thread then works out the milliseconds left from the device clock and
 * hands that number to the UI thread, where a CountDownTimer redraws the text each second. When
 * the timer ends the screen shows an end message and, 1.5 seconds later, moves its task to the
 * back. getHourLeft and getMinLeft supply the wrap-around clock arithmetic.
 */
package trackoff.privacy.application.blackoutMode.screens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import trackoff.privacy.application.blackoutMode.R;

public class BlackoutModeBlockApp extends AppCompatActivity {

    /**
     * Assigned only when the runnable posted from the worker thread runs. It is therefore null for
     * a short while after onCreate, which is why onDestroy checks it.
     */
    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bm_block_app_blackout_mode);
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.hide();

        final PackageManager pm = this.getPackageManager();
        final String packageName = getIntent().getStringExtra("AppPackage");

        ImageView icon = (ImageView) findViewById(R.id.block_app_protect_icon);
        TextView name = (TextView) findViewById(R.id.block_app_protect_name);
        final TextView countdownText = (TextView) findViewById(R.id.block_app_countdown);

        Log.d("Block App", "In block app");
        Log.d("Block App Package", packageName);

        // If the package is not installed, the lookup throws and the layout's default icon and
        // name stay on screen; the countdown still starts.
        try {
            icon.setImageDrawable(pm.getApplicationIcon(packageName));
            name.setText(pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)));
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the time arithmetic runs on this thread; building the timer is posted back to the
        // UI thread below.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Time left until the blackout period ends
                final int endHour = getIntent().getIntExtra("TotalControl_BlackoutMode_End_Time_Hour", 0);
                // Missing extras default to 0, so an absent end time counts down toward midnight.
                final int endMin = getIntent().getIntExtra("TotalControl_BlackoutMode_End_Time_Minute", 0);
                Calendar cal = Calendar.getInstance();
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);
                int currentMin = cal.get(Calendar.MINUTE);
                int currentSec = cal.get(Calendar.SECOND);
                int hourLeft;
                int minLeft;
                final long millisLeft;
                // When the end minute is earlier in the hour than the current one, getMinLeft
                // wraps through the next hour, so one hour is taken off to avoid counting it
                // twice. For example, ending at 18:00 at 16:45:20 gives hourLeft 2 - 1 = 1 and
                // minLeft 15.
                if (endMin < currentMin) {
                    hourLeft = getHourLeft(endHour, currentHour) - 1;
                    minLeft = getMinLeft(endMin, currentMin);
                }
                else {
                    hourLeft = getHourLeft(endHour, currentHour);
                    minLeft = getMinLeft(endMin, currentMin);
                }
                // Converts to milliseconds in place, so the 15 in the example becomes 900000.
                minLeft *= 60000;
                // The milliseconds left in the current minute: at 16:45:20 this is 40 * 1000 =
                // 40000.
                long millisLeftSecs = (60 - currentSec) * 1000;

                // This is an int product. Since getHourLeft returns at most 23, the largest value
                // is 23 * 3600000, which fits in an int.
                long millisLeftHour = hourLeft * 3600000;
                // The borrowed hour makes hourLeft -1 when the end is in this hour of the next day,
                // e.g. end 14:05 at 14:30 gives 0 - 1, which wraps to 23 hours.
                if (millisLeftHour < 0) millisLeftHour += 24 * 3600000;

                // minLeft counts the current minute whole; of it, only the seconds left count.
                millisLeft = millisLeftHour + minLeft - 60000 + millisLeftSecs;

                // CountDownTimer delivers its callbacks through a Handler on the thread that
                // builds it, so it is built on the UI thread, where onTick may change
                // countdownText. In the example, millisLeft is 3600000 + 900000 - 60000 + 40000 =
                // 4480000, that is 1 h 14 min 40 s, the span from 16:45:20 to 18:00:00.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countDownTimer = new CountDownTimer(millisLeft, 1000) {
                            @Override
                            public void onTick(long millisLeft) {
                                // Splits the remaining time into parts. For 4480000 ms, hour is 1,
                                // min is 74 - 60 = 14, and sec is 4480 - 74 * 60 = 40.
                                long hour = TimeUnit.MILLISECONDS.toHours(millisLeft);
                                long min = TimeUnit.MILLISECONDS.toMinutes(millisLeft) - (60 * hour);
                                long sec = TimeUnit.MILLISECONDS.toSeconds(millisLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisLeft));

                                countdownText.setText(getResources().getString(R.string.blackout_countdown_text) + hour + " " + getResources().getString(R.string.blackout_countdown_hours) + " " + min + " " + getResources().getString(R.string.blackout_countdown_mins) + " " + sec +" " + getResources().getString(R.string.blackout_countdown_secs));
                            }

                            @Override
                            public void onFinish() {
                                countdownText.setText(getResources().getString(R.string.blackout_countdown_timer_end_msg));
                                // The 1.5-second pause sleeps on its own thread, so the UI thread
                                // stays free to draw the end message.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1500);
                                            BlackoutModeBlockApp.this.moveTaskToBack(true);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        };

                        countDownTimer.start();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Back does not finish this screen. Instead it starts the home launcher in a new task, and the
     * activity is left as it is.
     */
    @Override
    public void onBackPressed() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending onFinish from moving the task back after the screen is gone. The timer
        // runs on while the screen is away, so the countdown is current on return.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Hours from currentHour to endHour on a 24-hour clock, wrapping past midnight, e.g. (2, 22)
     * gives 2 + 2 = 4.
     */
    public int getHourLeft(int endHour, int currentHour) {
        if (endHour >= currentHour) {
            return endHour - currentHour;
        }
        else {
            int hourLeft = 0;
            // This loop adds 24 - currentHour, and the next adds endHour, for a total of 24 -
            // currentHour + endHour.
            for (int i = currentHour+1; i <= 24; i++) hourLeft++;
            for (int j = 1; j <= endHour; j++) hourLeft++;
            return hourLeft;
        }
    }

    /**
     * Minutes from currentMin to endMin within an hour, wrapping past 60, e.g. (10, 50) gives
     * 10 + 10 = 20.
     */
    public int getMinLeft(int endMin, int currentMin) {
        if (endMin >= currentMin) {
            return endMin - currentMin;
        }
        else {
            int minLeft = 0;
            // The total is 60 - currentMin + endMin; for example, (0, 45) gives 15.
            for (int i = currentMin+1; i <= 60; i++) minLeft++;
            for (int j = 1; j <= endMin; j++) minLeft++;
            return minLeft;
        }
    }
}
