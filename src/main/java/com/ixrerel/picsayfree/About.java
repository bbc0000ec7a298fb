/*
 * Builds the whole screen in code: a padded vertical layout holding a title, the text and a
 * button, wrapped in a ScrollView so long text can scroll.
 */
package com.ixrerel.picsayfree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrerel.DisplayUtil;

/**
 * Info screen from the main menu: name and version, the about text, which opens the licence
 * read-only when tapped (as in the first-run dialog), and a button for the help page.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 10 density units; at density 2 the padding is 20 px around the layout and above and
		// below the text.
		int padding = Math.round(DisplayUtil.getDensity(this) * 10);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView title = new TextView(this);
		// The app name and the version string, joined with one space.
		title.setText(getString(R.string.app_name) + " " + getString(R.string.version_name));
		title.setTextSize(20);
		layout.addView(title);

		TextView message = new TextView(this);
		message.setPadding(0, padding, 0, padding);
		message.setText(R.string.about_text);
		message.setLinkTextColor(0xFF74A31E);
		// The listener takes taps anywhere on the text; the link colour only styles links inside
		// it.
		message.setOnClickListener(new AboutLinkListener(this));
		layout.addView(message);

		Button help = new Button(this);
		help.setText(R.string.app_menu_help);
		help.setOnClickListener(new HelpClickListener(this));
		layout.addView(help);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}
}
