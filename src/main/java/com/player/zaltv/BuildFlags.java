/*
 * A single static debug switch, false by default and writable at runtime.
 */
package com.player.zaltv;

/**
 * Build-time switches.
 */
public final class BuildFlags {
    public static boolean debug = false;

    private BuildFlags() {
    }
}
