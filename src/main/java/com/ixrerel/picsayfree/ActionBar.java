/*
 * Items live in parallel arrays indexed by insertion order. Adding or retitling one marks the
 * layout stale, and layoutItems recomputes item edges lazily before drawing, hit testing or
 * getItemX. Touches track one pressed item from down to up and run its action on release. Opening
 * a dropdown hands a ListView to the Editor as its overlay; the bar learns of its closing through
 * the list's detach callback and clears the highlighted pane on a later pass of the message loop.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrerel.DisplayUtil;

/**
 * Large-screen action bar. Its items are drawn by the bar itself, not as child views: an icon
 * and/or a title per item, items added with atStart at the left edge and the others at the right
 * edge, each group in the order added. An item runs a View.OnClickListener, dispatches a MenuItem
 * to Editor.onOptionsItemSelected, or opens a PickerState as a dropdown list under the bar. Child
 * views (the bar buttons of FilterActionBar) are laid out by the subclass.
 */
public class ActionBar extends LinearLayout implements View.OnAttachStateChangeListener, Runnable {

	/**
	 * Paint for item titles; subclasses may use it and baseline too, since both are protected.
	 */
	protected Paint textPaint;
	/**
	 * Y of the title baseline, recomputed in onSizeChanged.
	 */
	protected float baseline;
	/**
	 * Translucent fill behind the pressed item and the open dropdown's item.
	 */
	Paint pressedPaint;

	/**
	 * Number of used slots; every array below holds itemCount entries at the front and grows in
	 * step with the others.
	 */
	int itemCount;
	int[] ids = new int[4];
	String[] titles = new String[4];
	Drawable[] icons = new Drawable[4];
	Object[] actions = new Object[4];
	boolean[] atStart = new boolean[4];
	boolean[] enabled = new boolean[4];
	/** Left and right edge of each item, from the last layout. */
	int[] itemLeft = new int[4];
	int[] itemRight = new int[4];
	/**
	 * Set whenever an item, title or size changes; layoutItems clears it once it has recomputed
	 * the edges.
	 */
	boolean itemsChanged;

	/** Index of the open dropdown, -1 when none is open. */
	int activePane = -1;
	/** The PickerState of each dropdown item, null for other items. */
	Object[] paneStates = new Object[4];
	/** The label a dropdown item shows for its selection, null when it shows only its icon. */
	String[] selectedNames = new String[4];
	/**
	 * The open dropdown list, null once it has been detached.
	 */
	ListView popup;

	/**
	 * Index under an ongoing press, -1 when there is none or the finger left the item.
	 */
	int pressedItem = -1;
	/**
	 * Space on each side of an item's content.
	 */
	int itemPadding;
	int iconGap;

