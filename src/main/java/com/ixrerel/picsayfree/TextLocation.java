/*
 * Lists text lines for a latitude/longitude and returns the tapped line as a plain-text result,
 * adding the coordinates when locationChanged is set. Coordinates come from intent extras or saved
 * state. onResume then shows locationInfo, or shows an error dialog when there is no location, or
 * starts a LocationGeocodeThread with the progress indicator on. onPause interrupts that thread
 * and drops queued handler messages, and onSaveInstanceState stores the fields that onCreate reads
 * back.
 */
package com.ixrerel.picsayfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TextLocation extends ListActivity {
    private static final int DIALOG_ERROR = 1;

    private static final int MESSAGE_LOCATIONDONE = 1;
    private static final int MESSAGE_LOADING = 2;

    Handler handler = new ListLoadHandler(this);
    LocationGeocodeThread locationThread;

    String[] locationInfo;
    boolean locationChanged;
    boolean hasLocation;
    double latitude;
    double longitude;
    int errorCode;

    public final void showLoading(boolean show) {
        // hiding always applies; showing only while location information is still missing
        if (locationInfo == null || !show)
            setProgressBarIndeterminateVisibility(show);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getListView();      // create the list view
        setContentView(R.layout.textlocation_list);
        getListView().setEmptyView(findViewById(R.id.list_empty));

        // 256 lies outside both valid ranges, so a missing extra or key leaves hasLocation false.
        // For example, latitude 45 with no longitude gives 256 and is rejected.
        double lat = 256;
        double lon = 256;

        if (savedInstanceState != null) {
            locationInfo = savedInstanceState.getStringArray("locationInfo");
            lat = savedInstanceState.getDouble("latitude", 256);
            lon = savedInstanceState.getDouble("longitude", 256);
            locationChanged = savedInstanceState.getBoolean("locationChanged", false);
            errorCode = savedInstanceState.getInt("locationError", 0);
        } else {
            Intent intent = getIntent();
            lat = intent.getDoubleExtra("latitude", 256);
            lon = intent.getDoubleExtra("longitude", 256);

            errorCode = 0;
            hasLocation = false;
            locationChanged = false;
        }

        if (lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180) {
            latitude = lat;
            longitude = lon;
            hasLocation = true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_ERROR:
                // errorCode holds a string resource id, which onResume sets to
                // R.string.error_listempty when no location exists.
                String errorText = getString(errorCode);
                if (errorText != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(R.string.dialog_alert_title);
                    builder.setMessage(errorText);
                    builder.setPositiveButton(R.string.action_ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new FinishOnDismissListener(this));

                    return dialog;
                }
                break;
        }

        return null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        data.setType("text/plain");
        // position indexes locationInfo, the same array the list adapter was built from.
        data.putExtra(Intent.EXTRA_TEXT, locationInfo[position]);

        if (locationChanged) {
            data.putExtra("latitude", latitude);
            data.putExtra("longitude", longitude);
        }

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Queued loading and completion messages are removed so none reach the handler while
        // paused. Because locationThread is cleared, the next onResume may start a new thread if
        // the list is still missing.
        handler.removeMessages(MESSAGE_LOADING);

        LocationGeocodeThread thread = locationThread;
        if (thread != null) {
            locationThread = null;
            thread.interrupt();
            handler.removeMessages(MESSAGE_LOCATIONDONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only while no adapter is set. With a location and a nonzero errorCode, none of the
        // branches applies and nothing happens.
        if (getListAdapter() == null) {
            // we already have the list of items; display them
            if (locationInfo != null) {
                setListAdapter(new ArrayAdapter(this,
                                                android.R.layout.simple_list_item_1,
                                                locationInfo));
            // we do not have a location; display the list empty error
            } else if (!hasLocation && errorCode == 0) {
                errorCode = R.string.error_listempty;
                showDialog(DIALOG_ERROR);
            // we have a location but no list of items; start the location thread
            } else if (errorCode == 0) {
                showLoading(true);

                locationThread = new LocationGeocodeThread(this);
                locationThread.start();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate's restore branch.
        if (locationInfo != null) {
            outState.putStringArray("locationInfo", locationInfo);
        }
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        outState.putBoolean("locationChanged", locationChanged);
        outState.putInt("locationError", errorCode);
    }
}
