package com.player.zaltv.data;

/**
 * Outcomes of an activation request other than success, numbered from 1 (ErrorCodeMapper indexes
 * its table with constant - 1).
 */
public final class ActivationResult {
    public static final int UPDATE_AVAILABLE = 1;
    public static final int SERVER_MESSAGE = 2;
    public static final int INVALID_CODE = 3;
    public static final int CONNECTION_FAILED = 4;
    public static final int ESTABLISHING_CONNECTION = 5;
    public static final int INVALID_RESPONSE = 6;

    private ActivationResult() {
    }

    public static int[] values() {
        return new int[]{UPDATE_AVAILABLE, SERVER_MESSAGE, INVALID_CODE, CONNECTION_FAILED,
                ESTABLISHING_CONNECTION, INVALID_RESPONSE};
    }
}
