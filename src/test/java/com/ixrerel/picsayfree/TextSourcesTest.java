/*
 * Drives the editor's text-source screens as its text menu would, each started by an explicit
 * text/plain GET_CONTENT request: the time-and-date list, the geocoded place list, the phrase list
 * with its editor, and the phrase provider beneath them. Shared helpers read a list's rows, tap a
 * row and return the activity's result. Background work is awaited by joining the thread and
 * idling the main looper. The geocoder is replaced by a shadow whose static answer or failure each
 * test sets before the screen starts, and phrases are read back through the resolver.
 */
package com.ixrerel.picsayfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixrerel.provider.PhrasesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Text the editor asks for: date and time, place names, stored phrases, and the phrase provider. */
@RunWith(RobolectricTestRunner.class)
public class TextSourcesTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The request the editor's text menu sends (TextSourceClickListener). */
    private static Intent textRequest(Class<?> type) {
        // setClass makes the intent explicit, so Robolectric builds exactly the given activity
        // with this action and type as its request.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain")
                .setClass(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * A cursor-backed list's getItem gives the cursor moved to that row, and the text sits in its
     * second column; plain string lists give the text itself. Either way the result is the shown
     * texts in adapter order.
     */
    private static List<String> rows(ListActivity activity) {
        ListAdapter adapter = activity.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item instanceof Cursor ? ((Cursor) item).getString(1) : (String) item);
        }
        return rows;
    }

    /** Taps a row and returns the activity's result. */
    private static Intent pick(ListActivity activity, int row) {
        ListView list = activity.getListView();
        // A null view is enough: ListView still routes the click to the activity's list-item
        // handler with the row position and the adapter's id for it.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    // ---- 32a date and time

    @Test
    public void timeDateListsFormatsAndReturnsRow() {
        Calendar time = Calendar.getInstance();
        time.set(2010, Calendar.JUNE, 15, 14, 30, 0);
        // The fixed instant goes in the time extra, so rows are formatted from it, not the clock:
        // row 0 is the 12-hour time, row 2 the long date, row 5 year-month-day and row 8 a weekday
        // sentence.
        TextTimeDate activity = Robolectric.buildActivity(TextTimeDate.class,
                textRequest(TextTimeDate.class).putExtra("time", time.getTimeInMillis())).setup().get();
        List<String> rows = rows(activity);
        assertEquals("2:30 PM", rows.get(0));
        assertEquals("Tuesday, June 15, 2010", rows.get(2));
        assertEquals("2010-06-15", rows.get(5));
        assertEquals("Today is Tuesday", rows.get(8));
        Intent result = pick(activity, 5);
        assertEquals("2010-06-15", result.getStringExtra(Intent.EXTRA_TEXT));
        // A pick without a date change returns only the text; the time extra appears only after a
        // date is picked, as the next test shows.
        assertFalse(result.hasExtra("time"));
    }

    @Test
    public void timeDatePickedDateKeepsTimeOfDayAndIsReturned() {
        Calendar time = Calendar.getInstance();
        time.set(2010, Calendar.JUNE, 15, 14, 30, 0);
        TextTimeDate activity = Robolectric.buildActivity(TextTimeDate.class,
                textRequest(TextTimeDate.class).putExtra("time", time.getTimeInMillis())).setup().get();
        // Menu item 2 opens a DatePickerDialog; its positive button, then an idle looper, applies
        // the new day to the list.
        shadowOf(activity).clickMenuItem(2);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2012, Calendar.FEBRUARY, 29);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Row 0 still shows 14:30, so the picker replaced the day and kept the time of day.
        assertEquals("2:30 PM", rows(activity).get(0));
        Intent result = pick(activity, 5);
        assertEquals("2012-02-29", result.getStringExtra(Intent.EXTRA_TEXT));
        // Re-setting year, month and day on the same Calendar keeps hour 14, minute 30, second 0
        // and the milliseconds left from getInstance, so the expected value is the picked day at
        // exactly the instant of day passed in earlier.
        time.set(2012, Calendar.FEBRUARY, 29);
        assertEquals(time.getTimeInMillis(), result.getLongExtra("time", 0));

        // no time given: now is shown and returned
        long before = System.currentTimeMillis();
        TextTimeDate now = Robolectric.buildActivity(TextTimeDate.class, textRequest(TextTimeDate.class)).setup().get();
        assertTrue(pick(now, 0).getLongExtra("time", 0) >= before);
    }

    // ---- 32b place names

    /** Stand-in for the platform geocoder: answers with the addresses given, or fails. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static so a test can set them before the activity is built; the shadow reads them on
         * each call, and both must be set every time because values carry over between tests.
         */
        static List<Address> answer;
        static IOException failure;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (failure != null) throw failure;
            return answer;
        }
    }

    /** Starts TextLocation for a position, waits for its geocoder thread and delivers the answer. */
    private static TextLocation locate(double latitude, double longitude) throws InterruptedException {
        TextLocation activity = Robolectric.buildActivity(TextLocation.class, textRequest(TextLocation.class)
                .putExtra("latitude", latitude).putExtra("longitude", longitude)).setup().get();
        // The lookup runs on locationThread; joining it for up to ten seconds and then idling the
        // main looper runs what it posted back, so rows or an error dialog are in place on return.
        if (activity.locationThread != null) activity.locationThread.join(10000);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Asserts the error dialog shows the message and that dismissing it closes the screen. */
    private static void assertErrorCloses(TextLocation activity, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        // Dismissing, not a button, must end the screen; the looper is idled so the dismiss
        // handling runs before isFinishing is read.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void locationListsGeocodedNamesAndReturnsRow() throws Exception {
        Address address = new Address(Locale.US);
        address.setLocality("Lisbon");
        address.setCountryName("Portugal");
        address.setAddressLine(0, "Rua Augusta 1");
        address.setAdminArea("Lisboa");
        address.setFeatureName("1");
        address.setThoroughfare("Rua Augusta");
        AnsweringGeocoder.answer = Arrays.asList(address);
        AnsweringGeocoder.failure = null;
        TextLocation activity = locate(38.71, -9.14);
        assertEquals(Arrays.asList("Lisbon", "Portugal", "Lisbon, Portugal", "Rua Augusta 1", "Lisboa", "1", "Rua Augusta"),
                rows(activity));
        Intent result = pick(activity, 2);
        assertEquals("Lisbon, Portugal", result.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(result.hasExtra("latitude"));
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void locationErrorsShowDialogAndClose() throws Exception {
        // The shadow checks failure first, so it is cleared before the empty-list case; each case
        // starts a fresh screen.
        AnsweringGeocoder.answer = null;
        AnsweringGeocoder.failure = new IOException("service not available");
        assertErrorCloses(locate(38.71, -9.14), R.string.please_wait);

        AnsweringGeocoder.failure = null;
        AnsweringGeocoder.answer = new ArrayList<>();
        assertErrorCloses(locate(38.71, -9.14), R.string.no_location_info);

        // no position in the picture (the request carries none)
        TextLocation none = Robolectric.buildActivity(TextLocation.class, textRequest(TextLocation.class)).setup().get();
        // Without latitude and longitude extras no lookup thread starts and the error shows at
        // once.
        assertNull(none.locationThread);
        assertErrorCloses(none, R.string.error_listempty);
    }

    // ---- 32c phrases

    /** Long-presses a phrase row and picks an item of its context menu. */
    private static void contextItem(PhraseList list, int row, int item) {
        // Idling first lets the list lay out its rows, since getChildAt only sees attached views.
        // The long press opens the context menu, which Robolectric records as an AlertDialog whose
        // items clickOnItem picks by index.
        ShadowLooper.idleMainLooper();
        list.getListView().getChildAt(row).performLongClick();
        ((ShadowAlertDialog) shadowOf(ShadowDialog.getLatestDialog())).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the phrase editor for the request, types the text and saves. */
    private static void savePhrase(Intent request, String text, String expectedOld) {
        PhraseEditor editor = Robolectric.buildActivity(PhraseEditor.class, request).setup().get();
        // The input is an EditText inside the editor's dialog, prefilled with the phrase being
        // edited or empty for a new one; idling after the positive click lets the save and finish
        // run.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.text);
        assertEquals(expectedOld, field.getText().toString());
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
    }

    private List<String> stored() {
        List<String> phrases = new ArrayList<>();
        try (Cursor c = resolver.query(PhrasesContract.CONTENT_URI, new String[] { "phrase" }, null, null, null)) {
            while (c.moveToNext()) phrases.add(c.getString(0));
        }
        return phrases;
    }

    @Test
    public void phrasesSeededFromQuotesAndPickReturnsText() {
        PhraseList list = Robolectric.buildActivity(PhraseList.class, textRequest(PhraseList.class)).setup().get();
        // The six seeded phrases are listed alphabetically, so row 2 is the third.
        assertEquals(Arrays.asList("Best day ever!", "Happy birthday!", "Hello!", "I'm on my way.", "Look at this!",
                "Wish you were here."), rows(list));
        assertEquals("Hello!", pick(list, 2).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void phrasesInsertEditAndDelete() {
        PhraseList list = Robolectric.buildActivity(PhraseList.class, textRequest(PhraseList.class)).setup().get();
        // Menu item 1 starts the editor for a new phrase; its intent comes from the shadow, and
        // savePhrase expects an empty field.
        shadowOf(list).clickMenuItem(1);
        savePhrase(shadowOf(list).getNextStartedActivity(), "See you soon", "");
        assertTrue(stored().contains("See you soon"));

        contextItem(list, 0, 0); // edit "Best day ever!"
        savePhrase(shadowOf(list).getNextStartedActivity(), "Best week ever!", "Best day ever!");
        assertTrue(stored().contains("Best week ever!"));
        assertFalse(stored().contains("Best day ever!"));

        // The list stays sorted: after the edit, row 0 holds the renamed phrase and row 1 the
        // birthday phrase. Context item 1 asks for confirmation before deleting.
        contextItem(list, 1, 1); // delete "Happy birthday!" after the confirmation
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(stored().contains("Happy birthday!"));
        // Six seeded plus one inserted make seven, the edit keeps seven and the delete leaves six.
        assertEquals(6, stored().size());
    }

    @Test
    public void emptyPhraseDeletesOnEditAndIsNotInserted() {
        PhraseList list = Robolectric.buildActivity(PhraseList.class, textRequest(PhraseList.class)).setup().get();
        contextItem(list, 0, 0);
        // Saving an edited phrase as empty removes it, so six become five.
        savePhrase(shadowOf(list).getNextStartedActivity(), "", "Best day ever!");
        assertFalse(stored().contains("Best day ever!"));
        shadowOf(list).clickMenuItem(1);
        // Saving a new phrase as empty inserts nothing, and the count stays five.
        savePhrase(shadowOf(list).getNextStartedActivity(), "", "");
        assertEquals(5, stored().size());
    }

    // ---- 33a the provider

    @Test
    public void textProviderQueryInsertUpdateDeleteAndType() {
        Uri dir = Uri.parse("content://com.ixrerel.textprovider/phrases");
        assertEquals("vnd.android.cursor.dir/vnd.ixrerel.phrase", resolver.getType(dir));
        ContentValues values = new ContentValues();
        values.put("phrase", "Zebra");
        Uri row = resolver.insert(dir, values);
        assertEquals("vnd.android.cursor.item/vnd.ixrerel.phrase", resolver.getType(row));
        values.put("phrase", "Apple");
        Uri second = resolver.insert(dir, values);
        // An insert with no values gets the defaults, and rows sort by phrase: the empty one, then
        // Apple, then Zebra.
        Uri empty = resolver.insert(dir, new ContentValues());
        try (Cursor c = resolver.query(dir, new String[] { "_id", "phrase", "catagory" }, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals("", c.getString(1)); // defaults: empty phrase, category 0
            assertEquals(0, c.getInt(2));
            c.moveToNext();
            assertEquals("Apple", c.getString(1)); // phrase order
        }
        values.put("phrase", "Yak");
        assertEquals(1, resolver.update(row, values, null, null));
        try (Cursor c = resolver.query(row, new String[] { "phrase" }, null, null, null)) {
            c.moveToFirst();
            assertEquals("Yak", c.getString(0));
        }
        // Deleting by row URI removes Apple, and a selection on the directory removes the empty
        // row. No phrase screen ran here, so no seeded phrases exist and only Yak is left;
        // stored() reads through PhrasesContract.CONTENT_URI, so finding Yak shows that constant
        // and this literal reach the same rows.
        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(1, resolver.delete(dir, "phrase=?", new String[] { "" }));
        assertEquals(Arrays.asList("Yak"), stored());
        // This AssertionError is not an IllegalArgumentException, so the catch lets it escape;
        // only the expected exception passes.
        try {
            resolver.insert(row, values);
            throw new AssertionError("insert on a row URI");
        } catch (IllegalArgumentException expected) {
        }
    }
}
