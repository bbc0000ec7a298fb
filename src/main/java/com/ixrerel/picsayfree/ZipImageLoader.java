/*
 * Decodes the images in one or more zip streams on its own thread. The results go into host arrays
 * of up to 32 names and bitmaps, which all streams share. An entry ending in .prp is decoded by
 * PictureDecoder at the host's thumbnail size, and any other entry by BitmapFactory as ARGB_8888;
 * entries that fail to decode are skipped. The host's pendingCount tracks how many slots are
 * filled, and a handler message 1 carrying that count is sent for every eighth image and after
 * each stream. When a stream ends, a non-null nextStream, with its prefix and filter list, becomes
 * current.
 */
package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import com.ixrerel.BufferedInput;
import com.ixrerel.DisplayUtil;
import com.ixrerel.picture.PictureDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipImageLoader extends Thread {
	
	ZipImageLoader(SampleChooserScreen owner, InputStream input, String namePrefix) {
		this.host = owner;
		this.stream = input;
		this.namePrefix = namePrefix;
		this.filterNames = null;
	}

	@Override
	public final void run() {
		
		int count = 0;
		String[] names = null;
		Bitmap[] thumbnails = null;
		
		while (stream != null) {
			ZipInputStream zis = null;
			try {
				zis = new ZipInputStream(stream);
				
				int filterIndex = 0;

				// One 4096-byte buffer is lent to each BufferedInput and taken back through
				// releaseBuffer, so it is reused across entries.
				byte[] buffer = new byte[4096];
				
				// skipped and finished entries are closed before the next one is read
				for (; !isInterrupted(); zis.closeEntry()) {
					ZipEntry entry;
					if ((entry = zis.getNextEntry()) == null) break;
					if (entry.isDirectory()) continue;

					String entryName = entry.getName();
					// With a filter list, entries must match its names in order, ignoring case. A
					// non-matching entry is skipped without advancing, and every entry after the
					// last name is skipped.
					if (filterNames != null) {
						if (filterIndex >= filterNames.length) continue;
						if (!filterNames[filterIndex].equalsIgnoreCase(entryName)) continue;
					}
					++filterIndex;
					
					BufferedInput bs = null;
					
					Bitmap bitmap = null;
					// A decode exception leaves bitmap null, so the entry is skipped; other
					// throwables are logged as a memory shortage.
					try {
						bs = new BufferedInput(zis, buffer);
						if ("prp".equalsIgnoreCase(DisplayUtil.getExtension(entryName))) {
							bitmap = new PictureDecoder().decodeBitmap(bs, host.thumbSize);
						} else {
							Options options = new Options();
							options.inDither = false;
							options.inPreferredConfig = Config.ARGB_8888;
							bitmap = BitmapFactory.decodeStream(bs, null, options);
						}
					} catch (Exception e) {
					} catch (Throwable e) {
						Log.e("PicSay", "Not Enough Memory");
					} finally {
						if (bs != null) {
							buffer = bs.releaseBuffer();
						}
					}

					if (bitmap == null) continue;
					
					if (isInterrupted()) continue;
					// The arrays are created and handed to the host on the first decoded image.
					// Once all 32 slots are full, the next decoded image ends the current stream.
					if (names == null) {
						names = new String[32];
						thumbnails = new Bitmap[32];
						host.names = names;
						host.thumbnails = thumbnails;
					} else if (count >= names.length) break;
					names[count] = namePrefix + entryName;
					thumbnails[count] = bitmap;
					++count;
					host.pendingCount = count;
					// Multiples of 8 trigger a progress message; the message after the loop covers
					// any remainder.
					if ((count & 7) == 0) {
						host.handler.sendMessageDelayed(host.handler.obtainMessage(1, count, 0), 0);
					}
				}

				host.handler.sendMessage(host.handler.obtainMessage(1, count, 0));

			} catch (IOException e) {
				host.handler.sendMessage(host.handler.obtainMessage(1, count, 0));
			} finally {
				if (zis != null) {
					try {
						zis.close();
					} catch (IOException ioe) {}
				}
				stream = null;
			}
	
			if (nextStream != null) {
				stream = nextStream;
				nextStream = null;
				namePrefix = nextPrefix;
				nextPrefix = null;
				filterNames = nextFilterNames;
				nextFilterNames = null;
			}
		}
	}

	InputStream stream;
	InputStream nextStream;
	String namePrefix;
	String nextPrefix;
	String[] filterNames;
	String[] nextFilterNames;
	final SampleChooserScreen host;
}
