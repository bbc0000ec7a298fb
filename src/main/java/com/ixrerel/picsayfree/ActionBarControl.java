package com.ixrerel.picsayfree;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.AdapterView;

import com.ixrerel.ui.BarButton;

/**
 * Operations for driving an action bar: buttons, the spinner listener, the title, enabled and
 * visible state, and the text baseline.
 */
public interface ActionBarControl {

	void clear();

	BarButton addBarButton(BarButton button, int id, Drawable icon, int gravity);

	void setVisible(boolean visible);

	void setSpinnerListener(int arrayId, int selectedIndex, AdapterView.OnItemSelectedListener listener);

	void setTitle(String title);

	void setEnabledState(boolean enabled, boolean buttonEnabled);

	void setTitleColor(String title, int color);

	void setAnimated(boolean animated);

	float getTextBaseline();
	
	void setHighlighted(boolean highlight);
	
	Paint getPaint();

}
