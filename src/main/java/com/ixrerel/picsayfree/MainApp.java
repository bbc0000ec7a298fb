package com.ixrerel.picsayfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixrerel.DisplayUtil;

import java.io.File;
import java.text.MessageFormat;

public class MainApp extends Application {
	/**
	 * Static: set in onCreate when no app version is stored and cleared once the EULA is accepted;
	 * while true the update task is not started.
	 */
	static boolean firstRun = false;

	UpdateChecker updateTask;
	Handler handler = new UpdateCheckHandler(this);
	
	public static final String placeholderText = null;

	public static AlertDialog createEulaDialog(final Activity object) {
		final Context context = (Context) object;
		final Intent intent = createEulaIntent(object);
		if (intent != null) {
	        AlertDialog.Builder dialog = new AlertDialog.Builder(object);
	        dialog.setTitle(context.getString(R.string.app_name) 
			+ " " + context.getString(R.string.version_name));
	        dialog.setIcon(R.drawable.icon);
	        dialog.setCancelable(true);
	        dialog.setPositiveButton(R.string.button_confirm, new ConfirmClickListener(object));
	        dialog.setNegativeButton(R.string.button_decline, new DismissClickListener(object));
	        dialog.setOnCancelListener(new CancelListener(object));
	
			float density = DisplayUtil.getDensity(object);
	        int padding = Math.round(density * 10);
	        TextView message = new TextView(object);
	        message.setPadding(padding, padding, padding, padding);
	        message.setText(R.string.about_text);
	        message.setLinkTextColor(0xFF74A31E);
	        dialog.setView(message);
	        AlertDialog alert = dialog.create();
	        message.setOnClickListener(new DismissAndStartListener(object, intent));
			return alert;
		}
		return null;
	}
	
	  private void startUpdateTask() {
		  if (updateTask == null) {
			  // Don't start again while the handler still has a pending message.
			  if (!handler.hasMessages(1)) {
				  updateTask = UpdateChecker.createUpdater(this, handler); 
				  if (updateTask != null) {
					  updateTask.start();
				  }
			  }
		  }
	  }

	/**
	 * Handles the result of the EULA activity:
	 * <ul>
	 * <li>{@link Activity#RESULT_OK} The app version (and an id, if none is found)
	 * is stored in the preferences and the update task is started.
	 * <li>Any other result finishes the activity.
	 * </ul>
	 *
	 * @param	object	the activity that received the result
	 * @param	requestCode request code of initial request
	 * @param	result result code of EULA activity
	 */
	public static void handleActivityResult(final Activity object, final int requestCode, final int result) {
		if (result == Activity.RESULT_OK) {
			// Request code 100 is the EULA request; a result other than OK finishes the activity
			// only for that request.
			if (requestCode == 100) {
				Activity parent = object;
				MainApp app = ((MainApp) parent.getApplication());
				final Context context = app.getApplicationContext();
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();

				// A generated id is stored only when the device reports none.
				if (DisplayUtil.getDeviceId(context.getContentResolver()) == null) {
					editor.putString("pref_eid", String.valueOf(System.nanoTime()));
				}
				// Stays 0 if the package info cannot be read; onCreate then treats any later start
				// as a version change from 0.
				int version = 0;
				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
					version = pi.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					// do nothing
				}
				editor.putInt("pref_app_version", version);
				// commit() writes synchronously, so the next onCreate finds pref_app_version and
				// no longer treats the launch as a first run.
				editor.commit();

				firstRun = false;
				app.startUpdateTask();
			}
		} else if (requestCode == 100) {
			// Finish because the EULA was not accepted
			object.finish();
		}
	}
	  
	  /**
	   * Launch web browser to display the help page, with query parameters
	   * added by {@link UpdateChecker}.
	   * 
	   * @param context
	   */
	  public static void openHelpPage(Context context) {
			Uri.Builder url = new Uri.Builder();
			// With an empty path the builder's string is just the encoded query, which is appended
			// to the help address.
			url.path("");
			UpdateChecker.appendAppParams(url, context);
			UpdateChecker.appendUserParams(url, context);
			UpdateChecker.appendDeviceParams(url, context);			
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
		  	"http://www.photoapp.example/help/" + url.toString())));
	  }

	public static Intent createEulaIntent(Context context) {
		Intent intent = new Intent();
		// The string must match the EULA activity's class name.
		intent.setClassName(context.getApplicationContext(), "com.ixrerel.picsayfree.EULA");
		return intent;
	}
	  
