/*
 * Runs the auto-repeat for SliderView's end zones. Each message 1 steps the value up when arg1 is
 * positive and down otherwise, then re-posts itself with arg2 less 50 ms, never below zero.
 */
package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;

final class RepeatHandler extends Handler {
    final SliderView slider;

    RepeatHandler(SliderView sliderview) {
        slider = sliderview;
    }

    public final void handleMessage(Message msg) {
        if(msg.what != 1) {
            return;
        }
        if(msg.arg1 > 0)
        {
            slider.increment();
        } else
        {
            slider.decrement();
        }
        int delay = msg.arg2;
        if(delay < 0)
        {
            return;
        }
        // Starting from 300, the re-post delays are 250, 200 and so on down to 0, and then it
        // repeats without delay until SliderView removes message 1.
        delay -= 50;
        if(delay < 0)
        {
            delay = 0;
        }
        slider.repeatHandler.sendMessageDelayed(slider.repeatHandler.obtainMessage(1, msg.arg1, delay), delay);
    }
}
