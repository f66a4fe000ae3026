/*
 * Shares a fixed-size background thread pool and a main-thread Handler for sending work to the UI
 * thread.
 */
package analytics;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils {

    public static final ThreadPoolExecutor executor;

    public static final Handler mainHandler;

    static {
        // Core and maximum sizes are equal and at least five, e.g. 5 on a 4-core device; once 128
        // tasks are queued, further submissions are rejected by the default policy.
        int cpuNum = Math.max(Runtime.getRuntime().availableProcessors(), 5);
        int poolSize = cpuNum;
        int maxSize = poolSize;
        int keepAliveTime = 30;
        executor = new ThreadPoolExecutor(poolSize, maxSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<>(128));

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
