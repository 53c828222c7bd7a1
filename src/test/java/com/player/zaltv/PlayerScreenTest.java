/*
 * Robolectric checks of the player screen, covering start-up and restore, stream requests and
 * their errors, and list and group navigation by touch and D-pad. They also cover digit entry,
 * volume, the exit dialog, settings, the stats line and auto-restart. setUp builds a
 * twelve-channel playlist and a generated PNG logo, both served by a MockWebServer, and the
 * activation answer that start passes to TestSupport.activate before building PlayerActivity. The
 * dispatcher picks each answer from the codes map and records the User-Agent and the code sent, so
 * a test can change a stream's answer mid-run and wait on requestCount or lastAnswer. Helpers send
 * keys and run the main looper; hold uses the real clock.
 */
package com.player.zaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.ui.ChannelListAdapter;
import com.player.zaltv.ui.ChannelListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/** The player as the app starts it once the playlist loaded: Ch 1-12, News 1-6, Sport 7-12. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Each test instance gets its own server and fresh maps.
     */
    private final MockWebServer server = new MockWebServer();
    /** Answer per stream path: 200 when absent, -1 drops the connection. */
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /** The User-Agent of each request, per path. */
    private final Map<String, List<String>> requests = new ConcurrentHashMap<>();
    /**
     * The code last served per path, so a test can wait until a stream was actually answered with
     * 200 after an error.
     */
    private final Map<String, Integer> lastAnswer = new ConcurrentHashMap<>();
    /**
     * Built in setUp and read by the dispatcher on each /list.m3u request.
     */
    private String playlist;
    private byte[] logo;
    /**
     * Tests change fields such as expirationDate or autoRestart before start passes it on.
     */
    private ActivationClient.ServerAnswer answer;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Recorded before the answer is chosen, so dropped and failed requests are counted
                // too.
                requests.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(request.getHeader("User-Agent"));
                int code = codes.getOrDefault(path, 200);
                lastAnswer.put(path, code);
                // -1 drops the connection after the request is read; the playlist and logo paths
                // always get their body, and any other path gets an empty response with the
                // looked-up status.
                return code == -1 ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : path.equals("/list.m3u") ? new MockResponse().setBody(playlist)
                        : path.equals("/logo.png") ? new MockResponse().setBody(new Buffer().write(logo))
                        : new MockResponse().setResponseCode(code);
            }
        });
        server.start();
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Channels 1 to 6 go to News and 7 to 12 to Sport, each with tvg-id c plus its number, the
        // shared logo and stream /s/i.ts; for example, i = 9 gives "Ch 9" in Sport at /s/9.ts.
        for (int i = 1; i <= 12; i++) {
            m3u.append("#EXTINF:-1 tvg-id=\"c").append(i).append("\" tvg-logo=\"").append(server.url("/logo.png"))
                    .append("\" group-title=\"").append(i <= 6 ? "News" : "Sport").append("\",Ch ").append(i)
                    .append(i == 2 ? "\n#EXTVLCOPT:http-user-agent=AgentTwo\n" : "\n")
                    .append(server.url("/s/" + i + ".ts")).append('\n');
        }
        playlist = m3u.toString();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed as PNG gives real image bytes, so the logo view ends up holding
        // a BitmapDrawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        logo = png.toByteArray();
        answer = TestSupport.answer(server.url("/list.m3u").toString());
        // These statics are reset so a value from an earlier test does not carry over.
        PlayerActivity.channelIndex = 0;
        LoaderActivity.activationScreenShown = false;
        ChannelListAdapter.currentViewMode = ChannelListAdapter.VIEW_MODE_LIST;
    }

    @After
    public void tearDown() throws IOException {
        // controller is null when a test never called start, as in the session test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ActivationClient.session = null;
        LoaderActivity.activationScreenShown = false;
        // showStats is static, and one test turns it on.
        DebugFlags.showStats = false;
        server.shutdown();
    }

    private void start() throws InterruptedException {
        TestSupport.activate(answer);
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String playing() {
        // Reads the channel from the activity's model, not from the banner.
        return activity.channels.currentChannel.getName();
    }

    private int requestCount(String path) {
        List<String> list = requests.get(path);
        // A missing list means the path was never requested.
        return list == null ? 0 : list.size();
    }

    /** Runs the main looper for this long (100 ms lets a newly shown view lay out). */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void key(int action, int keyCode) {
        // Dispatches straight to the activity, without running the looper.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void press(int keyCode) {
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
        // Runs posted UI work, so checks that follow see its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A held key repeats its ACTION_DOWN; the app times the long press (650 ms) on the wall clock. */
    private void hold(int keyCode) throws InterruptedException {
        // This first down starts the hold; after the sleep, press adds a second down and the up.
        key(KeyEvent.ACTION_DOWN, keyCode);
        Thread.sleep(700);
        press(keyCode);
    }

    /** Once the stream is ready Back hides the banner, then opens the exit dialog to click the option. */
    private void exitOption(int buttonId) throws InterruptedException {
        TestSupport.waitFor(() -> view(R.id.bufferingView).getVisibility() == View.GONE);
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        // Looks up the newest dialog shown and clicks the chosen option in it.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPlaysFirstChannelWithBannerAndActivationNotice() throws Exception {
        // With a saved activation code, an expiration date and the activation screen marked as
        // shown, the player opens a notice quoting both.
        prefs().putString("activation_code", "0123456789").commit();
        answer.expirationDate = "2030-01-31";
        LoaderActivity.activationScreenShown = true;
        start();
        assertEquals("Ch 1", playing());
        assertEquals(View.VISIBLE, view(R.id.channelTitleView).getVisibility());
        assertEquals("Ch 1", text(R.id.channelTitle));
        assertEquals("1", text(R.id.channel_number));
        assertEquals("News", text(R.id.channelGroup));
        ImageView logoView = view(R.id.channelLogo);
        // The logo is fetched from /logo.png asynchronously, so the check waits for it.
        TestSupport.waitFor(() -> logoView.getDrawable() instanceof BitmapDrawable);
        String notice = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(notice, notice.contains("code: 0123456789") && notice.contains("date: 2030-01-31"));
    }

    @Test
    public void startRestoresSavedGroupAndChannel() throws Exception {
        // Sport starts at Ch 7, so position 2 is Ch 9, which plays and is checked in the list.
        prefs().putString("current_group", "Sport").putInt("last_channel_position", 2).commit();
        start();
        assertEquals("Ch 9", playing());
        assertEquals("9", text(R.id.channel_number));
        assertEquals("Sport", text(R.id.group_name));
        assertEquals(2, ((ChannelListView) view(R.id.list)).getCheckedItemPosition());
    }

    @Test
    public void streamOpensWithUserAgentAndReadyHidesBuffering() throws Exception {
        start();
        TestSupport.waitFor(() -> view(R.id.bufferingView).getVisibility() == View.GONE);
        // Channel 1 has no agent line and no user_agent setting exists yet, so the first request
        // carries the default agent.
        assertEquals("ZalTV", requests.get("/s/1.ts").get(0));
        // Sent without press's idle, so the buffering view is checked right after the switch.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, view(R.id.bufferingView).getVisibility());
        TestSupport.waitFor(() -> view(R.id.bufferingView).getVisibility() == View.GONE);
        // Channel 2's EXTVLCOPT agent is sent.
        assertEquals("AgentTwo", requests.get("/s/2.ts").get(0));
        // Once set, the preference's agent is sent for channel 3, which has no agent of its own.
        prefs().putString("user_agent", "Custom").commit();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        TestSupport.waitFor(() -> requestCount("/s/3.ts") == 1);
        assertEquals("Custom", requests.get("/s/3.ts").get(0));
    }

    @Test
    public void httpErrorRetriesEachSecondThenShowsUnavailable() throws Exception {
        // Each request for channel 2 fails, and each loop round makes the next answer one code
        // higher.
        codes.put("/s/2.ts", 500);
        start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Request 1 gets 500 and the retry a second later gets 501, so after the round for code c
        // the count is c - 499. The fifth request gets 504 and ends in the unavailable message.
        for (int code = 500; code < 504; code++) {
            String retrying = "Stream error (" + code + "), retrying ...";
            TestSupport.waitFor(() -> text(R.id.player_error_textview).equals(retrying));
            codes.put("/s/2.ts", code + 1);
            // Drawing the message may move the clock by a frame or two (15 ms each).
            idle(900);
            // 900 ms after the message, no retry has been sent yet; the next 100 ms reaches the
            // one-second mark.
            assertEquals(code - 499, requestCount("/s/2.ts"));
            idle(100);
        }
        TestSupport.waitFor(() -> text(R.id.player_error_textview).equals("This stream is unavailable (error 504)"));
        // Five requests in all, the last answered 504.
        assertEquals(5, requestCount("/s/2.ts"));
    }

    @Test
    public void noNetworkWaitsAndResumesOnReconnect() throws Exception {
        // Channel 2's connection is dropped while the shadow reports no active network.
        codes.put("/s/2.ts", -1);
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network info, the player shows a wait message instead of an error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        TestSupport.waitFor(() -> text(R.id.player_error_textview).equals("Waiting for network connection"));
        codes.remove("/s/2.ts");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring the network info is followed by the connectivity broadcast that the player
        // listens for.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits for a request answered 200, not just any request, because the drop code was
        // cleared just before.
        TestSupport.waitFor(() -> lastAnswer.get("/s/2.ts") == 200 && view(R.id.bufferingView).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.player_error).getVisibility());
    }

    @Test
    public void tapOrOkTogglesListAndClickPlaysChannel() throws Exception {
        start();
        ChannelListView list = view(R.id.list);
        // A tap on the video toggles the list, and DPAD_CENTER opens it too.
        view(R.id.playerView).performClick();
        assertTrue(list.isShown());
        view(R.id.playerView).performClick();
        assertFalse(list.isShown());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(list.isShown());
        // The row is built fresh for position 3, the fourth channel of All Channels.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals("Ch 4", playing());
        assertFalse(list.isShown());
    }

    @Test
    public void arrowsAndDpadAtRowEndsSwitchGroupsInListAndGrid() throws Exception {
        start();
        view(R.id.playerView).performClick();
        // Gives the newly shown list time to lay out before clicks and keys reach it.
        idle(100);
        // The list starts on All Channels, and the next-group arrow moves to News.
        view(R.id.action_group_next).performClick();
        assertEquals("News", text(R.id.group_name));
        // In list mode, a right key changes the group.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Sport", text(R.id.group_name));
        // Sport is the last group, so the next arrow is hidden.
        assertEquals(View.INVISIBLE, view(R.id.action_group_next).getVisibility());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("News", text(R.id.group_name));
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Closing the list without picking shows the playing channel's group again and keeps Ch 1.
        view(R.id.playerView).performClick();
        assertEquals("All Channels", text(R.id.group_name));
        assertEquals("Ch 1", playing());
        controller.pause().stop().destroy();

        // A second activity in grid mode; tearDown destroys it.
        prefs().putBoolean("pref_viewModeGrid", true).commit();
        start();
        ChannelListView grid = view(R.id.list);
        view(R.id.playerView).performClick();
        idle(100);
        assertEquals(1, grid.getViewMode());
        assertEquals(ChannelListView.gridColumnCount, grid.getNumColumns());
        // Right moves along the first row up to its last column; only the next right switches the
        // group.
        for (int column = 1; column < grid.getNumColumns(); column++) {
            press(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals("All Channels", text(R.id.group_name));
        assertEquals(grid.getNumColumns() - 1, grid.getSelectedItemPosition());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", text(R.id.group_name));
    }

    @Test
    public void listLongPressesCloseTheGuidePane() throws Exception {
        start();
        // A long click on the video opens the guide pane.
        view(R.id.player_surface_frame).performLongClick();
        idle(100);
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        // A long right, and likewise a long left, closes the pane while the list stays shown.
        hold(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        view(R.id.player_surface_frame).performLongClick();
        idle(100);
        hold(KeyEvent.KEYCODE_DPAD_LEFT);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        assertTrue(view(R.id.list).isShown());
    }

    @Test
    public void dpadZapsWithinGroupAndLongLeftReturns() throws Exception {
        // Position 4 in News is Ch 5.
        prefs().putString("current_group", "News").putInt("last_channel_position", 4).commit();
        start();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Ch 6", playing());
        // Ch 6 is the last in News, so right stays there and does not wrap.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Ch 6", playing());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Ch 4", playing());
        // After Ch 5, 6, 5 and 4, a long left goes back to Ch 5, the channel played before Ch 4.
        hold(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Ch 5", playing());
    }

    @Test
    public void digitsPickChannelOfAllChannelsAfterDelay() throws Exception {
        prefs().putString("current_group", "News").commit();
        start();
        press(KeyEvent.KEYCODE_1);
        press(KeyEvent.KEYCODE_1);
        // Digits accumulate and are shown padded to four places.
        assertEquals("0011", text(R.id.channelNumberTextView));
        // At 2.4 s nothing has switched; by 2.5 s Ch 11 plays. Numbers count over All Channels, so
        // the shown group leaves News.
        idle(2400);
        assertEquals("Ch 1", playing());
        idle(100);
        assertEquals("Ch 11", playing());
        assertEquals("All Channels", text(R.id.group_name));
        assertEquals(View.GONE, view(R.id.channelNumberTextView).getVisibility());
    }

    @Test
    public void digitsTypedBeforeLeavingPlayNothingInTheBackground() throws Exception {
        start();
        press(KeyEvent.KEYCODE_9);
        // The delayed switch is still pending when the activity stops.
        controller.pause().stop();
        // Looper time passes the digit delay, and the real sleep leaves time for a request on
        // another thread; no /s/9.ts request means the switch was dropped.
        idle(2500);
        Thread.sleep(1000);
        assertEquals(0, requestCount("/s/9.ts"));
    }

    @Test
    public void volumeKeysShowTheBar() throws Exception {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5, so one step down should leave the bar at 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(KeyEvent.KEYCODE_VOLUME_DOWN);
        android.widget.ProgressBar bar = view(R.id.volumeSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(4, bar.getProgress());
        // After a second, the bar hides again.
        idle(1000);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backOpensExitDialogWithItsOptions() throws Exception {
        start();
        // The guide option opens the list with the guide pane beside it.
        exitOption(R.id.exit_option_guide);
        assertTrue(view(R.id.list).isShown());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
        // Back first closes the list; the next Back opens the exit dialog again.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(view(R.id.list).isShown());
        press(KeyEvent.KEYCODE_BACK);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_option_channel_number).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.channel_number_input)).setText("8");
        ShadowDialog.getLatestDialog().findViewById(R.id.channel_number_ok).performClick();
        assertEquals("Ch 8", playing());
        exitOption(R.id.exit_option_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsWriteTheValuesThePlayerReads() throws Exception {
        start();
        exitOption(R.id.exit_option_settings);
        // The settings option started SettingsActivity, and its intent launches it for real here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_viewModeGrid))).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_showEpgInListView))).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("hdmi_audio_check")).setChecked(true);
        ((ListPreference) settings.findPreference("epg_time_shift")).setValue("2");
        ((ListPreference) settings.findPreference("resize_mode")).setValue("0");
        ((ListPreference) settings.findPreference("buffer_for_playback_ms")).setValue("5000");
        ((EditTextPreference) settings.findPreference("user_agent")).setText("Custom");
        // AppPreferences reads what the widgets stored, with list values parsed to numbers: "2"
        // gives 2 and "5000" gives 5000.
        AppPreferences prefs = new AppPreferences(settings);
        assertTrue(prefs.isHdmiAudioCheckEnabled());
        assertEquals(2, prefs.getTimeShift());
        assertEquals(0, prefs.getResizeMode());
        assertEquals(5000, prefs.getBufferForPlaybackMs());
        assertEquals("Custom", AppPreferences.getUserAgent());
        assertTrue(prefs.sharedPreferences.getBoolean("pref_viewModeGrid", false));
        assertFalse(prefs.sharedPreferences.getBoolean("pref_showEpgInListView", true));
    }

    @Test
    public void statsLineShowsAndUpdates() throws Exception {
        DebugFlags.showStats = true;
        start();
        TextView stats = view(R.id.debugBar);
        assertEquals(View.VISIBLE, stats.getVisibility());
        // Waits until the stats line reports the player as ready.
        TestSupport.waitFor(() -> stats.getText().toString().startsWith("State: ready"));
        // The field is written directly, and the refresh within the next second picks it up.
        activity.playbackStatus = "probe";
        idle(1000);
        assertTrue(stats.getText().toString().contains("Status: probe"));
    }

    @Test
    public void autoRestartReopensLoaderAfterDelay() throws Exception {
        // The delay is in seconds and counts only from resume. Sixty seconds while stopped start
        // nothing; 55 s after resume still nothing; 5 s more start LoaderActivity.
        answer.autoRestart = true;
        answer.restartDelay = 60;
        start();
        controller.pause().stop();
        idle(60000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.restart().resume();
        idle(55000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(5000);
        assertEquals(LoaderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        // After the restart finishes the activity, stopping it leaves no wake lock held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sessionWithoutChannelsOpensOnlyTheLoader() throws Exception {
        // A session without channels: first as constructed, then with an empty group map.
        ActivationClient.session = new ActivationClient.Session();
        for (int i = 0; i < 2; i++) {
            // Only create runs; each round must start the loader exactly once and finish.
            PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).create().get();
            assertEquals(LoaderActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(player).getNextStartedActivity());
            assertTrue(player.isFinishing());
            ActivationClient.session.channelGroups = new LinkedHashMap<>();
        }
    }
}
