/*
 * Runs on the Looper thread of this Handler and delivers a BackgroundTask's result there. A
 * message with what 1 carries a TaskResult: its task field is the owning task, and its result
 * array holds the value at index 0. Any other message code is ignored.
 */
package com.ixrerel;

import android.os.Handler;
import android.os.Message;

final class TaskResultHandler extends Handler {
    public final void handleMessage(Message msg) {
        TaskResult result = (TaskResult)msg.obj;

        switch (msg.what) {
            case 1:
                BackgroundTask owner = result.task;
                Object value;
                // Cancellation is rechecked here, since cancel may arrive after the result was
                // posted.
                if (owner.task.isCancelled())
                    value = null;
                else {
                    value = result.result[0];
                }
                owner.onPostExecute(value);
                // FINISHED is set after onPostExecute returns, so getStatus reads RUNNING inside
                // it.
                owner.status = TaskStatus.FINISHED;
                break;
            default:
        }
    }
}
