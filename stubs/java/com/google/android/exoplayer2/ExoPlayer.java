// Stand-in for ExoPlayer 2: the older name of the player interface and its listener.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {
    interface EventListener extends Player.EventListener {
    }
}
