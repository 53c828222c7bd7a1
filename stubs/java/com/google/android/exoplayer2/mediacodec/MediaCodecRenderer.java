// Stand-in for ExoPlayer 2: only the decoder error type, a plain holder. The stand-in player has
// no renderers and never raises it.
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
    public static class DecoderInitializationException extends Exception {
        public String mimeType;
        public boolean secureDecoderRequired;
        public String decoderName;
    }
}
