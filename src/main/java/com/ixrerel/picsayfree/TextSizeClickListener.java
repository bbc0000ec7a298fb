/*
 * Applies the tapped row's entry of TextEditScreen.textSizes to the edited bubble and redraws the
 * preview. The row index matches the order TextSizeAdapter uses.
 */
package com.ixrerel.picsayfree;

import android.content.DialogInterface;

final class TextSizeClickListener implements android.content.DialogInterface.OnClickListener {
    final TextEditScreen screen;
    TextSizeClickListener(TextEditScreen screen) { this.screen = screen; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        screen.bubble.updateContent(null, TextEditScreen.textSizes[which], -1, null, false);
        screen.picView.invalidate();
    }
}
