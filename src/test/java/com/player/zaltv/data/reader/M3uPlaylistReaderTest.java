/*
 * Drives M3uPlaylistReader.read against a local MockWebServer. serve queues one body and reads it
 * from the server's /list.m3u URL. The assertError helpers expect read to throw a
 * ProviderException and compare its errorCode with a PlaylistError constant. The client's short
 * read timeout lets a delayed body end as a timeout, and tearDown shuts the server down after each
 * test.
 */
package com.player.zaltv.data.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.player.zaltv.data.Channel;
import com.player.zaltv.data.PlaylistError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class M3uPlaylistReaderTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The 300 ms read timeout is shorter than the one-second body delay used for TIMED_OUT, so
     * that case fails fast.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void readsTheHeaderAndEachChannelWithItsAttributes() throws Exception {
        // The body holds a byte order mark, CRLF line ends, a URL padded with spaces, a blank
        // line, a URL with no #EXTINF before it and an unknown #EXTGRP tag. The header is still
        // read, the bare URL gives no channel (two channels in all), and the padded URL is
        // trimmed.
        M3uPlaylistReader.Playlist playlist = serve("\uFEFF#EXTM3U url-tvg=\"http://g/a.xml\" x-tvg-url=\"http://g/b.xml\"\r\n"
                + "#EXTINF:-1 tvg-id=\"n1\" tvg-name=\"N\" tvg-logo=\"http://l/n.png\" group-title=\"News, Local\",News HD\r\n"
                + "#EXTVLCOPT:http-user-agent=Box/1.0\r\n#EXTVLCOPT:http-referrer=http://r/\r\n"
                + "  http://s/live/n.m3u8?t=a.b  \r\n\r\nhttp://s/no-info.ts\r\n"
                + "#EXTINF:-1 tvg-name=\"Music\",\n#EXTGRP:x\nhttp://s/music\n");
        // When the header has both url-tvg and x-tvg-url, url-tvg is used.
        assertEquals("http://g/a.xml", playlist.epgUrl);
        assertEquals(2, playlist.channels.size());
        Channel news = playlist.channels.get(0);
        // A group-title that contains a comma is kept whole. The extension m3u8 comes from the
        // path without the query string, and the user agent comes from #EXTVLCOPT:http-user-agent.
        assertEquals("n1|News HD|http://l/n.png|News, Local|http://s/live/n.m3u8?t=a.b|m3u8|Box/1.0",
                news.getId() + "|" + news.getName() + "|" + news.logoUrl + "|" + news.group + "|"
                        + news.getStream().getUri() + "|" + news.getStream().extension + "|"
                        + news.getStream().getUserAgent());
        Channel music = playlist.channels.get(1);
        assertEquals("|Music|null|All Channels|null|null", music.getId() + "|" + music.getName() + "|"
                + music.logoUrl + "|" + music.group + "|" + music.getStream().extension + "|"
                + music.getStream().getUserAgent());

        // Blank lines before #EXTM3U are accepted, and x-tvg-url is used when there is no url-tvg.
        assertEquals("http://g/b.xml", serve("\n\n#EXTM3U x-tvg-url=\"http://g/b.xml\"\n#EXTINF:-1,A\nhttp://s/a\n").epgUrl);
        // A header without attributes gives a null epgUrl.
        assertNull(serve("#EXTM3U\n#EXTINF:-1,A\nhttp://s/a\n").epgUrl);
    }

    @Test
    public void eachFailureGivesItsErrorCode() throws Exception {
        // These URLs fail before any request: null or blank gives H0001, a missing or empty scheme
        // gives H0002, a scheme other than HTTP gives H0003, and port 99999 gives H0004.
        assertError(PlaylistError.URL_ERROR_H0001, (String) null);
        assertError(PlaylistError.URL_ERROR_H0001, "  ");
        assertError(PlaylistError.URL_ERROR_H0002, "localhost/list.m3u");
        assertError(PlaylistError.URL_ERROR_H0002, "://localhost/list.m3u");
        assertError(PlaylistError.URL_ERROR_H0003, "rtsp://localhost/list.m3u");
        assertError(PlaylistError.URL_ERROR_H0004, "http://localhost:99999/list.m3u");
        // A 500 status fails even though its body is a valid playlist.
        assertError(PlaylistError.LOAD_FAILED, new MockResponse().setResponseCode(500).setBody("#EXTM3U\n"));
        assertError(PlaylistError.TIMED_OUT, new MockResponse().setBody("#EXTM3U\n").setBodyDelay(1, TimeUnit.SECONDS));
        // A connection dropped part way through the body gives READ_ERROR, which the test keeps
        // apart from TIMED_OUT.
        assertError(PlaylistError.READ_ERROR, new MockResponse().setBody("#EXTM3U\n#EXTINF:-1,A\nhttp://s/a\n")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        // A body without #EXTM3U, or no body at all, gives INVALID_FORMAT. A header whose channels
        // are never completed (a URL before its #EXTINF, or an #EXTINF with no URL after it) gives
        // EMPTY_PLAYLIST.
        assertError(PlaylistError.INVALID_FORMAT, new MockResponse().setBody("#EXTINF:-1,A\nhttp://s/a\n"));
        assertError(PlaylistError.INVALID_FORMAT, new MockResponse());
        assertError(PlaylistError.EMPTY_PLAYLIST, new MockResponse().setBody("#EXTM3U\nhttp://s/a\n#EXTINF:-1,A\n"));
    }

    private M3uPlaylistReader.Playlist serve(String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        return M3uPlaylistReader.read(client, server.url("/list.m3u").toString());
    }

    /**
     * Queues exactly one response for the single request. The String overload queues nothing,
     * since its URLs never reach the server.
     */
    private void assertError(int code, MockResponse response) {
        server.enqueue(response);
        assertError(code, server.url("/list.m3u").toString());
    }

    private void assertError(int code, String url) {
        try {
            M3uPlaylistReader.read(client, url);
            // fail throws an AssertionError, not a ProviderException, so a read that succeeds
            // escapes the catch.
            fail(url);
        } catch (ProviderException e) {
            assertEquals(url, code, e.errorCode);
        }
    }
}
