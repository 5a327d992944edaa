/*
 * Random-access byte source with a size, an end position and positional reads.
 */
package app.core;

import java.io.IOException;

public interface DataSource {
    long getSize();
    long getEnd() throws IOException;
    int readAt(long relativePos, byte[] buffer, int off, int len) throws IOException;
}
