/*
 * Shows a full-screen block page during a blackout for the app package named in the starting
 * intent, with that app's icon, its label and a live countdown to the blackout's end. onCreate
 * fills in the app details first. A background thread then turns the end hour and minute from the
 * intent into milliseconds left, using getHourLeft and getMinLeft. It hands that value to the UI
 * thread, which starts a one-second CountDownTimer. When the timer finishes, the page says so and,
 * after a short pause, sends its task to the back.
 */
package trackoff.privacy.application.totalcontrol.screens;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import trackoff.privacy.application.totalcontrol.R;

public class BlackoutModeBlockApp extends AppCompatActivity
{
    /**
     * Kept in a field so onDestroy can cancel it. It stays null until the UI-thread runnable below
     * has run.
     */
    CountDownTimer countDownTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tc_block_app_blackout_mode);

        final ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null)
            actionBar.hide();

        final PackageManager packageManager=getPackageManager();
        String appPackage= getIntent().getStringExtra("AppPackage");
        ImageView appIcon=findViewById(R.id.block_app_protect_icon);
        TextView appName=findViewById(R.id.block_app_protect_name);
        final TextView countdown=findViewById(R.id.block_app_countdown);


        Log.d("Block App","In block app");
        Log.d("Block App Package",appPackage);

        // If the package is not installed, the exception is only printed, and the icon and name
        // views keep whatever the layout gives them.
        try
        {
            Drawable icon=packageManager.getApplicationIcon(appPackage);
            appIcon.setImageDrawable(icon);
            ApplicationInfo appInfo=packageManager.getApplicationInfo(appPackage, PackageManager.GET_META_DATA);
            CharSequence appLabel = packageManager.getApplicationLabel(appInfo);
            appName.setText(appLabel);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Missing extras default to 0, which is read as midnight.
                int hour = getIntent().getIntExtra("TotalControl_BlackoutMode_End_Time_Hour", 0);
                int min = getIntent().getIntExtra("TotalControl_BlackoutMode_End_Time_Minute", 0);

                Calendar calendar = Calendar.getInstance();
                int currHour = calendar.get(Calendar.HOUR_OF_DAY);
                int currMin =calendar.get(Calendar.MINUTE);
                int currSec =calendar.get(Calendar.SECOND);

                int hourLeft=0;
                int minLeft=0;
                boolean minOver=false;

                // When the end minute is earlier in the hour than now, getMinLeft wraps past the
                // next full hour. That is why one hour is taken back from the hour count in this
                // branch.
                if(min < currMin)
                    minOver=true;

                if(minOver)
                {
                    hourLeft=getHourLeft(hour, currHour);
                    hourLeft=hourLeft-1;
                    minLeft=getMinLeft(min,currMin);
                }
                else
                {
                    hourLeft=getHourLeft(hour, currHour);
                    minLeft=getMinLeft(min,currMin);
                }

                // Example: end 22:30, now 21:45:20. This gives hourLeft 1-1=0, minLeft 15+30=45
                // and secInMs 40,000. The diff below is then 0 + 2,700,000 - 60,000 + 40,000 =
                // 2,680,000 ms, which is 44 min 40 s.
                long hourInMs = hourLeft * 60 * 60 * 1000;
                long minInMs = minLeft * 60 * 1000;
                long secInMs = (60-currSec) * 1000;

                // hourLeft is -1 when the hours match and an hour was borrowed, which means the end
                // is in this hour of the next day: 23 hours.
                if(hourInMs<0)
                    hourInMs+=24 * 60 * 60 * 1000;

                if(minInMs<0)
                    minInMs=0;

                final long diff;
                // minInMs counts the current minute whole; of it, only the seconds left count.
                diff = hourInMs + minInMs - 60000 + secInMs;

                // CountDownTimer runs onTick and onFinish on the thread that built it, so it is
                // created here on the UI thread, where onTick may update the TextView.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        countDownTimer = new CountDownTimer(diff, 1000)
                        {

                            @Override
                            public void onTick(long millisUntilFinished)
                            {
                                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                                long mins = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (hours * 60);
                                // secs is the total seconds less the seconds in whole minutes. For
                                // 2,680,000 ms that is 2680 - 2640 = 40, shown with 0 hours and 44
                                // minutes.
                                long secs = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                                countdown.setText("Blackout will end in:\n"+ hours + " Hours, " + mins + " Minutes, " + secs + " Seconds");
                            }

                            @Override
                            public void onFinish()
                            {
                                countdown.setText("Blackout period over.");
                                // The 1.5 s wait runs off the UI thread, so the end message stays
                                // visible before moveTaskToBack(true) puts this task behind the
                                // others.
                                Thread t=new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(1500);
                                            moveTaskToBack(true);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                t.start();

                            }
                        };

                        countDownTimer.start();
                    }
                });


            }
        });
        thread.start();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back never finishes this page. It launches the home screen as a
        // new task instead, and the block page stays in its own task.
        Intent homeIntent=new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // A cancelled timer never reaches onFinish. It runs on while the screen is away, so the
        // countdown is current on return and the task still goes to the back at the end.
        if(countDownTimer!=null)
            countDownTimer.cancel();
    }

    /**
     * Returns the whole hours from currHour forward to endHour on a 24-hour clock, wrapping past
     * midnight; equal hours give 0. The loops only count steps: currHour 23 with endHour 22 gives
     * 1 + 22 = 23.
     */
    public int getHourLeft(int endHour,int currHour)
    {
        if(endHour>=currHour)
            return endHour - currHour;
        else
        {
            //Hours until midnight plus the hours up to the end hour
            int hourCount=0;
            for(int i=currHour+1;i<=24;i++)
                hourCount++;
            for(int i=1;i<=endHour;i++)
                hourCount++;

            return hourCount;
        }
    }

    /**
     * Same wrap on a 60-minute hour: currMin 45 with endMin 30 gives 15 + 30 = 45, and equal
     * minutes give 0.
     */
    public int getMinLeft(int endMin,int currMin)
    {
        if(endMin>=currMin)
            return endMin - currMin;
        else
        {
            //Minutes until the next hour plus the minutes up to the end minute
            int minCount=0;
            for(int i=currMin+1;i<=60;i++)
                minCount++;
            for(int i=1;i<=endMin;i++)
                minCount++;

            return minCount;
        }
    }
}
