/*
 * Checks the state right after launch under Robolectric. The application object must be the app's
 * own class with its first-run flag already set. One create-start-resume pass of PicSay must leave
 * a logo holding an image, a button with a listener and a dialog on screen.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app starts: MainApp is created and PicSay shows the main window with the first-run EULA dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsMainWindowAndEula() {
        assertEquals(MainApp.class, RuntimeEnvironment.getApplication().getClass());
        assertTrue(MainApp.firstRun);
        PicSay activity = Robolectric.buildActivity(PicSay.class).setup().get();
        ImageView logo = activity.findViewById(R.id.editor_logo);
        assertNotNull(logo.getDrawable());
        Button button = activity.findViewById(R.id.editor_button);
        assertTrue(button.hasOnClickListeners());
        // setup() runs create, start and resume, so the latest dialog Robolectric recorded is the
        // EULA, and it must still be showing.
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull(eula);
        assertTrue(eula.isShowing());
    }
}
