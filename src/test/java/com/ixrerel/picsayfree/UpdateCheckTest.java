/*
 * Runs the app's update check end to end. A separate JVM process serves a JSON document and its
 * image on loopback, and a preference points the app at its port. Each test writes the document,
 * accepts the first-run EULA to trigger a check, then reads preferences, the cached files in the
 * app's updates directory, and what PicSay's tip strip or the Editor's share list shows. The
 * server prints one line per request before answering; a daemon thread queues these lines, and
 * awaitCheck returns the POST line. The order is serve, then acceptEula, then resume or
 * restartLater.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The update check (job 5) against the stand-in stubs/UpdateServer.java, run as a process the way
 * the README starts it, and what the cached reply shows: the main window's strip (job 6) and the
 * share panel's promoted row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCheckTest {
    static Process server;
    static int port;
    static File doc;
    /**
     * Filled by the reader thread, emptied by pointAtStandIn and restartLater, and drained by
     * awaitCheck.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    MainApp app;
    SharedPreferences prefs;
    ActivityController<PicSay> main;

    @BeforeClass
    public static void startServer() throws Exception {
        // doc.json is not created here, so until serve runs a POST would get 503; the PNG beside
        // it is the only file the GET route can serve once the document names it.
        File dir = Files.createTempDirectory("update-server").toFile();
        doc = new File(dir, "doc.json");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "promo-hdpi.png"));
        // Java runs the single source file from the working directory; port 0 picks a free port,
        // and merged stderr sends stack traces to the same reader.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                doc.getPath(), "0").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // The first printed line announces the address; the regex keeps the digits between the
        // loopback host and the next slash.
        port = Integer.parseInt(out.readLine().replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1"));
        Thread reader = new Thread(() -> out.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void pointAtStandIn() {
        app = (MainApp) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Robolectric gives each test a fresh application and preferences, so the port is written
        // again before any check starts.
        prefs.edit().putInt("pref_update_port", port).commit();
        requests.clear();
    }

    /** The document the stand-in serves next; IMG stands for the URL of its image. */
    void serve(String json) throws Exception {
        // The replaced URL ends in promo-hdpi.png followed by a quote, which is what the server's
        // file route looks for in the document before serving the PNG.
        Files.writeString(doc.toPath(), json.replace("IMG", "http://127.0.0.1:" + port + "/promo-hdpi.png"));
    }

    /**
     * Starts the main window and accepts the first-run EULA as a user would; that starts the check,
     * which gets the document. Returns the stand-in's log line for it.
     */
    String acceptEula() throws Exception {
        main = Robolectric.buildActivity(PicSay.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String post = awaitCheck();
        // 200 means the document was read and matched no ETag the app sent; the JSON the app
        // posted follows it.
        assertTrue(post, post != null && post.startsWith("POST /u.php 200 {"));
        return post;
    }

    /**
     * Waits for the running check (its handler may have applied it already), lets the handler apply
     * the result, and returns the stand-in's log line for it.
     */
    String awaitCheck() throws Exception {
        UpdateChecker task = app.updateTask;
        // join waits up to twenty seconds, and idling then runs what the check posted. Log lines
        // are polled ten seconds each, GET lines for images are skipped, and null is returned if
        // no POST arrives in time.
        if (task != null) task.join(20000);
        idle();
        for (String line; (line = requests.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith("POST")) return line;
        }
        return null;
    }

    /** The next process start, after the check interval has passed. */
    String restartLater() throws Exception {
        // A last-check time of 0 makes any interval count as passed; onCreate repeats what the app
        // does at process start.
        prefs.edit().putLong("pref_lastcheck", 0).commit();
        requests.clear();
        app.onCreate();
        return awaitCheck();
    }

    void resume() {
        main.pause().resume();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File updates(String name) {
        return new File(app.getDir("updates", 0), name);
    }

    @Test
    public void eulaAcceptanceChecksAndCachesTheReply() throws Exception {
        // Usage 3 and two views of splash 1 are seeded; the POST must report them as uc and views.
        prefs.edit().putInt("pref_count", 3).putInt("splashId", 1).putInt("splashViews", 2).commit();
        serve("{\"checkW\":90,\"checkM\":600,\"splash\":{\"id\":7,\"img\":\"IMG\"},\"export\":{\"id\":8}}");

        String post = acceptEula();

        assertTrue(post, post.contains("\"uc\":3") && post.contains("\"views\":2") && post.contains("\"name\":\"picsay\""));
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(updates("contents").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(doc.getParentFile(), "promo-hdpi.png").toPath()),
                Files.readAllBytes(updates("promo-hdpi.png").toPath()));
        assertNotNull(prefs.getString("pref_update_ETag", null));
        // Minutes become milliseconds: 90 × 60000 = 5,400,000 and 600 × 60000 = 36,000,000.
        assertEquals(90 * 60000L, prefs.getLong("pref_checkWIFI", 0));
        assertEquals(600 * 60000L, prefs.getLong("pref_checkMobile", 0));
        assertTrue(prefs.getLong("pref_lastcheck", 0) > 0);
        assertEquals(7, prefs.getInt("splashId", 0));
        assertEquals(1, prefs.getInt("splashStatus", 0));
        assertEquals(8, prefs.getInt("exportId", 0));
        assertEquals(1, prefs.getInt("exportStatus", 0));
        // the reported usage and views are subtracted
        assertFalse(prefs.contains("pref_count"));
        assertFalse(prefs.contains("splashViews"));
    }

    @Test
    public void mainWindowShowsTheCachedSplashAndItsClickStartsTheIntent() throws Exception {
        serve("{\"splash\":{\"id\":1,\"text\":\"<b>New</b> stickers\",\"uri\":\"http://127.0.0.1/promo\","
                + "\"textColor\":-16776961,\"textGravity\":17,\"maxViews\":1,\"img\":\"IMG\"}}");
        acceptEula();
        PicSay picSay = main.get();
        TextView label = (TextView) picSay.tipView.getChildAt(0);
        // before the check the strip holds the install tip
        assertEquals(picSay.getText(R.string.tip_install).toString(), label.getText().toString());

        // Only after pause and resume does the strip show the cached splash.
        resume();

        // The HTML is rendered, so the tags drop out; -16776961 is 0xff0000ff as a signed int, and
        // gravity 17 equals Gravity.CENTER.
        assertEquals("New stickers", label.getText().toString());
        assertEquals(0xff0000ff, label.getCurrentTextColor());
        assertEquals(Gravity.CENTER, label.getGravity());
        assertNotNull(label.getCompoundDrawables()[0]);
        assertEquals(1, prefs.getInt("splashViews", 0));
        picSay.tipView.performClick();
        Intent started = shadowOf(picSay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/promo"), started.getData());
        assertEquals(1, prefs.getInt("splashClicks", 0));
        // maxViews 1: that view was the last
        resume();
        // With one view counted against maxViews 1, this resume falls back to the install tip and
        // counts no further view.
        assertEquals(R.string.tip_install, picSay.tipView.state);
        assertEquals(1, prefs.getInt("splashViews", 0));
    }

    @Test
    public void sharePanelShowsTheCachedExportRowAndItsClickStartsTheIntent() throws Exception {
        serve("{\"export\":{\"id\":2,\"text\":\"Print it\",\"subtext\":\"on a mug\",\"uri\":\"http://127.0.0.1/print\","
                + "\"maxClicks\":1,\"img\":\"IMG\"}}");
        acceptEula();
        File picture = new File(app.getCacheDir(), "in.jpg");
        try (OutputStream os = new FileOutputStream(picture)) {
            // Native graphics mode on the class makes Bitmap.compress write a real JPEG.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        Editor editor = Robolectric.buildActivity(Editor.class, send.setClass(app, Editor.class)).setup().get();
        idle();
        RoboMenu menu = new RoboMenu(editor);
        // The options menu is built and prepared on a RoboMenu so that item 105 can be selected
        // directly.
        editor.onCreateOptionsMenu(menu);
        editor.onPrepareOptionsMenu(menu);
        editor.onOptionsItemSelected(menu.findItem(105));
        idle();

        ListView list = editor.findViewById(android.R.id.list);
        AppListAdapter adapter = (AppListAdapter) list.getAdapter();
        int row = 0;
        while (row < adapter.getCount() && (adapter.getEntry(row).flags & 0xff) != 4) row++;
        ResolveItem promoted = adapter.getEntry(row);
        assertNotNull("promoted row", promoted);
        assertEquals("Print it", promoted.label.toString());
        assertEquals("on a mug", promoted.subtitle.toString());
        assertNotNull(promoted.icon);
        assertEquals(1, prefs.getInt("exportViews", 0));
        shadowOf(list).performItemClick(row);
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1/print"), started.getData());
        assertEquals(1, prefs.getInt("exportClicks", 0));
        // one click was its limit
        assertEquals(0, prefs.getInt("exportStatus", -1));
    }

    @Test
    public void notModifiedKeepsTheCacheAndOtherAnswersChangeNothing() throws Exception {
        serve("{\"splash\":{\"id\":1,\"text\":\"Hi\",\"uri\":\"http://127.0.0.1/a\"}}");
        acceptEula();
        String etag = prefs.getString("pref_update_ETag", null);
        File contents = updates("contents");
        long modified = contents.lastModified();

        prefs.edit().putInt("pref_count", 2).commit();
        // The document is unchanged, so the ETag the app sends matches and the server answers 304:
        // the cache file is untouched, the last-check time is set and pref_count is cleared.
        assertTrue(restartLater().startsWith("POST /u.php 304"));
        assertEquals(etag, prefs.getString("pref_update_ETag", null));
        assertEquals(modified, contents.lastModified());
        assertTrue(prefs.getLong("pref_lastcheck", 0) > 0);
        assertFalse(prefs.contains("pref_count"));

        // With the document gone the server answers 503: cache and ETag stay, the last-check time
        // goes back to 0 and pref_count 2 is kept.
        doc.delete();
        prefs.edit().putInt("pref_count", 2).commit();
        assertTrue(restartLater().startsWith("POST /u.php 503"));
        assertEquals(etag, prefs.getString("pref_update_ETag", null));
        assertTrue(contents.exists());
        assertEquals(0, prefs.getLong("pref_lastcheck", -1));
        assertEquals(2, prefs.getInt("pref_count", 0));
    }

    @Test
    public void checkWaitsForTheNetworkAndTheInterval() throws Exception {
        serve("{\"checkW\":60,\"checkM\":6000}");
        acceptEula();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Two hours is 7,200,000 ms, past the 60-minute Wi-Fi interval (3,600,000 ms) but short of
        // the 6000-minute mobile one, 100 hours.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60000L;

        // two hours later: due on Wi-Fi (hourly) but not on mobile (every 100 hours)
        prefs.edit().putLong("pref_lastcheck", twoHoursAgo).commit();
        // No check starts on the network Robolectric reports at first, nor on a disconnected
        // Wi-Fi; only connected Wi-Fi makes it due.
        app.onCreate();
        assertNull(app.updateTask);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.onCreate();
        assertNull(app.updateTask);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.onCreate();
        assertTrue(awaitCheck().startsWith("POST /u.php 304"));

        // back on mobile, an hourly mobile interval is kept like the Wi-Fi one: due two hours later
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A mobile interval of 3,600,000 ms makes the same two hours due; String.valueOf turns a
        // missing POST into the text null, so the assertion fails instead of throwing.
        prefs.edit().putLong("pref_checkMobile", 60 * 60000L).putLong("pref_lastcheck", twoHoursAgo).commit();
        app.onCreate();
        assertTrue(String.valueOf(awaitCheck()).startsWith("POST /u.php 304"));
    }

    @Test
    public void splashOutsideItsDatesIsNotShown() throws Exception {
        serve("{\"splash\":{\"id\":1,\"text\":\"Old\",\"uri\":\"http://127.0.0.1/a\","
                + "\"dateLocalStart\":\"2000-01-01 00:00:00\",\"dateLocalEnd\":\"2000-12-31 23:59:59\"}}");
        // The splash's local time window lies wholly in the past, so resume leaves the install
        // tip, no intent and no view count.
        acceptEula();
        resume();

        PicSay picSay = main.get();
        assertEquals(R.string.tip_install, picSay.tipView.state);
        assertNull(picSay.tipView.intent);
        assertFalse(prefs.contains("splashViews"));
    }

    @Test
    public void splashClickLimitEndsTheSplash() throws Exception {
        serve("{\"splash\":{\"id\":1,\"text\":\"Once\",\"uri\":\"http://127.0.0.1/a\",\"maxClicks\":1}}");
        acceptEula();
        resume();
        PicSay picSay = main.get();
        // -1 is the strip's state while a splash shows, against R.string.tip_install for the tip.
        assertEquals(-1, picSay.tipView.state);

        picSay.tipView.performClick();
        assertNotNull(shadowOf(picSay).getNextStartedActivity());
        // With maxClicks 1, the first click both starts the activity and sets the status to 0.
        assertEquals(0, prefs.getInt("splashStatus", -1));
        resume();
        assertEquals(R.string.tip_install, picSay.tipView.state);
        picSay.tipView.performClick();
        assertNull(shadowOf(picSay).getNextStartedActivity());
    }
}
