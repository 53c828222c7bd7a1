// Stand-in for ExoPlayer 2: a plain holder of a track's format. The stand-in player decodes
// nothing, so it never makes one.
package com.google.android.exoplayer2;

public final class Format {
    public int bitrate;
    public String codecs;
    public String sampleMimeType;
    public int width;
    public int height;
    public float frameRate;

    public static String toLogString(Format format) {
        if (format == null) {
            return "null";
        }
        return "mimeType=" + format.sampleMimeType + ", bitrate=" + format.bitrate + ", codecs=" + format.codecs
                + ", res=" + format.width + "x" + format.height + ", fps=" + format.frameRate;
    }
}
