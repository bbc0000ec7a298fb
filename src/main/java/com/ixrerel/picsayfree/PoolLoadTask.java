/*
 * Background loader that drains an ImagePool. Each image path is split into a raw resource
 * archive, named by the parent folder, and an entry, named by the file name. The archive is
 * scanned as a zip, and the matching entry is decoded into the image's picture or bitmap. Every
 * image taken, loaded or not, then goes to owner.evict and, unless the task was cancelled, is
 * posted to the pool's handler. The BitmapFactory options are the only state kept from one image
 * to the next.
 */
package com.ixrerel.picsayfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;

import com.ixrerel.BackgroundTask;
import com.ixrerel.DisplayUtil;
import com.ixrerel.picture.PictureDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Loads the pending images of an {@link ImagePool} from zipped raw resources,
 * either as a picture or as a bitmap.
 */
final class PoolLoadTask extends BackgroundTask {

    /**
     * Created on the first bitmap entry and reused for every later one. All fields are reset
     * before each decode, so values from a previous image never carry over.
     */
    BitmapFactory.Options decodeOptions;
    /**
     * The pool hands out images through takeCurrent and supplies the context, package name and
     * handler used below.
     */
    final ImagePool owner;

    PoolLoadTask(ImagePool owner) {
        this.owner = owner;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Declared outside the loop. It is reassigned for each archive and closed in that
        // archive's finally block.
        ZipInputStream inputStream = null;
        String zipName;
        String imageName;
        // Load all the pending images of the pool
        PooledImage image;
        // Runs until the pool has no current image or the task is cancelled. Cancellation is also
        // checked between zip entries and just before a bitmap decode.
        while (!isCancelled() && (image = owner.takeCurrent()) != null) {
            // The parent folder names the archive, the file name the entry
            File f = new File(image.name);
            // The parent folder names the raw archive. A path with no folder gives null, so the
            // image gets no content but is still returned to the pool.
            zipName = f.getParent();
            // Stays null when no archive is found, and then the whole zip scan is skipped for this
            // image.
            InputStream in = null;
            // Load image only if we have an archive name
            if (zipName != null) {
                // Look up the archive among the raw resources
                Resources resources = owner.context.getResources();
                // getIdentifier returns 0 when no raw resource has that name. That case is treated
                // like a missing folder.
                int resId = resources.getIdentifier(zipName,
                        "raw", owner.packageName);
                if (resId != 0) {
                    in = resources.openRawResource(resId);
                }
            }
            // Read the entry with the matching name (case insensitive)
            if (in != null) {
                // For a name such as "sand/sun.prp" the archive is "sand" and the entry is
                // "sun.prp". An entry stored as "SUN.PRP" also matches, because case is ignored.
                imageName = f.getName();
                try {
                    // Reading entries from this stream reads through the raw resource stream
                    // beneath it.
                    inputStream = new ZipInputStream(in);
                    // Loop through all the entries
                    ZipEntry entry;
                    // Entries are scanned in archive order. The first non-directory entry whose
                    // name matches wins, and the scan stops there.
                    while (!isCancelled() && (entry = inputStream.getNextEntry()) != null) {
                        // Directory entries are skipped even when their name matches.
                        if (!entry.isDirectory() && imageName.equalsIgnoreCase(entry.getName())) {
                            // The stream is positioned at that entry
                            BufferedInputStream bis = null;
                            // Any decode failure is swallowed. The flag set before the decode
                            // stays, but the content field is left unset.
                            try {
                                // Only the bitmap branch reads this buffer; the picture decoder
                                // reads the zip stream directly. Closing the buffer in the finally
                                // block also closes the zip stream, so the scan cannot continue
                                // after a match.
                                bis = new BufferedInputStream(inputStream, 4096);
                                // The extension picks the decoder: "prp" marks a picture with flag
                                // 2, anything else a bitmap with flag 1.
                                if ("prp".equalsIgnoreCase(DisplayUtil.getExtension(imageName))) {
                                    // Picture entry
                                    image.contentFlags |= 2;
                                    // The image's existing colorMatrix is passed to the picture
                                    // decoder. For bitmaps it is cleared instead.
                                    image.picture = new PictureDecoder().decodePicture(inputStream, image.colorMatrix);
                                }
                                else {
                                    // Bitmap entry
                                    image.colorMatrix = null;
                                    // Flags are OR-ed in, so an image that is loaded again keeps
                                    // any flag set earlier.
                                    image.contentFlags |= 1;
                                    // Get the decoder options or create ones
                                    if (decodeOptions == null) {
                                        decodeOptions = new BitmapFactory.Options();
                                    }
                                    // Set the options
                                    decodeOptions.inJustDecodeBounds = false;
                                    // Full size, no dithering and 32-bit ARGB, so the bitmap is
                                    // decoded as stored.
                                    decodeOptions.inSampleSize = 1;
                                    decodeOptions.mCancel = false;
                                    decodeOptions.inDither = false;
                                    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    // Check again if we didn't get cancelled
                                    if (!isCancelled()) {
                                        // decodeStream returns null when the data cannot be
                                        // decoded. The bitmap then stays null while flag 1 remains
                                        // set.
                                        image.bitmap = BitmapFactory.decodeStream(bis, null, decodeOptions);
                                    }
                                }
                            } catch (Exception ignore) {
                                // Leave the image without content
                            } finally {
                                if (bis != null) {
                                    try {
                                        bis.close();
                                    }
                                    catch (IOException ignore) {
                                        // Ignore
                                    }
                                }
                            }
                            // No need to continue anymore
                            break;
                        }
                        // Close the current entry and find the next one.
                        inputStream.closeEntry();
                    }
                }
                catch (IOException ignore) {
                }
                finally {
                    // Closing the zip stream also closes the raw resource stream it wraps.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException ignore) {
                            // Ignore
                        }
                    }
                }
            }
            // Drop the pooled entries this image outdates
            owner.evict(image);
            // Notify
            if (!isCancelled() && owner.handler != null) {
                // The image is reported even when nothing was loaded. Sending it at the front of
                // the queue lets it go ahead of messages already queued.
                Message msg = owner.handler.obtainMessage(57843, image);
                // The message carries the PooledImage as its obj, whether or not content was
                // loaded into it.
                if (msg != null) {
                    owner.handler.sendMessageAtFrontOfQueue(msg);
                }
            }
        }
        // The task yields no result; images are delivered through the handler.
        return null;
    }

}
