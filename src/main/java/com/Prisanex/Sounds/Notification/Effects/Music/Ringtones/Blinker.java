package com.Prisanex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every interval on the main thread while running. The owner starts it by
 * posting task and setting running; stop() ends it.
 */
public final class Blinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    /**
     * Read by task before each run. Once it is false, a run already posted does nothing and posts
     * nothing more.
     */
    public boolean running;

    private final Runnable runnable;

    /** Runs the Runnable and posts itself again while the blinker is running. */
    public final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                // this is task itself, so each run schedules the next one interval (500 ms) later.
                handler.postDelayed(this, interval);
            }
        }
    };

    public Blinker(Runnable runnable) {
        this.runnable = runnable;
    }

    public void stop() {
        running = false;
        // Drops a run already posted, so runnable is not called again after stop.
        handler.removeCallbacks(task);
    }
}
