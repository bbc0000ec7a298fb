/*
 * Maps a tapped row to column 0 of its sampleEntries row and dispatches on that value.
 */
package com.ixrerel.picsayfree;

import android.view.View;
import android.widget.AdapterView;

final class SampleClickListener implements AdapterView.OnItemClickListener {

    final SampleChooserScreen owner;

    SampleClickListener(SampleChooserScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // A position outside the table counts as 0, so it reaches showSample rather than
        // performAction.
        int selected = (position < SampleChooserScreen.sampleEntries.length && position >= 0) ?
                SampleChooserScreen.sampleEntries[position][0] : 0;
        // Only the value -1 goes to the editor's performAction(3); every other value shows the
        // sample at that position.
        if (selected == -1) {
            ((Editor) owner.context).editorView.performAction(3);
        } else {
            owner.showSample(position);
        }
    }

}
