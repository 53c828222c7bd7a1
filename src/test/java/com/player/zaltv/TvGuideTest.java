/*
 * Exercises PlayerActivity's TV guide features: loading status and toasts, the banner's current
 * and next programme, programme text in channel rows, and the guide pane. A MockWebServer serves a
 * three-channel playlist whose url-tvg header names a guide path, an XMLTV guide (optionally
 * gzipped) built around a minute-rounded now, and empty streams. Each test loads the playlist
 * through TestSupport.activate, usually waits for EpgManager to finish, then starts the activity
 * and drives it with clicks and key events. The gate latch can hold any request whose path starts
 * with gatedPath, so a test can observe state mid-load.
 */
package com.player.zaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.player.zaltv.data.EpgManager;
import com.player.zaltv.ui.ChannelListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSink;

@RunWith(RobolectricTestRunner.class)
public class TvGuideTest {
    private static final long MINUTE = 60000L;
    /**
     * Rounded down to a whole minute, so programme boundaries fall exactly on minutes and match
     * time()'s text; 12:34:56.789 becomes 12:34:00.000.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;
    private final MockWebServer server = new MockWebServer();
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Every request path starts with "/", so the initial "-" gates nothing until a test sets a
     * prefix; volatile because dispatch runs on the server's thread.
     */
    private volatile String gatedPath = "-";
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The listener and the view mode are static and outlive a test, so both are reset before
        // each one.
        EpgManager.setListener(null);
        ChannelListAdapter.currentViewMode = ChannelListAdapter.VIEW_MODE_LIST;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.startsWith(gatedPath)) {
                    // Bounded at 15 s so a gate never released cannot hold a server thread
                    // forever; tearDown also releases it.
                    gate.await(15, TimeUnit.SECONDS);
                }
                if (path.startsWith("/m3u/")) {
                    // substring(4) drops "/m3u" but keeps the slash, so "/m3u/guide.xml.gz" gets a
                    // url-tvg pointing at "/guide.xml.gz".
                    return new MockResponse().setBody("#EXTM3U url-tvg=\"" + server.url(path.substring(4)) + "\"\n"
                            + channel("ch1", "One") + channel("ch2", "Two") + channel("ch3", "Three"));
                }
                if (path.startsWith("/guide.xml")) {
                    return new MockResponse().setBody(guide(path.endsWith(".gz")));
                }
                // Stream URLs answer 200 with an empty body; anything else, such as /missing.xml,
                // gets 404.
                return new MockResponse().setResponseCode(path.endsWith(".ts") ? 200 : 404);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        EpgManager.setListener(null);
        server.shutdown();
    }

    private String channel(String id, String name) {
        return "#EXTINF:-1 tvg-id=\"" + id + "\" group-title=\"News\"," + name + "\n" + server.url("/" + id + ".ts") + "\n";
    }

    private String xmltv() {
        // ch1 has three programmes around now and ch2 has one, while ch3 has none, which is why
        // the loaded count is 2.
        return "<tv><channel id=\"ch1\"><display-name>One</display-name></channel>"
                + "<channel id=\"ch2\"><display-name>Two</display-name></channel>"
                + programme("ch1", -90, -30, "Morning") + programme("ch1", -30, 30, "News")
                + programme("ch1", 30, 90, "Film") + programme("ch2", -30, 30, "Match") + "</tv>";
    }

    private String programme(String id, int from, int to, String title) {
        // Z appends the numeric zone offset, so the parsed instants don't depend on the test
        // machine's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        return "<programme channel=\"" + id + "\" start=\"" + format.format(new Date(now + from * MINUTE))
                + "\" stop=\"" + format.format(new Date(now + to * MINUTE)) + "\"><title>" + title + "</title></programme>";
    }

    private Buffer guide(boolean gzip) {
        Buffer xml = new Buffer().writeUtf8(xmltv());
        if (!gzip) {
            return xml;
        }
        Buffer gz = new Buffer();
        // Closing the GzipSink writes the gzip trailer, so gz is only complete after this block;
        // in-memory buffers shouldn't throw, so an IOException becomes an AssertionError.
        try (GzipSink sink = new GzipSink(gz)) {
            sink.write(xml, xml.size());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return gz;
    }

    private void loadGuide(String guidePath) throws InterruptedException {
        TestSupport.activate(server.url("/m3u" + guidePath).toString());
        // activate returns once the playlists are done, while the guide may still be loading,
        // hence this second wait.
        TestSupport.waitFor(() -> !EpgManager.isLoading());
    }

    private void start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void press(int keyCode, boolean hold) throws InterruptedException {
        // Advancing the main looper clock 100 ms before and after runs any delayed work the key
        // press posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        activity.dispatchKeyEvent(down);
        if (hold) {
            // Real time passes before a repeat event with count 1, stamped 700 ms after the down,
            // is sent; this turns the press into a long press.
            Thread.sleep(700);
            activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 700, 1));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String time(int minutes) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(now + minutes * MINUTE));
    }

    @Test
    public void playerShowsTheGuideLoadingThenItsResult() throws Exception {
        gatedPath = "/guide";
        // Holding every "/guide" request makes the player start while the guide is still loading.
        TestSupport.activate(server.url("/m3u/guide.xml").toString());
        start();
        View loading = activity.findViewById(R.id.tvGuideLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("Loading TV Guide ...", text(R.id.tvGuideLoadingMessage));
        gate.countDown();
        TestSupport.waitFor(() -> !EpgManager.isLoading());
        // After the load the message keeps its scanning text, but the loading view is gone.
        assertEquals("Scanning TV Guide (2)... ", text(R.id.tvGuideLoadingMessage));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("TV Guide updated successfully (2) channels loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoadEndedBeforeTheStartIsReportedAndSoIsAFailedOne() throws Exception {
        // The guide finishes before the player starts, yet starting still reports the success
        // toast.
        loadGuide("/guide.xml.gz");
        start();
        assertEquals("TV Guide updated successfully (2) channels loaded", ShadowToast.getTextOfLatestToast());

        // The activity is still running when this second load fetches a 404 guide.
        loadGuide("/missing.xml");
        assertEquals("Failed Reading TV Guide", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerShowsTheCurrentProgrammeShiftedByTheSetting() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("epg_time_shift", "2").commit();
        loadGuide("/guide.xml");
        // Holds the first channel's stream request while the banner is checked.
        gatedPath = "/ch1";
        start();
        // A 2-hour shift moves the current programme, News at -30 to 30 minutes, to 90 to 150
        // minutes from now.
        assertEquals(time(90) + " - " + time(150), text(R.id.epg_duration));
        assertEquals("One", text(R.id.channelTitle));
        assertEquals("News", text(R.id.channelGroup));
        assertEquals("Film", text(R.id.nextProgrammeTitle));
        int progress = ((android.widget.ProgressBar) activity.findViewById(R.id.epgProgress)).getProgress();
        // 30 of 60 minutes have elapsed, which is 50%; now was rounded down, so up to a minute
        // more of real time can push this to about 52.
        assertTrue(progress >= 50 && progress <= 52);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelTitleView).getVisibility());
    }

    @Test
    public void listShowsEachChannelsCurrentProgrammeWhenTheSettingAsks() throws Exception {
        loadGuide("/guide.xml");
        start();
        activity.findViewById(R.id.playerView).performClick();
        // Rows 0 to 2 are One, Two and Three; Three has no programmes, so its programme view is
        // hidden and reads as null.
        assertEquals("News", programmeAt(0));
        assertEquals("Match", programmeAt(1));
        assertEquals(null, programmeAt(2));

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_showEpgInListView), false).commit();
        // Cycling pause and resume applies the changed setting, after which row 0 shows no
        // programme.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, programmeAt(0));
    }

    private String programmeAt(int position) {
        // Each row's tag holds its ChannelViewHolder; a hidden programme view counts as null
        // whatever text it still holds.
        TextView view = ((ChannelListAdapter.ChannelViewHolder) activity.channelList.getViewAtPosition(position).getTag()).programme;
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void guidePaneListsTheProgrammesAndFollowsTheSelection() throws Exception {
        loadGuide("/guide.xml");
        start();
        // After two Back presses the dialog tagged "dialog" is present, and its guide option opens
        // the pane.
        press(KeyEvent.KEYCODE_BACK, false);
        press(KeyEvent.KEYCODE_BACK, false);
        DialogFragment exit = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        exit.getDialog().findViewById(R.id.exit_option_guide).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", text(R.id.guide_title));
        ListView list = (ListView) activity.findViewById(R.id.guide_list);
        assertEquals(3, list.getCount());
        // Row 1 is News at -30 to 30 minutes, the current programme, so it is the checked row;
        // start time and title are joined by three spaces.
        assertEquals(time(-30) + "   News", list.getItemAtPosition(1));
        assertEquals(1, list.getCheckedItemPosition());

        press(KeyEvent.KEYCODE_DPAD_DOWN, false);
        assertEquals("Two", text(R.id.guide_title));
        // Moving down to Two shows its single programme, Match.
        assertEquals(1, list.getCount());

        // A long Right press leaves fragment_container without a fragment.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        assertEquals(null, activity.getFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void guideOfAChannelWithoutProgrammesSaysSo() throws Exception {
        loadGuide("/guide.xml");
        start();
        activity.findViewById(R.id.playerView).performClick();
        press(KeyEvent.KEYCODE_DPAD_DOWN, false);
        // Two Down presses reach Three, which has no programmes; holding Center then opens the
        // dialog holding its options list.
        press(KeyEvent.KEYCODE_DPAD_DOWN, false);
        press(KeyEvent.KEYCODE_DPAD_CENTER, true);
        DialogFragment options = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        ListView actions = (ListView) options.getDialog().findViewById(R.id.channel_options_list);
        // Clicking the option at position 2, with id 2, for this channel yields the no-EPG toast.
        actions.performItemClick(null, 2, 2);
        assertEquals("No EPG found for this channel", ShadowToast.getTextOfLatestToast());
    }
}
