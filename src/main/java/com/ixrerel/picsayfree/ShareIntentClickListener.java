/*
 * Launches the app picked from an app list, using one of two prepared intents. The chosen activity
 * is set as the component of that intent. For kind 1 the frames are first exported and the app is
 * started for a result; other kinds are simply started.
 */
package com.ixrerel.picsayfree;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

final class ShareIntentClickListener implements AdapterView.OnItemClickListener {
    final Editor editor;
    final Intent sendIntent;
    final Intent attachIntent;

    ShareIntentClickListener(Editor editor, Intent sendIntent, Intent attachIntent) {
        this.editor = editor;
        this.sendIntent = sendIntent;
        this.attachIntent = attachIntent;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppListAdapter adapter = (AppListAdapter) parent.getAdapter();

        final ResolveItem entry = adapter.getEntry(position);
        if (entry == null) return;

        final ResolveInfo resolveInfo = entry.resolveInfo;
        final ActivityInfo actInfo = resolveInfo.activityInfo;

        // Only the low eight bits carry the kind; for example, flags 0x0301 give 1.
        final int flags = entry.flags & 0xff;

        // Kind 2 uses the send intent and every other kind uses the attach intent, so for kind 1
        // the data and extras below land on the intent that is started.
        final Intent intent = (flags == 2) ? sendIntent : attachIntent;
        intent.setComponent(new ComponentName(actInfo.applicationInfo.packageName, actInfo.name));

        try {
            // Kind 1 refreshes the frames, points the intent at the frame URI, and passes a cache
            // file path as the destination.
            if (flags == 1) {
                FrameManager.refresh(false);
                attachIntent.setData(FrameManager.getUri());

                File tempFile = new File(FrameManager.getCacheDir(), "extension");
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
                Uri destUri = Uri.fromFile(tempFile);
                attachIntent.putExtra("uri_destination", destUri.toString());

                // Request code 5 lets the editor's result handler recognise this return.
                editor.startActivityForResult(intent, 5);
            } else {
                // A launch failure of any kind, such as no matching activity, is swallowed without
                // feedback.
                editor.startActivity(intent);
            }
        } catch (Throwable e) {
            // catch all
        }
    }
}
