package app.core;

import app.io.StreamUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the blocks of one Matroska subtitle track, cluster after cluster, as far as the times
 * asked for by prefetch, and keeps them as cues sorted by start time. It also holds the EBML
 * element reader that MediaHelpers.parseMatroska uses.
 */
public final class MatroskaCueReader {
    static final long CLUSTER = 0x1F43B675L;
    private final DataSource src;
    private final MatroskaInfo info;
    private final MatroskaTrack track;
    private final ArrayList<Cue> cues = new ArrayList<>();
    private long nextCluster;

    public MatroskaCueReader(DataSource src, MatroskaInfo t, MatroskaTrack track) {
        this.src = src;
        this.info = t;
        this.track = track;
        this.nextCluster = t.firstCluster;
    }

    /** {id, data size (-1 = unknown), data start}, or null at the end of the data. */
    static long[] element(DataSource src, long pos) throws IOException {
        byte[] b = StreamUtils.readFully(src, pos, 12);
        if (b.length < 2) return null;
        int idLen = vintLength(b[0]);
        if (idLen > 4 || idLen >= b.length) return null;
        long id = 0;
        for (int i = 0; i < idLen; i++) id = (id << 8) | (b[i] & 0xff);
        int sizeLen = vintLength(b[idLen]);
        if (sizeLen > 8 || idLen + sizeLen > b.length) return null;
        long size = b[idLen] & (0xff >> sizeLen);
        boolean unknown = size == (0xff >> sizeLen);
        for (int i = 1; i < sizeLen; i++) {
            size = (size << 8) | (b[idLen + i] & 0xff);
            unknown &= (b[idLen + i] & 0xff) == 0xff;
        }
        return new long[]{id, unknown ? -1 : size, pos + idLen + sizeLen};
    }

    static int vintLength(byte first) {
        int v = first & 0xff;
        for (int n = 1; n <= 8; n++) if ((v & (0x100 >> n)) != 0) return n;
        return 9;
    }

    static long readUnsigned(DataSource src, long pos, long size) throws IOException {
        byte[] b = StreamUtils.readFully(src, pos, (int) Math.min(size, 8));
        long v = 0;
        for (byte x : b) v = (v << 8) | (x & 0xff);
        return v;
    }

    static String readString(DataSource src, long pos, long size) throws IOException {
        byte[] b = StreamUtils.readFully(src, pos, (int) Math.min(size, 1 << 20));
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * Reads the clusters that start at or before toMs and have not been read yet. A cluster that
     * is not all there yet (a download still going on) is read again on the next call.
     */
    public synchronized void prefetch(long fromMs, long toMs) throws IOException {
        double scale = info.timecodeScale / 1000000.0;
        while (nextCluster >= 0 && nextCluster < info.segmentEnd) {
            long[] c = element(src, nextCluster);
            if (c == null) return;
            if (c[0] != CLUSTER) { nextCluster = -1; return; }
            long end = c[1] < 0 ? info.segmentEnd : c[2] + c[1];
            long clusterTime = 0, pos = c[2];
            while (pos < end) {
                long[] e = element(src, pos);
                if (e == null) return;
                if (e[0] == CLUSTER || (c[1] < 0 && e[0] > 0xFFFFFFL)) { end = pos; break; }
                if (e[0] == 0xE7) {
                    clusterTime = readUnsigned(src, e[2], e[1]);
                    if (clusterTime * scale > toMs) return;
                } else if (e[0] == 0xA3) {
                    readBlock(e[2], e[1], -1, clusterTime, scale);
                } else if (e[0] == 0xA0) {
                    readGroup(e[2], e[2] + e[1], clusterTime, scale);
                }
                if (e[1] < 0) break;
                pos = e[2] + e[1];
            }
            nextCluster = end;
        }
    }

    private void readGroup(long pos, long end, long clusterTime, double scale) throws IOException {
        long blockPos = -1, blockSize = 0, duration = -1;
        while (pos < end) {
            long[] e = element(src, pos);
            if (e == null || e[1] < 0) break;
            if (e[0] == 0xA1) { blockPos = e[2]; blockSize = e[1]; }
            else if (e[0] == 0x9B) duration = readUnsigned(src, e[2], e[1]);
            pos = e[2] + e[1];
        }
        if (blockPos >= 0) readBlock(blockPos, blockSize, duration, clusterTime, scale);
    }

    /** A block: track number (vint), 16-bit relative time, flags, then the payload (no lacing). */
    private void readBlock(long pos, long size, long duration, long clusterTime, double scale) throws IOException {
        byte[] h = StreamUtils.readFully(src, pos, 12);
        if (h.length < 4) return;
        int n = vintLength(h[0]);
        if (n > 8 || n + 3 > h.length) return;
        long number = h[0] & (0xff >> n);
        for (int i = 1; i < n; i++) number = (number << 8) | (h[i] & 0xff);
        if (number != track.number || (h[n + 2] & 0x06) != 0) return;
        short rel = (short) (((h[n] & 0xff) << 8) | (h[n + 1] & 0xff));
        long start = Math.round((clusterTime + rel) * scale);
        long end = duration >= 0 ? start + Math.round(duration * scale) : start + 3000;
        byte[] payload = StreamUtils.readFully(src, pos + n + 3, (int) Math.max(0, size - n - 3));
        String text = cueText(track.codecId, new String(payload, StandardCharsets.UTF_8));
        if (text.isEmpty()) return;
        int at = cues.size();
        while (at > 0 && cues.get(at - 1).startMs > start) at--;
        if (at > 0 && cues.get(at - 1).startMs == start && cues.get(at - 1).text.equals(text)) return;
        cues.add(at, new Cue(start, end, text));
    }

    /** The shown text: ASS/SSA keeps the field after the eighth comma; tags are dropped. */
    static String cueText(String codec, String s) {
        if (codec != null && (codec.toUpperCase().contains("ASS") || codec.toUpperCase().contains("SSA"))) {
            int i = 0;
            for (int k = 0; k < 8 && i >= 0; k++) i = s.indexOf(',', i) < 0 ? -1 : s.indexOf(',', i) + 1;
            if (i > 0) s = s.substring(i);
            s = s.replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n");
        }
        return s.replaceAll("<[^>]*>", "").replace("\r", "").trim();
    }

    public synchronized ArrayList<Cue> getCues() {
        return new ArrayList<>(cues);
    }
}
