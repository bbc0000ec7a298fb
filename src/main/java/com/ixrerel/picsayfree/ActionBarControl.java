package com.ixrerel.picsayfree;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;

import com.ixrerel.ui.BarButton;

/**
 * Operations for driving an action bar: buttons, the spinner listener, the title, enabled and
 * visible state, and text measurement.
 */
public interface ActionBarControl {

	void clear();

	BarButton addBarButton(BarButton existingButton, int ref, Drawable icon, int position);

	void setVisible(boolean visible);

	void setSpinnerListener(int index, int highlighted, AdapterView.OnItemSelectedListener listener);

	void setTitle(String title);

	void setEnabledState(boolean enable, boolean keepUiState);

	void setTitleColor(String title, int color);

	void setAnimated(boolean animated);

	float getTextBaseline();
	
	void setHighlighted(boolean highlight);
	
	Paint getPaint();

}