	public ActionBar(Context context) {
		super(context);
		init(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Sizes are in density units: at density 2 the text is 32 px, the padding 24 px, the icon gap
	 * 12 px and the minimum height 96 px.
	 */
	protected void init(Context context) {
		float density = DisplayUtil.getDensity(context);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(density * 16);
		pressedPaint = new Paint();
		pressedPaint.setColor(0x4033B5E5);
		itemPadding = Math.round(density * 12);
		iconGap = Math.round(density * 6);
		setMinimumHeight(Math.round(density * 48));
		setBackgroundColor(0xE0202020);
		setWillNotDraw(false);
	}

	// ITEMS

	private int addEntry(int viewId, String title, Drawable icon, Object action, boolean start) {
		// Appends an item and returns its index. When full, every parallel array is copied at
		// twice the size, so indexes stay aligned: 4 slots grow to 8, then 16.
		int n = itemCount;
		if (n == ids.length) {
			int size = 2 * n;
			ids = java.util.Arrays.copyOf(ids, size);
			titles = java.util.Arrays.copyOf(titles, size);
			icons = java.util.Arrays.copyOf(icons, size);
			actions = java.util.Arrays.copyOf(actions, size);
			atStart = java.util.Arrays.copyOf(atStart, size);
			enabled = java.util.Arrays.copyOf(enabled, size);
			itemLeft = java.util.Arrays.copyOf(itemLeft, size);
			itemRight = java.util.Arrays.copyOf(itemRight, size);
			paneStates = java.util.Arrays.copyOf(paneStates, size);
			selectedNames = java.util.Arrays.copyOf(selectedNames, size);
		}
		ids[n] = viewId;
		titles[n] = title;
		icons[n] = icon;
		actions[n] = action;
		atStart[n] = start;
		enabled[n] = true;
		if (icon != null) {
			// Bounds are set once at intrinsic size; measuring and drawing read the icon's width
			// and height from them.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		}
		itemCount = n + 1;
		// Marks the edges stale and asks for a redraw, which lays the items out again.
		itemsChanged = true;
		invalidate();
		return n;
	}

	private String getTitle(int titleRes) {
		// -1 means no title (or, in getIcon, no icon); any other value is looked up as a resource.
		return titleRes != -1 ? getResources().getString(titleRes) : null;
	}

	private Drawable getIcon(int iconRes) {
		return iconRes != -1 ? getResources().getDrawable(iconRes) : null;
	}

	/**
	 * Adds a dropdown item. A non-null title is the label of the current selection and follows
	 * later selections; a null title shows only the icon.
	 */
	public int addPicker(int viewId, String title, Drawable icon, PickerState state, boolean start) {
		// The title is stored in selectedNames, not titles, so measuring and drawing fall back to
		// it only while titles holds null.
		int index = addEntry(viewId, null, icon, state, start);
		paneStates[index] = state;
		selectedNames[index] = title;
		return index;
	}

	public int addButton(int viewId, int titleRes, int iconRes, View.OnClickListener listener, boolean start) {
		return addEntry(viewId, getTitle(titleRes), getIcon(iconRes), listener, start);
	}

	/**
	 * Adds a menu command at the right edge. Its id is the menu item id, which getItemX looks up.
	 */
	public int addButton(int titleRes, int iconRes, MenuItem command) {
		return addEntry(command.getItemId(), getTitle(titleRes), getIcon(iconRes), command, false);
	}

	/**
	 * action is a PickerState for a dropdown, otherwise a View.OnClickListener.
	 */
	public int addItem(int viewId, int titleRes, int iconRes, Object action, boolean start) {
		// Any action that isn't a PickerState is cast to View.OnClickListener, so another type
		// throws ClassCastException.
		if (action instanceof PickerState) {
			return addPicker(viewId, getTitle(titleRes), getIcon(iconRes), (PickerState) action, start);
		}
		return addButton(viewId, titleRes, iconRes, (View.OnClickListener) action, start);
	}

	/**
	 * Index of the item with the given id, or -1.
	 */
	public int indexOfButton(int viewId) {
		// Linear scan; with duplicate ids the first item added wins.
		for (int i = 0; i < itemCount; i++) {
			if (ids[i] == viewId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * index must be a valid item index. A new text changes the width, so the layout is marked
	 * stale.
	 */
	public void setButtonText(int index, String text) {
		titles[index] = text;
		itemsChanged = true;
		invalidate();
	}

	/**
	 * Enables or disables an item. A disabled item is drawn faded and ignores taps.
	 */
	public void setButtonState(int index, boolean state) {
		enabled[index] = state;
		// Only redraws: the width doesn't depend on the state, so the edges stay valid.
		invalidate();
	}

	/**
	 * Sets the title of the item with the given id; null shows only its icon.
	 */
	public void setItemTitle(int viewId, String title) {
		int index = indexOfButton(viewId);
		if (index >= 0) {
			setButtonText(index, title);
		}
	}

	/**
	 * Horizontal centre, in the parent's coordinates, of the item that sends the given menu item
	 * id. Without such an item, the centre of the bar.
	 */
	public int getItemX(int commandItemId) {
		// Lays out first, since the edges may be stale when this runs before a draw.
		layoutItems();
		int index = indexOfButton(commandItemId);
		if (index < 0) {
			return getLeft() + getWidth() / 2;
		}
		// Item edges are relative to the bar, so the bar's left is added. For example, left 100
		// with edges 200 and 260 gives 330.
		return getLeft() + (itemLeft[index] + itemRight[index]) / 2;
	}

	// LAYOUT AND DRAWING

	private int measureItem(int i) {
		// Padding on both sides, plus the icon width, plus gap and text width when text shows. For
		// example, padding 24, a 48 px icon, gap 12 and 60 px of text give 168.
		int w = itemPadding + itemPadding;
		Drawable icon = icons[i];
		String text = titles[i];
		// The item's own title wins over a dropdown's selection name.
		if (text == null) {
			text = selectedNames[i];
		}
		if (icon != null) {
			w += icon.getBounds().width();
		}
		if (text != null) {
			if (icon != null) {
				w += iconGap;
			}
			w += Math.round(textPaint.measureText(text));
		}
		return w;
	}

	private void layoutItems() {
		// Edges are kept until itemsChanged is set again.
		if (!itemsChanged) {
			return;
		}
		itemsChanged = false;
		int n = itemCount;
		// Start items run left to right from the left edge.
		int x = getPaddingLeft();
		for (int i = 0; i < n; i++) {
			if (atStart[i]) {
				itemLeft[i] = x;
				x += measureItem(i);
				itemRight[i] = x;
			}
		}
		// The others end at the right edge, in the order added.
		x = getWidth() - getPaddingRight();
		// Walks backwards so the last right-hand item ends at the right edge and earlier ones
		// stack to its left, keeping the added order from left to right.
		for (int i = n - 1; i >= 0; i--) {
			if (!atStart[i]) {
				itemRight[i] = x;
				x -= measureItem(i);
				itemLeft[i] = x;
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centres the font's line box vertically, as FilterTopBar does.
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// For example, h 96 with ascent -30, descent 8 and leading 0: the line box is 38, the
		// margin above it 29, and the baseline 96 - 29 - 8 = 59.
		baseline = h - 0.5f * (h - (-fm.ascent + fm.descent + fm.leading)) - fm.descent;
		// A new width moves the right-hand items, so the edges must be recomputed.
		itemsChanged = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Items are painted before the children, so child views appear on top of them.
		layoutItems();
		int h = getHeight();
		Paint paint = textPaint;
		for (int i = 0; i < itemCount; i++) {
			int x = itemLeft[i];
			if (i == pressedItem || i == activePane) {
				canvas.drawRect(x, 0, itemRight[i], h, pressedPaint);
			}
			boolean on = enabled[i];
			// Disabled items are drawn at alpha 96 of 255, both icon and text.
			int alpha = on ? 255 : 96;
			x += itemPadding;
			Drawable icon = icons[i];
			if (icon != null) {
				int iw = icon.getBounds().width();
				int top = (h - icon.getBounds().height()) / 2;
				canvas.save();
				// The icon's bounds start at 0,0, so this translate alone places it, centred
				// vertically.
				canvas.translate(x, top);
				icon.setAlpha(alpha);
				icon.draw(canvas);
				canvas.restore();
				x += iw + iconGap;
			}
			String text = titles[i];
			if (text == null) {
				text = selectedNames[i];
			}
			if (text != null) {
				paint.setAlpha(alpha);
				canvas.drawText(text, x, baseline, paint);
				// Restores full alpha, as the same paint draws the next item and is shared with
				// subclasses.
				paint.setAlpha(255);
			}
		}
		super.dispatchDraw(canvas);
	}

	// TOUCH

	private int itemAt(float x) {
		layoutItems();
		for (int i = 0; i < itemCount; i++) {
			// Left edge inclusive and right edge exclusive, so a shared edge belongs to the
			// right-hand item; gaps give -1.
			if (x >= itemLeft[i] && x < itemRight[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Consumes every touch, so none falls through to the image beneath the bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int item = itemAt(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press on a disabled item or on a gap counts as no press.
			pressedItem = (item >= 0 && enabled[item]) ? item : -1;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the item cancels the press for good; moving back onto it doesn't restore
			// it.
			if (pressedItem >= 0 && item != pressedItem) {
				pressedItem = -1;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// The action runs only when the finger is lifted over the same item it went down on.
			if (pressedItem >= 0 && item == pressedItem) {
				performItemClick(item);
			}
			pressedItem = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			pressedItem = -1;
			invalidate();
			break;
		}
		return true;
	}

	void performItemClick(int index) {
		Object action = actions[index];
		// The bar relies on its context being the Editor; in any other context this cast fails.
		Editor editor = (Editor) getContext();
		if (action instanceof PickerState) {
			// A second tap on the open dropdown only closes it; any other open panel is closed
			// first.
			boolean wasOpen = activePane == index;
			if (editor.overlayView != null) {
				editor.closePanel(0, true);
			}
			if (!wasOpen) {
				openPane(index, (PickerState) action);
			}
		} else if (action instanceof MenuItem) {
			// Menu commands go through the options menu handler, which only takes an item of the
			// group set just before.
			MenuItem command = (MenuItem) action;
			editor.pendingMenuGroup = command.getGroupId();
			editor.onOptionsItemSelected(command);
		} else if (action instanceof View.OnClickListener) {
			((View.OnClickListener) action).onClick(this);
		}
	}

	/**
	 * Shows the dropdown's names under the item, with the current one checked. The list becomes
	 * the editor's overlay, so a tap on the picture or a selection (PaneItemClickListener) closes it.
	 */
	private void openPane(int index, PickerState state) {
		Editor editor = (Editor) getContext();
		Context context = getContext();
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, state.names));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// selectedIndex must be a valid position in names.
		list.setItemChecked(state.selectedIndex, true);
		list.setOnItemClickListener(new PaneItemClickListener(this));
		// The bar listens for the list's detach to learn when the dropdown closes, whatever closed
		// it.
		list.addOnAttachStateChangeListener(this);
		// Set before showing, so the highlight draws at once and a second tap sees the pane as
		// open.
		activePane = index;
		popup = list;
		// Centre of the item in the parent's coordinates, computed as in getItemX.
		int centerX = getLeft() + (itemLeft[index] + itemRight[index]) / 2;
		// Each row is 48 density units high; the negative height asks for density units.
		editor.showPopup(list, centerX, getBottom() - 2, -48 * state.names.length);
		editor.overlayView = list;
		invalidate();
	}

	/**
	 * Required by the listener interface; attaching needs no handling.
	 */
	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		// The dropdown was removed, by a selection or by any other close of the overlay. The pane
		// is cleared after the current event, as PaneItemClickListener still reads it once the
		// selection's command (which closes the overlay) has run.
		if (v == popup) {
			popup = null;
			post(this);
		}
	}

	/** Clears the closed dropdown's pane, unless another one has opened since. */
	public void run() {
		if (popup == null) {
			activePane = -1;
			// Besides redrawing, marks the layout stale.
			itemsChanged = true;
			invalidate();
		}
	}
}
