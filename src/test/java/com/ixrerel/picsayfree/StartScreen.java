/*
 * Starts the app in Robolectric the way a launcher would: it resolves the package's launcher
 * activity from the manifest and runs it through setup. It then draws the window onto a fixed 480
 * x 800 bitmap. If a dialog is showing, it is laid out and drawn over a dimmed copy of the window.
 * The result is written as a PNG file.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** Starts the app as Android would and draws the launcher activity's window (and a dialog over it) to a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        System.out.println("Started application " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category;
        // with none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Runs the work queued during startup, such as a first-run dialog, before the screen is
        // drawn.
        ShadowLooper.idleMainLooper();
        System.out.println("Started activity " + type.getName());
        View root = activity.getWindow().getDecorView();
        int w = 480, h = 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(root, canvas, w, h);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Showing dialog over it");
            View decor = dialog.getWindow().getDecorView();
            // An alpha of 0x80 darkens everything drawn so far by about half, so the dialog stands
            // out.
            canvas.drawARGB(0x80, 0, 0, 0);
            // The dialog is 40 px narrower than the screen, inset 20 px on each side, and at most
            // the screen's height, centred vertically.
            int dw = w - 40;
            decor.measure(View.MeasureSpec.makeMeasureSpec(dw, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, dw, decor.getMeasuredHeight());
            canvas.save();
            canvas.translate(20, (h - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        // The start.png system property can override the output path.
        String out = System.getProperty("start.png", "target/start-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Wrote " + out);
    }

    private static void draw(View view, Canvas canvas, int w, int h) {
        // Exact measure specs force the view to the full bitmap size before layout and drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        view.draw(canvas);
    }
}
