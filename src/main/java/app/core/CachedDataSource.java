/*
 * Wraps another DataSource and serves positional reads from fixed 256 KiB blocks held in a small
 * least-recently-used cache. readAt splits each request across blocks, fetches each missing block
 * through StreamUtils.readFully and copies the needed slice into the caller's buffer.
 */
package app.core;

import api.SubtitleDownload;
import app.io.StreamUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class CachedDataSource implements DataSource {
    private final DataSource source;
    private final int blockSize;
    private final int maxCacheEntries;
    private final LinkedHashMap cache;

    public CachedDataSource(SubtitleDownload source) {
        this.source = source;
        this.blockSize = 256 * 1024;
        this.maxCacheEntries = 10;
        // The true flag sets access order, so iteration starts at the least recently read block
        // and removing the first entry evicts that block.
        this.cache = new LinkedHashMap(16, 0.75f, true);
    }

    @Override
    public long getSize() {
        return source.getSize();
    }

    @Override
    public long getEnd() throws IOException {
        return source.getEnd();
    }

    @Override
    public synchronized int readAt(long relativePos, byte[] buffer, int off, int len) throws IOException {
        if (len <= 0 || relativePos < 0) return -1;
        int copied = 0;
        // -2 marks the end as not yet asked for, so it is fetched at most once per call and only
        // on a cache miss; a negative end from the source is treated as unknown and a full block
        // is requested.
        long end = -2;
        while (copied < len) {
            long abs = relativePos + copied;
            // Rounds down to a block boundary: with 262144-byte blocks, position 300000 maps to
            // the block at 262144 with offset 37856.
            long blockStart = (abs / blockSize) * blockSize;
            byte[] block = (byte[]) cache.get(blockStart);
            if (block == null) {
                if (end == -2) end = source.getEnd();
                if (end >= 0 && abs >= end) break;
                int toRead = blockSize;
                if (end >= 0) {
                    // Trims the last block to the known end: with end 400000, the block at 262144
                    // reads only 137856 bytes.
                    toRead = (int) Math.min(toRead, end - blockStart);
                }
                if (toRead <= 0) break;
                block = StreamUtils.readFully(source, blockStart, toRead);
                if (block.length == 0) break;
                cache.put(blockStart, block);
                if (cache.size() > maxCacheEntries) {
                    Iterator it = cache.entrySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            int blockOffset = (int) (abs - blockStart);
            if (blockOffset >= block.length) break;
            int toCopy = Math.min(len - copied, block.length - blockOffset);
            System.arraycopy(block, blockOffset, buffer, off + copied, toCopy);
            copied += toCopy;
        }
        // -1 reports that nothing could be copied, the same result as the early return for bad
        // arguments.
        return copied != 0 ? copied : -1;
    }
}
