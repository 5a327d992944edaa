// Stand-in for the libVLC renderer (org.videolan.libvlc.interfaces.IMedia): the media interface
// and track records the app reads.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    int getTrackCount();

    Track getTrack(int index);

    /**
     * libVLC's Track also carries id, profile, level, bitrate, language and description, which
     * this stub lacks.
     */
    abstract class Track {
        public static class Type {
            public static final int Video = 1;
        }

        public final int type;
        public final String codec;
        public final String originalCodec;
        public final int fourcc;

        protected Track(int type, String codec, String originalCodec, int fourcc) {
            this.type = type;
            this.codec = codec;
            this.originalCodec = originalCodec;
            this.fourcc = fourcc;
        }
    }

    class VideoTrack extends Track {
        public final int width;
        public final int height;

        public VideoTrack(String codec, String originalCodec, int fourcc, int width, int height) {
            super(Track.Type.Video, codec, originalCodec, fourcc);
            this.width = width;
            this.height = height;
        }
    }
}
