/*
 * Wraps a BackgroundTask's worker and, once the future is done, posts a message carrying the owner
 * and the outcome to BackgroundTask.handler; what 1 carries the value.
 */
package com.ixrerel;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

final class TaskFuture extends FutureTask {
    final BackgroundTask owner;

    TaskFuture(BackgroundTask owner, Callable callable) {
        super(callable);
        this.owner = owner;
    }

    protected final void done() {
        Object value = null;

        try {
            // get does not block, since done runs only after completion; an interruption leaves
            // value null and still sends what 1.
            value = this.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // A throw from doInBackground resurfaces wrapped in RuntimeException and no message is
            // sent.
            throw new RuntimeException("", e.getCause());
        } catch (CancellationException e) {
            // What 3 marks cancellation; TaskResultHandler acts only on what 1.
            BackgroundTask.handler.obtainMessage(3, new TaskResult(this.owner, new Object[] { null })).sendToTarget();
            return;
        } catch (Throwable t) {
            throw new RuntimeException("", t);
        }

        BackgroundTask.handler.obtainMessage(1, new TaskResult(this.owner, new Object[] { value })).sendToTarget();
    }
}
