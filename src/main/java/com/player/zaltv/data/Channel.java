package com.player.zaltv.data;

import android.net.Uri;

/**
 * One playlist entry. Fields are plain so Gson can read the channel objects of the older
 * favourites key.
 */
public class Channel {
    private String id;
    private String name;
    private int number;
    private ChannelStream stream;
    public boolean isFavorite;
    /** The playlist's group-title, or "All Channels" when it has none. */
    public String group;
    /** The group the channel was last chosen from; PlayerActivity sets it on play. */
    public String currentGroup = "All Channels";
    public String logoUrl;

    public Channel(String id, String name, String logoUrl, String group, String url, String userAgent) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.group = group;
        this.stream = new ChannelStream(url, userAgent);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The 1-based place in "All Channels". */
    public String getNumber() {
        return String.valueOf(number);
    }

    void setNumber(int number) {
        this.number = number;
    }

    public ChannelStream getStream() {
        return stream;
    }

    /** Same name and same stream URL. */
    public boolean matches(Channel other) {
        return other != null && name.equals(other.name) && stream.url.equals(other.stream.url);
    }

    public static class ChannelStream {
        private String url;
        private String userAgent;
        /** The extension of the URL's path, such as "m3u8", or null when it has none. */
        public String extension;

        ChannelStream(String url, String userAgent) {
            this.url = url;
            this.userAgent = userAgent;
            String path = Uri.parse(url).getLastPathSegment();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            extension = dot == -1 ? null : path.substring(dot + 1);
        }

        public Uri getUri() {
            return Uri.parse(url);
        }

        public String getUserAgent() {
            return userAgent;
        }
    }
}
