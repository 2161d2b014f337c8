/*
 * Runs as a foreground service whose background thread keeps polling usage statistics to find the
 * most recently used package. Whenever that package changes to one other than
 * "trackoff.privacy.application", it checks the stored blackout window and opens
 * BlackoutModeBlockApp for any package not in the whitelist. onCreate posts the ongoing
 * notification and sets isRunning, onStartCommand starts the single polling thread, and onDestroy
 * clears isRunning so the loop ends. The whitelist and the start and end times come from
 * SecurePreferences, and the whitelist is reloaded when a changed flag there is set.
 */
package trackoff.privacy.application.blackoutMode.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.securepreferences.SecurePreferences;

import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import trackoff.privacy.application.blackoutMode.Home.HomeScreen;
import trackoff.privacy.application.blackoutMode.R;
import trackoff.privacy.application.blackoutMode.models.AppModel;
import trackoff.privacy.application.blackoutMode.screens.BlackoutModeBlockApp;

public class BlackoutModeService extends Service {
    private static final String TAG = "Blackout Mode Service";
    private SharedPreferences prefs;
    /**
     * Keyed by package name, and only the keys decide whether a package is let through.
     * setWhitelistedApps replaces the whole map on the polling thread.
     */
    private TreeMap<String, AppModel> whitelistedApps;
    /**
     * Package found on top in an earlier poll. Checks run only when the newly found package
     * differs from it. onCreate starts it as empty.
     */
    private String currentApp;
    /**
     * Volatile so the polling thread sees the false that onDestroy writes on the main thread and
     * leaves its loop.
     */
    private volatile boolean isRunning = false;

    // The polling thread, one for each service however often it is started
    private Thread thread;
    /**
     * Name passed to getSystemService to obtain the UsageStatsManager on each poll.
     */
    private static final String USAGE_STATS_SERVICE = "usagestats";

