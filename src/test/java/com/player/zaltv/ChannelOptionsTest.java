/*
 * Robolectric checks of the per-channel options dialog that a long press on the player's channel
 * list opens. A MockWebServer answers /list.m3u with a three-channel playlist: one and two are in
 * News and three is in Sports. The playlist header points to /guide.xml, and every other path gets
 * a guide with a single programme for channel one. Each test calls start to load that playlist and
 * open the list by tap or by DPAD_CENTER, then drives the dialog through longPress, options,
 * labels and pick. It reads the results from the activity, the Favorites group and the default
 * SharedPreferences.
 */
package com.player.zaltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.data.ApiConfig;
import com.player.zaltv.data.Channel;
import com.player.zaltv.data.EpgManager;
import com.player.zaltv.ui.ChannelAction;
import com.player.zaltv.ui.ChannelListAdapter;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelOptionsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and port.
     */
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences prefs;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Only /list.m3u is matched exactly, so the guide URL and all three stream URLs fall
        // through to the guide body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/list.m3u")) {
                    // The url-tvg attribute carries this server's absolute guide URL, so the app
                    // fetches its guide from the same mock.
                    return new MockResponse().setBody("#EXTM3U url-tvg=\"" + server.url("/guide.xml") + "\"\n"
                            + item("one", "News") + item("two", "News") + item("three", "Sports"));
                }
                // Start and stop lie far on either side of any run, so this programme is always
                // current for channel one, while two and three have none.
                return new MockResponse().setBody("<tv><programme channel=\"one\" start=\"20000101000000 +0000\""
                        + " stop=\"20991231000000 +0000\"><title>Morning News</title></programme></tv>");
            }
        });
        server.start();
        // These fields are static, so a value left by an earlier test would otherwise carry over;
        // all are reset to 0.
        ChannelListAdapter.globalDisplayMode = 0;
        ChannelListAdapter.currentViewMode = 0;
        PlayerActivity.channelIndex = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds one entry where tvg-id and display name are both id and the following line is the
     * stream URL; for example, item("one", "News") gives channel "one" in News streaming from
     * /one.
     */
    private String item(String id, String group) {
        return "#EXTINF:-1 tvg-id=\"" + id + "\" group-title=\"" + group + "\"," + id + "\n" + server.url("/" + id) + "\n";
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including those that destroyed a first activity and started
        // another, because controller then points to the last one.
        controller.pause().stop().destroy();
        server.shutdown();
        ActivationClient.session = null;
    }

    /** Loads the playlist (and its guide) as at a fresh start, then opens the player and its list. */
    private void start(boolean touch) throws Exception {
        TestSupport.activate(server.url("/list.m3u").toString());
        // Waits until the guide has finished loading, so later checks on guide content do not race
        // the download.
        TestSupport.waitFor(() -> !EpgManager.isLoading());
        // Touch mode decides below how the list opens, and whether a key long press finds a
        // selected row.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(touch);
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        if (touch) {
            // Tapping the video surface and a DPAD_CENTER click both open the channel list.
            activity.findViewById(R.id.player_surface_frame).performClick();
        } else {
            key(KeyEvent.ACTION_DOWN, 0);
            key(KeyEvent.ACTION_UP, 0);
        }
        // Drains the main looper so the list is laid out and getChildAt returns rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void key(int action, int repeat) {
        // Down time and event time are the same instant; repeat is the auto-repeat count of a held
        // key.
        long t = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(t, t, action, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
    }

    private ListView longPress(int position) {
        // Touches a point 5 px inside the row's top-left corner, in the window coordinates that
        // dispatchTouchEvent expects.
        View item = activity.channelList.getChildAt(position);
        int[] at = new int[2];
        item.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        // One second of looper time lets the pending long-press callback fire while the finger is
        // still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event keeps the down time of the first event, so both belong to one gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return options();
    }

    private ListView options() {
        // Throws NullPointerException when no dialog is active, so it is only called after a long
        // press has opened one.
        return activity.activeDialog.getDialog().findViewById(R.id.channel_options_list);
    }

    private static List<String> labels(ListView options) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getCount(); i++) {
            // Each entry's toString is its label, kept in display order.
            labels.add(options.getItemAtPosition(i).toString());
        }
        return labels;
    }

    /** Long-presses the channel, picks the entry and checks that the dialog closed. */
    private void pick(int position, String label) {
        ListView options = longPress(position);
        // The dialog is kept before the click, so the closing check below looks at the clicked
        // dialog even if activeDialog is replaced or cleared.
        Dialog dialog = activity.activeDialog.getDialog();
        int i = labels(options).indexOf(label);
        // Position and id are both the label's index in the options list.
        options.performItemClick(options.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private List<String> favorites() {
        List<Channel> list = ApiConfig.getGroupChannels("Favorites");
        // null means no Favorites group exists, which several tests use to check that an emptied
        // group was dropped.
        return list == null ? null : ApiConfig.getChannelNames(list);
    }

    private View star(int position) {
        // Rows are indexed by their place among the list's visible children.
        return activity.channelList.getChildAt(position).findViewById(R.id.item_channel_favorite);
    }

    @Test
    public void longPressOpensTheOptionsThatFitTheChannel() throws Exception {
        start(true);
        // Channel two is not a favorite and the list starts with view mode 0, so the entries offer
        // Add and Grid.
        ListView options = longPress(1);
        assertEquals("two", ((TextView) activity.activeDialog.getDialog().findViewById(R.id.channel_options_title)).getText());
        assertEquals(Arrays.asList("Add to favorites", "Grid view", "TV guide", "Guide pane on/off",
                "Hide channel logos", "Settings"), labels(options));
        // The first activity is destroyed here, and tearDown later destroys the second.
        controller.pause().stop().destroy();

        // commit writes synchronously, so the next start already sees one as a favorite and grid
        // mode on.
        prefs.edit().putString("serialized_favorites_names", "[\"one\"]").putBoolean("pref_viewModeGrid", true).commit();
        start(false);
        // The counter sits in an array so the lambda can change it; each poll sends another
        // ACTION_DOWN with a higher repeat count, as a held key does, until a dialog opens.
        int[] repeat = {0};
        TestSupport.waitFor(() -> {
            key(KeyEvent.ACTION_DOWN, repeat[0]++);
            return activity.activeDialog != null;
        });
        key(KeyEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // One is the only favorite, so Remove from favorites shows the dialog was opened for
        // channel one; List view follows from the grid preference.
        assertEquals(Arrays.asList("Remove from favorites", "List view"), labels(options()).subList(0, 2));
    }

    @Test
    public void longPressWhileTheGuideIsOpenReplacesItWithTheOptions() throws Exception {
        start(true);
        pick(0, "TV guide");
        longPress(1);
        assertEquals("two", ((TextView) activity.activeDialog.getDialog().findViewById(R.id.channel_options_title)).getText());
        // The options dialog has taken the guide's place under the single "dialog" fragment tag.
        assertEquals(activity.activeDialog, activity.getFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void longPressWithNoSelectedChannelOrNoListenerIsIgnored() throws Exception {
        start(true);
        // In touch mode no row is selected, so DPAD_CENTER held past the wall-clock hold time
        // opens nothing; the sleep uses real time, not looper time.
        key(KeyEvent.ACTION_DOWN, 0);
        Thread.sleep(700);
        key(KeyEvent.ACTION_DOWN, 1);
        assertNull(activity.activeDialog);
        // With the listener removed, the row's long click reaches no handler.
        activity.channelList.setOnItemLongClickListener(null);
        activity.channelList.getChildAt(1).performLongClick();
        assertNull(activity.activeDialog);
    }

    @Test
    public void addToFavoritesPutsTheGroupFirstAndKeepsItAfterARestart() throws Exception {
        start(true);
        pick(1, "Add to favorites");
        // Adding the first favorite creates the group at the front of the group list.
        assertEquals("Favorites", activity.channels.groupNames.get(0));
        assertEquals(View.VISIBLE, star(1).getVisibility());
        pick(2, "Add to favorites");
        // Favorites keep the order in which they were added.
        assertEquals(Arrays.asList("two", "three"), favorites());
        assertEquals("Remove from favorites", labels(longPress(1)).get(0));
        controller.pause().stop().destroy();

        // A fresh activity reads the saved favorites back, and row 2, channel three, still shows
        // its star.
        start(true);
        assertEquals(Arrays.asList("two", "three"), favorites());
        assertEquals(View.VISIBLE, star(2).getVisibility());
    }

    @Test
    public void olderFavoritesKeyIsMigratedOnce() throws Exception {
        // The older key stores channel objects with a name field.
        prefs.edit().putString("serialized_favorite_channels", "[{\"name\":\"three\"}]").commit();
        start(true);
        assertEquals(Arrays.asList("three"), favorites());
        assertEquals("[\"three\"]", prefs.getString("serialized_favorites_names", null));
        // Only names remain, under the newer key, so a later start has nothing left to migrate.
        assertFalse(prefs.contains("serialized_favorite_channels"));
    }

    @Test
    public void removeWhileFavoritesShownDropsTheGroupAndGoesBackToThePlayingGroup() throws Exception {
        // Two is the only favorite and Favorites is the saved group, so row 0 of the shown list is
        // channel two.
        prefs.edit().putString("serialized_favorites_names", "[\"two\"]").putString("current_group", "Favorites").commit();
        start(true);
        assertEquals("Favorites", activity.channels.currentGroup);
        pick(0, "Remove from favorites");
        assertNull(favorites());
        // Emptying Favorites drops the group and falls back to News, the group of two, which keeps
        // playing; an empty list is stored as the empty string.
        assertEquals("News", activity.channels.currentGroup);
        assertEquals("News", ((TextView) activity.findViewById(R.id.group_name)).getText());
        assertEquals("two", ((Channel) activity.channelList.getItemAtPosition(activity.currentChannelPos)).getName());
        assertEquals("", prefs.getString("serialized_favorites_names", null));
    }

    @Test
    public void gridAndListViewSwitchTheList() throws Exception {
        start(true);
        pick(0, "Grid view");
        // View mode 1 is the grid, which lays the rows out in several columns.
        assertEquals(1, activity.channelList.getViewMode());
        assertTrue(activity.channelList.getNumColumns() > 1);
        assertTrue(prefs.getBoolean("pref_viewModeGrid", false));
        pick(0, "List view");
        assertEquals(1, activity.channelList.getNumColumns());
        assertFalse(prefs.getBoolean("pref_viewModeGrid", true));
        // Once list mode is active, the second entry reads Grid view again.
        assertEquals("Grid view", labels(longPress(0)).get(1));
    }

    @Test
    public void tvGuideShowsTheChannelsProgrammesOrSaysThereAreNone() throws Exception {
        start(true);
        pick(0, "TV guide");
        // The guide opens as a dialog fragment under the "dialog" tag.
        ChannelGuideFragment guide = (ChannelGuideFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        ListView programmes = guide.getDialog().findViewById(R.id.guide_list);
        // Only the end of the first row is checked; whatever precedes the title is ignored.
        assertTrue(programmes.getItemAtPosition(0).toString().endsWith("Morning News"));
        guide.dismiss();
        pick(1, "TV guide");
        // Channel two has no programmes, so a toast appears instead of a guide.
        assertEquals("No EPG found for this channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayModeHidesAndShowsTheLogos() throws Exception {
        start(true);
        pick(0, "Hide channel logos");
        assertEquals(View.GONE, activity.channelList.getChildAt(0).findViewById(R.id.item_channel_logo).getVisibility());
        // After hiding, the same entry reads Show channel logos.
        pick(0, "Show channel logos");
        assertEquals(View.VISIBLE, activity.channelList.getChildAt(0).findViewById(R.id.item_channel_logo).getVisibility());
    }

    @Test
    public void settingsOpensTheSettingsScreen() throws Exception {
        start(true);
        pick(0, "Settings");
        // Only the started intent is checked, because Robolectric records it without launching the
        // screen.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guidePaneOpensBesideTheListAndCloses() throws Exception {
        start(true);
        pick(1, "Guide pane on/off");
        // Unlike TV guide, this places ChannelGuideFragment in fragment_container beside the list,
        // and a second pick removes it.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChannelGuideFragment);
        pick(1, "Guide pane on/off");
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));
    }

    @Test
    public void removingAFavoriteFollowsTheGroupShown() throws Exception {
        prefs.edit().putString("serialized_favorites_names", "[\"one\",\"two\",\"three\"]")
                .putString("current_group", "Favorites").commit();
        start(true);
        // Calls the handler directly with a row position of the shown list, bypassing the dialog;
        // position 1 in Favorites is two.
        activity.onChannelAction(1, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        assertEquals(Arrays.asList("one", "three"), favorites());
        // One and three remain, so Favorites stays the shown group.
        assertEquals("Favorites", activity.channels.currentGroup);
        assertEquals("two removed from favorites", ShadowToast.getTextOfLatestToast());
        activity.onChannelAction(0, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        assertEquals("News", prefs.getString("current_group", null));
        assertEquals("[\"three\"]", prefs.getString("serialized_favorites_names", null));

        // Moves away from Favorites; position 2 there must be three, the last favorite.
        activity.onNextGroup();
        activity.onChannelAction(2, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        assertNull(favorites());
        assertEquals("All Channels", activity.channels.currentGroup);
        // With Favorites dropped from the front, All Channels moves to index 0.
        assertEquals(0, activity.channels.groupIndex);
        assertFalse(activity.channels.getChannel(2).isFavorite);
    }

    @Test
    public void removingAFavoriteKeepsThePlayingChannelForTheNextResume() throws Exception {
        prefs.edit().putString("serialized_favorites_names", "[\"one\",\"two\",\"three\"]")
                .putString("current_group", "Favorites").putInt("last_channel_position", 1).commit();
        start(true);
        activity.onNextGroup();
        activity.onChannelAction(0, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        // Restart and resume read the saved state again, so these checks show the removals left
        // the saved playing channel as it was.
        controller.pause().stop().restart().resume();
        assertEquals("two", activity.channels.currentChannel.getName());
        activity.onNextGroup();
        activity.onChannelAction(1, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        controller.pause().stop().restart().resume();
        assertEquals("two", activity.channels.currentChannel.getName());
        // After two itself loses its favorite, the saved group is News, two's own group.
        assertEquals("News", activity.channels.currentGroup);
        controller.pause().stop().destroy();

        prefs.edit().putString("serialized_favorites_names", "[\"one\",\"two\",\"three\"]")
                .putString("current_group", "Sports").putInt("last_channel_position", 0).commit();
        start(true);
        // Steps back through the groups until Favorites is shown, whatever their order.
        while (!activity.channels.currentGroup.equals("Favorites")) {
            activity.onPrevGroup();
        }
        activity.onChannelAction(0, new ChannelAction(ChannelAction.REMOVE_FAVORITE, ""));
        controller.pause().stop().restart().resume();
        assertEquals("three", activity.channels.currentChannel.getName());
    }

    @Test
    public void favoritesStoreRules() throws Exception {
        start(true);
        ApiConfig channels = activity.channels;
        // Unknown names are dropped and a repeated name keeps its first place, so this input
        // yields three, then one.
        channels.loadFavorites(Arrays.asList("three", "gone", "one", "three"));
        assertEquals(Arrays.asList("three", "one"), favorites());
        assertEquals("Favorites", channels.groupNames.get(0));
        // getChannel indexes the full channel list: 2 is three and 1 is two.
        assertTrue(channels.getChannel(2).isFavorite && !channels.getChannel(1).isFavorite);
        String json = ApiConfig.serializeChannels(ApiConfig.getGroupChannels("Favorites"));
        assertEquals(Arrays.asList("three", "one"), ApiConfig.deserializeNames(json));
        // An empty list serializes to the empty string.
        assertEquals("", ApiConfig.serializeChannels(new ArrayList<Channel>()));
        // Favorites still has two entries here, and the call returns false.
        assertFalse(ApiConfig.removeEmptyFavorites());
        channels.setFavorites(new ArrayList<Channel>());
        assertNull(favorites());
        assertFalse(channels.getChannel(2).isFavorite);
        channels.setGroup("Favorites");
        // Asking for the vanished group falls back to All Channels.
        assertEquals("All Channels", channels.currentGroup);
        // Only indexes 0 to 2 exist, so 3 yields null.
        assertNull(channels.getChannel(3));
    }
}
