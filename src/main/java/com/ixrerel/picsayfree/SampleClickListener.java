package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

final class SampleClickListener implements AdapterView.OnItemClickListener {

    final SampleChooserActivity owner;

    SampleClickListener(SampleChooserActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // Out-of-range positions map to id 0 and go to showSample. The -1 row (favicon and
        // description) opens help page 3 instead of loading a sample, like the effect list's help row.
        int selected = (position < SampleChooserActivity.sampleEntries.length && position >= 0) ?
                SampleChooserActivity.sampleEntries[position][0] : 0;
        if (selected == -1) {
            ((Editor) owner.context).editorView.openHelp(3);
        } else {
            owner.showSample(position);
        }
    }

}
