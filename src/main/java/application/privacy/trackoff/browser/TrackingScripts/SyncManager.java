/*
 * Holds one process-wide JobManager for the android-priority-jobqueue library and queues
 * GetServerDataJob instances on it. The manager is built lazily by getJobManager(Context),
 * configureJobManager or queueGetServerData, and is reused from then on. The static methods are
 * synchronized on the class, so two threads cannot both build one.
 */
package application.privacy.trackoff.browser.TrackingScripts;

import android.content.Context;
import android.util.Log;

import application.privacy.trackoff.browser.Application.TrackOffApplication;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;

public class SyncManager {

    private static final String TAG = "SyncManager";
    /**
     * volatile so that a manager built under the class lock is visible to queueGetServerData,
     * which reads the field without taking the lock.
     */
    private static volatile JobManager mJobManager;

    /**
     * Returns null until one of the configuring methods has run, because this overload never
     * builds the manager itself.
     */
    public static synchronized JobManager getJobManager() {
        return mJobManager;
    }

    public static synchronized JobManager getJobManager(Context context) {
        Log.i(TAG, "queue_impl: inside getmJobManager");
        if (mJobManager == null) {
            configureJobManager(context);
        }
        return mJobManager;
    }

    public static synchronized void configureJobManager(Context context) {
        // Checked again inside the lock so that a second caller does not replace a manager that is
        // already built.
        if (mJobManager == null) {
            Log.i(TAG, "queue_impl: inside configureJobManager");
            Configuration.Builder builder = new Configuration.Builder(context)
                    .minConsumerCount(1)//always keep at least one consumer alive
                    .maxConsumerCount(5)//up to 5 consumers at a time
                    .loadFactor(3)//3 jobs per consumer
                    .consumerKeepAlive(120)//wait 2 minutes
                    .customLogger(new CustomLogger() {
                        // A separate tag keeps the library's log lines apart from this class's.
                        private static final String TAG = "JOBS";

                        @Override
                        public boolean isDebugEnabled() {
                            // Always true, so every debug message from the queue is formatted and
                            // logged.
                            return true;
                        }

                        @Override
                        public void d(String text, Object... args) {
                            Log.d(TAG, String.format(text, args));
                        }

                        @Override
                        public void e(Throwable t, String text, Object... args) {
                            Log.e(TAG, String.format(text, args), t);
                        }

                        @Override
                        public void e(String text, Object... args) {
                            Log.e(TAG, String.format(text, args));
                        }

                        // Verbose messages are dropped.
                        @Override
                        public void v(String text, Object... args) {

                        }
                    });
            mJobManager = new JobManager(builder.build());
        }
    }

    /**
     * Falls back to the application context when nothing has been configured yet.
     * addJobInBackground returns at once and adds the job on the queue's own thread.
     */
    public void queueGetServerData(String url) {
        Log.d(TAG, "queue_impl :: Inside queueGetServerData");
        if (mJobManager == null) {
            configureJobManager(TrackOffApplication.getInstance().getApplicationContext());
        }
        mJobManager.addJobInBackground(new GetServerDataJob(url));
    }



}
