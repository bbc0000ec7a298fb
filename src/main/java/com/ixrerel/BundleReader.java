package com.ixrerel;

import android.os.Bundle;

import java.io.DataInput;

/**
 * A class that reads a {@link Bundle} instance from a data stream.  Only types
 * supported by {@link BundleWriter} are supported.
 */
public final class BundleReader {
    DataInput input;

    /**
     * Initializes a new BundleReader instance.
     * @param input the DataInput from which to read
     */
    public BundleReader(DataInput input) {
        this.input = input;
    }

    /**
     * Reads the contents of a {@link Bundle} from the stream.
     * @param bundle the Bundle to fill with the data from the stream
     */
    public final void readBundle(Bundle bundle) {
        try {
            // The entry count written by BundleWriter; zero or a negative value reads no entries.
            int size = input.readInt();

            if (size > 0) {
                for (int i = size; i > 0; --i) {
                    // Each entry is a UTF key, an int type tag, then the value in the tag's
                    // encoding.
                    String key = input.readUTF();
                    int valueType = input.readInt();
                    // Tags must stay in step with BundleWriter; a tag not listed here consumes no
                    // value bytes.
                    switch (valueType) {
                        case 0:
                            bundle.putString(key, input.readUTF());
                            break;
                        case 1:
                            bundle.putInt(key, input.readInt());
                            break;
                        case 3:
                            Bundle subBundle = new Bundle();
                            // A nested bundle is read recursively from the same stream, count
                            // first.
                            this.readBundle(subBundle);
                            bundle.putBundle(key, subBundle);
                            break;
                        case 5:
                            bundle.putShort(key, input.readShort());
                            break;
                        case 6:
                            bundle.putLong(key, input.readLong());
                            break;
                        case 7:
                            bundle.putFloat(key, input.readFloat());
                            break;
                        case 8:
                            bundle.putDouble(key, input.readDouble());
                            break;
                        case 9:
                            bundle.putBoolean(key, input.readBoolean());
                            break;
                        // -1 marks a null value written as the tag alone; the key is not put.
                        case -1:
                            break;
                    }
                }
            }

        } catch (Throwable t) {
            // EOF and I/O errors propagate unwrapped; entries read before the failure remain in
            // the bundle.
            throw rethrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
