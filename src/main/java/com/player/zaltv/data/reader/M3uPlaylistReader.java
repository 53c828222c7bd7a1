package com.player.zaltv.data.reader;

import com.player.zaltv.data.Channel;
import com.player.zaltv.data.PlaylistError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads an M3U playlist over HTTP: the #EXTM3U header (url-tvg or x-tvg-url names the XMLTV
 * address), then per channel #EXTINF:-1 with tvg-id, tvg-name, tvg-logo and group-title
 * attributes and the name after the comma, an optional #EXTVLCOPT:http-user-agent=.., and the
 * stream URL. Lines starting with any other # are skipped, and so is a URL without #EXTINF.
 * <p>
 * Bad or unsupported URLs: H0001 no URL (null or blank), H0002 no scheme ("host/list.m3u"),
 * H0003 a scheme other than http or https, H0004 an http(s) URL that does not parse (bad host or
 * port).
 */
public final class M3uPlaylistReader {
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /** A playlist that read: its channels in file order and its XMLTV address (or null). */
    public static final class Playlist {
        public final ArrayList<Channel> channels = new ArrayList<>();
        public String epgUrl;
    }

    private M3uPlaylistReader() {
    }

    public static Playlist read(OkHttpClient client, String url) throws ProviderException {
        if (url == null || url.trim().isEmpty()) {
            throw new ProviderException(PlaylistError.URL_ERROR_H0001);
        }
        url = url.trim();
        int schemeEnd = url.indexOf("://");
        if (schemeEnd <= 0) {
            throw new ProviderException(PlaylistError.URL_ERROR_H0002);
        }
        String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new ProviderException(PlaylistError.URL_ERROR_H0003);
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new ProviderException(PlaylistError.URL_ERROR_H0004);
        }
        Response response = null;
        try {
            response = client.newCall(new Request.Builder().url(httpUrl).build()).execute();
            if (!response.isSuccessful()) {
                throw new ProviderException(PlaylistError.LOAD_FAILED);
            }
            return parse(new BufferedReader(new InputStreamReader(response.body().byteStream(), "UTF-8")));
        } catch (InterruptedIOException e) {
            throw new ProviderException(e, PlaylistError.TIMED_OUT);
        } catch (IOException e) {
            throw new ProviderException(e, PlaylistError.READ_ERROR);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private static Playlist parse(BufferedReader reader) throws IOException, ProviderException {
        Playlist playlist = new Playlist();
        String line = reader.readLine();
        while (line != null && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        // A byte order mark may precede the header.
        if (line == null || !line.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
            throw new ProviderException(PlaylistError.INVALID_FORMAT);
        }
        Map<String, String> header = attributes(line);
        playlist.epgUrl = header.containsKey("url-tvg") ? header.get("url-tvg") : header.get("x-tvg-url");
        String info = null;
        String userAgent = null;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                info = line;
                userAgent = null;
            } else if (line.startsWith("#EXTVLCOPT:http-user-agent=")) {
                userAgent = line.substring("#EXTVLCOPT:http-user-agent=".length());
            } else if (!line.isEmpty() && !line.startsWith("#") && info != null) {
                playlist.channels.add(channel(info, line, userAgent));
                info = null;
            }
        }
        if (playlist.channels.isEmpty()) {
            throw new ProviderException(PlaylistError.EMPTY_PLAYLIST);
        }
        return playlist;
    }

    /** Builds the channel of an #EXTINF line; the name follows the first comma outside quotes. */
    private static Channel channel(String info, String url, String userAgent) {
        boolean quoted = false;
        int comma = -1;
        for (int i = 0; i < info.length() && comma == -1; i++) {
            char c = info.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                comma = i;
            }
        }
        Map<String, String> attributes = attributes(comma == -1 ? info : info.substring(0, comma));
        String name = comma == -1 ? "" : info.substring(comma + 1).trim();
        if (name.isEmpty() && attributes.containsKey("tvg-name")) {
            name = attributes.get("tvg-name");
        }
        String id = attributes.containsKey("tvg-id") ? attributes.get("tvg-id") : "";
        String group = attributes.get("group-title");
        if (group == null || group.trim().isEmpty()) {
            group = "All Channels";
        }
        return new Channel(id, name, attributes.get("tvg-logo"), group, url, userAgent);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) {
            attributes.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2));
        }
        return attributes;
    }
}