//*********************************************************************
// Lifecycle
//*********************************************************************
			

	/**
	 * Initialize common elements across all activities.
	 */
	@Override
	public void onCreate() {
	  	super.onCreate();
		FrameManager.init();

		// Initialize app to default preference state
		// (new app install or clear all data settings)
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final boolean signatureSet = prefs.contains("pref_signature");
		final boolean subjectSet = prefs.contains("pref_subject");
		SharedPreferences.Editor editor = null;

		// Store signature/subject settings (the signature names the device model)
		// only when no prior settings exist
		if (!signatureSet || !subjectSet) {
			String signature;
			if (Build.MODEL != null && Build.MODEL.length() > 0) {
				signature = getResources().getString(R.string.app_signature_custom);
				if (signature != null) { 
					// MessageFormat fills placeholder {0} of the custom signature with the device
					// model.
					signature = MessageFormat.format(signature, Build.MODEL);
				}
			} else {
				signature = getString(R.string.app_signature);
			}
			// Empty strings replace missing resources so both keys exist afterwards.
			if (signature == null) {
				signature = "";
			}
			String subject = getString(R.string.app_subject);
			if (subject == null) {
				subject = "";
			}
			editor = prefs.edit();
			if (!signatureSet) editor.putString("pref_signature", signature);
			if (!subjectSet) editor.putString("pref_subject", subject);
		}

		// No stored version means a new install or cleared data.
		if (!prefs.contains("pref_app_version")) {
			firstRun = true;
		} else {
			int previous = prefs.getInt("pref_app_version", 0);
			// If anything here throws, the rest of the cleanup is skipped, but edits queued so far
			// are still committed below.
			try {
				PackageInfo pi = getPackageManager()
				.getPackageInfo(getPackageName(), 0);
				// Any change of version code, upgrade or downgrade, runs the cleanup below.
				if (pi.versionCode != previous) {
					// Clean up preferences / cache
					if (editor == null) {
						editor = prefs.edit();
					}
					editor.putInt("pref_app_version", pi.versionCode);
					editor.remove("pref_lastcheck");
					editor.remove("pref_checkWIFI");
					editor.remove("pref_checkMobile");
					
					// The cleanup steps depend on the previous version code: this one covers every
					// code up to 0x01030002, the next two cover disjoint ranges split at
					// 0x01020500.
					if (previous <= 0x01030002) {
						editor.remove("pref_update_lastModified");
						editor.remove("pref_update_ETag");
						editor.remove("pref_update_clicks");
						editor.remove("pref_count");
						File cache = getCacheDir();
						if (cache != null) {
							File directory = new File(cache, "updatecache");
							if (directory.exists() && directory.isDirectory()) {
								DisplayUtil.deleteDirectory(directory);
							}
						}
					}
					if (previous >= 0x01020500 && previous <= 0x01030002) {
						// Remove saved application settings
						editor.remove("pref_help");
						editor.remove("pref_resolution_maxWidth");
						editor.remove("pref_resolution_maxHeight");
						// remove bad value in bit 4
						int tip = prefs.getInt("pref_tip", 0);
						// Clears bit 4 only, e.g. 0x13 becomes 0x03; written back only if it
						// changed.
						int newtip = tip & ~0x10;
						if (tip != newtip) {
							editor.putInt("pref_tip", newtip);
						}
					} else if (previous < 0x01020500) {
						editor.remove("pref_props_reload");
						if (DisplayUtil.getDeviceId(getContentResolver()) == null) {
							editor.putString("pref_eid", String.valueOf(System.nanoTime()));
						}
						{
							File directory = getDir("props", MODE_PRIVATE);
							DisplayUtil.deleteDirectory(directory);
						}
						{
							File directory = getDir("sessions", MODE_PRIVATE);
							DisplayUtil.deleteDirectory(directory);
						}
						// clear old session data DB
						this.deleteDatabase("sessions.db");
						// clear the old "recent" directory
						{
							File directory = this.getDir("recent", MODE_PRIVATE);
							DisplayUtil.deleteDirectory(directory);
						}
					}
				}
			} catch (Exception e) {
				// do nothing
			}
		}
		// One commit covers both the default values and the migration edits.
		if (editor != null) {
			editor.commit();
		}
		// on first run the update task starts once the EULA is accepted
		if (!firstRun) {
			startUpdateTask();
		}
	}

}
