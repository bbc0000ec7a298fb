package com.ixrerel;

import android.os.Bundle;

import java.io.DataOutput;

/**
 * A class that writes the contents of a {@link Bundle} to a {@link DataOutput}.
 * Only values of types that are supported by both this and
 * {@link BundleReader} are written (namely, String, Integer, Bundle, Short,
 * Long, Float, Double and Boolean).
 */
public final class BundleWriter {
    DataOutput output;

    /**
     * Initializes a new BundleWriter instance.
     * @param output the DataOutput to which to write the bundle
     */
    public BundleWriter(DataOutput output) {
        this.output = output;
    }

    /**
     * Writes the contents of a {@link Bundle} to the stream.
     * @param bundle the Bundle from which to write
     */
    public final void writeBundle(Bundle bundle) {
        try {
            Object value;
            int size = bundle.size();
            // The count goes first so the reader knows how many entries follow.
            output.writeInt(size);

            if (size > 0) {
                for (String key : bundle.keySet()) {
                    // The key precedes its type tag, the order BundleReader expects.
                    output.writeUTF(key);
                    value = bundle.get(key);

                    // A null value gets only the -1 tag, with no value bytes.
                    if (value == null) {
                        output.writeInt(-1);
                    } else if (value instanceof String) {
                        output.writeInt(0);
                        output.writeUTF((String)value);
                    } else if (value instanceof Integer) {
                        output.writeInt(1);
                        output.writeInt((Integer)value);
                    } else if (value instanceof Bundle) {
                        // Tag values must match BundleReader; 2 and 4 are not used.
                        output.writeInt(3);
                        // A nested bundle is written inline with its own count; a bundle that
                        // contains itself would recurse without end.
                        this.writeBundle((Bundle)value);
                    } else if (value instanceof Short) {
                        output.writeInt(5);
                        output.writeShort((Short)value);
                    } else if (value instanceof Long) {
                        output.writeInt(6);
                        output.writeLong((Long)value);
                    } else if (value instanceof Float) {
                        output.writeInt(7);
                        output.writeFloat((Float)value);
                    } else if (value instanceof Double) {
                        output.writeInt(8);
                        output.writeDouble((Double)value);
                    } else if (value instanceof Boolean) {
                        output.writeInt(9);
                        output.writeBoolean((Boolean)value);
                    } else {
                        // Other types get the null tag, which BundleReader skips, so the entry
                        // count stays right.
                        output.writeInt(-1);
                    }
                }
            }
        } catch (Throwable t) {
            // I/O errors from the DataOutput propagate unwrapped; bytes already written stay
            // written.
            throw rethrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
