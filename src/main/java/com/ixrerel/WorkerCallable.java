/*
 * Runs the owner's doInBackground on the pool thread with the arguments execute stored, returning
 * its result to TaskFuture.
 */
package com.ixrerel;

final class WorkerCallable extends ParamsCallable {
    final BackgroundTask owner;

    WorkerCallable(BackgroundTask owner) {
        this.owner = owner;
    }

    public final Object call() {
        // Lowers worker priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        return this.owner.doInBackground(this.params);
    }
}
