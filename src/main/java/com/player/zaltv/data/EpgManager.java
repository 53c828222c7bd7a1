package com.player.zaltv.data;

import android.os.Handler;
import android.os.Looper;

import com.player.zaltv.data.reader.epg.XmlTvParser;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the TV guide (XMLTV) of the playlists and keeps what it read. The URLs are fetched and
 * parsed one after the other on one background thread, since XmlTvParser must not run on two
 * threads at once; the listener hears of it on the main thread.
 */
public final class EpgManager {
    public interface EpgListener {
        /** -1 while fetching, then the count of channels parsed so far. */
        void onProgress(int total);

        void onFinished(int failedTasks);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Object> results = new ConcurrentHashMap<>();
    private static EpgListener listener;
    private static volatile boolean loading;
    private static volatile XmlTvParser.XmlTvData data;
    private static int timeShift;

    private EpgManager() {
    }

    public static void setListener(EpgListener epgListener) {
        listener = epgListener;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static boolean isLoaded() {
        return data != null;
    }

    public static XmlTvParser.EpgStore getStore() {
        XmlTvParser.XmlTvData loaded = data;
        return loaded != null ? XmlTvParser.copyOf(loaded) : XmlTvParser.createEmptyData();
    }

    /** "epgResultFailedTasks" and "epgResultCompleted" (Integers), set when a load ends. */
    public static Object getResult(String key) {
        return results.get(key);
    }

    public static void setTimeShift(int hours) {
        timeShift = hours;
    }

    public static int getTimeShift() {
        return timeShift;
    }

    /**
     * Starts loading the given XMLTV URLs (gzip when one ends in .gz). With no URL there is no
     * guide: nothing loads and the listener hears nothing.
     */
    public static void load(final List<String> urls) {
        results.clear();
        data = null;
        // A new load replaces the channels and programmes of an earlier one, not adds to them.
        XmlTvParser.programmesByChannel.clear();
        XmlTvParser.createEmptyData().channels.clear();
        if (urls.isEmpty()) {
            return;
        }
        loading = true;
        progress(-1);
        new Thread() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                final int[] parsed = {0};
                XmlTvParser.ChannelParseListener counter = new XmlTvParser.ChannelParseListener() {
                    @Override
                    public void onChannelParsed() {
                        progress(++parsed[0]);
                    }
                };
                int failed = 0;
                for (String url : urls) {
                    try {
                        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                        try {
                            InputStream in = response.body().byteStream();
                            XmlTvParser.XmlTvData result = !response.isSuccessful() ? null
                                    : url.endsWith(".gz") ? XmlTvParser.parse(new GZIPInputStream(in), counter)
                                    : XmlTvParser.parse(in, counter);
                            if (result == null) {
                                failed++;
                            } else {
                                data = result;
                            }
                        } finally {
                            response.close();
                        }
                    } catch (Exception e) {
                        failed++;
                    }
                }
                final int failedTasks = failed;
                final int completed = urls.size() - failed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        results.put("epgResultFailedTasks", failedTasks);
                        results.put("epgResultCompleted", completed);
                        if (listener != null) {
                            listener.onFinished(failedTasks);
                        }
                    }
                });
            }
        }.start();
    }

    private static void progress(final int total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(total);
                }
            }
        });
    }
}
