/*
 * Launches the font-source activity picked from the panel's source list. Entries of type 2 use the
 * plain internal intent and all other types use the font pick intent. Only type 1 is started for a
 * result, with request code 4.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

final class FontPickerItemClickListener implements OnItemClickListener {
    final FontPickerPanel owner;
    final Intent internalIntent;
    final Intent addonIntent;

    FontPickerItemClickListener(FontPickerPanel owner, Intent internalIntent, Intent addonIntent) {
        super();

        this.owner = owner;
        this.internalIntent = internalIntent;
        this.addonIntent = addonIntent;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final AppListAdapter appListAdapter = (AppListAdapter)parent.getAdapter();
        final ResolveItem entry = appListAdapter.getEntry(position);
        if (entry == null) {
            return;
        }

        final ActivityInfo infoEntry = entry.resolveInfo.activityInfo;
        // Only the low 8 bits of flags hold the entry type; for example, flags 0x102 give type 2.
        final int entryType = 0xFF & entry.flags;
        final Intent itemIntent = (entryType == 2) ? internalIntent : addonIntent;

        // The same intent object is re-targeted on each click, so it points at the most recently
        // clicked row's activity.
        itemIntent.setComponent(new ComponentName(infoEntry.applicationInfo.packageName, infoEntry.name));
        // Start failures, such as an activity that cannot be found, are swallowed and the click
        // does nothing.
        try {
            final Activity activity = (Activity)owner.container.getContext();
            if (entryType == 1) {
                activity.startActivityForResult(itemIntent, 4);
            } else {
                activity.startActivity(itemIntent);
            }
        } catch (Throwable th) {
        }
    }
}
