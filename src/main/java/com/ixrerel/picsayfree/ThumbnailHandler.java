/*
 * Handles message 1 by publishing pendingCount as the grid's loadedCount and refreshing the grid.
 */
package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;

final class ThumbnailHandler extends Handler {

    final SampleChooserScreen owner;

    ThumbnailHandler(SampleChooserScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // More thumbnails are available
                if (owner.loadedCount != owner.pendingCount) {
                    owner.loadedCount = owner.pendingCount;
                    if (owner.gridAdapter != null) {
                        owner.gridView.invalidateViews();
                    } else {
                        owner.gridAdapter = new ThumbnailAdapter(owner, owner.context);
                        owner.gridView.setAdapter(owner.gridAdapter);
                    }
                }
                break;
            }
        }
    }
}
