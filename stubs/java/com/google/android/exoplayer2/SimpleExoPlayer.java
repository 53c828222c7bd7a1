// Stand-in for ExoPlayer 2's player. It decodes and renders nothing: prepare() reports BUFFERING,
// opens the source's URI over HTTP off the main thread with the user agent of the source's
// DefaultDataSourceFactory, and then reports READY for a 2xx answer, or a source error
// (InvalidResponseCodeException for another status, HttpDataSourceException for an I/O failure).
// Every stream counts as live: there is no video format and the duration is unknown.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {
    private static final int TIMEOUT_MS = 8000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int windowIndex;
    private long positionMs;
    /** Counts prepare, stop and release calls; an answer for an older count is ignored. */
    private int preparation;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /** Nothing is rendered, so the listener is never called. */
    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    /**
     * resetState is ignored here. In ExoPlayer it clears the player's media state.
     */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int current = ++preparation;
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }
        setPlaybackState(STATE_BUFFERING);
        final String uri = mediaSource.uri.toString();
        final String userAgent = ((DefaultDataSourceFactory) mediaSource.dataSourceFactory).userAgent;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestProperty("User-Agent", userAgent);
                    int responseCode = connection.getResponseCode();
                    connection.disconnect();
                    if (responseCode < 200 || responseCode > 299) {
                        error = new HttpDataSource.InvalidResponseCodeException(responseCode);
                    }
                } catch (IOException e) {
                    error = new HttpDataSource.HttpDataSourceException("Unable to connect to " + uri, e);
                }
                final IOException result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == preparation) {
                            onSourceAnswer(result);
                        }
                    }
                });
            }
        }).start();
    }

    private void onSourceAnswer(IOException error) {
        if (error == null) {
            setPlaybackState(STATE_READY);
            return;
        }
        setPlaybackState(STATE_IDLE);
        ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(exception);
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Only stores the values. ExoPlayer also reports the seek to listeners through
     * onPositionDiscontinuity and onSeekProcessed, which this stub never calls.
     */
    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    /**
     * The position stays at the last seek, or 0 after a reset. In ExoPlayer it advances with
     * playback.
     */
    public long getContentPosition() {
        return positionMs;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public boolean isCurrentWindowDynamic() {
        return true;
    }

    public Format getVideoFormat() {
        return null;
    }

    public void stop() {
        preparation++;
        setPlaybackState(STATE_IDLE);
    }

    /**
     * Only makes a pending answer stale; the state and listeners stay. In ExoPlayer the player
     * cannot be used after release.
     */
    public void release() {
        preparation++;
    }
}
