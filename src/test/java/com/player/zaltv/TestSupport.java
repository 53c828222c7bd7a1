package com.player.zaltv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.player.zaltv.data.ActivationClient;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What several test classes share: waiting on background work, and a loaded session. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until the condition holds (background threads are real), at most 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Records what an activation reports. */
    static class Outcome implements ActivationClient.ActivationListener {
        int result = -1;
        int playlistError = -1;
        int loaded = -1;
        int failed = -1;
        boolean loadingStarted;

        @Override
        public void onActivationResult(int result) {
            this.result = result;
        }

        @Override
        public void onPlaylistError(int result) {
            playlistError = result;
        }

        @Override
        public void onPlaylistsLoaded(int playlistCount, int failureCount) {
            loaded = playlistCount;
            failed = failureCount;
        }

        @Override
        public void onLoadingStarted() {
            loadingStarted = true;
        }

        boolean ended() {
            return result != -1 || playlistError != -1 || loaded != -1;
        }
    }

    /**
     * Loads the playlists as an accepted code does (tests start behind the licence check, at
     * onActivated) and waits until that ends; the session is then set.
     */
    static Outcome activate(String... playlistUrls) throws InterruptedException {
        return activate(answer(playlistUrls));
    }

    /** An accepted answer with these playlists, for a test to add the session's other fields to. */
    static ActivationClient.ServerAnswer answer(String... playlistUrls) {
        ActivationClient.ServerAnswer answer = new ActivationClient.ServerAnswer();
        answer.status = "ok";
        answer.playlists = Arrays.asList(playlistUrls);
        return answer;
    }

    static Outcome activate(ActivationClient.ServerAnswer answer) throws InterruptedException {
        Outcome outcome = new Outcome();
        new ActivationClient(RuntimeEnvironment.getApplication(), "0123456789", "1.0", outcome).onActivated(answer);
        waitFor(outcome::ended);
        return outcome;
    }
}
