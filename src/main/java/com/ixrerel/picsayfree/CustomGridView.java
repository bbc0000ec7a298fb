package com.ixrerel.picsayfree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Scroller;

/**
 * Grid drawn straight onto the canvas with no child views. Items fill rows left to right, and the
 * grid scrolls only horizontally.
 */
public class CustomGridView extends View {

	public int itemCount;   // Number of items in the grid

	public int maxRows;      // 0 or less means there is no limit
	protected OverlayRenderer renderer;  // The items' view renderer
	int rows;    // Calculated  
	int columns; // Calculated 
	public float density;
	int cellWidth;      // Calculated 
	int cellHeight;     // Size of each cell
	int horizontalSpacing;
	int verticalSpacing;
	int paddingLeft;
	int paddingTop;
	int paddingRight;
	int paddingBottom;

	/** Indicates whether the item is pressed */
	boolean selectorPressed;
	/** Current selected item position */
	int selectedPosition;
	/** The drawable to draw in the background of the selected item */
	protected Drawable selector;

	/** Event listener for item clicks */
	protected OnItemClickListener itemClickListener;

	/** Scroller animation for scrolling */
	private Scroller scroller;

	/** VelocityTracker to tracking fling gesture */
	private VelocityTracker velocityTracker;

	/** minimum distance to move before a drag is detected */
	final static int touchSlop = ViewConfiguration.getTouchSlop();
	/**
	 * Kept squared so the drag test can compare squared distances without a square root.
	 */
	final static int touchSlopSquared = touchSlop * touchSlop;

	/** X and Y position of last touch, updated as we scroll */
	private int lastX;
	private int lastY;

	/** X and Y position of initial touch */
	int downX;
	int downY;

	/** True from touch down until the first scrolling move of the gesture */
	private boolean beforeFirstScroll;

	/** True if we think this is a tap/click */
	private boolean tapCandidate;

	/** static for out of bounds items */
	public static int emptyPosition = -1;
	
	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public CustomGridView(Context c, AttributeSet s, int defStyle) {
		super(c, s, defStyle);
		initialize();
	}

	// Resets the grid state and borrows the platform grid selector
	private void initialize() {
		itemCount = 0;
		maxRows = 0;
		rows = 0;
		columns = 0;
		cellWidth=0;
		cellHeight=0;
		selectedPosition = -1;

		try {
			// A throwaway GridView is built only to borrow its selector drawable. On any failure
			// the selector stays null, and the press highlight is skipped when drawing.
			GridView gv = new GridView(getContext(),null);
			selector = gv.getSelector();
			if (selector!=null) {
				// Fixed in the pressed state because it is only drawn for the short press flash.
				selector.setState(new int[]{android.R.attr.state_pressed});
			}
		}
		catch (Throwable t) {
			// ignore
		}

		scroller = new Scroller(getContext());
	}

	/**
	 * Maps a position to its cell in row-major order, e.g. columns 5, position 12 gives row 2,
	 * column 2. Needs columns > 0.
	 */
	private void invalidateCell(int position) {		
		int ty = position / columns;	
		int tx = position - (ty*columns);
		int top = paddingTop + (ty * (cellHeight + verticalSpacing));
		int left = paddingLeft + (tx * (cellWidth + horizontalSpacing));
		int right = left + cellWidth;
		int bottom = top + cellHeight;
		invalidate(left, top, right, bottom);
	}

	// Only repaint when position has changed, invalidate old position
	// and new position
	private void setSelectedPosition(int newPos) {
		if (newPos != selectedPosition) {
			if (selectedPosition != -1) {
				invalidateCell(selectedPosition);
			}
			selectedPosition = newPos;
			invalidateCell(newPos);
		}
	}

