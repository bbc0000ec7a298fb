/*
 * Buffers DataOutput primitives in big-endian order and passes them to the wrapped stream in
 * blocks. Normally a full buffer is written out and reused, but between beginLengthPrefix and
 * endLengthPrefix the buffer only grows, so a whole block stays in memory behind a four-byte slot
 * that endLengthPrefix fills with the block's size. flush does nothing while a block is open, and
 * IOExceptions from the wrapped stream escape unchecked through rethrow.
 */
package com.ixrerel;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * An efficient {@link FilterOutputStream} designed to support the
 * {@link DataOutput} interface, packaged with supplemental methods that
 * easily accommodate the writing of serializable blocks to a stream.
 */
public final class BufferedDataOutput extends FilterOutputStream implements
        DataOutput {
    /** Byte buffer */
    protected byte[] buffer;

    /** Position in buffer data */
    protected int count;

    /** Set when packing a length-prefixed block */
    protected boolean headerMode;

    public BufferedDataOutput(OutputStream output) {
        super(output);
        this.buffer = new byte[8 * 1024];
    }

    /**
     * Ensures that the specified number of bytes fit in the buffer, writing
     * out buffered data or growing the buffer as needed.
     *
     * @param bytesNeeded
     *            The number of bytes to accommodate during this transaction.
     */
    private void ensureCapacity(int bytesNeeded) {
        try {
            synchronized (this) {
                int newcount = bytesNeeded + count;
                // In block mode the buffer grows to exactly the needed size, keeping the prefix
                // slot and the block together; otherwise pending bytes go out, count resets to 0
                // and the array is replaced only when one request exceeds the whole buffer, so
                // count plus bytesNeeded then always fits.
                if (newcount > this.buffer.length)
                    if (this.headerMode) {
                        byte[] newbuf = new byte[newcount];
                        System.arraycopy(buffer, 0, newbuf, 0, count);
                        buffer = newbuf;
                    } else {
                        if (count > 0)
                            out.write(buffer, 0, count);

                        count = 0;
                        if (bytesNeeded > this.buffer.length)
                            this.buffer = new byte[bytesNeeded];
                    }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Prepares the buffer for the insertion of a length prefix. This requires
     * the buffer be flushed as necessary to ensure that the first 4 bytes are
     * available for writing.
     *
     * @see #endLengthPrefix()
     */
    public final void beginLengthPrefix() {
        try {
            synchronized (this) {
                // Pending bytes are written to the wrapped stream without flushing it; count then
                // starts at 4, so the prefix slot is indices 0 to 3 of an otherwise empty buffer.
                if (count > 0)
                    out.write(buffer, 0, count);

                count = 4;
                headerMode = true;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes the length prefix to the beginning of the buffer. If for some
     * reason {@link #beginLengthPrefix()} was not called, no action is
     * performed.
     *
     * @return The length of the block prefixed by this operation, or -1 if no
     *         block length was written.
     *
     * @see #beginLengthPrefix()
     */
    public final int endLengthPrefix() {
        synchronized (this) {
            if (!headerMode)
                return -1;

            headerMode = false;

            // Example: after beginLengthPrefix, writeInt and writeShort leave count at 10, so
            // blockSize is 6 and bytes 0 to 3 become 0, 0, 0, 6. The block stays buffered until a
            // later flush or a write that overflows the buffer.
            int blockSize = count - 4;

            buffer[0] = (byte) (blockSize >> 24);
            buffer[1] = (byte) (blockSize >> 16);
            buffer[2] = (byte) (blockSize >> 8);
            buffer[3] = (byte) blockSize;

            return blockSize;
        }
    }

    @Override
    public final void flush() {
        try {
            synchronized (this) {
                // While a block is open nothing is written, because its prefix is still unset.
                if (!headerMode) {
                    if (count > 0)
                        out.write(buffer, 0, count);

                    count = 0;
                    out.flush();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public final void write(int oneByte) {
        synchronized (this) {
            this.ensureCapacity(1);
            // ensureCapacity locks the same monitor again; Java monitors are reentrant, so the
            // nested lock does not block.
            this.buffer[count++] = (byte) oneByte;
        }
    }

    @Override
    public final void write(byte[] buffer, int offset, int count)
            throws IOException {
        synchronized (this) {
            if (buffer == null)
                throw new NullPointerException();

            // Example: with an array of length 10, offset 8 and count 3 fail because 8 is greater
            // than 10 minus 3.
            if (((offset < 0) || (offset > buffer.length - count))
                    || (count < 0))
                throw new ArrayIndexOutOfBoundsException();

            // Here buffer and count are the arguments and the fields are reached through this. In
            // block mode the whole chunk is appended after growing the buffer, so no part of the
            // block reaches the wrapped stream early.
            if (headerMode) {
                this.ensureCapacity(count);
                System.arraycopy(buffer, offset, this.buffer, this.count, count);
                this.count += count;
            } else {
                // An empty buffer and a chunk at least one buffer long skip the copy entirely.
                if ((this.count == 0) && (count >= this.buffer.length)) {
                    out.write(buffer, offset, count);
                } else {
                    // Otherwise the chunk fills the free space; a full buffer is written out and
                    // the rest either goes straight out, if at least a buffer long, or starts the
                    // next buffer. Example with 8192 bytes: count 8000 and a 500-byte chunk copy
                    // 192, write 8192, then copy 308, leaving count at 308.
                    int copied = this.buffer.length - this.count;
                    if (count < copied)
                        copied = count;

                    if (copied > 0) {
                        System.arraycopy(buffer, offset, this.buffer, this.count,
                                copied);
                        this.count += copied;
                    }
                    if (this.count == this.buffer.length) {
                        out.write(this.buffer, 0, this.buffer.length);
                        this.count = 0;
                        if (count > copied) {
                            offset += copied;
                            copied = count - copied;
                            if (copied >= this.buffer.length)
                                out.write(buffer, offset, copied);
                            else {
                                System.arraycopy(buffer, offset, this.buffer,
                                        this.count, copied);
                                this.count += copied;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void writeBoolean(boolean data) {
        int intData;
        if (data)
            intData = 1;
        else
            intData = 0;

        // Writes a single byte, 1 for true and 0 for false.
        this.write(intData);
    }

    @Override
    public final void writeByte(int oneByte) {
        this.write(oneByte);
    }

    @Override
    public final void writeBytes(String data) {
        int total = data.length();
        if (total == 0)
            return;

        this.ensureCapacity(total);

        for (int p = 0; p < total;) {
            // Only the low eight bits of each char are kept, so chars above 0xFF lose their high
            // byte.
            this.buffer[count++] = (byte) data.charAt(p++);
        }
    }

    @Override
    public final void writeChar(int val) {
        this.ensureCapacity(2);

        this.buffer[count++] = (byte) (val >> 8);
        this.buffer[count++] = (byte) val;
    }

    @Override
    public final void writeChars(String data) {
        int total = data.length();
        if (total == 0)
            return;

        this.ensureCapacity(total * 2);

        for (int index = 0; index < total; index++) {
            int val = data.charAt(index);
            this.buffer[count++] = (byte) (val >> 8);
            this.buffer[count++] = (byte) val;
        }
    }

    @Override
    public final void writeDouble(double data) {
        this.writeLong(Double.doubleToLongBits(data));
    }

    @Override
    public final void writeFloat(float data) {
        this.writeInt(Float.floatToIntBits(data));
    }

    @Override
    public final void writeInt(int val) {
        this.ensureCapacity(4);

        this.buffer[count++] = (byte) (val >> 24);
        this.buffer[count++] = (byte) (val >> 16);
        this.buffer[count++] = (byte) (val >> 8);
        this.buffer[count++] = (byte) val;
    }

    @Override
    public final void writeLong(long data) {
        this.ensureCapacity(8);

        this.writeInt((int) (data >> 32));
        this.writeInt((int) data);
    }

    @Override
    public final void writeShort(int val) {
        this.writeChar(val);
    }

    @Override
    public final void writeUTF(String data) throws UTFDataFormatException {
        int total = data.length();

        // 2730 chars at up to 3 bytes each plus the 2-byte prefix is 8192, the initial buffer
        // size; longer strings are measured first, and throw UTFDataFormatException only when
        // their encoded length exceeds 65535 bytes.
        if (total <= 2730) {
            this.ensureCapacity(2 + (total * 3));

            // With the worst case reserved, the loop indexes the buffer without checks; encoding
            // starts two bytes ahead because the length prefix is known only after the loop.
            int p = count + 2;

            byte[] buffer = this.buffer;

            for (int index = 0; index < total; index++) {
                int val = data.charAt(index);
                // Char 0 fails the first test and takes the two-byte form 0xC0 0x80, so no zero
                // byte appears in the output. Example: é (0xE9) becomes 0xC3 0xA9.
                if ((val > 0) && (val <= 0x7f))
                    buffer[p++] = (byte) val;
                else if (val <= 0x7ff) {
                    buffer[p++] = (byte) (0xc0 | (0x1f & (val >> 6)));
                    buffer[p++] = (byte) (0x80 | (0x3f & val));
                } else {
                    buffer[p++] = (byte) (0xe0 | (0xf & (val >> 12)));
                    buffer[p++] = (byte) (0x80 | (0x3f & (val >> 6)));
                    buffer[p++] = (byte) (0x80 | (0x3f & val));
                }
            }

            // Example: "aé" ends with p at count plus 5, so total is 3 and the prefix becomes 0x00
            // 0x03.
            total = (p - 2) - this.count;

            buffer[this.count++] = (byte) (total >> 8);
            buffer[this.count] = (byte) total;

            this.count = p;
            return;
        }

        {
            // A string of more than 65535 chars needs at least that many bytes, so it is rejected
            // without counting.
            if (total <= 65535) {
                int utfCount = 0;
                total = data.length();

                for (int index = 0; index < total; index++) {
                    char val = data.charAt(index);

                    if ((val > 0) && (val <= 0x7f)) {
                        utfCount++;
                    } else if (val <= 0x7ff) {
                        utfCount += 2;
                    } else {
                        utfCount += 3;
                    }
                }

                if (utfCount <= 65535) {
                    // The exact length is known here, so the prefix goes first and the encoding
                    // follows it, as in the short form above.
                    this.ensureCapacity(2 + utfCount);

                    byte[] buffer = this.buffer;

                    buffer[count++] = (byte) (utfCount >> 8);
                    buffer[count++] = (byte) utfCount;

                    for (int index = 0; index < total; index++) {
                        int val = data.charAt(index);
                        if ((val > 0) && (val <= 0x7f))
                            buffer[count++] = (byte) val;
                        else if (val <= 0x7ff) {
                            buffer[count++] = (byte) (0xc0 | (0x1f & (val >> 6)));
                            buffer[count++] = (byte) (0x80 | (0x3f & val));
                        } else {
                            buffer[count++] = (byte) (0xe0 | (0xf & (val >> 12)));
                            buffer[count++] = (byte) (0x80 | (0x3f & (val >> 6)));
                            buffer[count++] = (byte) (0x80 | (0x3f & val));
                        }
                    }
                    return;
                }
            }

            // Reached for strings over 65535 chars or over 65535 encoded bytes; nothing has been
            // written to the buffer at this point.
            throw new UTFDataFormatException();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable is thrown unchanged; callers
        // write throw rethrow(t) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
