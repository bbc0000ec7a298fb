/*
 * Paints half-transparent color marks with a brush. brushPaint always stores the color with alpha
 * 0x80, while getBrushColor reports it opaque. This lets the picker button, the color picker and
 * saved preferences all see the solid color while strokes paint at half opacity. loadSettings
 * restores that color and sizes the brush from the screen density.
 */
package com.ixrerel.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import com.ixrerel.DisplayUtil;
import com.ixrerel.picsayfree.ActionBarControl;
import com.ixrerel.picsayfree.R;
import com.ixrerel.ui.ColorButton;

public final class ColorMarkEffect extends BrushTool {
	
	ColorMarkEffect() {
		super(1835102827);

		// Clears bit 0x08 from the flags that the BrushTool constructor set.
		flags &= ~0x08;
	}


	@Override
	public final void setBrushColor(int color) {
		// Half-transparent version of the color
		color = 0x80000000 | (color & 0xFFFFFF);
		// Example: picking 0xFF00FF00 gives 0x8000FF00. If the paint already holds that value, no
		// new Paint is obtained.
		if (color == brushPaint.getColor()) {
			return;
		}
		Paint newPaint = obtainPaint();
		newPaint.setColor(color);
		// Replaces brushPaint with the Paint returned by obtainPaint instead of recoloring the
		// current Paint in place.
		brushPaint = newPaint;
	}

	@Override
	public final void loadSettings(SharedPreferences preferences) {
		super.loadSettings(preferences);

		Paint markPaint = brushPaint;

		markPaint.setColor(preferences.getInt("filter_mark_color", Color.RED));
		// Forces half opacity whatever alpha the stored color had, matching setBrushColor.
		markPaint.setAlpha(128);
		markPaint.setStrokeCap(Paint.Cap.SQUARE);

		// The brush width is 30 density units, e.g. 60 pixels at density 2.
		brushSize = DisplayUtil.getDensity(view.getContext()) * 30;
	}

	@Override
	public final void addControls(ActionBarControl controlBar) {
		final Context context = view.getContext();
		final Resources resources = context.getResources();

		// Add color picker button
		ColorButton colorButton = new ColorButton(context);
		colorButton.setColor(getBrushColor());

		Drawable pickerRes = resources.getDrawable(R.drawable.ic_colorpicker_button);
		controlBar.addBarButton(colorButton, R.id.menu_toggle_colorpicker, pickerRes,
			Gravity.CENTER)
			.setOnClickListener(new ColorMarkClickListener(this));
	}

	@Override
	public final void saveSettings(SharedPreferences preferences) {
		Editor editor = preferences.edit();
		// Stores the opaque color; loadSettings re-applies alpha 128 when reading it back.
		editor.putInt("filter_mark_color", getBrushColor());
        editor.commit();
	}
	
	@Override
	public final int getLabelResId() {
		return R.string.effect_mark;
	}

	@Override
	public final int getBrushColor() {
		// Restores full opacity, so 0x8000FF00 reads back as 0xFF00FF00.
		return 0xFF000000 | brushPaint.getColor();
	}
}
