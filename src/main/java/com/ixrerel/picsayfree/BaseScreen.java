/*
 * Base for editor panels that run inside an Editor activity; the context is cast to Activity and
 * Editor throughout, so it must be one. initViews binds the back, close and menu buttons, where
 * the layout has them, to listeners that call back into the screen. Commands leave through
 * postCommand, which hides the keyboard and passes the panel's flags, command and parameter to the
 * Editor. onKey sends back-key presses to an open font picker first; otherwise it posts command 0
 * or switches back to rootView.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixrerel.DeviceCompat;

/**
 * Base class for window panel.
 */
public class BaseScreen {

	/** The root view for this panel */
	View rootView;
	/**
	 * Popup position that inflateLayout uses on large screens; set through setOffset.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Set equal to rootView by initViews; onKey posts command 0 on back only while the two are
	 * still the same view.
	 */
	View defaultView;
	View currentView;
	/**
	 * While non-null, the back key is handled by the picker and hasNoPopup returns false.
	 */
	public FontPickerPanel fontPicker;
	View secondaryView;

	public BaseScreen(Context context, int panelFlags) {
		this.flags = panelFlags;
		this.context = context;
	}

	/**
	 * Compute x, y offset based on root view 
	 */
	public final void computeOffset(int[] result, View child) {
		// Adds to whatever result already holds and does not count the child's own position. Each
		// ancestor adds left minus scroll, and the walk stops after adding the root's own values,
		// e.g. parent left 10 inside root left 5 gives result[0] += 15.
		View base = findView(R.id.root);
		ViewParent parent = child.getParent();
		while (parent != null && parent instanceof View) {
			View view = (View) parent;
			result[0] += view.getLeft() - view.getScrollX();
			result[1] += view.getTop() - view.getScrollY();
			if (view == base) {
				break;
			}
			parent = view.getParent();
		}
	}

	public final View findView(int id) {
		return ((Activity) context).findViewById(id);
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public void initViews(Bundle state) {
		rootView = findView(R.id.background);
		defaultView = rootView;
		currentView = null;

		View btn = findView(R.id.cmd_back);
		if (btn != null) {
			btn.setOnClickListener(new BackClickListener(this));
		}
		btn = findView(R.id.cmd_close);
		if (btn != null) {
			btn.setOnClickListener(new CloseClickListener(this));
		}
		btn = findView(R.id.cmd_menu);
		if (btn != null) {
			btn.setOnClickListener(new ShowMenuClickListener(this));
		}
	}

	public void dismiss() {
		Editor editor = (Editor) context;
		editor.hideKeyboard();
	}

	public void onSaveState(Bundle state) {
	}

	public void onRestoreState(Bundle state) {
	}

	public void onPause() {
	}

	/** Called when the editor view changes size; screens drop views laid out for the old size. */
	public void onStop() {
	}

	/**
	 * Item 1 cancels and item 2 posts command 0; any other id is ignored, yet true is always
	 * returned.
	 */
	public boolean onMenuItem(int itemId) {
		switch (itemId) {
		case 1:
			onCancel();
			break;
		case 2:
			postCommand(0, null);
			break;
		}
		return true;
	}

	public boolean onCreateMenu(Menu menu) {
		return true;
	}

	public boolean onKey(int keyCode, KeyEvent event) {
		if (fontPicker != null) {
			FontPickerPanel panel = this.fontPicker;
			// Only the first press counts; auto-repeats are skipped so one hold does not close
			// several levels.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				boolean listShown = false;
				if (panel.panel != null) {
					ListView list = (ListView) panel.panel.findViewById(R.id.search_results);
					if (list != null && list.getVisibility() == View.VISIBLE) {
						listShown = true;
					}
				}
				if (listShown) {
					// close the open list first
					((Editor) panel.container.getContext()).animateToolSwitch(panel.panel, false);
				} else if (panel.listener != null) {
					panel.listener.onSelect(panel, -1);
				}
			}
			// Returns false in every branch, so the event still reaches the default key handling.
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (rootView == defaultView) {
				postCommand(0, null);
			} else {
				Editor editor = (Editor) this.context;
				editor.switchView(rootView, true);
			}
		}
		return false;
	}

	/**
	 * Inflates a layout and add it to the main window.
	 */
	public final void inflateLayout(int layoutId) {
		Editor editor = (Editor) this.context;
		LayoutInflater inflater = editor.getLayoutInflater();
		// Large screens show the layout as a popup at offsetX/offsetY; others inflate it straight
		// into main_frame.
		if (DeviceCompat.isLargeScreen()) {
			FrameLayout container = (FrameLayout) inflater.inflate(layoutId, null);
			editor.showPopup(container, offsetX, offsetY, -494);
		} else {
			inflater.inflate(layoutId, (ViewGroup) editor.findViewById(R.id.main_frame));
		}
	}

	public void onCancel() {
	}

	public final void postCommand(int command, Object param) {
		// The keyboard is hidden before the Editor acts on the command.
		dismiss();
		Editor editor = (Editor) this.context;
		editor.onItemAction(flags, command, param);
	}

	public boolean hasNoPopup() {
		return fontPicker == null;
	}

	final boolean isEditingExisting() {
		// Bit 0 of flags marks that an existing item is being edited.
		return (flags & 1) != 0;
	}

	/** Flags that are used by Editor to handle panel events */
	int flags;

	Context context;
}
