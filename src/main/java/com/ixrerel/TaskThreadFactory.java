/*
 * Names the threads of BackgroundTask's pool. The AtomicInteger keeps the numbering unique even
 * when threads are created from several threads at once.
 */
package com.ixrerel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of {@link BackgroundTask}'s pool, numbered in creation order:
 * "BackgroundTask #1", "BackgroundTask #2", and so on. The worker lowers its own priority when a
 * task starts, so the threads are created as ordinary ones.
 */
final class TaskThreadFactory implements ThreadFactory {
    /**
     * Starts at 1, and getAndIncrement returns the value before it increments, so the first thread
     * is #1.
     */
    private final AtomicInteger count = new AtomicInteger(1);

    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "BackgroundTask #" + count.getAndIncrement());
    }
}
