package com.ixrerel;

final class WorkerCallable extends ParamsCallable {
    final BackgroundTask owner;

    WorkerCallable(BackgroundTask owner) {
        this.owner = owner;
    }

    public final Object call() {
        // 10 equals Process.THREAD_PRIORITY_BACKGROUND, lowering worker priority.
        android.os.Process.setThreadPriority(10);
        return this.owner.doInBackground(this.params);
    }
}
