/*
 * Saves a bitmap to a file off the UI thread, as JPEG when quality is positive and otherwise as
 * PNG through PngWriter, then asks the media scanner for the file's content Uri and waits for it.
 * Any exception or a null Uri deletes the file. The outcome, an Intent carrying the Uri or null,
 * is posted to the editor's UI thread through FinishWithResultRunnable.
 */
package com.ixrerel.picsayfree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixrerel.MediaScanHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

final class BitmapSaveTask implements Runnable
{
	final SaveConfirmListener activity;
	final int quality;
	final File file;
	final Bitmap bitmap;
	
	BitmapSaveTask(SaveConfirmListener _activity, int _quality, File _file, Bitmap _bitmap)
	{
		activity = _activity;
		quality = _quality;
		file = _file;
		bitmap = _bitmap;
	}
	
	public final void run() {
		//
		// Write the image and scan it
		//
		Uri uri = null;
		{
			FileOutputStream outstr = null;
			Closeable closeable = null;
			try {
				if (quality > 0) {
					closeable = outstr = new FileOutputStream(file);
					// A false return is turned into an exception, so the catch leaves uri null and
					// the file gets deleted.
					if ( ! bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outstr))
						throw new IOException();
				} else {
					closeable = new RandomAccessFile(file, "rw");
					PngWriter.writePng(bitmap, null, 9, (RandomAccessFile)closeable);
				}
				// A failed close is ignored and the file is still scanned
				try { closeable.close(); } catch (IOException _e) { }
				// Cleared so the finally block closes only a stream that an exception left open.
				closeable = null;
				//
				// Tell the media scanner about the new file.
				// 
				MediaScanHelper helper = new MediaScanHelper(activity.editor.getApplicationContext(), file.getPath());
				uri = helper.scanAndWait();
				
			} catch (Exception e) {
				
			} finally {
				if (closeable != null)
					try { closeable.close(); } catch (IOException _e) { }
			}
		}
		
		//
		// Return the result
		//
		Intent resultIntent = null;
		if (uri == null)
			file.delete();
		else {
			resultIntent = new Intent();
			resultIntent.setData(uri);
		}
		activity.editor.runOnUiThread(new FinishWithResultRunnable(this, resultIntent));
	}
}
