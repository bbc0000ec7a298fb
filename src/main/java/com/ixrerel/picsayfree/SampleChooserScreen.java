/*
 * Overlay screen that lists the sample archives and, when one is chosen, starts a ZipImageLoader
 * thread for that archive and shows the thumbnail grid. The list, the grid and the handler share
 * names, thumbnails, selected and the two counts. pendingCount is volatile because it crosses
 * threads, and loadedCount is only set on the UI thread. Tapping a grid cell wraps its bitmap in
 * an ImageElement centred on the cell and posts it to the editor. Dismissing the screen, or
 * choosing another sample, interrupts the loader and drops queued messages.
 */
package com.ixrerel.picsayfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrerel.DisplayUtil;

import java.io.File;
import java.io.InputStream;

/**
 * SampleChooserScreen - Sample chooser overlay
 */
public final class SampleChooserScreen
        extends BaseScreen
        implements AdapterView.OnItemClickListener
{

    /**
     * Only entries with these names are taken from the second archive.
     */
    private static final String[] extraFiles = {
            "sun.prp", // Taken from the second archive for the sand sample
    };

    /**
     * Each row holds a raw archive id and a title string id, in list order. The id -1 marks the
     * row with no archive; the click listener and list adapter test for a negative id.
     */
    static final int[][] sampleEntries = {
            { R.raw.bricks, R.string.sampleBricks },
            { R.raw.colors, R.string.sampleColors },
            { R.raw.glass,  R.string.sampleGlass },
            { R.raw.wood,   R.string.sampleWood },
            { R.raw.birthday,  R.string.sampleBirthday },
            { R.raw.sand,  R.string.sampleSand },
            { R.raw.water,  R.string.sampleWater },
            { -1,  R.string.randomColor } // Random color, has no archive
    };

    ListView listView;
    GridView gridView;

    int thumbSize;
    /**
     * Holds the last loader started by showSample. Both dismiss and showSample interrupt it and
     * set it back to null.
     */
    Thread loaderThread;
    /**
     * thumbnails and names are indexed by grid position, and onItemClick reads both at the same
     * index.
     */
    Bitmap[] thumbnails;
    String[] names;
    ThumbnailAdapter gridAdapter;
    /**
     * The sampleEntries row that is shown, or -1 after a different sample was cleared. It starts
     * at 0, so a first showSample(0) skips the clearing step, which has nothing to clear at that
     * point.
     */
    int selected;
    /**
     * Number of thumbnails the grid shows. The handler copies it from pendingCount on the UI
     * thread.
     */
    int loadedCount;
    // shared, thread-safe
    volatile int pendingCount;

    Handler handler = new ThumbnailHandler(this);

    public SampleChooserScreen(Context context, int id) {
        super(context, id);
    }

    @Override
    public final void initViews(Bundle savedInstanceState) {
        inflateLayout(R.layout.sample_chooser_view);

        super.initViews(savedInstanceState);

        // Accept clicks and hide the grid view
        View v = findView(R.id.background);
        // The background view is checked because it may be absent from the layout; the list and
        // grid below are not checked.
        if (v != null) {
            v.setOnClickListener(new GridDismissListener(this));
        }

        // This local shadows the field until it is stored at the end of the block.
        ListView listView = (ListView) findView(android.R.id.list);
        // Set the cache color
        listView.setBackgroundColor(listView.getCacheColorHint());
        // Click listener
        listView.setOnItemClickListener(new SampleClickListener(this));
        // Adapter
        listView.setAdapter(new SampleListAdapter(this, context));
        // Animation cache
        listView.setAnimationCacheEnabled(false);
        listView.setScrollingCacheEnabled(false);
        listView.requestFocus();
        this.listView = listView;

        GridView gridView = (GridView) findView(R.id.search_results);
        gridView.setOnItemClickListener(this);
        this.gridView = gridView;

        // 90 dp in pixels, e.g. density 1.5 gives 135 px thumbnail cells.
        thumbSize = (int) (90 * DisplayUtil.getDensity(context));

        TextView textView = (TextView) findView(R.id.button_back);
        // When an existing picture is being edited, the back button shows the solid-list label.
        boolean solid = isEditingExisting();
        textView.setText(solid ? R.string.sampleListSolid
                                : R.string.sampleList);

        gridView.setAnimationCacheEnabled(false);
        gridView.setScrollingCacheEnabled(false);
    }

    @Override
    public final boolean onKey(int keyCode, KeyEvent event) {
        // Only the first Back press while the grid is visible hides it. Key repeats and other keys
        // go to the base screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && gridView.getVisibility() == View.VISIBLE) {
            ((Editor) context).setOverlayVisible(false);
            // Returns false, reporting the key as not handled, even though the grid has been
            // hidden.
            return false;
        }
        return super.onKey(keyCode, event);
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // Stop loading and drop queued messages so the handler does not update the grid after
        // dismissal.
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }
        // Both message types are cleared here, whereas showSample clears only type 1.
        handler.removeMessages(2);
        handler.removeMessages(1);
    }

    /**
     * Reselecting the same position keeps the loaded names and thumbnails; a different position
     * clears them first. Callers must not pass the row whose id is -1.
     */
    final void showSample(int position) {
        // Nothing to do while the grid is shown
        boolean gridVisible = gridView.getVisibility() == View.VISIBLE;
        if (gridVisible) {
            return;
        }
        // Stop the loader thread
        if (loaderThread != null) {
            // A loader for the previous sample is stopped before a new one starts, so showSample
            // does not leave two of its loaders running.
            loaderThread.interrupt();
            loaderThread = null;
        }
        // Only type 1 is dropped here; type 2 messages survive a new selection.
        handler.removeMessages(1);
        // Example: with sample 2 loaded, showSample(2) keeps its names and thumbnails and reloads
        // them, while showSample(5) first empties the grid and sets selected to -1.
        if (selected != position) {
            // Drop the thumbnails of the previous sample
            names = null;
            thumbnails = null;
            selected = -1;
            gridAdapter = null;
            loadedCount = 0;
            gridView.setAdapter(null);
        }
        // A negative position only clears the previous sample.
        if (position < 0) {
            return;
        } else {
            selected = position;
        }
        Resources resources = context.getResources();
        InputStream in;
        String prefix;
        {
            // position and selected are equal at this point, so the stream and the prefix below
            // come from the same row.
            int resId = sampleEntries[position][0];
            in = resources.openRawResource(resId);
            // The prefix is the archive's resource name plus a separator, e.g. "sand/" for the
            // sand sample.
            prefix = resources.getResourceEntryName(
                    sampleEntries[selected][0]) + File.separatorChar;
        }

        if (in != null) {
            // ZipImageLoader is a Thread: it is stored in loaderThread and started below.
            ZipImageLoader loader = new ZipImageLoader(this, in, prefix);
            loaderThread = loader;
            // The sand sample also reads the names in extraFiles from the birthday archive.
            if (sampleEntries[position][0] == R.raw.sand) {
                // The sand sample also takes entries from the birthday archive
                loader.nextStream = resources.openRawResource(R.raw.birthday);
                // Same form as prefix, e.g. "birthday/".
                loader.nextPrefix = resources.getResourceEntryName(
                        R.raw.birthday) + File.separatorChar;
                // With extraFiles, only "sun.prp" is taken from the birthday archive.
                loader.nextFilterNames = extraFiles;
            }
            loader.setPriority(Thread.NORM_PRIORITY);
            loader.start();
        }

        // Also change the button text
        ((TextView) findView(R.id.control_title)).setText(sampleEntries[position][1]);
        // Ask the container to show the grid
        ((Editor) context).setOverlayVisible(true);
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Thumbnails are indexed by grid position. A cell whose bitmap has not loaded is ignored.
        Bitmap source = thumbnails[position];
        if (source != null) {
            // location starts as the cell's left and top within the grid and goes through
            // computeOffset before the anchor is built from it.
            int[] location = new int[2];
            location[0] = view.getLeft();
            location[1] = view.getTop();
            computeOffset(location, view);
            // Width and height available inside the padding
            int cw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            int ch = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
            // The bitmap anchor point
            float x = location[0] +
                    view.getPaddingLeft() + 0.5f * cw;
            // The anchor is the centre of the padded area. Example: width 135 with padding 5 on
            // each side gives cw 125, so x is location[0] + 5 + 62.5.
            float y = location[1] +
                    view.getPaddingTop() + 0.5f * ch;
            // Get the loaded name
            ImageElement image = new ImageElement();
            int w = source.getWidth(), h = source.getHeight();
            image.text = names[position];
            image.bitmap = source;
            image.picture = null;
            image.paint = null;
            image.colorMatrix = null;
            // Scale the image to fit on the view surface
            float scale = (w > cw || h > ch) ?
                    Math.min((float) cw / w, (float) ch / h) : 1;
            // The scale only shrinks an image. A 250 x 100 bitmap in a 125 x 125 area gets
            // min(0.5, 1.25) = 0.5, while a 100 x 80 bitmap keeps 1. The element is then posted
            // with command -1.
            image.place(x, y, scale);
            // Send command to place it in the editor
            postCommand(-1, image);
            // Clear the view to allow gc
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
        }
    }

}
