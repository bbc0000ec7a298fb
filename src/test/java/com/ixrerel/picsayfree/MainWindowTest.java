/*
 * Drives the PicSay main window and the MainApp application object under Robolectric. Each test
 * checks what a user action leaves behind in shared preferences, files and started intents. The
 * helpers build on each other: start builds the activity from a launcher intent, eulaDialog
 * fetches the dialog shown on a first run, pressEula answers it and drains the main looper, and
 * startAccepted runs all three with the network off. Every test shares the same application
 * instance and its default preferences. The static answerEulaScreen is also called from OutputTest
 * to get a freshly opened editor past the first-run EULA screen.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs of the main window: start-up, the main button, the options menu, the EULA, settings, About and help. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    /**
     * The cast to MainApp is needed because the tests read its updateTask and call its onCreate
     * again to replay start-up against seeded preferences.
     */
    private final MainApp app = (MainApp) RuntimeEnvironment.getApplication();
    /**
     * Tests read these default preferences to see what an action stored, and write them to imitate
     * an older install before start-up runs again.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the main window as the launcher does; on a first run the EULA dialog is over it. */
    private ActivityController<PicSay> start() {
        // setup() runs create, start, resume and visible, so any dialog shown during start-up
        // already exists when this returns.
        return Robolectric.buildActivity(PicSay.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /**
     * getLatestDialog returns the most recently shown dialog, so this must run right after the
     * action that showed the EULA; if another kind of dialog came later, the cast throws.
     */
    private static AlertDialog eulaDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a button of the EULA dialog. */
    private static void pressEula(int which) {
        // which is one of the AlertDialog.BUTTON_* constants, such as BUTTON_POSITIVE for accept
        // or BUTTON_NEGATIVE for decline.
        eulaDialog().getButton(which).performClick();
        // Idling runs the work the click posted, such as finishing the activity, before the caller
        // asserts on it.
        ShadowLooper.idleMainLooper();
    }

    /** Starts the main window and accepts the EULA in its dialog, as the user would. */
    private ActivityController<PicSay> startAccepted() {
        // The network is cut before the window starts, so accepting the EULA cannot leave an
        // update request running into a test that never joins it.
        network(false);
        ActivityController<PicSay> main = start();
        pressEula(AlertDialog.BUTTON_POSITIVE);
        return main;
    }

    /** Without a network the update check stops before any request; the test JVM resolves no outside host anyway. */
    private void network(boolean connected) {
        // A null active network reads as offline. The connected case is a Wi-Fi network marked
        // available and connected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
                : null);
    }

    @Test
    public void startUpStoresDefaultsAndDetectsFirstRun() {
        // No activity is started here: the application's own start-up alone has written these
        // defaults. Before any EULA answer this counts as a first run, and no update task exists
        // yet.
        assertEquals("Sent from my " + Build.MODEL, prefs.getString("pref_signature", null));
        assertEquals("A picture for you", prefs.getString("pref_subject", null));
        assertTrue(MainApp.firstRun);
        assertNull(app.updateTask);
    }

    @Test
    public void upgradeFromOldVersionCodeCleansUpAndStartsUpdateCheck() throws Exception {
        // A normal accepted run comes first, so the only difference when start-up runs again is
        // the older version code written below.
        startAccepted().get().finish();
        // Connected this time, because a run that is not the first starts the update check at once
        // and the test later joins it.
        network(true);
        // state left by a version below 0x01020500, whose code is stored in place of this one's
        File props = new File(app.getDir("props", Context.MODE_PRIVATE), "p");
        File sessions = new File(app.getDir("sessions", Context.MODE_PRIVATE), "s");
        File recent = new File(app.getDir("recent", Context.MODE_PRIVATE), "r");
        File cache = new File(new File(app.getCacheDir(), "updatecache"), "c");
        // Each file sits in its own folder, so the checks below prove that the whole folder is
        // removed and not just the file.
        for (File f : new File[] { props, sessions, recent, cache }) {
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        // An empty sessions database, which the clean-up must delete along with the folders.
        app.openOrCreateDatabase("sessions.db", Context.MODE_PRIVATE, null).close();
        // 0x01020400 is below the 0x01020500 bound, so the full clean-up path runs. All three
        // extra keys set here must be gone afterwards.
        prefs.edit().putInt("pref_app_version", 0x01020400).putLong("pref_lastcheck", 5)
                .putBoolean("pref_props_reload", true).putInt("pref_count", 3).commit();
        // Calling onCreate again on the same application repeats the start-up version check
        // against the seeded preferences, without building a new process.
        app.onCreate();
        // The installed versionCode is the value the upgrade writes back into pref_app_version.
        int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(current, prefs.getInt("pref_app_version", -1));
        assertFalse(MainApp.firstRun);
        assertFalse(prefs.contains("pref_lastcheck"));
        assertFalse(prefs.contains("pref_props_reload"));
        assertFalse(prefs.contains("pref_count"));
        // The upgrade fills in an id key; only its presence is checked, not its value.
        assertNotNull(prefs.getString("pref_eid", null));
        for (File f : new File[] { props, sessions, recent, cache }) {
            assertFalse(f.getPath(), f.getParentFile().exists());
        }
        assertFalse(app.getDatabasePath("sessions.db").exists());
        assertNotNull(app.updateTask); // not a first run: the check starts at once
        // Waits up to 20 seconds for the check thread. With no outside host it ends early, so no
        // thread carries over into the next step.
        app.updateTask.join(20000);

        // a version from 0x01020500 to 0x01030002: only bit 4 of the tip bits goes
        prefs.edit().putInt("pref_app_version", 0x01030001).putInt("pref_tip", 0x13)
                .putBoolean("pref_help", true).putBoolean("pref_props_reload", true).commit();
        app.onCreate();
        // 0x13 with 0x10 cleared is 0x03: the lower tip bits survive.
        assertEquals(0x03, prefs.getInt("pref_tip", -1));
        assertFalse(prefs.contains("pref_help"));
        // In this version range the reload flag is kept, unlike on the older path above where it
        // was removed.
        assertTrue(prefs.contains("pref_props_reload"));
    }

    @Test
    public void startClearsLeftoversAndKeepsSessions() throws Exception {
        // The folder the start-up sweep walks to tidy up sessions.
        File recent = FrameManager.getDirectory("recent");
        recent.mkdirs();
        // The .tmp file and a png with no matching .pxy are leftovers. The png that has a .pxy
        // beside it is a session and must stay, together with its .pxy.
        File tmp = new File(recent, "1.tmp"), orphan = new File(recent, "2.png");
        File kept = new File(recent, "3.png"), keptPxy = new File(recent, "3.pxy");
        // A file in the app's cache folder, which start-up empties.
        File cached = new File(FrameManager.getCacheDir(), "extension");
        for (File f : new File[] { tmp, orphan, kept, keptPxy, cached }) {
            assertTrue(f.createNewFile());
        }
        startAccepted();
        // The cache is purged last, once the session folder is done.
        for (int i = 0; i < 500 && cached.exists(); i++) {
            // The loop only sleeps and never idles the main looper, so the purge has to finish on
            // another thread. 500 rounds of 10 ms allow about five seconds.
            Thread.sleep(10);
        }
        // The cache file is checked first because it is purged last; once it is gone, the
        // session-folder removals are already done.
        assertFalse(cached.exists());
        assertFalse(tmp.exists());
        assertFalse(orphan.exists());
        assertTrue(kept.exists());
        assertTrue(keptPxy.exists());
    }

    /**
     * Native graphics mode makes drawing the logo produce real pixels, so the colours can be
     * sampled.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mainWindowDrawsLogoAndMainButtonOpensPickedPictureInEditor() throws Exception {
        PicSay activity = startAccepted().get();
        Drawable logo = ((ImageView) activity.findViewById(R.id.editor_logo)).getDrawable();
        // The bitmap takes the drawable's intrinsic size, which at the default density equals its
        // own units.
        Bitmap pixels = Bitmap.createBitmap(logo.getIntrinsicWidth(), logo.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        logo.setBounds(0, 0, pixels.getWidth(), pixels.getHeight());
        logo.draw(new Canvas(pixels));
        assertEquals(192, pixels.getWidth()); // logo units at density 1
        assertEquals(0xff91cc26, pixels.getPixel(96, 190)); // the mountains path
        assertEquals(0xffff6600, pixels.getPixel(130, 56)); // the speech text path

        // The main button starts a picker for any image with request code 1. Handing back a
        // content Uri as RESULT_OK makes the window forward that Uri to the Editor with its own
        // open action.
        activity.findViewById(R.id.editor_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1, pick.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the result straight to the activity's onActivityResult for the
        // picker's intent.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("ixrerel.intent.action.OPEN", open.getAction());
        assertEquals(picture, open.getData());
        assertEquals(Editor.class.getName(), open.getComponent().getClassName());
        // The storage state is never set to mounted in this class, so the forward comes together
        // with the storage-unavailable toast.
        assertEquals(app.getString(R.string.storage_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuOpensHelpAboutGallerySettingsAndDropsTip() throws Exception {
        PicSay activity = startAccepted().get();
        // On the first accepted run the install tip is shown and bit 0 of pref_tip is still clear.
        assertEquals(R.string.tip_install, activity.tipView.state);
        assertEquals(0, prefs.getInt("pref_tip", 0) & 1);
        activity.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        // Opening the menu sets bit 0 and moves the tip view off the install tip. The menu holds
        // four items, ids 1 to 4, each checked by a click below.
        assertEquals(4, shadowOf(activity).getOptionsMenu().size());
        assertEquals(1, prefs.getInt("pref_tip", 0) & 1);
        assertTrue(activity.tipView.state != R.string.tip_install);

        // clickMenuItem selects by item id: 4 is help, 2 About, 1 the gallery and 3 the settings.
        shadowOf(activity).clickMenuItem(4);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("www.photoapp.example", help.getData().getHost());
        shadowOf(activity).clickMenuItem(2);
        assertEquals(About.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(1);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SessionGallery.class.getName(), open.intent.getComponent().getClassName());
        // The gallery shares request code 1 with the picture picker started by the main button.
        assertEquals(1, open.requestCode);
        shadowOf(activity).clickMenuItem(3);
        assertEquals(PicSayPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eulaAcceptStoresVersionAndStartsUpdateCheck() throws Exception {
        // Connected, so accepting the EULA really starts the check that is joined below.
        network(true);
        PicSay activity = start().get();
        // Idling lets start-up show the EULA dialog before it is looked up.
        ShadowLooper.idleMainLooper();
        eulaDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.runMainLooperOneTask(); // the click only: the check's own answer must not clear it yet
        int current = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(current, prefs.getInt("pref_app_version", -1));
        assertFalse(MainApp.firstRun);
        // Held in a local because app.updateTask is cleared once the check's answer is handled,
        // which the last assertion relies on.
        UpdateChecker check = app.updateTask;
        assertNotNull(check);
        check.join(20000);
        ShadowLooper.idleMainLooper();
        // A check that reaches no host must not close the window.
        assertFalse(activity.isFinishing());
        assertNull(app.updateTask); // its answer (no outside host here) came back
    }

    @Test
    public void eulaDeclineOrCancelClosesApp() {
        // Each start is a fresh first run, since nothing has been accepted; declining finishes the
        // window.
        PicSay declined = start().get();
        pressEula(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        PicSay cancelled = start().get();
        // cancel() acts like the back key on the dialog and takes the cancel path, which also
        // closes the app.
        eulaDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.isFinishing());
        // Neither answer stores a version, firstRun stays set and no update check starts.
        assertFalse(prefs.contains("pref_app_version"));
        assertTrue(MainApp.firstRun);
        assertNull(app.updateTask);
    }

    /** Taps the dialog's text, reads the EULA screen it opens and presses one of its buttons; returns the caller. */
    private PicSay answerEulaScreen(int buttonId) {
        PicSay activity = start().get();
        AlertDialog dialog = eulaDialog();
        // Tapping the dialog's content view dismisses it and starts the full EULA screen for
        // result.
        shadowOf(dialog).getView().performClick();
        assertFalse(dialog.isShowing());
        // The static overload below then answers the screen the window requested.
        answerEulaScreen(activity, buttonId);
        return activity;
    }

    /**
     * Reads the EULA screen that caller started for request 100 (the main window from its dialog, an
     * editor on a first run) and presses one of its buttons, as the user does. After a first run, or
     * from a caller that ended before it, there is none.
     */
    static void answerEulaScreen(Activity caller, int buttonId) {
        // Outside a first run no screen was requested, so there would be no recorded start to
        // read. A caller that has already finished gets nothing either.
        if (!MainApp.firstRun || caller.isFinishing())
            return;
        // No update check is due, so accepting starts no network access.
        PreferenceManager.getDefaultSharedPreferences(caller).edit().putLong("pref_lastcheck", System.currentTimeMillis()).commit();
        // The EULA screen is the next activity the caller started for result.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        // The screen is built from the caller's own intent, so it sees the same extras and action.
        EULA screen = Robolectric.buildActivity(EULA.class, request.intent).setup().get();
        String text = ((TextView) screen.findViewById(R.id.eulaText)).getText().toString();
        // The text is passed as the failure message, so a wrong screen shows what it held.
        assertTrue(text, text.startsWith("END USER LICENCE AGREEMENT"));
        screen.findViewById(buttonId).performClick();
        // Either button ends the screen; its result code and intent are set by then.
        assertTrue(screen.isFinishing());
        // The screen's result is handed back as the platform would, so the caller's handling of
        // request 100 decides whether to close or go on.
        shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eulaScreenAcceptOrDecline() throws Exception {
        network(false);
        // On this screen detailsButton declines and doneButton accepts, as the assertions show.
        PicSay declined = answerEulaScreen(R.id.detailsButton);
        assertTrue(declined.isFinishing());
        assertFalse(prefs.contains("pref_app_version"));
        // The second start is still a first run, because the decline stored nothing.
        PicSay accepted = answerEulaScreen(R.id.doneButton);
        assertFalse(accepted.isFinishing());
        assertTrue(prefs.contains("pref_app_version"));
        assertFalse(MainApp.firstRun);
    }

    @Test
    public void aboutShowsEulaReadOnlyAndOpensHelp() {
        PicSay activity = startAccepted().get();
        shadowOf(activity).clickMenuItem(2);
        About about = Robolectric.buildActivity(About.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Walks from the content frame to its first child and then to that child's first child;
        // children 1 and 2 of that layout are the EULA and help entries.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        layout.getChildAt(1).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        EULA eula = Robolectric.buildActivity(EULA.class, view).setup().get();
        // Opened with VIEW rather than for result, the EULA screen hides its second button and
        // only shows the text.
        assertEquals(View.GONE, eula.findViewById(R.id.secondButton).getVisibility());
        assertTrue(((TextView) eula.findViewById(R.id.eulaText)).getText().length() > 0);

        layout.getChildAt(2).performClick();
        Intent help = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        Uri uri = help.getData();
        // clearQuery strips the parameters, so the base address is compared on its own while each
        // parameter is read separately.
        assertEquals("http://www.photoapp.example/help/", uri.buildUpon().clearQuery().build().toString());
        assertEquals("picsayfree", uri.getQueryParameter("a"));
        assertEquals("1", uri.getQueryParameter("v"));
        assertEquals("picsay", uri.getQueryParameter("anm"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), uri.getQueryParameter("sdk"));
        // 160 is the mdpi density that Robolectric uses by default.
        assertEquals("160", uri.getQueryParameter("dpi"));
    }

    @Test
    public void settingsHoldCodeDefaultsAndChangeMainWindow() throws Exception {
        // One lone .pxy session is enough for the recent button to show when the window starts.
        File session = new File(FrameManager.getDirectory("recent"), "1.pxy");
        session.getParentFile().mkdirs();
        assertTrue(session.createNewFile());
        ActivityController<PicSay> main = startAccepted();
        assertEquals(View.VISIBLE, main.get().recentButton.getVisibility());

        PicSayPreferences settings = Robolectric.buildActivity(PicSayPreferences.class).setup().get();
        String[] keys = { "pref_showrecentonstartup", "pref_confirmdelete", "pref_hidestatusbar", "pref_lefthanded" };
        // Expected defaults, in the same order as keys.
        boolean[] defaults = { true, true, true, false };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], defaults[i], ((CheckBoxPreference) settings.findPreference(keys[i])).isChecked());
        }
        assertEquals(prefs.getString("pref_signature", null), ((EditTextPreference) settings.findPreference("pref_signature")).getText());
        assertEquals(prefs.getString("pref_subject", null), ((EditTextPreference) settings.findPreference("pref_subject")).getText());

        ListView list = settings.getListView();
        // The preference is clicked through its list row, as a tap would do, which toggles the
        // checkbox and writes the key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_showrecentonstartup".equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        assertFalse(prefs.getBoolean("pref_showrecentonstartup", true));
        // Pausing and resuming makes the window read the setting again, so the recent button turns
        // INVISIBLE rather than GONE.
        main.pause().resume();
        assertEquals(View.INVISIBLE, main.get().recentButton.getVisibility());
    }
}
