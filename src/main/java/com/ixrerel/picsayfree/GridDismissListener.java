/*
 * Click handler that calls the Editor context's setOverlayVisible(false), but only while the
 * owner's grid is visible.
 */
package com.ixrerel.picsayfree;

import android.view.View;

final class GridDismissListener implements View.OnClickListener {

    final SampleChooserScreen owner;

    GridDismissListener(SampleChooserScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        if (owner.gridView.getVisibility() == View.VISIBLE) {
            ((Editor) owner.context).setOverlayVisible(false);
        }
    }

}
