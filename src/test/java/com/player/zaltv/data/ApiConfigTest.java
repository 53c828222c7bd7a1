/*
 * Checks ApiConfig's group and position rules against the static ActivationClient.session. setUp
 * installs a fresh session whose LinkedHashMap holds All Channels (three channels), News (the
 * first two) and Sport (the third), in that order, and tearDown sets the session back to null.
 * ApiConfig reads the session both when it is built and on setGroup, so a test can swap the map
 * part way through and see the new indexes.
 */
package com.player.zaltv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/** The group and position rules of the channel navigator, over a session of three groups. */
@RunWith(RobolectricTestRunner.class)
public class ApiConfigTest {
    private final Channel one = channel("One");
    private final Channel two = channel("Two");
    private final Channel three = channel("Three");

    private static Channel channel(String name) {
        return new Channel("", name, null, "All Channels", "http://localhost/" + name + ".ts", null);
    }

    private static ArrayList<Channel> list(Channel... channels) {
        // The values of the session's group map are ArrayList<Channel>, so a fresh mutable copy is
        // made instead of the fixed-size list that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(channels));
    }

    @Before
    public void setUp() {
        ActivationClient.session = new ActivationClient.Session();
        ActivationClient.session.channelGroups = new LinkedHashMap<>();
        ActivationClient.session.channelGroups.put("All Channels", list(one, two, three));
        ActivationClient.session.channelGroups.put("News", list(one, two));
        ActivationClient.session.channelGroups.put("Sport", list(three));
    }

    @After
    public void tearDown() {
        ActivationClient.session = null;
    }

    @Test
    public void groupsGoInSessionOrderAndAnUnknownOneGivesAllChannels() {
        ApiConfig config = new ApiConfig();
        // A new config starts on the first group in map order, so it has a next group but no
        // previous one.
        assertEquals("All Channels", config.currentGroup);
        assertFalse(config.hasPrevGroup());
        assertTrue(config.hasNextGroup());
        config.setGroup("Sport");
        // Sport was put third, so its index is 2; it is also the last group, so there is no next
        // group.
        assertEquals(2, config.groupIndex);
        assertEquals(list(three), config.getChannels());
        assertTrue(config.hasPrevGroup());
        assertFalse(config.hasNextGroup());
        // An unknown name does not throw; it falls back to All Channels at index 0.
        config.setGroup("Gone");
        assertEquals("All Channels", config.currentGroup);
        assertEquals(0, config.groupIndex);
        assertFalse(config.hasGroup("Gone"));

        // Favorites is put first, so Sport moves from index 2 to 3 on the same config object, and
        // groupNames follows the new map order.
        LinkedHashMap<String, ArrayList<Channel>> groups = new LinkedHashMap<>();
        groups.put("Favorites", list(two));
        groups.putAll(ActivationClient.session.channelGroups);
        ActivationClient.session.channelGroups = groups;
        config.setGroup("Sport");
        assertEquals(3, config.groupIndex);
        assertEquals(Arrays.asList("Favorites", "All Channels", "News", "Sport"), config.groupNames);

        // groups is the session's own map, so this removal reaches the session. The AssertionError
        // is not an IllegalStateException, so the catch does not swallow it if the constructor
        // accepts the session.
        groups.remove("All Channels");
        try {
            new ApiConfig();
            throw new AssertionError("a session without All Channels");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void positionsAreCheckedInTheirGroup() {
        ApiConfig config = new ApiConfig();
        config.setGroup("News");
        // News holds two channels, so index 1 gives two, and 2 and -1 give null instead of
        // throwing.
        assertSame(two, config.getChannel(1));
        assertNull(config.getChannel(2));
        assertNull(config.getChannel(-1));
        assertFalse(config.isValidPosition(2));
        // The static check uses the named group, not the config's current one: 2 fits the three
        // channels of All Channels but not the two of News, and an unknown group gives false.
        assertTrue(ApiConfig.isValidPositionInGroup(2, "All Channels"));
        assertFalse(ApiConfig.isValidPositionInGroup(2, "News"));
        assertFalse(ApiConfig.isValidPositionInGroup(-1, "News"));
        assertFalse(ApiConfig.isValidPositionInGroup(0, "Gone"));

        // No current channel has been set yet, so no position matches.
        assertFalse(config.isCurrentChannelAt(0));
        // A new object built by channel("Two") still matches position 1, so the match is not by
        // identity.
        config.currentChannel = channel("Two");
        assertTrue(config.isCurrentChannelAt(1));
        assertFalse(config.isCurrentChannelAt(0));
        assertFalse(config.isCurrentChannelAt(2));
        // This channel has the same name but another group and URL, so it does not match; the name
        // alone does not decide.
        config.currentChannel = new Channel("", "Two", null, "News", "http://localhost/other.ts", null);
        assertFalse(config.isCurrentChannelAt(1));
    }
}
