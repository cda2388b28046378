/*
 * Runs blocking tasks on a cached thread pool and posts results, delayed callbacks and
 * cancellations to a Handler on the main looper. background() and ui() are meant to be chained:
 * first do the work off the main thread, then hand the result back to it.
 */
package com.brariro.scangate;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Small app-wide executor: blocking work runs off the main thread; results
 *  are posted back to it. */
final class Work {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL =
            Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "scangate-work");
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            });

    private Work() {}

    static void background(Runnable task) {
        POOL.execute(task);
    }

    static void ui(Runnable task) {
        MAIN.post(task);
    }

    static void later(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /**
     * Matches by identity, so cancel needs the same Runnable instance that was passed to later().
     */
    static void cancel(Runnable task) {
        MAIN.removeCallbacks(task);
    }
}
