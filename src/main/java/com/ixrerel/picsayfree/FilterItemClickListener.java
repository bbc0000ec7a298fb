/*
 * Handles taps in an effect list. Id 1 opens help page 2 and id -1 opens the sticker list. Any
 * other id detaches this listener, closes panel 1, and hands the view a new effect built from the
 * registry for that id. The stored flag says whether that effect replaces the current one.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixrerel.effects.EffectRegistry;
import com.ixrerel.effects.ImageEffect;

final class FilterItemClickListener implements AdapterView.OnItemClickListener {
    final Editor editor;
    final Bitmap bitmap;
    final boolean replace;

    FilterItemClickListener(Editor editor, Bitmap bitmap, boolean replace) {
        this.editor = editor;
        this.bitmap = bitmap;
        this.replace = replace;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Taps that arrive while the editor has no overlay view are ignored.
         if (editor.overlayView != null) {
             if (id != -1) {
                 if ((int) id == 1) {
                     editor.editorView.openHelp(2);
                     return;
                 }
                 // With the listener cleared, later taps on this list do nothing, so one tap
                 // yields at most one effect.
                 if (parent instanceof ListView) {
                     ((ListView) parent).setOnItemClickListener(null);
                 }
                 editor.closePanel(1, false);
                 ImageEffect operation = EffectRegistry.createEffect((int) id);

                 editor.editorView.setOperation(operation, replace);
             } else {
                 // The -1 case still counts as an overlay tap, but it opens the sticker list and
                 // leaves the panel open.
                 editor.setupStickerList();
             }
         }
     }
}
