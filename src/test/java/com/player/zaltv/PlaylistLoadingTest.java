/*
 * Drives LoaderActivity through ActivationClient's playlist loading against a MockWebServer whose
 * dispatcher maps request paths to good, empty, HTML, stalled, truncated or missing playlists.
 * Each test builds an accepted answer listing playlist URLs and passes it to onActivated. It then
 * waits on the main looper for either a PlayerActivity start or the error layout. Results are read
 * from the static ActivationClient.session and from ShadowToast. setUp points the static
 * ApiConfig.apiBaseUrl at the mock server, and tearDown restores it and clears the session so no
 * test leaks state into the next.
 */
package com.player.zaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.data.ApiConfig;
import com.player.zaltv.data.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoadingTest {
    /**
     * Only the first entry has a group-title, so "Two" is expected under All Channels alone.
     */
    private static final String NEWS = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",One\nhttp://s/1.ts\n"
            + "#EXTINF:-1,Two\nhttp://s/2.ts\n";
    /**
     * The second entry is in News too, so the News group gathers channels from both playlists.
     */
    private static final String SPORT = "#EXTM3U\n#EXTINF:-1 group-title=\"Sport\",Three\nhttp://s/3.ts\n"
            + "#EXTINF:-1 group-title=\"News\",Four\nhttp://s/4.ts\n";

    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the /held response until counted down, which lets a test see the activity while a load
     * is still in flight.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Kept so tearDown can restore the static base URL that setUp and some tests overwrite.
     */
    private final String apiBaseUrl = ApiConfig.apiBaseUrl;
    private ActivityController<LoaderActivity> controller;
    private LoaderActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                switch (request.getPath()) {
                    case "/held":
                        release.await();
                        return new MockResponse().setBody(NEWS);
                    case "/sport":
                        return new MockResponse().setBody(SPORT);
                    case "/empty":
                        return new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,No stream\n");
                    case "/html":
                        return new MockResponse().setBody("<html></html>");
                    case "/slow":
                        // The server never answers, so only the client's read timeout can end this
                        // request.
                        return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                    case "/cut":
                        // Two playlists' worth of body cut off partway, so headers arrive but
                        // reading the body fails.
                        return new MockResponse().setBody(SPORT + SPORT)
                                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        ApiConfig.apiBaseUrl = server.url("/").toString();
        controller = Robolectric.buildActivity(LoaderActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Released first so a dispatcher thread blocked on /held can finish before the server
        // shuts down.
        release.countDown();
        controller.pause().stop().destroy();
        server.shutdown();
        ApiConfig.apiBaseUrl = apiBaseUrl;
        // The session is static; clearing it keeps one test's channels out of the next.
        ActivationClient.session = null;
    }

    @Test
    public void loadedPlaylistsOpenThePlayerWithTheirGroups() throws Exception {
        load(null, url("/held"), url("/sport"));
        // Checked while /held is still blocked, so the loading layout shows before any playlist
        // has arrived.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingRelativeLayout).getVisibility());
        release.countDown();
        assertTrue(startedPlayer().getBooleanExtra("playlistLoaded", false));
        assertNull(ShadowToast.getLatestToast());
        Map<String, ArrayList<Channel>> groups = ActivationClient.session.channelGroups;
        // All Channels comes first, then News and Sport.
        assertEquals(Arrays.asList("All Channels", "News", "Sport"), new ArrayList<>(groups.keySet()));
        // Numbers run 1 to 4 across both playlists in order, and group lists keep those numbers,
        // so News holds 1 and 4.
        assertEquals("1 One,2 Two,3 Three,4 Four,", numbered(groups.get("All Channels")));
        assertEquals("1 One,4 Four,", numbered(groups.get("News")));
        assertEquals("3 Three,", numbered(groups.get("Sport")));
    }

    @Test
    public void partlyLoadedPlaylistsOpenThePlayerWithAToast() throws Exception {
        // A 404, a good list and a non-http scheme: only /sport completes, giving "2 failed, 1
        // completed", and numbering restarts at 1 for Three.
        load(null, url("/missing"), url("/sport"), "ftp://localhost/list.m3u");
        startedPlayer();
        assertEquals("2 playlist(s) failed loading, 1 completed.", ShadowToast.getTextOfLatestToast());
        assertEquals("1 Three,2 Four,", numbered(ActivationClient.session.channelGroups.get("All Channels")));
    }

    @Test
    public void failuresThatAreNotCriticalShowTheirMessageAtOnce() throws Exception {
        // Port 0 on localhost cannot be connected to, yet these messages are the expected ones, so
        // they appear without the API host being reached.
        ApiConfig.apiBaseUrl = "http://localhost:0/";
        String check = "Please check your playlist url and click try again (H000";
        // Blank, scheme-less, ftp and space-in-host URLs map to codes 1 to 4; then a 404, an entry
        // with no stream URL, and an HTML body.
        String[][] cases = {{" ", check + "1)"}, {"localhost/list.m3u", check + "2)"},
                {"ftp://localhost/list.m3u", check + "3)"}, {"http://local host/list.m3u", check + "4)"},
                {url("/missing"), "Unable to load playlist"},
                {url("/empty"), "Your playlist is empty or may contain invalid entries."},
                {url("/html"), "Invalid format. Please check your playlist URL."}};
        for (String[] c : cases) {
            load(null, c[0]);
            assertEquals(c[1], errorShown());
        }
    }

    @Test
    public void timeoutsAndReadErrorsAreShownAfterAReachabilityCheck() throws Exception {
        // A 300 ms read timeout makes the stalled /slow request fail quickly instead of at the
        // default timeout.
        load(new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build(), url("/slow"));
        assertEquals("Unable to load playlist connection timed out", errorShown());
        load(null, url("/cut"));
        assertEquals("Error reading playlist.", errorShown());
        // With the API host unreachable, the same truncated /cut is reported as a connection
        // problem instead.
        ApiConfig.apiBaseUrl = "http://localhost:0/";
        load(null, url("/cut"));
        assertEquals("Please check your internet connection and click try again.", errorShown());
    }

    private void load(OkHttpClient client, String... urls) {
        ActivationClient.ServerAnswer answer = new ActivationClient.ServerAnswer();
        answer.status = "ok";
        answer.playlists = Arrays.asList(urls);
        // The activity serves both as the context and as the listener that receives the load
        // results.
        ActivationClient activation = new ActivationClient(activity, "0123456789", "1.0", activity);
        if (client != null) {
            activation.httpClient = client;
        }
        // Calling onActivated directly starts from an accepted answer, with no licence request
        // made.
        activation.onActivated(answer);
        // Runs work already posted to the main thread; the network loads go on in background
        // threads that startedPlayer and errorShown wait for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private Intent startedPlayer() throws InterruptedException {
        // Idles the main looper until a start is recorded, for up to 15 s; getNextStartedActivity
        // then consumes that record.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String errorShown() throws InterruptedException {
        TestSupport.waitFor(() -> activity.findViewById(R.id.errorMessageRelativeLayout).getVisibility() == View.VISIBLE);
        return ((TextView) activity.findViewById(R.id.errorMessageTextView)).getText().toString();
    }

    /**
     * Renders each channel as number, space, name and a trailing comma, the last one included, for
     * example "1 One,4 Four,".
     */
    private static String numbered(List<Channel> channels) {
        StringBuilder text = new StringBuilder();
        for (Channel channel : channels) {
            text.append(channel.getNumber()).append(' ').append(channel.getName()).append(',');
        }
        return text.toString();
    }
}
