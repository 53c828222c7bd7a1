/*
 * Sends the device's activation answer through one listener call on the main thread. The
 * constructor builds the request path and an OkHttp Callback, which sorts each HTTP outcome into
 * an ActivationResult code or, for an accepted answer, into onActivated. Every listener call is
 * posted through mainHandler, because the HTTP callback and the playlist thread run off the main
 * thread. The static response and session fields keep the last parsed answer and the current
 * session for other classes to read.
 */
package com.player.zaltv.data;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.player.zaltv.data.reader.M3uPlaylistReader;
import com.player.zaltv.data.reader.ProviderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One activation attempt. LoaderActivity posts the device details to
 * ApiConfig.apiBaseUrl + activationPath (the code is the path's last segment) and hands the answer
 * to callback. The answer is JSON (ServerAnswer): status "ok" accepts the code, "invalid_code",
 * "message" (title and message shown) and "update" (version and update_url of a new APK) do not.
 * Only an accepted code reaches onActivated, which loads the playlists.
 */
public class ActivationClient {
    public interface ActivationListener {
        /**
         * Called on the main thread with an ActivationResult code for every outcome except an
         * accepted code.
         */
        void onActivationResult(int result);

        void onPlaylistError(int result);

        /**
         * playlistCount is how many addresses were tried and failureCount how many of them threw;
         * at least one succeeded.
         */
        void onPlaylistsLoaded(int playlistCount, int failureCount);

        /**
         * Posted as soon as the code is accepted, before any playlist is fetched.
         */
        void onLoadingStarted();
    }

    /** The server's answer. */
    public static class ServerAnswer {
        /**
         * Compared with "ok", "invalid_code", "message" and "update"; a null status makes the
         * whole answer invalid.
         */
        public String status;
        public String title;
        public String message;
        @SerializedName("update_message")
        public String updateMessage;
        public String version;
        @SerializedName("update_url")
        public String updateUrl;
        public List<String> playlists;
        @SerializedName("expiration_date")
        public String expirationDate;
        @SerializedName("auto_restart")
        public boolean autoRestart;
        /** Seconds. */
        @SerializedName("restart_delay")
        public long restartDelay;

        /**
         * Gives an empty string when the server sent no update_message.
         */
        public String getUpdateMessage() {
            return updateMessage == null ? "" : updateMessage;
        }
    }

    /** What an accepted code gives: the channel groups, "All Channels" first. */
    public static class Session {
        /**
         * Null until the playlists finish loading; it is set on the main thread just before
         * onPlaylistsLoaded.
         */
        public LinkedHashMap<String, ArrayList<Channel>> channelGroups;
        public String expirationDate;
        public boolean autoRestart;
        private long restartDelaySeconds;

        /** In milliseconds. */
        public long getRestartDelay() {
            // For example, a restart_delay of 30 gives 30000.
            return restartDelaySeconds * 1000L;
        }
    }

    /**
     * The last parsed answer with a non-null status, whatever that status was.
     */
    public static ServerAnswer response;
    /**
     * Replaced for each accepted code, before its playlists are loaded.
     */
    public static Session session;

    public Context context;
    public String version;
    public String activationPath;
    /**
     * Also passed to M3uPlaylistReader for each playlist download in onActivated.
     */
    public OkHttpClient httpClient = new OkHttpClient();
    public Request request;
    public Callback callback;
    private final ActivationListener listener;
    /**
     * Bound to the main looper, so listener calls run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ActivationClient(Context context, String code, String version, ActivationListener listener) {
        this.context = context;
        this.version = version;
        this.listener = listener;
        // The code becomes the path's last segment, so code 1234 gives "api/activate/1234".
        activationPath = "api/activate/" + code;
        callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network-level failure, where no HTTP reply arrived at all.
                result(ActivationResult.CONNECTION_FAILED);
            }

            @Override
            public void onResponse(Call call, Response httpResponse) {
                // Server errors (5xx) skip parsing and report ESTABLISHING_CONNECTION, after the
                // response is closed.
                if (httpResponse.code() >= 500) {
                    httpResponse.close();
                    result(ActivationResult.ESTABLISHING_CONNECTION);
                    return;
                }
                ServerAnswer answer;
                try {
                    // Any read or JSON error, including a missing body, ends as a null answer; the
                    // finally block closes the response either way.
                    answer = new Gson().fromJson(httpResponse.body().string(), ServerAnswer.class);
                } catch (Exception e) {
                    answer = null;
                } finally {
                    httpResponse.close();
                }
                if (answer == null || answer.status == null) {
                    result(ActivationResult.INVALID_RESPONSE);
                    return;
                }
                response = answer;
                // "ok" counts only with a 2xx code; an "ok" sent with a 404 falls through the
                // other checks to INVALID_RESPONSE.
                if (answer.status.equals("ok") && httpResponse.isSuccessful()) {
                    onActivated(answer);
                } else if (answer.status.equals("invalid_code")) {
                    result(ActivationResult.INVALID_CODE);
                } else if (answer.status.equals("message")) {
                    result(ActivationResult.SERVER_MESSAGE);
                } else if (answer.status.equals("update")) {
                    // Stored statically so that the update flow can build the APK address from
                    // them.
                    ApiConfig.updateVersion = answer.version;
                    ApiConfig.updateBaseUrl = answer.updateUrl;
                    result(ActivationResult.UPDATE_AVAILABLE);
                } else {
                    result(ActivationResult.INVALID_RESPONSE);
                }
            }
        };
    }

    /** The "unknown sources" install setting; throws when it cannot be read. */
    public static int getSipState(Context context) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
    }

    public static String getDeviceName() {
        // Avoids repeating the maker: with maker "Maker", model "Maker T5" is kept as is, while
        // model "T5" becomes "Maker T5".
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The code was accepted: builds session from the answer, then loads its playlists on a
     * background thread. "All Channels" holds every channel (numbered from 1), then each
     * group-title gets its group in playlist order. Starts the TV guide load with the playlists'
     * XMLTV addresses and ends in onPlaylistsLoaded, or in onPlaylistError with the last
     * failure's code when no playlist loaded.
     */
    public void onActivated(final ServerAnswer answer) {
        final Session newSession = new Session();
        newSession.expirationDate = answer.expirationDate;
        newSession.autoRestart = answer.autoRestart;
        newSession.restartDelaySeconds = answer.restartDelay;
        // The session is published at once, while its channelGroups stays null until the loader
        // thread's results are posted back.
        session = newSession;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadingStarted();
            }
        });
        new Thread() {
            @Override
            public void run() {
                // A missing playlists list counts as empty, which ends in onPlaylistError with
                // EMPTY_PLAYLIST.
                List<String> urls = answer.playlists != null ? answer.playlists : new ArrayList<String>();
                final LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
                ArrayList<Channel> all = new ArrayList<>();
                groups.put("All Channels", all);
                // A set drops repeated XMLTV addresses and keeps them in playlist order.
                final LinkedHashSet<String> epgUrls = new LinkedHashSet<>();
                int failed = 0;
                // Stays EMPTY_PLAYLIST unless a read throws; after that it holds the latest
                // ProviderException code.
                int error = PlaylistError.EMPTY_PLAYLIST;
                for (String url : urls) {
                    try {
                        M3uPlaylistReader.Playlist playlist = M3uPlaylistReader.read(httpClient, url);
                        if (playlist.epgUrl != null && !playlist.epgUrl.isEmpty()) {
                            epgUrls.add(playlist.epgUrl);
                        }
                        for (Channel channel : playlist.channels) {
                            all.add(channel);
                            // Numbers run across all playlists: with 3 channels in the first and 2
                            // in the second, the second playlist's channels get 4 and 5.
                            channel.setNumber(all.size());
                            // A channel whose own group is "All Channels" is not added to that
                            // group a second time.
                            if (!channel.group.equals("All Channels")) {
                                // New groups are appended, so group order follows each group's
                                // first appearance across the playlists.
                                if (!groups.containsKey(channel.group)) {
                                    groups.put(channel.group, new ArrayList<Channel>());
                                }
                                groups.get(channel.group).add(channel);
                            }
                        }
                    } catch (ProviderException e) {
                        // A failed read adds no channels, because channels are added only after
                        // read returns; the other playlists still load.
                        failed++;
                        error = e.errorCode;
                    }
                }
                final int count = urls.size();
                final int failures = failed;
                final int lastError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, 2 addresses with 2 failures, or 0 addresses with 0
                        // failures, both end here, while 2 addresses with 1 failure still load.
                        if (count == failures) {
                            listener.onPlaylistError(lastError);
                            return;
                        }
                        // The groups become visible only after every playlist has been tried, just
                        // before the TV guide load and the listener call.
                        newSession.channelGroups = groups;
                        // The addresses are copied into a list in insertion order for the guide
                        // loader.
                        EpgManager.load(new ArrayList<>(epgUrls));
                        listener.onPlaylistsLoaded(count, failures);
                    }
                });
            }
        }.start();
    }

    /**
     * Every outcome other than an accepted code passes through here, so the listener hears about
     * it on the main thread.
     */
    private void result(final int result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onActivationResult(result);
            }
        });
    }
}
