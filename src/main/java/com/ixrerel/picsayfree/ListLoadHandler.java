package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;

final class ListLoadHandler extends Handler {
    final TextLocation location;

    ListLoadHandler(TextLocation textlocation) {
        location = textlocation;
    }

    public final void handleMessage(Message msg) {
        // Results count only while locationThread is set. Clearing it first makes any later
        // message for the same load ignored.
        if(msg.what != 1 || location.locationThread == null)
        {
            return;
        }
        location.locationThread = null;
        location.showLoading(false);
        // A null obj means failure; arg1 holds the error code that dialog 1 reports.
        if(msg.obj == null)
        {
            location.errorCode = msg.arg1;
            location.showDialog(1);
        } else
        {
            location.errorCode = 0;
            location.locationInfo = (String[])msg.obj;
            // 0x1090003 is android.R.layout.simple_list_item_1.
            location.setListAdapter(new ArrayAdapter(location, 0x1090003, location.locationInfo));
            // Rows slide in from one full width to the right over 100 ms; type 1 is
            // RELATIVE_TO_SELF.
            TranslateAnimation transAnim = new TranslateAnimation(1, 1.0F, 1, 0.0F, 1, 0.0F, 1, 0.0F);
            transAnim.setDuration(100L);
            LayoutAnimationController layoutAnim = new LayoutAnimationController(transAnim);
            location.getListView().setLayoutAnimation(layoutAnim);
        }
    }
}
