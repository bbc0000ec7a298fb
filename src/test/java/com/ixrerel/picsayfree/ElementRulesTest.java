/*
 * Checks three element rules using the shared drivers in ElementsTest. open starts an Editor on a
 * plain picture and addSquare puts a square on it. tap, drag and doubleTap send touch events at
 * window points that onScreen works out from canvas points. Each test acts only through those
 * events and menus, then reads the element's points, the view's current item or the objects list.
 * The two helpers at the end read the list dialog that is showing, so the arrange test can check
 * which rows are enabled before it picks one.
 */
package com.ixrerel.picsayfree;

import static com.ixrerel.picsayfree.ElementsTest.addSquare;
import static com.ixrerel.picsayfree.ElementsTest.click;
import static com.ixrerel.picsayfree.ElementsTest.doubleTap;
import static com.ixrerel.picsayfree.ElementsTest.drag;
import static com.ixrerel.picsayfree.ElementsTest.menu;
import static com.ixrerel.picsayfree.ElementsTest.onScreen;
import static com.ixrerel.picsayfree.ElementsTest.open;
import static com.ixrerel.picsayfree.ElementsTest.tap;
import static com.ixrerel.picsayfree.ElementsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The rules the element jobs rest on: hit tests and handles on a turned element, empty text, arrange at the ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementRulesTest {

    @Test
    public void turnedSquareHitsOnlyInsideAndScalesAlongItsOwnSides() throws Exception {
        Editor e = open();
        ImageElement sq = addSquare(e);
        float[] c = sq.getCenter();
        // Selecting the square first makes it the current item, so the following drag on the
        // handle acts on it rather than on the canvas.
        tap(e, onScreen(e, c[0], c[1]));
        assertEquals(sq, e.editorView.currentItem);
        // An eighth turn with its handle: the square now stands on a corner
        float hx = Element.handleX - c[0], hy = Element.handleY - c[1];
        // The handle's offset from the centre is rotated by 45 degrees with the matrix [cos -sin;
        // sin cos], which gives the drag target at the same distance from the centre.
        double turn = Math.toRadians(45);
        drag(e, onScreen(e, Element.handleX, Element.handleY), onScreen(e,
                c[0] + (float) (hx * Math.cos(turn) - hy * Math.sin(turn)),
                c[1] + (float) (hx * Math.sin(turn) + hy * Math.cos(turn))));
        // points holds the four corners as x, y pairs. The side from corner 0 to corner 1 gives
        // both the side length and the angle, so reading 45 here shows the turn took.
        float[] p = sq.points;
        float side = (float) Math.hypot(p[2] - p[0], p[3] - p[1]);
        assertEquals(45, Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])), 1);
        // A corner of its bounding box is outside the turned square: nothing is hit there, so the
        // drag pans the picture instead of moving the square
        float[] corner = { Math.min(Math.min(p[0], p[2]), Math.min(p[4], p[6])) + 8,
                Math.min(Math.min(p[1], p[3]), Math.min(p[5], p[7])) + 8 };
        float[] before = sq.getCenter();
        // Starting 8 units inside the bounding box's top-left corner keeps the touch on the canvas
        // but outside the diamond. The unchanged centre x below shows that no element took the
        // drag.
        drag(e, onScreen(e, corner[0], corner[1]), onScreen(e, corner[0] + 30, corner[1]));
        assertEquals(before[0], sq.getCenter()[0], 0.01f);
        // Its middle is: the same drag moves it
        drag(e, onScreen(e, before[0], before[1]), onScreen(e, before[0] + 30, before[1]));
        // The one-unit tolerance allows for rounding when mapping between screen and canvas.
        assertEquals(before[0] + 30, sq.getCenter()[0], 1);
        // A tap on the handle switches to side scaling; dragging the handle outward along one side
        // of the square stretches that side only and keeps the turn
        tap(e, onScreen(e, Element.handleX, Element.handleY));
        // The handle tap must leave mode at 0, the mode in which the drag below stretches only one
        // side.
        assertEquals(0, sq.mode);
        // (ax, ay) is the vector from the anchor corner to the handle.
        float ax = Element.handleX - Element.anchorX, ay = Element.handleY - Element.anchorY;
        // The side from the anchor corner towards the handle along the square's own x axis
        float ux = (p[2] - p[0]) / side, uy = (p[3] - p[1]) / side;
        // along projects that vector onto the square's x side. With the anchor at the opposite
        // corner this projection equals the side, so moving the handle that far doubles the extent
        // along x, giving 2 * side.
        float along = ax * ux + ay * uy;
        drag(e, onScreen(e, Element.handleX, Element.handleY),
                onScreen(e, Element.handleX + ux * along, Element.handleY + uy * along));
        p = sq.points;
        assertEquals(2 * side, (float) Math.hypot(p[2] - p[0], p[3] - p[1]), 2);
        // The side from corner 0 to corner 3 keeps its length and the angle stays 45, which shows
        // only one side was scaled. The tolerances of 2 units and 1 degree absorb rounding.
        assertEquals(side, (float) Math.hypot(p[6] - p[0], p[7] - p[1]), 2);
        assertEquals(45, Math.toDegrees(Math.atan2(p[3] - p[1], p[2] - p[0])), 1);
    }

    @Test
    public void emptyTextAddsNoSticker() throws Exception {
        Editor e = open();
        assertTrue(menu(e, 102));
        click(e, R.id.cmd_close);
        // Closing the screen before any text is typed must add nothing.
        assertEquals(0, e.objects.size());
        assertTrue(menu(e, 102));
        // Text is typed and then cleared, so it is the last content of the field that counts, not
        // any text it held before.
        type(e, R.id.text_field, "Gone");
        type(e, R.id.text_field, "");
        click(e, R.id.cmd_close);
        // The screen still closes on empty text; it simply leaves no element behind.
        assertEquals(null, e.currentMode);
        assertEquals(0, e.objects.size());
    }

    @Test
    public void arrangeStopsAtTheEndsOfTheList() throws Exception {
        Editor e = open();
        ImageElement bottom = addSquare(e);
        ImageElement top = addSquare(e);
        // The two squares share the middle; the top one is moved aside first
        float[] c = top.getCenter();
        tap(e, onScreen(e, c[0], c[1]));
        // A 150-unit shift takes the top square off the bottom one, so later double taps at its
        // new centre can only hit the top square.
        drag(e, onScreen(e, c[0], c[1]), onScreen(e, c[0] + 150, c[1]));
        // at is the window point of the moved square, reused for both double taps.
        float[] at = onScreen(e, c[0] + 150, c[1]);
        // The top one can only go backward or to the back
        doubleTap(e, at);
        ElementsTest.contextItem(e, 205);
        ListAdapter arrange = showing().getListView().getAdapter();
        // With the top square last in objects, the first two rows are disabled and the last two
        // enabled, in list order.
        assertEquals("[false, false, true, true]", enabled(arrange));
        ElementsTest.contextItem(e, 304);
        // After item 304 the top square is first in objects.
        assertEquals(top, e.objects.get(0));
        // Now at the bottom it can only go forward or to the front; forward puts it on top again
        doubleTap(e, at);
        ElementsTest.contextItem(e, 205);
        assertEquals("[true, true, false, false]", enabled(showing().getListView().getAdapter()));
        // Item 302 moves it one step; with two elements, that swaps them back to their first
        // order.
        ElementsTest.contextItem(e, 302);
        assertEquals(top, e.objects.get(1));
        assertEquals(bottom, e.objects.get(0));
    }

    /**
     * Returns the last shown dialog that is still showing, or null when none is. The cast expects
     * an AlertDialog.
     */
    static AlertDialog showing() {
        AlertDialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs())
            if (x.isShowing())
                d = (AlertDialog) x;
        return d;
    }

    /**
     * Builds a string such as "[true, false]" from each item's isEnabled flag, so one assertEquals
     * compares every row. Each adapter item must be a MenuItem.
     */
    static String enabled(ListAdapter a) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < a.getCount(); i++)
            s.append(i > 0 ? ", " : "").append(((MenuItem) a.getItem(i)).isEnabled());
        return s.append("]").toString();
    }
}
