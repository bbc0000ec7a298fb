/*
 * Shows the settings screen defined by the preferences XML resource; PicSay opens it from menu
 * item 3.
 */
package com.ixrerel.picsayfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PicSayPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
