/*
 * Applies a tapped preset style to the text model. A font picked earlier overrides the style's own
 * font only during updateText. The shared static style is restored afterwards, so later taps see
 * its original font.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class StyleClickListener implements OnItemClickListener {
    final TextEditor editor;

    StyleClickListener(TextEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        DrawStyle selectedStyle = (DrawStyle)TextEditor.styles.get(position);
        int fontId = selectedStyle.fontId;
        if (editor.selectedFontId >= 0) selectedStyle.fontId = editor.selectedFontId;
        editor.model.updateText(null, -1, selectedStyle);
        selectedStyle.fontId = fontId;
        editor.picView.invalidate();
    }
}
