package com.player.zaltv.data;

/**
 * Labels for a video size.
 */
public final class ResolutionFormatter {
    private static final int[][] RATIOS = {{16, 9}, {4, 3}, {21, 9}, {16, 10}, {5, 4}, {3, 2}, {1, 1}};

    private ResolutionFormatter() {
    }

    /** The common ratio within 3% of width:height, such as "16:9" for 1920x1080 or 1920x1088; else "". */
    public static String aspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "";
        }
        double ratio = (double) width / height;
        for (int[] r : RATIOS) {
            double known = (double) r[0] / r[1];
            if (Math.abs(ratio - known) / known < 0.03) {
                return r[0] + ":" + r[1];
            }
        }
        return "";
    }

    /** "4K" from 3840x2160, "FHD" from 1920x1080, "HD" from 1280x720, else "SD"; "" for no size. */
    public static String resolutionLabel(int width, int height) {
        if (width <= 0 || height <= 0) {
            return "";
        }
        if (width >= 3840 || height >= 2160) {
            return "4K";
        }
        if (width >= 1920 || height >= 1080) {
            return "FHD";
        }
        if (width >= 1280 || height >= 720) {
            return "HD";
        }
        return "SD";
    }
}
