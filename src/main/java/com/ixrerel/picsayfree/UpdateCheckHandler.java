/*
 * Main-thread Handler that applies the result of the UpdateChecker held in app.updateTask. On HTTP
 * 200 it stores the ETag and swaps in a new contents file, deleting other files in its directory.
 * On 200 or 304 it updates ad counters, the usage count and the check intervals in the default
 * shared preferences, then commits. Any exception is swallowed, and updateTask is cleared whenever
 * one was set.
 */
package com.ixrerel.picsayfree;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;

final class UpdateCheckHandler extends Handler {
	final MainApp app;
	UpdateCheckHandler(MainApp app) {
		this.app = app;
	}

	@Override
	public final void handleMessage(Message msg) {
		final UpdateChecker checker = app.updateTask;
		if (checker != null) {
			final MainApp app = this.app;
			try {
				final long timestamp = checker.timestamp;
				// A 304 skips the ETag and file steps; the counters, timestamps and intervals are
				// still written.
				if ((checker.statusCode == 200) || (checker.statusCode == 304)) {
					// successful update check
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
					final SharedPreferences.Editor editor = prefs.edit();
					boolean updatedContents = false;

					if (checker.statusCode == 200) {
						// http-response was "200 OK"
						// update files and stored ETag
						if (checker.etag != null)
							editor.putString("pref_update_ETag", checker.etag);
						else
							editor.remove("pref_update_ETag");
						if (checker.contentsNewFile != null) {
							updatedContents = true;
							// The old file is deleted first because File.renameTo is not
							// guaranteed to replace an existing target.
							if (checker.contentsFile.exists())
								checker.contentsFile.delete();
							checker.contentsNewFile.renameTo(checker.contentsFile);

							// delete all other files in the directory
							final File[] files = checker.dir.listFiles();
							if (files != null)
								for (int i = 0; i < files.length; i++) {
									final File file = files[i];
									if ((file != null) && !checker.contentsFile.equals(file) &&
											((checker.splashFile == null) || !checker.splashFile.equals(file)) &&
											((checker.exportFile == null) || !checker.exportFile.equals(file)))
										file.delete();
								}
						}
					}

					UpdateChecker.updateAdCounters(prefs, editor, updatedContents, checker.exportId, "export", checker.exportViews, checker.exportClicks);
					UpdateChecker.updateAdCounters(prefs, editor, updatedContents, checker.splashId, "splash", checker.splashViews, checker.splashClicks);

					if (checker.usageCount > 0) {
						// Subtracts the reported usage from the stored count; e.g. 12 stored and 5
						// used leave 7, while 5 and 5 remove the key.
						final int n = prefs.getInt("pref_count", 0) - checker.usageCount;
						if (n > 0)
							editor.putInt("pref_count", n);
						else
							editor.remove("pref_count");
					}
					// remove cached data about stickers
					editor.remove("pref_stickers");
					editor.putLong("pref_lastcheck", timestamp);
					editor.putLong("pref_checkWIFI", checker.wifiInterval);
					editor.putLong("pref_checkMobile", checker.mobileInterval);

					editor.commit();
				}
			} catch (Throwable e) {
				// do nothing
			}
			app.updateTask = null;
		}
	}
}
