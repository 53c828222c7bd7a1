// Stand-in for ExoPlayer 2: takes the renderer settings and ignores them, since the stand-in player
// has no renderers.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context, Object drmSessionManager, int extensionRendererMode) {
    }
}
