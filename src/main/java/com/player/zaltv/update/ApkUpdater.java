/*
 * Downloads an APK on a background thread, shows percentage progress on LoaderActivity's loading
 * screen, then starts the system installer on the saved file. download is the entry point and
 * touches the activity's views directly, so it must be called on the main thread. The worker
 * thread posts progress, the install step and the failure message back through runOnUiThread, and
 * all of them use the shared activity field.
 */
package com.player.zaltv.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.player.zaltv.LoaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a new APK and hands it to the package installer.
 */
public class ApkUpdater {
    public LoaderActivity activity;

    public ApkUpdater(LoaderActivity activity) {
        this.activity = activity;
    }

    /**
     * Fetches url off the main thread into the app's external files folder (the cache folder
     * when there is none) as fileName, showing the percentage on the loading screen, then starts
     * the installer on it. From Android 7 the file goes out through the FileProvider
     * "<package>.fileprovider".
     */
    public void download(final String fileName, final String url) {
        activity.showLoadingMessage("Downloading update ...");
        // Switches the bar to a determinate 0..100 range, so each percentage posted by progress
        // can be set as it is.
        activity.playlistProgressBar.setIndeterminate(false);
        activity.playlistProgressBar.setMax(100);
        activity.playlistProgressBar.setProgress(0);
        new Thread() {
            @Override
            public void run() {
                File folder = activity.getExternalFilesDir(null);
                // When getExternalFilesDir returns null because external storage is unavailable,
                // the file goes to the cache folder instead.
                final File file = new File(folder != null ? folder : activity.getCacheDir(), fileName);
                try {
                    // execute blocks until the headers arrive, which is why all of this runs on
                    // the worker thread.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        // A non-2xx answer is turned into an exception, so it takes the same
                        // failure path as a network error.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code());
                        }
                        // contentLength is -1 when the server sends no length. In that case no
                        // percentage is posted, but the file is still written.
                        long length = response.body().contentLength();
                        InputStream in = response.body().byteStream();
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            long done = 0;
                            // shown starts at -1, so the first chunk always posts, even when it
                            // rounds to 0%.
                            int shown = -1;
                            for (int n; (n = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, n);
                                done += n;
                                // Posts only when the whole percentage changes, so at most 101
                                // posts are made, not one per chunk. For example, with 16384 of
                                // 100000 bytes done, 1638400 / 100000 = 16%. done is a long, so
                                // done * 100 cannot overflow an int.
                                if (length > 0 && done * 100 / length != shown) {
                                    shown = (int) (done * 100 / length);
                                    progress(shown);
                                }
                            }
                        } finally {
                            // Both closes sit in finally blocks, so the file and the connection
                            // are released even when a read fails. The exception still reaches the
                            // catch below.
                            out.close();
                        }
                    } finally {
                        response.close();
                    }
                    // The install is posted only after both streams are closed, so the installer
                    // sees the complete file. It is posted after every progress post, so it runs
                    // after them on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            install(file);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure lands here, including a bad URL or a write error. The
                            // bar is hidden and the message stays visible.
                            activity.showLoadingMessage("Update download failed");
                            activity.playlistProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    private void progress(final int percent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLoadingMessage("Downloading update ... " + percent + "%");
                activity.playlistProgressBar.setProgress(percent);
            }
        });
    }

    private void install(File file) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            // Before Android 7, a plain file URI with ACTION_VIEW opens the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        // NEW_TASK starts the installer as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
