/*
 * Handler for the text edit screen. Message 1 copies the typed text into the bubble and redraws
 * the picture. Message 2 drives a repeating blink of the ideas button.
 */
package com.ixrerel.picsayfree;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class TextEditScreenHandler extends Handler {
    final TextEditScreen screen;
    TextEditScreenHandler(TextEditScreen screen) { this.screen = screen; }
    @Override
    public final void handleMessage(Message msg) {
        // A null message (direct call) or what 1 copies the input text into the bubble.
        if (msg == null || msg.what == 1) {
            screen.bubble.updateContent(screen.textInput.getText().toString(), 0, -1, null, false);
            screen.picView.invalidate();
        } else if (msg.what == 2) {
            View tip = screen.findView(R.id.buttonIdeas);
            if (null != tip) {
                // The tip flips every 150 ms, and each switch-off raises the counter. The third
                // switch-off (counter 3) waits 3000 ms and resets the counter to 0, giving three
                // blinks and then a pause.
                int duration = 150;
                if (tip.isSelected()) {
                    tip.setSelected(false);
                    if (++screen.tipCounter > 2) {
                        duration = 3000;
                        screen.tipCounter = 0;
                    }
                } else {
                    tip.setSelected(true);
                }
                
                // The message reschedules itself on screen.handler for as long as the ideas view
                // is found; if the view is missing, the cycle stops.
                screen.handler.sendEmptyMessageDelayed(2, duration);
            }
        }
    }
}
