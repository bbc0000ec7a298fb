package com.ixrerel;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;

/**
 * Requests a MediaScanner scan of a single file and can wait for the
 * result; providing a simple synchronous means of scanning a file.
 */
public final class MediaScanHelper implements MediaScannerConnectionClient,
        Runnable {
    private String path;
    MediaScannerConnection connection;
    private String mimeType;
    private Uri scannedUri;

    /**
     * Creates a new scan helper for the specified scan path.
     *
     * @param context
     *            An Android context
     * @param path
     *            The path to file to scan
     */
    public MediaScanHelper(Context context, String path) {
        this.path = path;
        // A null mime type lets the scanner infer the type from the file extension.
        this.mimeType = null;
        this.scannedUri = null;
        this.connection = new MediaScannerConnection(context, this);
    }

    /**
     * Publishes the result of the scan and notifies a waiting thread.
     *
     * @param uri
     *            The uri of the scanned file, or null on failure
     */
    private void publishResult(Uri uri) {
        synchronized (this) {
            this.scannedUri = uri;
            // Wakes scanAndWait; notify requires holding this lock.
            this.notify();
        }
    }

    /**
     * Connects to the media scanner and waits up to five seconds for the scan
     * of the file specified in the constructor to complete.
     *
     * @return The result of the media scan or null on failure.
     */
    public final Uri scanAndWait() {
        synchronized (this) {
            try {
                // Connect is called while holding the lock; publishResult can take it only once
                // wait releases it.
                this.connection.connect();
                // Waits at most 5000 ms; on timeout or interruption the result stays null if the
                // scan has not completed.
                this.wait(5000);
            } catch (Exception e) {
            }

            return this.scannedUri;
        }
    }

    /** Automatically called when the media scanner connects */
    @Override
    public final void onMediaScannerConnected() {
        // Starts the scan once connected; the result arrives in onScanCompleted.
        connection.scanFile(this.path, this.mimeType);
    }

    /**
     * Automatically called when the media scanner completes the scan of the
     * media
     *
     * @param path
     *            The file path of the scanned file
     * @param uri
     *            The uri of the result or null on failure
     */
    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Disconnects before publishing, so the connection is released whether or not anyone is
        // waiting.
        connection.disconnect();
        this.publishResult(uri);
    }

    /** Used to process the connect operation on a worker thread */
    @Override
    public final void run() {
        // Connects without waiting; the outcome is then seen only through the callbacks.
        connection.connect();
    }
}
