/*
 * Stand-in for the phone framework's service thread pools.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ServiceThreadPool {

    private ServiceThreadPool() {
    }

    /** One worker thread; tasks run one at a time in submission order. */
    public static ThreadPoolExecutor newSingleThreadExecutor() {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }
}
