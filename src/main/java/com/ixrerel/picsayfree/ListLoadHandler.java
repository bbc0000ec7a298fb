/*
 * Takes the result of TextLocation's background lookup on this handler's thread and shows it. A
 * null obj means failure: arg1 is kept as errorCode and dialog 1 is shown. Otherwise obj is a
 * String array, which becomes the list's rows with a slide-in layout animation.
 */
package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;

final class ListLoadHandler extends Handler {
    final TextLocation location;

    ListLoadHandler(TextLocation textlocation) {
        location = textlocation;
    }

    public final void handleMessage(Message msg) {
        // Clearing locationThread after the first accepted message makes any later message 1 be
        // ignored.
        if(msg.what != 1 || location.locationThread == null)
        {
            return;
        }
        location.locationThread = null;
        location.showLoading(false);
        if(msg.obj == null)
        {
            location.errorCode = msg.arg1;
            location.showDialog(1);
        } else
        {
            location.errorCode = 0;
            location.locationInfo = (String[])msg.obj;
            location.setListAdapter(new ArrayAdapter(location, android.R.layout.simple_list_item_1, location.locationInfo));
            // Rows slide in from one full width to the right over 100 ms.
            TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            transAnim.setDuration(100L);
            LayoutAnimationController layoutAnim = new LayoutAnimationController(transAnim);
            location.getListView().setLayoutAnimation(layoutAnim);
        }
    }
}
