package trackoff.privacy.application.totalcontrol.services;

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

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.BlackoutModeBlockApp;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

/**
 * Foreground service that polls usage statistics. While the current time falls in the blackout
 * window stored in preferences, it opens BlackoutModeBlockApp over any newly foregrounded package
 * that is not in the whitelist.
 */
public class BlackoutModeService extends Service {
    // A tag to display with Log method calls
    private static final String TAG = "Blackout Mode Service";

    // The constant string for getting the current usage statistics
    private static final String USAGE_STATS_SERVICE = "usagestats";

    // A constant integer to set as the id of the ongoing notification
    private static final int ONGOING_NOTIFICATION_ID = 1001;

    // Is the service running
    private volatile boolean isRunning = false;

    // The polling thread, one for each service however often it is started
    private Thread thread;

    // The shared preferences of the app (securely stored and encrypted)
    private SharedPreferences prefs;

    // The string of the current foreground app being run
    private String currentApp;

    // All of the currently Whitelisted Apps in the app
    private TreeMap<String, AppModel> whitelistedApps;

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        // Cleared in onDestroy. The polling thread started by onStartCommand checks this flag and
        // exits once it is false.
        this.isRunning = true;
        // Set the current app to a blank string
        this.currentApp = "";
        // Initialise  variables for and Build the notification bar notification
        NotificationCompat.Builder builder;
        // The channel id and notification id 1001 are the same as in ProtectModeService. Creating
        // a channel whose id already exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Initialise variables for New Notification Channel
            String NOTIFICATION_CHANNEL_ID = "MISCELLANEOUS";
            String channelName = "Miscellaneous";
            // IMPORTANCE_NONE keeps the foreground notification from making a sound or peeking.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        // Set the pending intent to HomeScreen as when they click on the notification it should open the Home Screen
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeScreen.class), 0);

        // Set the notification attributes
        builder.setContentTitle(getString(R.string.protect_mode_notification_title)).setContentText(getString(R.string.protect_mode_notification_message)).setSmallIcon(R.drawable.tc_company_logo_notification_icon).setContentIntent(pendingIntent).setTicker(getString(R.string.blackout_mode_notification_accessibility_message));
        // Start the service as a foreground service so it won't get killed when running in the background
        startForeground(ONGOING_NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        // Create a new thread to run the processes of checking usage statistics in the background
        // A further start request leaves the running polling thread alone.
        if (thread != null) return START_STICKY;
        thread = new Thread(new Runnable() {
            public void run() {
                // prefs is only assigned here on the worker thread, so it stays null until this
                // runs and setWhitelistedApps must come after it.
                prefs = new SecurePreferences(getApplicationContext(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");
                // Set the array of whitelisted apps
                setWhitelistedApps();

                // Polls back to back with no pause, until onDestroy clears isRunning.
                while (isRunning) {
                    // Only stats buckets overlapping the last 60000 ms are returned, so an app
                    // idle for longer than that is not considered.
                    UsageStatsManager usm = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                    // Current system time
                    long time = System.currentTimeMillis();
                    // Get all UsageStats for the past minute
                    List<UsageStats> usageStatsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60, time);
                    // Set the most recentApp to a blank string
                    String mostRecentApp = "";
                    // If the usageStatsList isn't null, then map in sorted last time used order
                    if (usageStatsList != null) {
                        // Usage stats sorted by last time used
                        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
                        for (UsageStats usageStats : usageStatsList) {
                            // Keyed by last use time, so two packages with the same timestamp
                            // collapse to whichever comes later in the list. lastKey then gives
                            // the most recently used package.
                            sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        // If the sortedMap isn't null and isn't empty then get the package name (ID that marks the current app) and set that to the current app
                        if (sortedMap != null && !sortedMap.isEmpty()) {
                            mostRecentApp = sortedMap.get(sortedMap.lastKey()).getPackageName();
                        }
                    }

                    // If the current app isn't equal to the most recent app, set the current app as the most recent app and check if it may be used now
                    if (!currentApp.equals(mostRecentApp)) {
                        // Set the current app to this most recent app
                        currentApp = mostRecentApp;
                        // Print to logcat that this app is currently running
                        Log.d(currentApp, "Is Open!");

                        //  If this current app isn't this app
                        if (!currentApp.equals("trackoff.privacy.application")) {
                            // Get the Blackout Mode Starting and Ending Time
                            int startHour = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Hour", 0);
                            // Missing times default to 0, so with nothing saved the window is 0:00
                            // to 0:00, which checkIfBlackoutHours never treats as blackout. The
                            // times are reread on every app switch, so edits apply at the next
                            // switch.
                            int startMinute = prefs.getInt("TotalControl_BlackoutMode_Start_Time_Minute", 0);
                            int endHour = prefs.getInt("TotalControl_BlackoutMode_End_Time_Hour", 0);
                            int endMinute = prefs.getInt("TotalControl_BlackoutMode_End_Time_Minute", 0);
                            //  Get the current hour and minute of this current time as an int
                            Calendar calendar = Calendar.getInstance();
                            // HOUR_OF_DAY runs 0 to 23 in the device's default time zone and is
                            // compared with the stored hour as is.
                            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                            int currentMinute = calendar.get(Calendar.MINUTE);

                            // The window includes its start minute and excludes its end minute.
                            // For 9:15 to 17:30, 9:15 and 17:29 count, while 9:14 and 17:30 do
                            // not.
                            boolean blackoutHours = checkIfBlackoutHours(startHour, startMinute, endHour, endMinute, currentHour, currentMinute);

                            //  If it is currently blackout hours
                            if (blackoutHours) {
                                Log.d("In blackout hours!", "Yessir");
                                // This runs only on a change of foreground package, so an app is
                                // blocked once per switch to it. currentApp was already set above,
                                // so moving to trackoff.privacy.application and back to the same
                                // app runs this check again.
                                if (!whitelistedApps.containsKey(mostRecentApp)) {
                                    Log.d(mostRecentApp, "Is being blocked!");
                                    // Start activity to block the non-whitelisted app from showing
                                    Intent intentApp = new Intent(getApplicationContext(), BlackoutModeBlockApp.class);
                                    //  Pass in the current app the user is attempting to access to the activity
                                    intentApp.putExtra("AppPackage", mostRecentApp);
                                    //  Send them their currently set end time of blackout mode
                                    intentApp.putExtra("TotalControl_BlackoutMode_End_Time_Hour", endHour);
                                    // The end time is passed under the same keys the preferences
                                    // use.
                                    intentApp.putExtra("TotalControl_BlackoutMode_End_Time_Minute", endMinute);
                                    //  Needed to start an activity from a service
                                    intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intentApp);
                                } else {
                                    Log.d(mostRecentApp, "Was allowed in.");
                                    // Always logs false, since this branch runs only when the
                                    // package is whitelisted.
                                    Log.d("Whitelisted was", "" + !whitelistedApps.containsKey(mostRecentApp));
                                }
                            }

                            //  Refresh this service if they changed their settings
                            //  Check if their whitelisted apps have changed
                            //  If their whitelisted apps did change, reload the whitelisted apps
                            boolean whitelisted_apps_changed = prefs.getBoolean("TotalControl_BlackoutMode_Apps_Changed", false);
                            // Checked only after a switch to another package, so whitelist edits
                            // take effect from the following switch. The block decision above
                            // still used the previous list.
                            if (whitelisted_apps_changed) {
                                Log.i(TAG, "Blackout Mode Apps have changed!");
                                setWhitelistedApps();
                                //  Set the whitelisted apps changed to false
                                prefs.edit().putBoolean("TotalControl_BlackoutMode_Apps_Changed", false).apply();
                            }
                        }
                    }
                }
            }
        });

        // Run the thread
        thread.start();
        // If this service gets destroyed while it's running, clean it up and create it again
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Service onBind");
        // Started only; binding is refused.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
        this.isRunning = false;
    }

    /**
     * A function to set all of the whitelisted apps
     */
    private void setWhitelistedApps() {
        Gson gson = new Gson();

        // Get the array of whitelisted apps from shared preferences and store in the currently set class variable
        String gsonWhiteList = prefs.getString("TotalControl_WhitelistedApps", "");

        // An empty or absent entry yields an empty map, so containsKey never runs on null and
        // every app other than trackoff.privacy.application is blocked during blackout hours. Keys
        // are package names, matched against mostRecentApp.
        if(gsonWhiteList.equals("")) {
            whitelistedApps = new TreeMap<>();
        } else {
            whitelistedApps = gson.fromJson(gsonWhiteList, new TypeToken<TreeMap<String, AppModel>>() {}.getType());
        }
    }

    /**
     * Check if a number is between a range of other numbers
     *
     * @param startNum This is the smaller number
     * @param endNum   This is the larger number
     * @param checkNum This is the number to check if between
     * @return returns true if the checkNum is between the startNum and endNum
     */
    private boolean isBetween(int startNum, int endNum, int checkNum) {
        // Check if is endNum is less than startNum
        if (endNum < startNum) {
            // A reversed range holds nothing. checkIfBlackoutHours always passes the smaller hour
            // first, so it never reaches this branch.
            return false;
        } else {
            // Inclusive at both ends. For endNum >= startNum this equals startNum <= checkNum <=
            // endNum, e.g. (6, 22, 22) is true.
            for (int x = startNum; x <= endNum; x++) {
                if (checkNum == x) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A function which returns whether or not it is currently blackout hours (within the time range)
     *
     * @return boolean - true if should still be in blackout mode (within time range) and false if the time range is up and isn't still blackout hours
     */
    private boolean checkIfBlackoutHours(int startHour, int startMinute, int endHour, int endMinute, int currentHour, int currentMinute) {
        //  Case 1 - startHour < endHour - Default Case!
        if (startHour < endHour) {
            //  First check to see whether or not it is still within the range
            boolean between = isBetween(startHour, endHour, currentHour);
            //  If not inside of the range anymore then return false
            if (!between) {
                // Case 1: an hour outside [startHour, endHour] is never blackout, whatever the
                // minutes.
                Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour is not between startHour and endHour");
                return false;
            }

            //  Else we are somewhere between the start and end range, but we need to check minutes
            //  If currHour == startHour && currMin >= startMin, we're good!
            if (currentHour == startHour) {
                //  Check appropriate minute case
                if (currentMinute >= startMinute) {
                    //  If here then currHour == startHour && currMin >= startMin
                    Log.d("BlackoutModeService", "Is Blackout Hours - currHour == startHour and currMin >= startMin");
                    return true;
                } else {
                    //  If here then currHour == startHour - but currMin < startMin
                    Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour == startHour but currMin < startMin");
                    return false;
                }
            }
            //  If currHour == endHour && currMin < endMin - Default Case
            else if (currentHour == endHour) {
                //  Check appropriate minute case
                if (currentMinute < endMinute) {
                    //  If here then currHour == endHour && currMin < endMin
                    Log.d("BlackoutModeService", "Is Blackout Hours - currHour == endHour and currMin < endMin");
                    return true;
                } else {
                    //  If here then currHour == endHour - but currMin >= endMin
                    Log.d("BlackoutModeService", "Is NOT Blackout Hours - currHour == endHour but currMin >= endMin");
                    return false;
                }
            }
            //  Else the currHour is inside the range and not equal to the start or end range
            else {
                //  If here then it should be within the blackout hour range
                Log.d("BlackoutModeService", "Is Blackout Hours - currHour is between startHour and endHour (but not equal to)");
                // Hours strictly between start and end are blackout at any minute.
                return true;
            }
        }
        //  Case 2 - startHour > endHour - This is described if you set the blackout mode for before and after midnight
        else if (startHour > endHour) {
            //  First check to see whether or not it is still within the range
            //  If the hour is not between the startHour and the endHour
            boolean between = isBetween(endHour, startHour, currentHour);
            //  If the currentHour is not between the start and end hour
            if (!between) {
                //  If here then it should be within the blackout hour range
                Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour is between startHour and endHour (but not equal to)");
                // The window wraps past midnight, so being outside [endHour, startHour] means
                // being inside the window. For 22:30 to 6:15, hours 23 through 5 return here.
                return true;
            }

            //  Else we are somewhere between the start and end range, but we need to check minutes
            //  If currHour == startHour && currMin >= startMin, we're good!
            if (currentHour == startHour) {
                //  Check appropriate minute case
                if (currentMinute >= startMinute) {
                    //  If here then currHour == startHour && currMin >= startMin
                    Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour == startHour and currMin >= startMin");
                    // With 22:30 to 6:15, 22:30 onward is blackout and 22:29 is not.
                    return true;
                } else {
                    //  If here then currHour == startHour - but currMin < startMin
                    Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour == startHour but currMin < startMin");
                    return false;
                }
            }
            //  If currHour == endHour && currMin < endMin - Default Case
            else if (currentHour == endHour) {
                //  Check appropriate minute case
                if (currentMinute < endMinute) {
                    //  If here then currHour == endHour && currMin < endMin
                    Log.d("BlackoutMode (s > e)", "Is Blackout Hours - currHour == endHour and currMin < endMin");
                    // With 22:30 to 6:15, 6:14 is blackout and 6:15 is not.
                    return true;
                } else {
                    //  If here then currHour == endHour - but currMin >= endMin
                    Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour == endHour but currMin >= endMin");
                    return false;
                }
            }
            //  Else the currHour is not still within the blackout range
            else {
                Log.d("BlackoutMode (s > e)", "Is NOT Blackout Hours - currHour is not between endHour and startHour");
                // Hours strictly between end and start, e.g. 7 through 21 for 22:30 to 6:15, are
                // outside the window.
                return false;
            }
        }
        //  Case 3 - startHour == endHour - Again, this is a corner case where they set 1pm to 1pm...
        else {
            //  If here then startHour == endHour
            //  Check if start == endHour == currentHour
            if (startHour == endHour && startHour == currentHour) {
                //  If here then we need to check current minute
                //  If currMin < startMin return false
                if (currentMinute < startMinute) {
                    // Case 3: start and end share an hour, so only minutes startMinute to
                    // endMinute - 1 of that hour count. For 13:10 to 13:40, 13:10 through 13:39
                    // are blackout.
                    return false;
                }

                //  If currMin >= endMin return false
                if (currentMinute >= endMinute) {
                    // If startMinute >= endMinute nothing passes both checks, so 13:00 to 13:00 or
                    // 13:40 to 13:10 is never blackout.
                    return false;
                }

                //  If you can make it down here, you have set blackout mode to the same time and now it needs to be run.
                return true;
            }
            // Any other hour lies outside a same-hour window.
            return false;
        }
    }
}
