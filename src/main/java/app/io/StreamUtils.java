package app.io;

import app.core.DataSource;

import java.io.IOException;

public abstract class StreamUtils {
    // Reads up to length bytes at position; returns a shorter array if the source ends early.
    public static byte[] readFully(DataSource source, long position, int length) throws IOException {
        byte[] buffer = new byte[length];
        int total = 0;
        while (total < length) {
            int read = source.readAt(position + total, buffer, total, length - total);
            // A negative count marks the end of data; the bytes read so far are kept.
            if (read < 0) {
                break;
            }
            total += read;
        }
        if (total >= length) {
            // A full read returns the buffer itself with no copy; length 0 returns an empty array
            // without reading.
            return buffer;
        }
        byte[] truncated = new byte[total];
        System.arraycopy(buffer, 0, truncated, 0, total);
        return truncated;
    }
}