	/**
	 * LEFT and RIGHT stay inside the current row, with rowEnd cut at the last item for a short
	 * final row. For example, 12 items in 5 columns at pos 11 gives rowStart 10 and rowEnd 11. UP
	 * and DOWN move a whole row, clamped to the first or last item. Returns false at an edge so
	 * the key falls through to super.
	 */
	private boolean moveSelection(int keyCode) {
		int pos = selectedPosition;
		int rowStart = columns * (pos / columns);
		int rowEnd = Math.min(rowStart + columns - 1, itemCount - 1);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (pos > rowStart) {
				setSelectedPosition(pos - 1);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (pos < rowEnd) {
				setSelectedPosition(pos + 1);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
			if (rowStart > 0) {
				setSelectedPosition(Math.max(0, pos - columns));
				return true;
			}
			break;

		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (rowEnd < (itemCount - 1)) {
				setSelectedPosition(Math.min(pos + columns, itemCount - 1));
				return true;
			}
			break;
		}

		return false;
	}

	public final void setOnItemClickListener(OnItemClickListener listener) {
	    itemClickListener = listener;
	}

	public final void setRenderer(OverlayRenderer theRenderer) {
	    renderer = theRenderer;
	}

	@Override
	protected int computeHorizontalScrollRange() {
		// Total width counts gaps only between columns, e.g. 4 columns of 70 with spacing 4 and
		// padding 2+2 gives 280+12+4 = 296.
		return (columns * cellWidth) + ((columns - 1) * horizontalSpacing) + paddingLeft + paddingRight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect clip = canvas.getClipBounds();

		int stepX = cellWidth + horizontalSpacing;
		// Only cells touching the clip rect are drawn. endCol and endRow round up so a partly
		// visible cell still counts.
		int startCol = (clip.left - paddingLeft) / stepX;
		if (startCol < 0) { 
			startCol = 0;
		}

		int endCol = (clip.right - paddingLeft + (stepX - 1)) / stepX;
		if (endCol > columns) {
			endCol = columns;
		} 

		int stepY = cellHeight + verticalSpacing;
		int startRow = (clip.top - paddingTop) / stepY;
		if (startRow < 0) { 
			startRow = 0;
		}

		int endRow = (clip.bottom - paddingTop + (stepY - 1)) / stepY;
        if (endRow > rows) {
        	endRow = rows;
        }

        // Draw selection
        if (selectedPosition >= 0) {
    		int ty = selectedPosition / columns;			
    		int tx = selectedPosition - (ty*columns);
    		int top = paddingTop + (ty * (cellHeight + verticalSpacing));
    		int left = paddingLeft + (tx * (cellWidth + horizontalSpacing));

    		if (selectorPressed && selector!=null) {
    			selector.setBounds(left, top, left+cellWidth, top+cellHeight);
    			selector.draw(canvas);
    			// The pressed flag lasts one draw. The delayed invalidate repaints the cell 250 ms
    			// later without the highlight.
    			selectorPressed = false;

    			// Start a timer to remove the selector highlight after
                // a little while
                postInvalidateDelayed(250, left, top, left+cellWidth, top+cellHeight);
    		}
        }

		// Translate to top left cell we want to draw
		canvas.save();
		canvas.translate(paddingLeft + (startCol * stepX), paddingTop + (startRow * stepY));

		// Positive translations
		float tx = stepX;
		float ty = stepY;

		// Negative translations used to get back to left of line on next row
		float px = -(stepX * (endCol - startCol));
		
		int position = startCol + (startRow * columns);
		// Skips the columns outside the clip so that position stays row * columns + column.
		int inc = columns - (endCol - startCol);

		for (int y = startRow; y < endRow; y++) {
			for (int x = startCol; x < endCol; x++, position++) {

				// A short last row leaves its trailing cells empty.
				if (position < itemCount) {
					renderer.drawOverlay(canvas, position);
				}
				canvas.translate(tx, 0);
			}
			canvas.translate(px, ty);
			position += inc;
		}

		canvas.restore();

		// If scroller not done, keep animating
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (itemCount==0) {
			return super.onKeyDown(keyCode,event);
		}

		// Navigation and select keys are swallowed until an item is selected
		if (selectedPosition < 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
				return true;
			}
		}

		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Alt+LEFT and Alt+RIGHT jump to the first and last item.
			if (event.isAltPressed()) {
				if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
					setSelectedPosition(0);

					handled=true;
				}
				else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
					setSelectedPosition(itemCount-1); 
					handled=true;
				}
	        }
			else handled = moveSelection(keyCode);
			break;

		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			handled = moveSelection(keyCode);
			break;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			/* When selector is visible, simulate a click */
			if (itemCount > 0 && event.getRepeatCount() == 0 && selectedPosition >= 0) {
				itemClickListener.onItemClick(null, this, selectedPosition, selectedPosition);
	            selectorPressed = true;
	            invalidateCell(selectedPosition);
			}
			// Consumed even when no click happens, so these keys never reach super.
			return true;

		case KeyEvent.KEYCODE_SPACE:
			event.isShiftPressed();
			break;
		}

		if (handled || super.onKeyDown(keyCode, event)) {
			return true;
		}

		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Cells are spaced horizontally only
		horizontalSpacing = (int)(density * 4);
		verticalSpacing = 0;
		paddingLeft = paddingRight=(horizontalSpacing+1)/2;
		paddingTop = paddingBottom = 0;

		// Calculate NUMBER of rows based on the minimum vertical height of a cell
		int proposedHeight = (h-(paddingTop + paddingBottom));
		// Both the grid's own padding fields and the view padding are taken off the height.
		proposedHeight -= getPaddingTop() + getPaddingBottom();

		int minCellHeight = (int)(density * 70);
		// Counts how many 70dp cells fit. An extra row is added when the leftover is more than
		// half a cell, so cells shrink instead of leaving a gap. At density 1 and height 180: 2
		// rows, 40 left over > 35, so 3 rows of height 60. Heights under one cell still get one
		// row.
		rows = proposedHeight / minCellHeight;
		if (rows==0) {
			rows=1;
		}
		else if (2*(proposedHeight - (minCellHeight*rows)) > minCellHeight) {
			rows++;
		}

		// Limit number of rows
		if (maxRows > 0 && rows > maxRows) {
			rows = maxRows;
		}

		cellHeight = (proposedHeight / rows);
		// Width stays at the minimum cell size, so cells are not square once rows are added.
		cellWidth = minCellHeight;
		// Rounds up, e.g. 10 items in 3 rows needs 4 columns.
		columns = (itemCount + (rows-1)) / rows;

		// The renderer must be set before the first layout.
		renderer.setSize(cellWidth,cellHeight);

		// Move back to top of list when we get new dimensions
		scrollTo(0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();

		final int x = (int) ev.getX();
		final int y = (int) ev.getY();

		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			beforeFirstScroll = true;
			tapCandidate = true;
			downX = x;
			downY = y;

			// If we were in a fling, stop the scrolling animation
			if (scroller.isFinished()==false) {
				scroller.abortAnimation();
				tapCandidate=false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Check if this has crossed drag threshhold...
			if (tapCandidate) {
				int candidateDx = x - downX;
				int candidateDy = y - downY;
				if (((candidateDx*candidateDx)+(candidateDy*candidateDy)) > touchSlopSquared) {
					tapCandidate = false;
					lastX = downX;
					lastY = downY;
				}
			}

			// Only scroll if no longer a tap candidate
			if (tapCandidate==false) {
				// if this is the first time moving, reset the last motion X 
				// and Y so the screen starts scrolling with no delay
				if (beforeFirstScroll) {
					// On the first scrolling move, the scroll is measured from the down point, so
					// the slop distance is scrolled at once.
					lastX = downX;
					lastY = downY;
				}

				final int deltaX = lastX - x;

				// Finger moving right scrolls back toward 0 and never past it. Finger moving left
				// is clamped to the largest scroll offset.
				if (deltaX < 0) {
					final int scrollX = -getScrollX();
					if (scrollX < 0) {
						scrollBy(Math.max(scrollX, deltaX), 0);
					}
				} 
				else if (deltaX > 0) {
					final int remainingScroll = computeHorizontalScrollRange() - computeHorizontalScrollExtent() - getScrollX();
					if (remainingScroll > 0) {
						scrollBy(Math.min(remainingScroll, deltaX), 0);
					}
				}

				beforeFirstScroll = false;
				lastX = x;
				lastY = y;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (action==MotionEvent.ACTION_UP && tapCandidate) {
				// The hit test adds the scroll offset to x only, since the grid scrolls
				// horizontally. Spacing gaps count toward the cell on their left. Positions
				// outside 0..itemCount-1 or right of the last column become emptyPosition.
				int targetX = downX + getScrollX();
				int targetY = downY;

				int stepX = cellWidth + horizontalSpacing;
				int col = (targetX - paddingLeft) / stepX;
				int pos = col;

				int stepY = cellHeight + verticalSpacing;
				pos += (((targetY - paddingTop) / stepY) * columns);

				if (pos < 0 || pos >= itemCount || col >= columns) {
					pos = emptyPosition;
				}

				if (pos >= 0) {
					itemClickListener.onItemClick(null, this, pos, pos);
				}

				// Unlike setSelectedPosition, this also arms the press highlight for the next
				// draw.
				if (pos != selectedPosition) {
					if (selectedPosition != -1) {
						invalidateCell(selectedPosition);
					}
					selectedPosition = pos;
					selectorPressed = true;
					invalidateCell(pos);
				}
			}

			// beforeFirstScroll is false only after at least one scrolling move, so only a real drag can
			// start a fling.
			if (beforeFirstScroll==false) {
				final VelocityTracker velocityTracker = this.velocityTracker;
				// 1000 gives pixels per second. The velocity is negated because content moves
				// against the finger. The fling is limited to 0..max horizontal scroll, with
				// vertical fixed at 0.
				velocityTracker.computeCurrentVelocity(1000);
				int initialVelocity = (int) velocityTracker.getXVelocity();

				if ((Math.abs(initialVelocity) > ViewConfiguration.getMinimumFlingVelocity()) && itemCount > 0) {
					scroller.fling(
							getScrollX(),
							getScrollY(),
							-initialVelocity,
							0,
							0,
							computeHorizontalScrollRange()-computeHorizontalScrollExtent(), 0, 0);
					invalidate();
				}
			}

			// The tracker is recycled at the end of every gesture, and a new one is obtained on
			// the next event.
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}

		return true;
	}
}
