package com.ixrerel.picsayfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixrerel.ExposedByteStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;

/**
 * Writes the bitmap, or only the srcRect part of it, as an 8-bit RGB PNG. An IOException is
 * rethrown unchecked, so callers see it without declaring it.
 */
public final class PngWriter {
	private static final byte PNG_SIGNATURE[] = {
		(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10
	};
	public static void writePng(Bitmap src, Rect srcRect, int compression, RandomAccessFile dst) {
		try {
			int w = src.getWidth();
			int h = src.getHeight();
			final boolean hasSrcRect = (srcRect != null);
			// With a source rect, rows are drawn through a small offscreen
			// bitmap instead of being read directly.
			Bitmap drawing = null;
			Canvas gfx = null;
			Rect internal = null;
			if (hasSrcRect) {
				internal = new Rect(0, 0, w, h);
				w = srcRect.width();
				h = srcRect.height();
			}
			byte[] buffer = new byte[4096];
			Checksum crc = new CRC32();

			dst.write(PNG_SIGNATURE);

			// IHDR header
			//
			ExposedByteStream ebs = new ExposedByteStream(buffer);
			DataOutputStream os = new DataOutputStream(ebs);

			os.writeInt(0x49484452);  // 'IHDR' marker
			os.writeInt(w);
			os.writeInt(h);
			// Alpha is not written.
			os.writeByte(8);  // 8bpc
			os.writeByte(2);  // RGB
			os.writeByte(0);
			os.writeByte(0);
			os.writeByte(0);
			os.flush();

			int size = os.size();
			// The buffer holds the 4-byte 'IHDR' type plus 13 data bytes, 17 in all. The length
			// field counts only the data, so 4 is subtracted, giving 13.
			dst.writeInt(size - 4);
			dst.write(buffer, 0, size);
			// The chunk CRC covers the type and the data but not the length field.
			crc.update(buffer, 0, size);
			dst.writeInt((int)crc.getValue());

			// The IDAT length is not known yet; write a placeholder and patch
			// it once the compressed data has been written.
			long pos = dst.getFilePointer();
			dst.writeInt(0);
			// IDAT gets its own CRC over 'IDAT' plus every compressed byte, so the header's CRC
			// must be cleared first.
			crc.reset();

			//
			// Now for data
			//

			buffer[0] = 'I';
			buffer[1] = 'D';
			buffer[2] = 'A';
			buffer[3] = 'T';
			dst.write(buffer, 0, 4);
			crc.update(buffer, 0, 4);

			int pixels[];
			Paint paint = FrameManager.bitmapPaint;

			if (hasSrcRect) {
				gfx = new Canvas(drawing = Bitmap.createBitmap(w, 4, Bitmap.Config.ARGB_8888));
				pixels = new int[4 * w];
			} else {
				pixels = new int[4 * w];
			}

			// Process the image four scanlines at a time.

			Deflater df = new Deflater(compression);
			// Each scanline is one filter byte plus 3 bytes per pixel. For w = 100 that is 301
			// bytes per row, or 1204 for four rows.
			byte[] scans = new byte[(1 + 3 * w) * 4];

			scans[0] = 0;
			scans[w] = 0;
			scans[w * 2] = 0;
			scans[w * 3] = 0;
			// No filtering is used.

			for (int y = 0; y < h;) {
				// The last group may hold fewer than four rows. For h = 10 the groups are 4, 4 and
				// 2.
				int chunk = h - y;
				if (chunk > 4)
					chunk = 4;
				if (hasSrcRect) {
					srcRect.top  = -y;
					srcRect.bottom = h-y;
					gfx.drawBitmap(src, internal, srcRect, paint);
					drawing.getPixels(pixels, 0, w, 0, 0, w, chunk);
				} else {
					src.getPixels(pixels, 0, w, 0, y, w, chunk);
				}
				y += chunk;
				for (int i = 0, z = 0, lines = 0; lines < chunk; lines++) {
					z++;  // Skip the filter byte that's already set
					for (int x = 0; x < w; x++) {
						final int curp = pixels[i++];
						scans[z++] = (byte)(curp >> 16);
						scans[z++] = (byte)(curp >>  8);
						scans[z++] = (byte)curp;
						// Discard alpha.
					}
				}
				df.setInput(scans, 0, chunk*(1+3*w));

				// Deflate until all input is consumed, so the scans array can be refilled on the
				// next pass.
				do {
					int len = df.deflate(buffer);
					dst.write(buffer, 0, len);
					crc.update(buffer, 0, len);
				} while (!df.needsInput());
			}

			// finish() flushes whatever the deflater still holds. Only the bytes written after
			// this complete the zlib stream.
			df.finish();
			while (!df.finished()) {
				if (df.needsInput())
					df.setInput(buffer, 0, 0);
				int len = df.deflate(buffer);
				dst.write(buffer, 0, len);
				crc.update(buffer, 0, len);
			}
			df.end();
			dst.writeInt((int)crc.getValue());

			//
			// Patch in the IDAT length.
			//

			long end = dst.getFilePointer();
			dst.seek(pos);
			dst.writeInt((int)(end - pos)-4-4-4);  // minus length, chunk type and CRC
			dst.seek(end);

			// IEND has zero length, so its CRC covers only the four type bytes.
			dst.writeInt(0);
			crc.reset();
			buffer[0] = 'I';
			buffer[1] = 'E';
			buffer[2] = 'N';
			buffer[3] = 'D';
			dst.write(buffer, 0, 4);
			crc.update(buffer, 0, 4);
			dst.writeInt((int)crc.getValue());
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
};
