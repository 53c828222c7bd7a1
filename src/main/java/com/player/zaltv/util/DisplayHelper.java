/*
 * Static helpers for screen size, text and icon styling, a reachability check against the
 * activation server, and asynchronous channel-logo loading. Logo loading is the only part with
 * state. loadChannelLogo first checks a shared LruCache keyed by URL. On a miss it queues
 * fetchBitmap on a three-thread daemon pool that uses one OkHttp client, stores the result in the
 * cache, and posts it to the main thread through one Handler. The URL tag set on the ImageView
 * before the fetch decides whether the result is still wanted.
 */
package com.player.zaltv.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.zaltv.R;
import com.player.zaltv.data.ApiConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Screen, style and channel logo helpers.
 */
public final class DisplayHelper {
    /**
     * Connect timeout for isInternetReachable, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 2500;

    private static final OkHttpClient logoClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    /**
     * At most three logos download at once; further requests wait in the pool's queue. The threads
     * are daemons, so they do not keep the JVM alive.
     */
    private static final ExecutorService logoExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "channel-logo");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Bound to the main looper, so results posted from pool threads always run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Loaded logos by URL, at most 8 MB of bitmaps, so rebinding list items does not fetch again.
     */
    private static final LruCache<String, Bitmap> logoCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entries are weighed by their pixel bytes, so the 8 MB limit counts memory, not
            // entries. A 100×100 ARGB_8888 logo weighs 100 × 100 × 4 = 40000 bytes.
            return bitmap.getByteCount();
        }
    };

    private DisplayHelper() {
    }

    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // xlarge, so both large and xlarge count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Opens a socket to the activation server's host and port, waiting at most 2.5 s. Blocks, so
     * it must run off the main thread.
     */
    public static boolean isInternetReachable() {
        Socket socket = new Socket();
        try {
            // A malformed base URL throws MalformedURLException, which is an IOException, so it
            // also yields false.
            URL url = new URL(ApiConfig.apiBaseUrl);
            // A URL without an explicit port uses the scheme's default, 80 for http and 443 for
            // https.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                // The socket is closed on every path. An error while closing is ignored because
                // the result is already decided.
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public static void showFavoriteIcon(Context context, ImageView imageView) {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.favorite_star));
        imageView.setVisibility(View.VISIBLE);
    }

    public static void hideFavoriteIcon(Context context, ImageView imageView) {
        imageView.setVisibility(View.GONE);
    }

    /**
     * Shows the placeholder at once, then the logo once it is fetched off the main thread. The
     * view is tagged with the URL, so a view rebound to another channel meanwhile keeps its own.
     */
    public static void loadChannelLogo(Context context, final ImageView imageView, final String url, String name) {
        imageView.setContentDescription(name);
        // The tag is set before anything else. A fetch still running for this view's previous URL
        // then finds a different tag and drops its bitmap.
        imageView.setTag(url);
        // A null or empty URL skips the cache, because such keys are never stored.
        Bitmap cached = TextUtils.isEmpty(url) ? null : logoCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The placeholder replaces whatever bitmap a recycled view was still showing.
        imageView.setImageResource(R.drawable.channel_logo_placeholder);
        // With no URL the placeholder stays and nothing is fetched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        logoExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetchBitmap(url);
                // A failed fetch is not cached, so the next bind of the same URL tries again. The
                // view keeps the placeholder.
                if (bitmap == null) {
                    return;
                }
                // The put runs on a pool thread; Android's LruCache synchronizes its own methods.
                // The same URL requested twice before the first fetch finishes is downloaded
                // twice, and the later put replaces the earlier one.
                logoCache.put(url, bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // url is non-empty here, so calling equals on it is safe even when the tag
                        // has been cleared to null.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Null when the URL is bad, the answer is not 2xx or the body is no image.
     */
    private static Bitmap fetchBitmap(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            // try-with-resources closes the response and its body on every path, including an
            // early return.
            try (Response response = logoClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return null;
                }
                // decodeStream returns null when the bytes are not a decodable image.
                return BitmapFactory.decodeStream(response.body().byteStream());
            }
        } catch (IOException | IllegalArgumentException e) {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse. That
            // case and any network error both give null.
            return null;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Math.round rounds half up. For example, 3 dp at density 1.5 is 4.5 and becomes 5 px; 10
        // dp at density 1.5 becomes 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void applyFavoritesStyle(Context context, TextView textView) {
        textView.setTextColor(ContextCompat.getColor(context, R.color.favorite));
    }

    public static void applyDefaultStyle(Context context, TextView textView) {
        textView.setTextColor(ContextCompat.getColor(context, R.color.text));
    }
}
