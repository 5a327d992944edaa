/*
 * Parses the Matroska, MP4 and WebVTT samples kept under media/ in StandIn.sampleData() and
 * compares their tracks and cues as text. Each container test reads through a DataSource that
 * seeks in the file before every read. The Matroska test also shows that prefetch adds cues as the
 * requested time range grows.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.StandIn;

/** The container and subtitle parsers on the small sample files of the stand-in server. */
public class SubtitleParsersTest {

    private static DataSource file(String name) throws IOException {
        RandomAccessFile f = new RandomAccessFile(new File(StandIn.sampleData(), "media/" + name), "r");
        return new DataSource() {
            // The size is reported as -1 (unknown), and getEnd gives the file length instead.
            public long getSize() { return -1; }
            public long getEnd() throws IOException { return f.length(); }
            // Each read seeks first because calls may ask for any position. A read may return
            // fewer bytes than asked, or -1 at the end of the file.
            public int readAt(long pos, byte[] b, int off, int len) throws IOException { f.seek(pos); return f.read(b, off, len); }
        };
    }

    private static String cues(List<Cue> cues) {
        StringBuilder b = new StringBuilder();
        // Writes one "start-end text|" per cue so that a whole list compares as a single string.
        for (Cue c : cues) b.append(c.startMs).append('-').append(c.endMs).append(' ').append(c.text).append('|');
        return b.toString();
    }

    @Test
    public void matroskaTracksAndTheBlocksOfOneTrackUpToTheAskedTime() throws Exception {
        DataSource src = file("subs.mkv");
        MatroskaInfo t = MediaHelpers.parseMatroska(src);
        assertEquals(3, t.tracks.size());
        MatroskaTrack pt = (MatroskaTrack) t.tracks.get(2);
        assertEquals(17, pt.type);
        assertEquals("S_TEXT/UTF8", pt.codecId);
        assertEquals("por", pt.language);
        assertEquals("Português", pt.name);
        assertFalse(pt.encoded);
        MatroskaCueReader index = new MatroskaCueReader(src, t, pt);
        // Up to 2000 ms only the cue starting at 1000 is read. Asking up to 120000 then adds the
        // cue at 4000 to the one already held.
        index.prefetch(0, 2000);
        assertEquals("1000-3000 Olá mundo|", cues(index.getCues()));
        index.prefetch(0, 120000);
        assertEquals("1000-3000 Olá mundo|4000-6000 Segunda fala|", cues(index.getCues()));
    }

    @Test
    public void mp4TextTracksGiveTheirSamplesAsCuesAndSkipTheEmptyOnes() throws Exception {
        DataSource src = file("subs.mp4");
        List<Mp4Track> tracks = MediaHelpers.parseMp4Tracks(src);
        assertEquals(2, tracks.size());
        Mp4Track en = tracks.get(1);
        assertTrue(en.isSubtitle());
        assertEquals("eng", en.language);
        assertEquals("tx3g", en.codec);
        // readSubtitleSamples over samples 0 to 4 yields two cues, and the empty samples add none.
        assertEquals(4, en.samples.size());
        ArrayList<Cue> out = new ArrayList<>();
        MediaHelpers.readSubtitleSamples(src, en, 0, 4, out);
        assertEquals("1000-3000 Hello there|4000-6000 Second line|", cues(out));
    }

    @Test
    public void webVttCuesWithTheirTimestampMapShortTimesAndNoTags() {
        WebVttDocument r = MediaHelpers.parseWebVtt("WEBVTT\nX-TIMESTAMP-MAP=LOCAL:00:00:01.500,MPEGTS:900000\n\n"
                + "NOTE a comment\n\n1\n00:00:01.000 --> 00:00:03.500 align:middle\n<b>Olá</b>\nmundo\n\n"
                + "01:04.250 --> 01:06.000\nDois\n\n00:00:09.000 --> 00:00:10.000\n\n");
        // LOCAL 00:00:01.500 gives 1500 ms. MPEGTS 900000 counts 90 kHz ticks, so 900000 / 90
        // gives 10000 ms.
        assertEquals(1500, r.localMs);
        assertEquals(10000, r.mpegTsMs);
        // The NOTE block, the cue number and the "align:middle" setting are dropped, and the <b>
        // tags are stripped. The two text lines stay joined by a newline, the short form 01:04.250
        // reads as 64250 ms, and the cue with no text gives nothing.
        assertEquals("1000-3500 Olá\nmundo|64250-66000 Dois|", cues(r.cues));
        // Without a timestamp map, mpegTsMs is -1.
        assertEquals(-1, MediaHelpers.parseWebVtt("WEBVTT\n").mpegTsMs);
    }
}
