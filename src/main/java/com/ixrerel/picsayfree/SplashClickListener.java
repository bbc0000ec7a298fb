/*
 * On a click on the tip view in state -1, counts the click when its mode matches the stored
 * splashId, then starts its intent.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.ixrerel.ui.LabelLayout;

import java.util.Date;

final class SplashClickListener implements View.OnClickListener {

	SplashClickListener(PicSay picSay) {
		this.picSay = picSay;
	}


	@Override
	public final void onClick(View v) {
		LabelLayout splash = picSay.tipView;
		if (splash.state != -1) {
			return;
		}
		try {
			// Read before any reset below, so the intent still launches after the splash is reset.
			Intent intent = splash.intent;
			SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(picSay.getApplicationContext());
			int id = config.getInt("splashId", 0);
			// only count clicks for the splash that is currently stored
			if (id > 0 && id == splash.mode) {
				int clicksTotal = config.getInt("splashClicksTotal", 0) + 1;
				SharedPreferences.Editor editor = config.edit();
				editor.putLong("splashClickTime", new Date().getTime());
				editor.putInt("splashClicksTotal", clicksTotal);
				editor.putInt("splashClicks", config.getInt("splashClicks", 0) + 1);
				// A positive index is a click limit, e.g. index 3 with a stored total of 2 reaches
				// 3, so status becomes 0 and the splash resets.
				if (splash.index > 0 && clicksTotal >= splash.index) {
					editor.putInt("splashStatus", 0);
					splash.reset();
				}
				editor.commit();
			}
			if (intent != null) {
				picSay.startActivity(intent);
			}
		} catch (Throwable thr) {}
	}

	final PicSay picSay;
}
