package com.ixrerel;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * An enhancement of {@link BufferedInputStream} that exposes the buffer value,
 * the number of bytes loaded into it, and the current position the buffer has
 * been read through.
 */
public final class BufferedInput extends BufferedInputStream {
    public BufferedInput(InputStream in) {
        // A 64 KB buffer, larger than the BufferedInputStream default, so more of the stream is
        // visible through getBuffer.
        super(in, 64 * 1024);
    }

    public BufferedInput(InputStream in, byte[] buffer) {
        // The size 1 only satisfies the superclass constructor; the caller's array replaces that
        // buffer right after.
        super(in, 1);
        this.buf = buffer;
    }

    /**
     * Gets the bytes loaded into this stream's buffer.
     * @return the underlying byte array
     */
    public final byte[] getBuffer() {
        synchronized (this) {
            return buf;
        }
    }

    /**
     * Gets the number of valid bytes contained within this stream's buffer.
     * @return the number of valid bytes in the buffer
     */
    public final int getCount() {
        synchronized (this) {
            return count;
        }
    }

    /**
     * Detaches the buffer from this stream and returns it, so the next stream can reuse the array.
     * The stream reads nothing more afterwards; the wrapped stream is left open.
     * @return the underlying byte array
     */
    public final byte[] releaseBuffer() {
        synchronized (this) {
            byte[] buffer = buf;
            buf = null;
            count = 0;
            pos = 0;
            return buffer;
        }
    }

    /**
     * Gets the position of the next byte to be read within this stream's
     * buffer.
     * @return the position of the next readable byte
     */
    public final int getPosition() {
        synchronized (this) {
            return pos;
        }
    }
}
