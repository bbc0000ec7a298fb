/*
 * Runs one Runnable through BackgroundTask and always returns null, so the Runnable must deliver
 * any result itself.
 */
package com.ixrerel.picsayfree;

import com.ixrerel.BackgroundTask;

final class BackgroundRunnableTask extends BackgroundTask {
    final Editor editor;

    BackgroundRunnableTask(Editor editor) {
        this.editor = editor;
    }

    /**
     * params[0] must be a Runnable; it runs in the background, followed by finishWork.
     */
    @Override
    public final Object doInBackground(Object[] params) {
        ((Runnable)params[0]).run();
        // Not reached if the Runnable throws.
        Editor.finishWork();
        return null;
    }
}