    /**
     * Id of the notification that keeps the service in the foreground; startForeground needs a
     * non-zero id.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1001;

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        // Set here, before onStartCommand runs, so the loop condition is already true when the
        // polling thread starts.
        this.isRunning = true;
        this.currentApp = "";


        // Tapping the ongoing notification opens HomeScreen.
        Intent notificationIntent = new Intent(this, HomeScreen.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationCompat.Builder mBuilder;
        // From Android O a notification must name an existing channel, so the channel is created
        // before the builder uses its id. Older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "MISCELLANEOUS";

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Miscellaneous", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        Notification notification = mBuilder.setContentTitle(getString(R.string.protect_mode_notification_title))
                .setContentText(getString(R.string.protect_mode_notification_message))
                .setSmallIcon(R.drawable.tc_company_logo_notification_icon)
                .setContentIntent(pendingIntent)
                .setTicker(getString(R.string.blackout_mode_notification_accessibility_message)).build();

        // Posting the notification as foreground keeps the service running while the user is in
        // other apps.
        startForeground(ONGOING_NOTIFICATION_ID,
                notification);
    }

    /**
     * The first call starts the polling thread, which runs until onDestroy clears isRunning.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");

        // A further start request leaves the running polling thread alone.
        if (thread != null) return START_STICKY;
        // The thread owns the polling state: prefs and whitelistedApps are assigned here and read
        // in the loop, so prefs must exist before setWhitelistedApps runs.
        thread = new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                // Opens the encrypted preference file that holds the blackout times, the whitelist
                // JSON and the changed flag.
                prefs = new SecurePreferences(getApplicationContext(),
                        "Perhaps use device's activation key?",
                        "TrackOFF_TotalControl.secure");
                setWhitelistedApps();

                UsageStatsManager usageStatsManager = null;
                // Each pass looks at the last minute of usage and takes the package used most
                // recently. The loop ends only once onDestroy clears isRunning.
                while(isRunning) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                    }
                    List<UsageStats> stats = null;
                    long currentTime = System.currentTimeMillis();

                    // Gets all usage stats from the last minute
                    long oneMinLess = currentTime - 1000 * 60;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, oneMinLess, currentTime);
                    }

                    String topActivity = "";


                    if (stats != null) {
                        // A TreeMap keyed by lastTimeUsed keeps entries in time order. Two
                        // packages with the same timestamp share one key, and the one later in the
                        // list wins.
                        SortedMap<Long,UsageStats> runningTask = new TreeMap<>();

                        // Orders the stats by the last time each app was used
                        for (UsageStats usageStats : stats) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                        }

                        if (runningTask != null && !runningTask.isEmpty()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // lastKey is the largest timestamp, so this is the most recently
                                // used package; for example, times 100, 250 and 180 give the
                                // package stored under 250.
                                topActivity = runningTask.get(runningTask.lastKey()).getPackageName();
                            }
                        }
                    }
                    if (!currentApp.equals(topActivity)) { // If the running app is not the last known app (It launched some sort of intent/activity)
                        // Recorded before the own-package check, so switching to this app and back
                        // to the same package checks that package again.
                        currentApp = topActivity;
                        Log.d(topActivity, "Is Open!");
                        if(!currentApp.equals("trackoff.privacy.application")) { // If the running app is not this app, the blackout hours haven't ended, and app isn't white listed -> block
                            // All four times default to 0 when unset. That makes start and end
                            // equal, and checkIfBlackoutHours then never reports blackout, because
                            // currMin < 0 is never true.
                            int startHour = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Hour", 0);
                            int startMin = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Minute", 0);
                            int endHour = prefs.getInt("TotalControl_BlackoutMode_End_Time_Hour", 0);
                            int endMin = prefs.getInt("TotalControl_BlackoutMode_End_Time_Minute", 0);
                            // Hour and minute come from the device's default time zone.
                            Calendar currentDate = Calendar.getInstance();
                            int currHour = currentDate.get(Calendar.HOUR_OF_DAY);
                            int currMin = currentDate.get(Calendar.MINUTE);

                            if (checkIfBlackoutHours(startHour,startMin,endHour,endMin,currHour,currMin)) {
                                Log.d("In blackout hours!", "Yessir");
                                // During blackout hours only whitelisted package names are let
                                // through.
                                if (!whitelistedApps.containsKey(topActivity)) {
                                    Log.d(topActivity, "Is being blocked!");
                                    // The block screen receives the blocked package plus the end
                                    // hour and minute of the window.
                                    Intent i = new Intent(getApplicationContext(), BlackoutModeBlockApp.class);
                                    i.putExtra("AppPackage", topActivity);
                                    i.putExtra("TotalControl_BlackoutMode_End_Time_Hour", endHour);
                                    i.putExtra("TotalControl_BlackoutMode_End_Time_Minute", endMin);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // came from a service
                                    startActivity(i);
                                } else {
                                    Log.d(topActivity,"Was allowed in.");
                                    Log.d("Whitelisted was", "" + !whitelistedApps.containsKey(topActivity));
                                }
                            }
                            // The flag is only read after a package switch, so a changed whitelist
                            // takes effect from the next switch. Clearing the flag after reloading
                            // keeps the JSON from being parsed again on every switch.
                            if(prefs.getBoolean("TotalControl_BlackoutMode_Apps_Changed", false)) {
                                Log.i(TAG, "Blackout Mode Apps have changed!");
                                setWhitelistedApps();
                                prefs.edit().putBoolean("TotalControl_BlackoutMode_Apps_Changed", false).apply();
                            }
                        }
                    }
                }
            }
        });
        thread.start();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again on a new instance with a fresh thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Not using ...
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        // The polling thread notices this on its next loop check; the thread is not interrupted or
        // joined.
        this.isRunning = false;
    }

    // Loads the whitelisted apps stored as JSON in the preferences
    private void setWhitelistedApps( ) {
        // A missing or empty value yields an empty map, so every package is blocked during
        // blackout hours. Otherwise Gson rebuilds the map from the stored JSON object keyed by
        // package name.
        Gson gson = new Gson();
        String json = prefs.getString("TotalControl_WhitelistedApps", "");
        if (json.equals("")) {
            this.whitelistedApps = new TreeMap<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds AppModel
            // values rather than plain maps.
            TypeToken<TreeMap<String, AppModel>> token = new TypeToken<TreeMap<String, AppModel>>(){};
            this.whitelistedApps = gson.fromJson(json, token.getType() );
        }
    }

    /**
     * Decides whether the current time lies in the blackout window, counting the start minute as
     * inside and the end minute as outside. Which of three cases applies depends on how the start
     * hour compares with the end hour.
     */
    private boolean checkIfBlackoutHours(
            int startHour,
            int startMin,
            int endHour,
            int endMin,
            int currHour,
            int currMin) {
        // Same-day window: for example, 8:30 to 11:15 gives true at 8:45 and 10:00, and false at
        // 8:20, 11:15 and 12:00.
        if (startHour < endHour) {
            // Example: 8 - 11
            if (isBetween(startHour, endHour, currHour)) {
                if (currHour == startHour) {
                    if (currMin >= startMin) {
                        Log.d("BlackoutModeService", "Is Blackout Hours - currHour == startHour and currMin >= startMin");
                        return true;
                    } else {
                        Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour == startHour but currMin < startMin");
                        return false;
                    }
                } else if (currHour == endHour) {
                    if (currMin < endMin) {
                        Log.d("BlackoutModeService", "Is Blackout Hours - currHour == endHour and currMin < endMin");
                        return true;
                    } else {
                        Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour == endHour but currMin >= endMin");
                        return false;
                    }
                } else {
                    Log.d("BlackoutModeService", "Is Blackout Hours - currHour is between startHour and endHour (but not equal to)");
                    return true;
                }
            } else {
                Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour is not between startHour and endHour");
                return false;
            }
        } else if (startHour > endHour) {
            // Example: 21 - 9, the range wraps past midnight
            if (!isBetween(endHour, startHour, currHour)){
                // currHour lies outside endHour..startHour, so it is after the start hour or
                // before the end hour; with 21:30 to 9:15, both 23:00 and 2:00 are blackout.
                Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour is between startHour and endHour (but not equal to)");
                return true;
            } else {
                // Inside endHour..startHour only the two boundary hours can be blackout. With
                // 21:30 to 9:15: 21:40 is true, 21:10 false, 9:05 true, 9:20 false and 12:00
                // false.
                if (currHour == startHour) {
                    if (currMin >= startMin) {
                        Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour == startHour and currMin >= startMin");
                        return true;
                    } else {
                        Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour == startHour but currMin < startMin");
                        return false;
                    }
                } else if (currHour == endHour) {
                    if (currMin < endMin) {
                        Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour == endHour and currMin < endMin");
                        return true;
                    } else {
                        Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour == endHour but currMin >= endMin");
                        return false;
                    }
                } else {
                    Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour is not between endHour and startHour");
                    return false;
                }
            }
        } else {
            // Equal start and end hours: blackout happens only within that hour, and only when
            // startMin <= currMin < endMin. For example, 8:10 to 8:50 is true at 8:20; if startMin
            // >= endMin it is never true.
            if (startHour == endHour && startHour == currHour) {
                return (currMin >= startMin) && (currMin < endMin);
            }
            return false;
        }
    }

    /**
     * Inclusive hour range test: true when hour is one of startTime..endTime. For example, (8, 11,
     * 11) is true and (8, 11, 12) is false.
     */
    private boolean isBetween(int startTime, int endTime, int hour) {
        // Only ranges that don't wrap past midnight
        if (endTime < startTime) {
            // Reversed ranges always give false. checkIfBlackoutHours always passes the smaller
            // hour first.
            return false;
        }

        // Cycle through range to see if hour matches any of the inbetween hours
        while (startTime <= endTime) {
            if (hour == startTime) {
                return true;
            }
            startTime++;
        }

        return false;
    }
}
