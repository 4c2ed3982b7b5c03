package com.garrotor.advert;

import android.os.Handler;
import android.os.Looper;

/**
 * A task run on the main thread once, after a delay. Scheduling it again replaces the pending run.
 */
public abstract class VerveHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    public abstract void execute();

    public void single(int delayMs) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMs);
    }
}
