package trackoff.privacy.application.totalcontrol.services;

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

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import trackoff.privacy.application.totalcontrol.R;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;
import trackoff.privacy.application.totalcontrol.screens.ProtectModeBlockApp;

/**
 * Foreground service that polls usage statistics and opens ProtectModeBlockApp whenever a package
 * from the locked list becomes the foreground app, at any time of day.
 */
public class ProtectModeService extends Service {
    // A tag to display with Log method calls
    private static final String TAG = "Protect Mode Service";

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

    // All of the currently locked apps in the app
    private TreeMap<String, AppModel> lockedApps;

    @Override
    public void onCreate() {
        Log.d(TAG, "Service onCreate");
        this.isRunning = true;
        // Set the current app to a blank string
        this.currentApp = "";
        // Initialise a pending intent and a notification builder for the notification bar notification
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeScreen.class), 0);
        NotificationCompat.Builder builder;
        // Same channel id and notification id 1001 as BlackoutModeService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Initialise variables for New Notification Channel
            String NOTIFICATION_CHANNEL_ID = "MISCELLANEOUS";
            String channelName = "Miscellaneous";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        // Set the content intent (Clicking on the notification toggles the home screen)
        builder.setContentTitle(getString(R.string.protect_mode_notification_title)).setContentText(getString(R.string.protect_mode_notification_message)).setSmallIcon(R.drawable.tc_company_logo_notification_icon).setContentIntent(pendingIntent).setTicker(getString(R.string.protect_mode_notification_accessibility_message));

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
            // Silences lint about getSystemService receiving the local "usagestats" string instead
            // of Context.USAGE_STATS_SERVICE, which has the same value.
            @SuppressLint("WrongConstant")
            public void run() {
                // prefs is only assigned here on the worker thread, so setLockedApps has to follow
                // it.
                prefs = new SecurePreferences(getApplicationContext(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");
                // Set the array of locked apps
                setLockedApps();
                // Polls back to back, until onDestroy clears isRunning.
                while (isRunning) {
                    UsageStatsManager usageStatsManager = null;
                    // Below Lollipop the manager and list stay null and mostRecentApp stays equal
                    // to the initial currentApp, so the loop never acts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
                    }
                    // Current system time
                    long time = System.currentTimeMillis();
                    // Get all UsageStats for the past minute
                    List<UsageStats> usageStatsList = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only buckets overlapping the last 60000 ms are returned.
                        usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60, time);
                    }
                    // Set the mostRecentApp to a blank string
                    String mostRecentApp = "";
                    // If the usageStatsList isn't null, then map in sorted last time used order
                    if (usageStatsList != null) {
                        // Usage stats sorted by last time used
                        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
                        for (UsageStats usageStats : usageStatsList) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Packages with the same last use time collapse to the later entry
                                // in the list.
                                sortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                        }
                        // If the sortedMap isn't null and isn't empty then get the package name (ID that marks the current app) and set that to the current app
                        if (sortedMap != null && !sortedMap.isEmpty()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mostRecentApp = sortedMap.get(sortedMap.lastKey()).getPackageName();
                            }
                        }
                    }

                    // If the current app isn't equal to the most recent app, set the current app as the most recent app and check if it's in the locked apps
                    if (!currentApp.equals(mostRecentApp)) {
                        // Only process the most recent app if it isn't this app itself (e.g. opened from the notification)
                        if (!mostRecentApp.equals("trackoff.privacy.application")) {
                            // Set the current app to this most recent app
                            currentApp = mostRecentApp;
                            // Print to logcat that this app is currently running
                            Log.d(currentApp, "Is Open!");
                            // If this current app is a locked app
                            if (lockedApps.containsKey(currentApp)) {
                                // currentApp is left unchanged while trackoff.privacy.application
                                // is in front, so returning from it to the app that was blocked
                                // does not open the block screen again.
                                Log.d(currentApp, "Is a locked app!");
                                // Start activity to block the locked app from showing
                                Intent intentApp = new Intent(getApplicationContext(), ProtectModeBlockApp.class);
                                //  Pass in the current app the user is attempting to access to the activity
                                intentApp.putExtra("AppPackage", currentApp);
                                // get cannot return null here because containsKey just matched.
                                intentApp.putExtra("AppName", lockedApps.get(currentApp).getName());
                                // Required to start an activity from a Service context.
                                intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intentApp);
                            }

                            //  Refresh this service if they changed their settings
                            boolean locked_apps_changed = prefs.getBoolean("TotalControl_ProtectMode_Apps_Changed", false);
                            // Checked only on a switch to another package, so edits apply from the
                            // next switch; this one was judged with the old list.
                            if (locked_apps_changed) {
                                Log.i(TAG, "Protect Mode Apps have changed!");
                                setLockedApps();
                                //  Set the locked apps changed to false
                                prefs.edit().putBoolean("TotalControl_ProtectMode_Apps_Changed", false).apply();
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
     * A function to set all of the locked apps
     */
    private void setLockedApps() {
        Gson gson = new Gson();

        // Get the array of locked apps from shared preferences and store in the currently set class variable
        String gsonApps = prefs.getString("TotalControl_LockedApps", "");

        // An empty or absent entry gives an empty map, so nothing is locked and containsKey never
        // runs on null.
        if(gsonApps.equals("")) {
            lockedApps = new TreeMap<>();
        } else {
            lockedApps = gson.fromJson(gsonApps, new TypeToken<TreeMap<String, AppModel>>() {}.getType());
        }
    }
}
