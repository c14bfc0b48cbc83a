package com.bradalio.touchbar.adapter;

import android.os.Handler;
import android.os.Looper;

public class Updater {
    /**
     * Bound to the main looper, so every rescheduled run happens on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mStatusChecker;
    private int UPDATE_INTERVAL = 500;

    /**
     * Creates an Updater which executes the passed in runnable at a set interval.
     * The Updater automatically schedule the next update for the passed in runnable.
     *
     * @param updater The runnable that will be called every UPDATE_INTERVAL.
     */
    public Updater(final Runnable updater) {
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                updater.run();
                // Reposting after each run keeps a 500 ms gap between the end of one run and the
                // start of the next.
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
    }


    /**
     * Starts the Updater and begins the periodic execution of the passed in
     * runnable. Make sure that the runnable does not perform any blocking
     * operations on the UI (main) thread since the runnable is being called
     * on the main thread.
     */
    public synchronized void startUpdates() {
        // The first run happens synchronously on the caller's thread. A run still pending from an
        // earlier call is dropped first, so one Updater keeps a single loop.
        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();
    }

    /**
     * Stops the periodic execution started by startUpdates.
     */
    public synchronized void stopUpdates() {
        mHandler.removeCallbacks(mStatusChecker);
    }

}
