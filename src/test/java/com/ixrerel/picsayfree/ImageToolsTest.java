/*
 * Robolectric tests with native graphics drive the editor the way a user would: open menu 107 or
 * 106, pick a list row, press dialog buttons or bar views, then run frames so the queued job
 * finishes before asserting. Results are read from the static FrameManager.bitmaps[0] as the base
 * picture and from editor fields such as imageWidth and objects. The shared helpers come from
 * EffectsTest, and the helpers at the end (tool, pickContextItem, tapItem, addText) wrap each menu
 * path so that every test starts its actions the same way.
 */
package com.ixrerel.picsayfree;

import static com.ixrerel.picsayfree.EffectsTest.click;
import static com.ixrerel.picsayfree.EffectsTest.drag;
import static com.ixrerel.picsayfree.EffectsTest.frames;
import static com.ixrerel.picsayfree.EffectsTest.gradient;
import static com.ixrerel.picsayfree.EffectsTest.menu;
import static com.ixrerel.picsayfree.EffectsTest.startEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The whole-picture tools of menu 107 (resize, crop, flip, rotate; job 20) and clear all (menu
 * 106, job 21).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageToolsTest {
    /**
     * Row positions in the menu 107 list, passed through tool to clickOnItem, so their order must
     * match the list's rows.
     */
    static final int RESIZE = 0, CROP = 1, FLIP = 2, ROTATE = 3;

    @Test
    public void resizeGivesTheTypedSizeWithTheAspectKept() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        AlertDialog resize = tool(e, RESIZE);
        EditText width = resize.findViewById(R.id.width);
        EditText height = resize.findViewById(R.id.height);
        width.setText("80");
        // The dialog fills in the height as the width is typed: 80 * 30 / 40 = 60, keeping the 4:3
        // aspect.
        assertEquals("60", height.getText().toString());
        resize.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The resize runs as a job over later frames, so without this bitmaps[0] would still be
        // the 40 x 30 picture.
        frames(e, 5);
        Bitmap base = FrameManager.bitmaps[0];
        assertEquals(80, base.getWidth());
        assertEquals(60, base.getHeight());
        // The editor's own width has to follow the new base, not just the bitmap.
        assertEquals(80, e.imageWidth);
    }

    @Test
    public void resizeThatKeepsOneSideIsApplied() throws Exception {
        Editor e = startEditor(gradient(100, 20));
        // 98 wide keeps the aspect at 98 x 20 (19.6 rounded): the height stays as it was.
        AlertDialog resize = tool(e, RESIZE);
        ((EditText) resize.findViewById(R.id.width)).setText("98");
        // Keeping the aspect gives 98 * 20 / 100 = 19.6, which rounds to 20, so the height field
        // is unchanged.
        assertEquals("20", ((EditText) resize.findViewById(R.id.height)).getText().toString());
        resize.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(e, 5);
        assertEquals(98, FrameManager.bitmaps[0].getWidth());
        assertEquals(20, FrameManager.bitmaps[0].getHeight());
        assertEquals(98, e.imageWidth);
    }

    @Test
    public void resizeLimits() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        // 4096 x 3072 is over the 786432 pixel limit, so it becomes 1024 x 768.
        AlertDialog resize = tool(e, RESIZE);
        ((EditText) resize.findViewById(R.id.width)).setText("4096");
        // 4096 * 3072 = 12582912 pixels; halving each side twice gives 1024 * 768 = 786432,
        // exactly at the limit.
        resize.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(e, 5);
        assertEquals(1024, FrameManager.bitmaps[0].getWidth());
        assertEquals(768, FrameManager.bitmaps[0].getHeight());
        // 8 x 6 is below the smallest size and is ignored.
        Bitmap before = FrameManager.bitmaps[0];
        resize = tool(e, RESIZE);
        ((EditText) resize.findViewById(R.id.width)).setText("8");
        resize.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(e, 5);
        // assertSame checks that the bitmap object itself was not replaced, which is stronger than
        // comparing sizes.
        assertSame(before, FrameManager.bitmaps[0]);
    }

    @Test
    public void cropToTheSquarePresetGivesASquare() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        tool(e, CROP);
        // Crop opens no dialog: tool returns null and the editor view enters an operation with its
        // own bar.
        assertTrue(e.editorView.inOperation);
        // The size button in the bar opens the presets; 1:1 is the second.
        View sizeButton = null;
        // The size button is taken to be the touchable in the bar that has a click listener but no
        // id; if several match, the last one wins.
        for (View v : e.editorView.findViewById(R.id.filterbar).getTouchables())
            if (v.hasOnClickListeners() && v.getId() == View.NO_ID)
                sizeButton = v;
        sizeButton.performClick();
        AlertDialog presets = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(presets).clickOnItem(1);
        frames(e, 2);
        // The pixel is read after the preset is applied but before OK. A centred 30-wide square in
        // a 40-wide picture drops (40 - 30) / 2 = 5 columns on each side, so column 5 becomes
        // column 0.
        int left = FrameManager.bitmaps[0].getPixel(5, 0);
        click(e, R.id.ok);
        Bitmap base = FrameManager.bitmaps[0];
        assertEquals(30, base.getWidth());
        assertEquals(30, base.getHeight());
        // The square is centred, so the picture lost 5 columns on the left.
        assertEquals(left, base.getPixel(0, 0));
    }

    @Test
    public void cropLimits() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        tool(e, CROP);
        PhotoEditorView v = e.editorView;
        // Dragging the bottom right corner far past the top left leaves the smallest crop.
        float right = v.panX + 40 * v.zoom, bottom = v.panY + 30 * v.zoom;
        drag(e, v, right, bottom, 0, 0);
        // The smallest crop side in image pixels is the touch size divided by the zoom, rounded.
        int min = Math.round(Element.touchSize / v.zoom);
        // This keeps the test meaningful: a minimum of 1 or of the full height would not show that
        // the drag was clamped.
        assertTrue(min > 1 && min < 30);
        click(e, R.id.ok);
        assertEquals(min, FrameManager.bitmaps[0].getWidth());
        assertEquals(min, FrameManager.bitmaps[0].getHeight());
    }

    @Test
    public void flipAndRotate() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        Bitmap start = FrameManager.bitmaps[0];
        // Corner pixels of the untouched gradient, compared after each transform.
        int topLeft = start.getPixel(0, 0), topRight = start.getPixel(39, 0), bottomLeft = start.getPixel(0, 29);
        // Flip, then horizontally: the top right pixel comes to the top left.
        tool(e, FLIP);
        pickContextItem(e, 0);
        assertEquals(topRight, FrameManager.bitmaps[0].getPixel(0, 0));
        tool(e, FLIP);
        pickContextItem(e, 0);
        // A second horizontal flip restores the original top left pixel.
        assertEquals(topLeft, FrameManager.bitmaps[0].getPixel(0, 0));
        // Rotate, then +90 degrees (the second row): 30 x 40, the bottom left pixel at the top left.
        tool(e, ROTATE);
        pickContextItem(e, 1);
        Bitmap turned = FrameManager.bitmaps[0];
        assertEquals(30, turned.getWidth());
        assertEquals(40, turned.getHeight());
        // A +90 degree turn swaps the sides to 30 x 40 and moves the bottom left corner to the top
        // left.
        assertEquals(bottomLeft, turned.getPixel(0, 0));
        assertEquals(30, e.imageWidth);
    }

    @Test
    public void clearAllRemovesTheElementsAfterConfirm() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        addText(e, "Hi");
        // The text element must exist before clearing, or the later zero count would prove
        // nothing.
        assertEquals(1, e.objects.size());
        menu(e, 106);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(e, 5);
        assertEquals(0, e.objects.size());
        // Clearing counts as a change, which is what makes the editor ask about saving.
        assertTrue(FrameManager.isModified());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void largeScreenActionBarRunsTheSameCommands() throws Exception {
        Editor e = startEditor(gradient(40, 30));
        ActionBar bar = e.editorView.actionBar;
        assertNotNull(bar);
        // The effects button opens the effects list; invert, then OK in the effect's own bar.
        tapItem(e, bar, 104);
        ListView list = e.overlayView.findViewById(R.id.control_list);
        // Header rows shift the positions, so the invert row's position is offset by the header
        // count.
        int pos = list.getHeaderViewsCount() + EffectsTest.ROW_INVERT;
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        frames(e, 10);
        // While an effect runs on a large screen, the filter bar is an ActionBar, so its OK is
        // tapped rather than clicked.
        ActionBar effectBar = (ActionBar) e.editorView.filterBar;
        tapItem(e, effectBar, R.id.ok);
        // A null operation means the effect was committed and the view left it.
        assertNull(e.editorView.operation);
        // The gradient's top left corner, 0xff000066, inverted
        assertEquals(0xffffff99, FrameManager.bitmaps[0].getPixel(0, 0));
        // The dropdown's second row is the image tools list of menu 107.
        tapItem(e, bar, R.id.action_bar);
        ListView dropdown = (ListView) e.overlayView;
        // Position and id are both 1 for the second dropdown row.
        dropdown.performItemClick(dropdown.getChildAt(1), 1, 1);
        frames(e, 5);
        AlertDialog tools = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four rows, matching RESIZE through ROTATE.
        assertEquals(4, tools.getListView().getCount());
        tools.dismiss();
        // The home item asks whether to save the changed picture.
        tapItem(e, bar, 0);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(save.isShowing());
        assertNotNull(save.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    // ------------------------------------------------------------------
    // Helpers

    /** Taps the action bar item with the given id. */
    static void tapItem(Editor e, ActionBar bar, int id) {
        // The touch goes straight to the bar, so the item's x is shifted by the bar's left edge; y
        // is the bar's vertical middle.
        float x = bar.getItemX(id) - bar.getLeft(), y = bar.getHeight() / 2f;
        // A down and an up at the same point make a tap; frames then run whatever the tap queued.
        EffectsTest.touch(bar, MotionEvent.ACTION_DOWN, x, y);
        EffectsTest.touch(bar, MotionEvent.ACTION_UP, x, y);
        frames(e, 10);
    }

    /** Menu 107 and the row of its list; returns the dialog a row opens, if any. */
    static AlertDialog tool(Editor e, int row) {
        menu(e, 107);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(list).clickOnItem(row);
        frames(e, 10);
        Dialog latest = ShadowDialog.getLatestDialog();
        // Returns null when the row opened no new dialog, as with crop, where the latest dialog is
        // still the list, or when the new dialog is no longer showing.
        return latest != list && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** Picks a row of the context menu now showing. */
    static void pickContextItem(Editor e, int row) {
        // Assumes the context menu is the most recently shown dialog, as after tool with FLIP or
        // ROTATE.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(row);
        frames(e, 5);
    }

    /** Adds a text element through the text screen (menu 102), as the user would. */
    static void addText(Editor e, String text) {
        menu(e, 102);
        frames(e, 10);
        ((EditText) e.findViewById(R.id.text_field)).setText(text);
        frames(e, 10);
        e.findViewById(R.id.cmd_close).performClick();
        frames(e, 10);
        // A null mode means the text screen closed and control returned to the editor.
        assertNull(e.currentMode);
    }
}
