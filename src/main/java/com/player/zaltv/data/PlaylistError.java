package com.player.zaltv.data;

/**
 * Playlist load failures, numbered from 1 (ErrorCodeMapper indexes its table with constant - 1).
 * M3uPlaylistReader says which bad URL each URL_ERROR code stands for.
 */
public final class PlaylistError {
    public static final int URL_ERROR_H0001 = 1;
    public static final int URL_ERROR_H0002 = 2;
    public static final int URL_ERROR_H0003 = 3;
    public static final int URL_ERROR_H0004 = 4;
    public static final int LOAD_FAILED = 5;
    public static final int TIMED_OUT = 6;
    public static final int READ_ERROR = 7;
    public static final int EMPTY_PLAYLIST = 8;
    public static final int INVALID_FORMAT = 9;
    public static final int GENERIC_ERROR = 10;

    private PlaylistError() {
    }

    public static int[] values() {
        return new int[]{URL_ERROR_H0001, URL_ERROR_H0002, URL_ERROR_H0003, URL_ERROR_H0004,
                LOAD_FAILED, TIMED_OUT, READ_ERROR, EMPTY_PLAYLIST, INVALID_FORMAT, GENERIC_ERROR};
    }
}
