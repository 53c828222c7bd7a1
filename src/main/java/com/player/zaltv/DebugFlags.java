package com.player.zaltv;

/**
 * Switches for the on-screen playback statistics.
 */
public final class DebugFlags {
    public static boolean showStats = false;

    private DebugFlags() {
    }
}
