/*
 * Applies a style tapped in the style grid to the edited bubble while keeping the font the user
 * picked. The selected font is swapped into the shared style only for the duration of the update.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class StylePickListener implements OnItemClickListener {
    final TextEditScreen screen;
    StylePickListener(TextEditScreen screen) { this.screen = screen; }
    @Override
    public final void onItemClick(AdapterView container, View view, int position, long itemId) {
        DrawStyle style = (DrawStyle)TextEditScreen.styles.get(position);
        // styles is a static list shared by every screen, so its own font id is put back after the
        // update.
        int cachedId = style.fontId;
        if (screen.selectedFontIndex >= 0)
            style.fontId = screen.selectedFontIndex;
        screen.bubble.updateContent(null, 0, -1, (DrawStyle)TextEditScreen.styles.get(position), false);
        style.fontId = cachedId;
        screen.picView.invalidate();
    }
}
