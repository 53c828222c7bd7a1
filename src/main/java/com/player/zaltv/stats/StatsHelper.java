/*
 * Shows live playback figures in a text view, rebuilding the whole text on each update. update
 * reschedules itself through the text view's message queue: it drops any pending run, then posts
 * one a second later while started. So at most one refresh is queued at a time. Player state
 * changes call update at once. stop clears started, detaches from the player and drops the queued
 * run.
 */
package com.player.zaltv.stats;

import android.widget.TextView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.player.zaltv.PlayerActivity;

/**
 * Writes the player's state and the activity's playback figures into a text view, on each state
 * change and every second while started. The activity sets started, adds it as a listener to the
 * player and calls update() to begin.
 */
public class StatsHelper implements Player.EventListener, Runnable {
    private static final long UPDATE_INTERVAL_MS = 1000L;

    public boolean started;
    public final SimpleExoPlayer player;
    private final PlayerActivity activity;
    private final TextView textView;

    public StatsHelper(PlayerActivity activity, SimpleExoPlayer player, TextView textView) {
        this.activity = activity;
        this.player = player;
        this.textView = textView;
    }

    public final void update() {
        textView.setText("State: " + stateName(player.getPlaybackState())
                + ", play when ready: " + player.getPlayWhenReady()
                + "\nFormat: " + Format.toLogString(player.getVideoFormat())
                + "\nStatus: " + activity.playbackStatus + ", ended: " + activity.endedState
                + "\nChannel switch: " + activity.channelSwitchDuration + " s, live: " + activity.liveStream);
        // Removing first keeps a state-change update from adding a second timer next to the one
        // already queued.
        textView.removeCallbacks(this);
        if (started) {
            textView.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    }

    public final void stop() {
        // With started false, any later update call writes the text once but posts nothing more.
        started = false;
        player.removeListener(this);
        textView.removeCallbacks(this);
    }

    @Override
    public final void run() {
        update();
    }

    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        update();
    }

    private static String stateName(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                return "buffering";
            case Player.STATE_READY:
                return "ready";
            case Player.STATE_ENDED:
                return "ended";
            default:
                return "idle";
        }
    }
}
