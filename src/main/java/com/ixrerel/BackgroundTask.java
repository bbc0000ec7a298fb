/*
 * Runs a subclass's doInBackground on a shared static thread pool and reports completion through a
 * shared static handler. execute moves the status from PENDING to RUNNING, hands the arguments to
 * the worker callable, then submits the future that wraps it; TaskFuture posts the outcome when
 * that future completes. Each instance can be executed only once.
 */
package com.ixrerel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A task runner in the manner of android.os.AsyncTask: runs
 * {@link #doInBackground(Object...)} on a pooled thread and delivers the
 * result to {@link #onPostExecute(Object)} through a handler.
 */
public abstract class BackgroundTask {
    private static final BlockingQueue workQueue = new LinkedBlockingQueue(10);

    private static final ThreadFactory threadFactory = new TaskThreadFactory();

    /**
     * All instances share this pool: two core threads, with extra threads up to ten only once the
     * ten-slot queue is full; past that, the default policy makes execute throw
     * RejectedExecutionException.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 10, 1, TimeUnit.SECONDS, workQueue, threadFactory);

    /**
     * Volatile so a status written on one thread is seen by others.
     */
    volatile TaskStatus status;

    private final ParamsCallable worker;

    final FutureTask task;

    static final TaskResultHandler handler;

    public BackgroundTask() {
        this.status = TaskStatus.PENDING;

        this.worker = new WorkerCallable(this);
        this.task = new TaskFuture(this, this.worker);
    }

    public final TaskStatus getStatus() {
        return this.status;
    }

    public abstract Object doInBackground(Object... params);

    public void onPostExecute(Object result) {    }

    public final BackgroundTask execute(Object... params) {
        if (this.status != TaskStatus.PENDING) {
            switch (this.status) {
                case RUNNING:
                    throw new IllegalStateException();
                case FINISHED:
                    throw new IllegalStateException();
            }
        }

        this.status = TaskStatus.RUNNING;
        // The params must be stored before submission, because the pooled thread reads them in
        // call.
        this.worker.params = params;
        executor.execute(this.task);
        return this;
    }

    public final boolean isCancelled() {
        return this.task.isCancelled();
    }

    public final boolean cancel() {
        // Passing true interrupts the worker thread if doInBackground is already running.
        return this.task.cancel(true);
    }

    public final Object get() throws InterruptedException, ExecutionException {
        return this.task.get();
    }

    static {
        handler = new TaskResultHandler();
    }
}
