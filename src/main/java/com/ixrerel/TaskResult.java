/*
 * Pairs a task with its result array as a handler message payload.
 */
package com.ixrerel;

final class TaskResult {
    final BackgroundTask task;
    final Object[] result;

    TaskResult(BackgroundTask task, Object... result) {
        this.task = task;
        this.result = result;
    }
}
