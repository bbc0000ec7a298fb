/*
 * Holds one row of the app list: the resolved activity, its label and optional subtitle, a lazily
 * loaded icon and per-row flags.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public final class ResolveItem {
	
	Intent intent;
	CharSequence subtitle;
	CharSequence label;
	ResolveInfo resolveInfo;
	Drawable icon;
	int flags;

	ResolveItem(ResolveInfo resolveInfo, CharSequence label, CharSequence subtitle) {
		this.resolveInfo = resolveInfo;
		this.label = label;
		this.subtitle = subtitle;
		intent = null;
	}

}
