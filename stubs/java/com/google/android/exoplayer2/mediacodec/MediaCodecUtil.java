// Stand-in for ExoPlayer 2: only the decoder query error type, which the stand-in never raises.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {
    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends Exception {
    }
}
