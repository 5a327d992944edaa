// Stand-in for the libVLC renderer (org.videolan.libvlc.MediaPlayer). It decodes and draws
// nothing: play() opens the media URL in a background thread and reads from it, and the events
// the app listens to follow what that reading finds: Opening, then EncounteredError when the URL
// can't be read, else Buffering 100, Playing and Vout, TimeChanged as a wall clock runs, and
// EndReached when the stream ends. The body is consumed at the pace its X-Content-Duration header
// (seconds) gives, else at a nominal BYTES_PER_SECOND, so a file's length is that duration or its
// size at that rate (an HLS playlist's: the sum of its #EXTINF durations, and one without
// #EXT-X-ENDLIST is live and never ends). Track lists are empty.
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MediaPlayer {
    static final long BYTES_PER_SECOND = 128 * 1024;

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int Vout = 274;
        public static final int ESAdded = 276;
        public static final int ESDeleted = 277;

        public final int type;
        private final long arg1;
        private final float argf1;

        Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public float getBuffering() {
            return argf1;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private volatile EventListener listener;
    private volatile IMedia media;
    private volatile Session session;
    private volatile long time;
    private volatile long length;
    private volatile int audioTrack = -1;
    private volatile int spuTrack = -1;
    private final Vout vout = new Vout();

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(IMedia media) {
        cancel();
        this.media = media;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        Session s = session;
        if (s != null) {
            if (!s.playing && s.started) {
                s.playing = true;
                s.fire(Event.Playing, 0, 0);
            }
            return;
        }
        if (!(media instanceof Media)) return;
        time = 0;
        length = 0;
        s = new Session(((Media) media).uri.toString());
        session = s;
        s.start();
    }

    public void pause() {
        Session s = session;
        if (s != null && s.playing) {
            s.playing = false;
            s.fire(Event.Paused, 0, 0);
        }
    }

    public void stop() {
        Session s = cancel();
        EventListener l = listener;
        if (s != null && l != null) l.onEvent(new Event(Event.Stopped, 0, 0));
    }

    public void release() {
        cancel();
        listener = null;
        media = null;
    }

    public boolean isPlaying() {
        Session s = session;
        return s != null && s.playing;
    }

    public long getTime() {
        return time;
    }

    /**
     * Unlike libVLC, which seeks the stream, this only resets the clock that TimeChanged reports.
     * A later time makes the reader catch up by reading ahead, while an earlier one leaves it idle
     * until the clock passes its position. A playlist ends on the next tick once the time reaches
     * its length.
     */
    public long setTime(long ms) {
        time = Math.max(0, ms);
        return time;
    }

    public long getLength() {
        return length;
    }

    /**
     * The volume is dropped and 0 is returned each time, whereas libVLC sets the output volume.
     */
    public int setVolume(int volume) {
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /** Only -1 (off) exists, as the track lists are empty. */
    public boolean setAudioTrack(int id) {
        if (id != -1) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (id != -1) return false;
        spuTrack = id;
        return true;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    private Session cancel() {
        Session s = session;
        session = null;
        if (s != null) s.interrupt();
        return s;
    }

    private final class Session extends Thread {
        final String url;
        volatile boolean started;
        volatile boolean playing;

        Session(String url) {
            super("libvlc-standin");
            setDaemon(true);
            this.url = url;
        }

        void fire(int type, long arg1, float argf1) {
            EventListener l = listener;
            if (l != null && session == this) l.onEvent(new Event(type, arg1, argf1));
        }

        @Override
        public void run() {
            fire(Event.Opening, 0, 0);
            InputStream in = null;
            boolean live = false;
            long read = 0;
            double rate = BYTES_PER_SECOND;
            byte[] buf = new byte[16 * 1024];
            try {
                URLConnection c = new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400)
                    throw new IOException("HTTP " + ((HttpURLConnection) c).getResponseCode());
                in = c.getInputStream();
                int n = in.read(buf);
                if (n <= 0) throw new IOException("empty stream");
                read = n;
                if (new String(buf, 0, Math.min(n, 7), StandardCharsets.ISO_8859_1).equals("#EXTM3U")) {
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    text.write(buf, 0, n);
                    while (text.size() < 1024 * 1024 && (n = in.read(buf)) > 0) text.write(buf, 0, n);
                    String playlist = text.toString("UTF-8");
                    live = !playlist.contains("#EXT-X-ENDLIST");
                    double seconds = 0;
                    for (String line : playlist.split("\r?\n")) {
                        if (line.startsWith("#EXTINF:")) {
                            String d = line.substring(8).split(",", 2)[0].trim();
                            try { seconds += Double.parseDouble(d); } catch (NumberFormatException ignored) {}
                        }
                    }
                    length = live ? 0 : (long) (seconds * 1000);
                    in.close();
                    in = null;
                } else {
                    long size = c.getContentLengthLong();
                    String duration = c.getHeaderField("X-Content-Duration");
                    length = size > 0 ? size * 1000 / BYTES_PER_SECOND : 0;
                    if (duration != null && size > 0) {
                        length = (long) (Double.parseDouble(duration.trim()) * 1000);
                        if (length > 0) rate = size * 1000.0 / length;
                    }
                }
            } catch (IOException | RuntimeException e) {
                close(in);
                fire(Event.EncounteredError, 0, 0);
                if (session == this) session = null;
                return;
            }
            if (session != this) {
                close(in);
                return;
            }
            started = true;
            playing = true;
            fire(Event.Buffering, 0, 100f);
            fire(Event.Playing, 0, 0);
            if (vout.attached) fire(Event.Vout, 1, 0);
            long last = System.currentTimeMillis();
            boolean ended = false;
            try {
                while (session == this && !ended) {
                    Thread.sleep(250);
                    long now = System.currentTimeMillis();
                    if (playing) {
                        time += now - last;
                        fire(Event.TimeChanged, time, 0);
                    }
                    last = now;
                    if (in == null) {
                        ended = !live && time >= length;
                    } else {
                        long target = (long) (time * rate / 1000);
                        while (read < target) {
                            int n = in.read(buf, 0, (int) Math.min(buf.length, target - read));
                            if (n < 0) {
                                ended = true;
                                break;
                            }
                            read += n;
                        }
                    }
                }
            } catch (InterruptedException | IOException ignored) {
            }
            close(in);
            if (session == this) {
                playing = false;
                fire(ended ? Event.EndReached : Event.EncounteredError, 0, 0);
                session = null;
            }
        }
    }

    private static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException ignored) {
        }
    }

    private final class Vout implements IVLCVout {
        volatile boolean attached;

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesView) {
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
            attached = true;
            Session s = session;
            if (s != null && s.started) s.fire(Event.Vout, 1, 0);
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
