// Stand-in for ExoPlayer 2: takes the allocation settings and ignores them; nothing is buffered.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
