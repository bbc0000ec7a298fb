package com.ixrerel.picsayfree;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.ixrerel.BackgroundTask;
import com.ixrerel.DeviceCompat;
import com.ixrerel.DisplayUtil;
import com.ixrerel.animation.Rotate3DAnimation;
import com.ixrerel.effects.ImageEffect;

import java.util.ArrayList;

/**
 * Handles delayed editor messages on the UI thread; every message is dropped once the editor is
 * destroyed.
 */
final class EditorHandler extends Handler
{
	final Editor editor;
	
	EditorHandler(Editor _editor)
	{
		editor = _editor;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (editor.destroyed)
			return;
		
		PhotoEditorView view = editor.editorView;
		
		switch (msg.what) {
		// Toggles the control panel, but only when touchState is -1 and no panel drag is in
		// progress.
		case 2: {
			if (editor.touchState != -1)
				break;
			
			// Runs even when a panel drag then stops the toggle.
			view.onLongPress();
			if (view.panelDragging)
				break;
			
			if (view.controlPanel == null) {
				view.focusPoint[0] = view.downX;
				view.focusPoint[1] = view.downY;
				// Slots 2 and 3 map the touch point into image coordinates, e.g. downX 300, panX
				// 100, zoom 2 gives 100.
				view.focusPoint[2] = (view.focusPoint[0] - view.panX) / view.zoom;
				view.focusPoint[3] = (view.focusPoint[1] - view.panY) / view.zoom;
				view.beginZoom(true);
			} else {
				view.hideControlPanel(true);
			}
			break;
		}
		
		case 1: {
			if (editor.touchState != -1)
				break;
			view.handleTap();
			break;
		}
		
		case 6: {
			// Polls every 100 ms until FrameManager has loaded.
			if (FrameManager.isLoaded()) {
				// A filled slot 0 marks a resumed session (finishSession gets 0, otherwise -1);
				// the session count is saved only for a new session with no load running.
				boolean isSessionResume = (FrameManager.bitmaps[0] != null);
				if (isSessionResume == false) {
					if (FrameManager.isLoading() == false)
						editor.saveSessionCount();
				}
				editor.finishSession(isSessionResume ? 0 : -1);
			} else {
				editor.handler.sendEmptyMessageDelayed(6, 100);
			}
			break;
		}
		
		case 7:
			view.hideControlPanel(true);
			break;
			
		// arg1 is the keyboardHidden and arg2 the orientation of the configuration: an open keyboard
		// locks landscape unless already landscape, otherwise sensor orientation returns.
		case 8: {
			int orientation = msg.arg2;
		    int keyboardHidden = msg.arg1;

		    if (keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
		    	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		    		break;

		    	editor.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    		
		    	break;
		    }
			    
		    editor.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    break;
		}
			
		// Applies a loaded image to every element whose text matches its key
		// case-insensitively, then refreshes only the index range that changed.
		case 57843: {
			PooledImage elementImage = (PooledImage)msg.obj;

			// Find the elements using the loaded image
			int elementMin = -1;
			int elementMax = -1;
			if (elementImage != null) {
				// Drops the message's reference to the image before it is handed to the image
				// pool.
				msg.obj = null;
				editor.imagePool.evict(elementImage);

				String imageKey = elementImage.name;
				ArrayList<Element> objects = editor.objects;
				int objCount = (objects != null) ? objects.size() : 0;
				for (int i = 0; i < objCount; ++i) {
					Element element = objects.get(i);
					if (element instanceof ImageElement == false)
						continue;
					ImageElement imageElement = (ImageElement)element;
					boolean isSet = true;
					if (imageElement.isPicture() || imageElement.isBitmap()) {
						if (imageKey.equalsIgnoreCase(imageElement.text)==false)
							continue;
						
						if (elementImage.picture != null) {
							// A picture is applied only when the color matrices match; a mismatch
							// keeps the element out of the refreshed range.
							if (DisplayUtil.colorMatricesEqual(imageElement.colorMatrix, elementImage.colorMatrix)!=false)
								imageElement.setPicture(elementImage.picture);
							else isSet = false;
						} else if (elementImage.bitmap != null)
							imageElement.setBitmap(elementImage.bitmap);
						else imageElement.createPlaceholder();
					} else {
						continue;
					}
					
					if (isSet) {
						if (elementMin < 0)
							elementMin = i;
						elementMax = i;
					}
				}
				// Each loaded image is unloaded once, after all elements have been checked.
				editor.imagePool.recycle(elementImage);
			}
			// Nothing is refreshed or invalidated when no element matched.
			if (elementMin >= 0) {
				FrameManager.refresh(elementMin, elementMax);
				view.invalidate();
			}
			break;
		}
		
		case 4: {
			// The low 12 bits of arg1 select the action
			int action = 0xfff & msg.arg1;
			// Action 6 ends the bar animation that setOperation starts, action 7 the one that
			// finishOperation starts (PhotoEditorView.animateBars).
			if (action == 6) {
				// The operation's bars are in: from now on it draws the picture and takes the
				// touches.
				view.inOperation = true;
				// A save still running on the frames (BackgroundRunnableTask) is waited for first.
				BackgroundTask task = Editor.pendingTask;
				if (task instanceof BackgroundRunnableTask) {
					try {
						task.get();
					} catch (Exception e) { }
				}
				view.transitionTarget = null;
				// The elements faded out with the animation alpha; the operation draws with full
				// alpha.
				Element.sPaint.setAlpha(255);
				view.bitmapPaint.setAlpha(255);
				ImageEffect operation = view.operation;
				// Brings the now live operation out of its animation state (handles shown, scale
				// synced), as the animation end did not while inOperation was still false.
				view.hideControlPanel(false);
				// The effect builds its preview (buffers, mesh, paints) from the tiles now in place.
				operation.setBlendMode(false);
				operation.onUpdate();
				view.invalidate();
				break;
			}
			if (action == 7) {
				view.transitionTarget = null;
				break;
			}
			if (action != 8)
				break;

			// Requires a non-null secondaryView, which becomes the default view and is cleared
			// below, so this action cannot run twice in a row.
			BaseScreen screen = editor.currentMode;
			// The rotation pivots on the overlay centre; its sign depends on whether the secondary
			// view is the root view.
			float rx = 0.5F * editor.overlayView.getWidth();
			float ry = 0.5F * editor.overlayView.getHeight();
			Rotate3DAnimation anim = new Rotate3DAnimation(-90.0f * (screen.secondaryView == screen.rootView ? 1.0F : -1.0F), 0.0F, rx, ry, (DeviceCompat.isLargeScreen() ? 0 : 210), false);
			anim.setDuration(350L);
			anim.setInterpolator(new DecelerateInterpolator());

			View current = screen.currentView;
			View newFocus = (screen.defaultView == screen.rootView) ? screen.defaultView.findFocus() : null;
			screen.currentView = newFocus;
			screen.defaultView.setVisibility(View.INVISIBLE);
			screen.secondaryView.setVisibility(View.VISIBLE);
			if (current != null)
				current.requestFocus();
			else screen.secondaryView.requestFocus();
			screen.defaultView = screen.secondaryView;
			screen.secondaryView = null;
			editor.setAnimationState(null, 262152);
			editor.startAnimation(anim);
			break;
		}
		
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
