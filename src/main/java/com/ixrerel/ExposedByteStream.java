package com.ixrerel;

import java.io.ByteArrayOutputStream;

/**
 * An enhancement of {@link ByteArrayOutputStream} that exposes the buffer
 * value.  The resulting buffer is accessed without duplicating the data.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {
    public ExposedByteStream() {
        super(64);
    }

    public ExposedByteStream(byte[] buffer) {
        this.buf = buffer;
    }

    /**
     * Returns the live buffer, not a copy; only the first size() bytes hold written data.
     */
    @Override
    public final byte[] toByteArray() { synchronized (this) { return buf; } }
}
