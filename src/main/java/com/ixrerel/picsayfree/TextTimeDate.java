/*
 * Lists one time formatted with each pattern from a string array resource, and returns the tapped
 * string as text/plain. The time comes from saved state, otherwise from the launching intent's
 * time extra, otherwise from the clock. The menu can reset the time to now or open a date picker.
 * The result carries the time itself only when the time was changed here.
 */
package com.ixrerel.picsayfree;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TextTimeDate extends ListActivity {
    private String[] formats;
    private String[] values;
    private OnDateSetListener dateSetListener = new TextTimeDateSetListener(this);
    long time;
    /**
     * Set when the time falls back to the clock or the Now item is chosen, and restored from saved
     * state. It decides whether the result includes a time extra.
     */
    boolean timeChanged;

    /**
     * Rebuilds every entry with a new SimpleDateFormat in the default locale and swaps in a fresh
     * adapter. The values array must already match the formats array in length, as onCreate
     * arranges.
     */
    final void showTime(long t)
    {
        time = t;
        Date d = new Date(t);
        String[] v = values;
        String[] f = formats;
        for (int i = 0; i < f.length; i++) {
            SimpleDateFormat df = new SimpleDateFormat(f[i]);
            v[i] = df.format(d);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timeChanged = false;

        long t = 0;
        if (savedInstanceState != null) {
            t = savedInstanceState.getLong("time", t);
            timeChanged = savedInstanceState.getBoolean("timeChanged", timeChanged);
        }
        // Zero or a negative value counts as no time. For example, a saved 0 falls through to the
        // intent extra, and if that is also 0 the clock is used and the time is marked changed.
        if (t <= 0) {
            t = getIntent().getLongExtra("time", t);
            if (t <= 0) {
                timeChanged = true;
                t = System.currentTimeMillis();
            }
        }

        formats = getResources().getStringArray(R.array.time_date_formats);
        values = new String[formats.length];

        showTime(t);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // The picker opens on the date of the shown time; Calendar months are zero-based,
                // as DatePickerDialog expects.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                return new DatePickerDialog(this, dateSetListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Ids 1 and 2 must match the cases in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.time_date_menu_now).setIcon(R.drawable.ic_menu_recent);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.time_date_menu_pick).setIcon(android.R.drawable.ic_menu_today);
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Intent data = new Intent();
        data.setType("text/plain");
        // The position indexes values directly because the adapter lists them in the same order.
        data.putExtra(Intent.EXTRA_TEXT, values[position]);
        if (timeChanged) data.putExtra("time", time);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                timeChanged = true;
                showTime(System.currentTimeMillis());
                return true;
            case 2:
                showDialog(1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate, so a recreated activity keeps its time and
        // changed flag.
        outState.putLong("time", time);
        outState.putBoolean("timeChanged", timeChanged);
    }
}
