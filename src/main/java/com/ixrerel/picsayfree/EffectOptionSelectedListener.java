/*
 * Keeps PhotoEditorView in step with an option list: a new choice goes to the current effect, and
 * then the label, colour and slider range are read back from that effect.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

import com.ixrerel.effects.ImageEffect;

final class EffectOptionSelectedListener implements AdapterView.OnItemSelectedListener {
    final PhotoEditorView view;

    EffectOptionSelectedListener(PhotoEditorView view) {
        this.view = view;
    }

    /**
     * The position becomes the effect's selected option only when it differs from
     * getSelectedOption, so picking the same option does nothing.
     */
    public final void onItemSelected(AdapterView<?> adapterView, View view1, int position, long id) {
        // Reads the operation at selection time, so the listener follows whichever effect the view
        // holds then.
        final ImageEffect operation = view.operation;
        if (operation.getSelectedOption() != position) {
            operation.selectOption(position);
            // Title and slider update only for an enabled effect, the slider only when bottomBar
            // exists; the view redraws either way.
            if (operation.isEnabled()) {
                ((ActionBarControl)view.filterBar).setTitleColor(operation.getLabel(), operation.getLabelColor());
                if (view.bottomBar != null) {
                    ((SliderView)view.bottomBar).setRange(operation.getMinValue(), operation.getMaxValue(), operation.getValue(), operation.getValueStep());
                }
            }
            view.invalidate();
        }
    }

    /**
     * Clearing the selection leaves the effect unchanged.
     */
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
