/*
 * Two lookup tables are filled once, in static initializers, and turn the 1-based result constants
 * passed to LoaderActivity's callbacks into the case numbers its switch statements test. Each
 * table has one slot per entry reported by values(), and a caller reads table[result - 1]. A slot
 * that is never assigned keeps Java's default 0, which no case matches, so that result falls to
 * the switch's default branch.
 */
package com.player.zaltv;

import com.player.zaltv.data.ActivationResult;
import com.player.zaltv.data.PlaylistError;

// Maps result constants to the switch cases used in LoaderActivity
final class ErrorCodeMapper {

    /**
     * Indexed by the PlaylistError constant minus one. It holds case numbers 1 to 9 for the nine
     * listed errors and is read by LoaderActivity.onPlaylistError.
     */
    static final int[] playlistErrorOrdinals;

    static {
        playlistErrorOrdinals = new int[PlaylistError.values().length];

        try {
            // If a constant is missing at run time, the NoSuchFieldError is swallowed so the
            // remaining entries are still filled. Every constant must lie in 1..values().length;
            // otherwise the array index throws and class initialization fails.
            playlistErrorOrdinals[PlaylistError.URL_ERROR_H0001 - 1] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.URL_ERROR_H0002 - 1] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.URL_ERROR_H0003 - 1] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.URL_ERROR_H0004 - 1] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.LOAD_FAILED - 1] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.TIMED_OUT - 1] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.READ_ERROR - 1] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.EMPTY_PLAYLIST - 1] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            playlistErrorOrdinals[PlaylistError.INVALID_FORMAT - 1] = 9;
        } catch (NoSuchFieldError ignored) {
        }

    }
 /**
  * Same scheme for ActivationResult, read by onActivationResult. For example, a result equal to
  * INVALID_CODE lands in slot INVALID_CODE - 1 and yields case 3, the invalid-code dialog.
  */
 static final int[] activationResultOrdinals;

    static {
        activationResultOrdinals = new int[ActivationResult.values().length];

        try {
            activationResultOrdinals[ActivationResult.UPDATE_AVAILABLE - 1] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            activationResultOrdinals[ActivationResult.SERVER_MESSAGE - 1] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            activationResultOrdinals[ActivationResult.INVALID_CODE - 1] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            activationResultOrdinals[ActivationResult.CONNECTION_FAILED - 1] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            activationResultOrdinals[ActivationResult.ESTABLISHING_CONNECTION - 1] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            activationResultOrdinals[ActivationResult.INVALID_RESPONSE - 1] = 6;
        } catch (NoSuchFieldError ignored) {
        }

    }
    
}
