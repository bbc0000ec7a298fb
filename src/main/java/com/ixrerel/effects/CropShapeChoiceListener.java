/*
 * Handles a pick in the crop preset dialog. It closes the dialog, applies the chosen preset's mode
 * and sizes to the CropTool reached through the opener, refreshes the size label and switches the
 * panel's icon. The index which is used directly in the preset tables, which CropShapeDialogOpener
 * builds before it shows the dialog.
 */
package com.ixrerel.effects;

import android.content.DialogInterface;

final class CropShapeChoiceListener implements DialogInterface.OnClickListener {
   final CropShapeDialogOpener owner;

   CropShapeChoiceListener(CropShapeDialogOpener owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // Picking the preset that is already active only closes the dialog.
      if(which != this.owner.panel.presetIndex) {
         this.owner.panel.presetIndex = which;
         this.owner.panel.setAspectRatio(this.owner.panel.aspectModes[which], this.owner.panel.aspectWidths[which], this.owner.panel.aspectHeights[which]);
         this.owner.panel.updateInfo();
         LabeledBarButton infoPanel = this.owner.panel.infoPanel;
         int index;
         // Read after setAspectRatio so the drawable follows the mode just applied. Mode 0 selects
         // drawable 0, any other mode drawable 1, with no animation.
         if(this.owner.panel.aspectMode == 0) {
            index = 0;
         } else {
            index = 1;
         }

         infoPanel.selectDrawable(index, false, 0L);
      }
   }
}
