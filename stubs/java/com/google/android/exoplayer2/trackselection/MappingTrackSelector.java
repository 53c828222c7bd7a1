// Stand-in for ExoPlayer 2: a track selector that maps no tracks, since the stand-in player finds
// none; MappedTrackInfo is a plain holder of renderer tracks.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class MappingTrackSelector {
    /** Always null: no tracks are ever mapped. */
    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return null;
    }

    public static final class MappedTrackInfo {
        public static final int RENDERER_SUPPORT_NO_TRACKS = 0;

        /** The number of renderers. */
        public final int length;
        private final int[] rendererTrackTypes;
        private final int[] rendererSupport;
        private final TrackGroupArray[] trackGroups;

        public MappedTrackInfo(int[] rendererTrackTypes, int[] rendererSupport, TrackGroupArray[] trackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererSupport = rendererSupport;
            this.trackGroups = trackGroups;
            length = trackGroups.length;
        }

        /** The best support among the renderers of the given track type. */
        public int getTrackTypeRendererSupport(int trackType) {
            int support = RENDERER_SUPPORT_NO_TRACKS;
            for (int i = 0; i < length; i++) {
                if (rendererTrackTypes[i] == trackType) {
                    support = Math.max(support, rendererSupport[i]);
                }
            }
            return support;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }
}
