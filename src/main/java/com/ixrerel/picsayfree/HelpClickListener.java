/*
 * Keeps the About screen so that a click can hand it to MainApp.openHelpPage, the only action
 * taken.
 */
package com.ixrerel.picsayfree;

import android.view.View;

/**
 * A click opens the help page, with the About screen as context.
 */
final class HelpClickListener implements View.OnClickListener {
    final About about;

    HelpClickListener(About about) {
        this.about = about;
    }

    public final void onClick(View view) {
        MainApp.openHelpPage(about);
    }
}
