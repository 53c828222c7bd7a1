package com.player.zaltv.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server addresses, and the channel navigator PlayerActivity keeps as channels: the group shown
 * (currentGroup, its place groupIndex in groupNames) and its channels, over
 * ActivationClient.session.channelGroups.
 */
public class ApiConfig {
    /** The activation server: the stand-in in stubs/server listens here on this machine. */
    public static String apiBaseUrl = "http://localhost:8089/";
    /** Set by an update answer; the APK is updateBaseUrl + "ZalTV_v" + updateVersion + ".apk". */
    public static String updateBaseUrl;
    public static String updateVersion;

    private static final String ALL = "All Channels";
    private static final String FAVORITES = "Favorites";

    public ArrayList<String> groupNames;
    public int groupIndex;
    public String currentGroup;
    public Channel currentChannel;
    /** Set by PlayerActivity.toggleFavorite for the position to keep playing at. */
    public int selectedPosition = -1;
    public boolean scrollToSelection;
    public boolean groupChanged;
    private ArrayList<Channel> channels;

    /** Starts on "All Channels"; throws when the session has no such group. */
    public ApiConfig() {
        setGroup(ALL);
        if (channels == null) {
            throw new IllegalStateException("No channels");
        }
    }

    private static LinkedHashMap<String, ArrayList<Channel>> groups() {
        return ActivationClient.session.channelGroups;
    }

    /** Reads the channels of currentGroup. */
    public void loadChannels() {
        channels = groups().get(currentGroup);
    }

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public Channel getChannel(int position) {
        return isValidPosition(position) ? channels.get(position) : null;
    }

    /**
     * Re-reads the group names, so groupIndex is right after Favorites was added or dropped. A
     * group that no longer exists gives "All Channels".
     */
    public void setGroup(String name) {
        groupNames = new ArrayList<>(groups().keySet());
        groupIndex = groupNames.indexOf(name);
        if (groupIndex == -1) {
            name = ALL;
            groupIndex = groupNames.indexOf(ALL);
        }
        currentGroup = name;
        loadChannels();
    }

    public boolean hasGroup(String name) {
        return groups().containsKey(name);
    }

    public boolean hasNextGroup() {
        return groupIndex < groupNames.size() - 1;
    }

    public boolean hasPrevGroup() {
        return groupIndex > 0;
    }

    public boolean isValidPosition(int position) {
        return channels != null && position >= 0 && position < channels.size();
    }

    public boolean isCurrentChannelAt(int position) {
        return currentChannel != null && currentChannel.matches(getChannel(position));
    }

    /** Marks the first channel of each name in "All Channels" and makes them the Favorites group. */
    public void loadFavorites(List<String> names) {
        ArrayList<Channel> favorites = new ArrayList<>();
        for (String name : names) {
            for (Channel channel : groups().get(ALL)) {
                if (channel.getName().equals(name)) {
                    if (!favorites.contains(channel)) {
                        favorites.add(channel);
                    }
                    break;
                }
            }
        }
        setFavorites(favorites);
    }

    /** Replaces the Favorites group, put first, or drops it when the list is empty. */
    public void setFavorites(ArrayList<Channel> favorites) {
        LinkedHashMap<String, ArrayList<Channel>> updated = new LinkedHashMap<>();
        if (!favorites.isEmpty()) {
            updated.put(FAVORITES, favorites);
        }
        for (Map.Entry<String, ArrayList<Channel>> entry : groups().entrySet()) {
            if (!entry.getKey().equals(FAVORITES)) {
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        for (Channel channel : updated.get(ALL)) {
            channel.isFavorite = favorites.contains(channel);
        }
        ActivationClient.session.channelGroups = updated;
        setGroup(currentGroup);
    }

    public static boolean isValidPositionInGroup(int position, String group) {
        ArrayList<Channel> list = getGroupChannels(group);
        return list != null && position >= 0 && position < list.size();
    }

    /** Drops the Favorites group when it is empty; true when it did. */
    public static boolean removeEmptyFavorites() {
        ArrayList<Channel> favorites = groups().get(FAVORITES);
        if (favorites != null && favorites.isEmpty()) {
            groups().remove(FAVORITES);
            return true;
        }
        return false;
    }

    public static ArrayList<Channel> getGroupChannels(String group) {
        return groups().get(group);
    }

    /** A JSON array of the channels' names; "" for a null or empty list. */
    public static String serializeChannels(List<Channel> list) {
        return list == null || list.isEmpty() ? "" : new Gson().toJson(getChannelNames(list));
    }

    public static ArrayList<String> deserializeNames(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    /** Reads the older favourites key: a JSON array of channel objects. */
    public static ArrayList<Channel> deserializeChannels(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<Channel>>() {}.getType());
    }

    public static ArrayList<String> getChannelNames(List<Channel> list) {
        ArrayList<String> names = new ArrayList<>();
        for (Channel channel : list) {
            names.add(channel.getName());
        }
        return names;
    }
}
