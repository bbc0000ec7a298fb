/*
 * Click handler for the crop info panel. The first click fills four parallel tables on the
 * CropTool (mode, larger side, smaller side and label) from a string array and from the image,
 * screen and wallpaper sizes. Every click then builds a single-choice dialog from those tables and
 * shows it through the Editor activity, and CropShapeChoiceListener handles the choice.
 */
package com.ixrerel.effects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.ixrerel.picsayfree.Editor;
import com.ixrerel.picsayfree.R;

/**
 * Opens a single-choice dialog of crop ratio presets. The preset tables are built on the first
 * click and cached on the panel.
 */
final class CropShapeDialogOpener implements View.OnClickListener {
   /**
    * Builds the dialog and is cast to Editor to show it, so it must be an Editor, or the cast
    * throws ClassCastException.
    */
   final Context context;
   final CropTool panel;

   CropShapeDialogOpener(CropTool panel, Context context) {
      this.panel = panel;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
      builder.setTitle(R.string.crop_aspect_title);
      CropTool panel = this.panel;
      // presetLabels is assigned last, together with the three arrays, so it marks the tables as
      // built. Later clicks reuse the image and screen sizes measured on the first click.
      if(panel.presetLabels == null) {
         // The strings and display metrics come from the panel view's context, not from the stored
         // context.
         Context context = panel.view.getContext();
         Resources resources = context.getResources();
         // The array needs at least five entries, or the fixed indexes 0 to 4 below throw. Any
         // entries past index 4 stay null, with mode 0 and zero sizes.
         String[] labels = resources.getStringArray(R.array.crop_presets);
         int count = labels.length;
         int[] modes = new int[count];
         float[] widths = new float[count];
         float[] heights = new float[count];
         CharSequence[] items = new CharSequence[count];
         // Preset 0 is free mode, and setAspectRatio returns on mode 0 before it reads the stored
         // 4:3 sizes. Preset 1 is a square in mode 3, where the ratio is 1/1.
         modes[0] = 0;
         widths[0] = 4.0F;
         heights[0] = 3.0F;
         items[0] = labels[0];
         modes[1] = 3;
         widths[1] = 1.0F;
         heights[1] = 1.0F;
         items[1] = labels[1];

         // size of the current image
         int imageWidth = panel.bitmap.getWidth();
         int imageHeight = panel.bitmap.getHeight();
         // The larger side is stored first so the preset ignores orientation. For example, a
         // 600x800 bitmap gives 800 by 600.
         int imageMax = Math.max(imageWidth, imageHeight);
         int imageMin = Math.min(imageWidth, imageHeight);
         modes[2] = 1;
         widths[2] = (float)imageMax;
         heights[2] = (float)imageMin;
         // labels[2] is used as a format string, with the larger and then the smaller image side
         // as its arguments.
         items[2] = String.format(labels[2], imageMax, imageMin);

         // size of the screen
         DisplayMetrics metrics = resources.getDisplayMetrics();
         int widthPixels = metrics.widthPixels;
         int heightPixels = metrics.heightPixels;
         int screenMax = Math.max(widthPixels, heightPixels);
         int screenMin = Math.min(widthPixels, heightPixels);
         // The screen preset uses mode 1, so setAspectRatio keeps the crop's current orientation.
         // A 480x800 screen gives the ratio 800/480 for a wide crop and 480/800 for a tall one.
         modes[3] = 1;
         widths[3] = (float)screenMax;
         heights[3] = (float)screenMin;
         // The label shows width and height as the display reports them, while the stored ratio
         // uses max and min.
         items[3] = String.format(labels[3], widthPixels, heightPixels);

         // size wanted for the wallpaper, falling back to the screen size
         int wallpaperWidth = widthPixels;
         int wallpaperHeight;
         // The wallpaper calls may throw. If they do, the width keeps the screen width set above
         // and only the height needs its fallback.
         try {
            wallpaperWidth = context.getWallpaperDesiredMinimumWidth();
            wallpaperHeight = context.getWallpaperDesiredMinimumHeight();
         } catch (Throwable e) {
            wallpaperHeight = heightPixels;
         }

         // A non-positive desired size is replaced by the screen size.
         if(wallpaperWidth <= 0 || wallpaperHeight <= 0) {
            wallpaperWidth = metrics.widthPixels;
            wallpaperHeight = metrics.heightPixels;
         }

         // Either way, widths[4] holds the larger side. Only the mode records whether the
         // wallpaper is landscape (2) or not (3). Equal sides take mode 3.
         if(wallpaperWidth > wallpaperHeight) {
            modes[4] = 2;
            widths[4] = (float)wallpaperWidth;
            heights[4] = (float)wallpaperHeight;
         } else {
            modes[4] = 3;
            widths[4] = (float)wallpaperHeight;
            heights[4] = (float)wallpaperWidth;
         }
         // The label shows the wallpaper sizes in their own order, not as larger and smaller side.
         items[4] = String.format(labels[4], wallpaperWidth, wallpaperHeight);

         panel.aspectModes = modes;
         panel.aspectWidths = widths;
         panel.aspectHeights = heights;
         panel.presetLabels = items;
      }

      // presetIndex preselects the preset that is currently applied.
      builder.setSingleChoiceItems(this.panel.presetLabels, this.panel.presetIndex, new CropShapeChoiceListener(this));
      ((Editor)this.context).showDialog(builder.create());
   }
}
