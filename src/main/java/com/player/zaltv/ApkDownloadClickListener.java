/*
 * Handles the Update button of the update dialog. It builds the APK file name and download URL
 * from ApiConfig and stores both on the activity. It then starts the download through the
 * activity's ApkUpdater, asking for external storage write permission first when that permission
 * is not granted.
 */
package com.player.zaltv;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.player.zaltv.data.ApiConfig;
import com.player.zaltv.update.ApkUpdater;

final class ApkDownloadClickListener implements DialogInterface.OnClickListener {
    final LoaderActivity activity;

    ApkDownloadClickListener(LoaderActivity loaderActivity) {
        this.activity = loaderActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // For example, an updateVersion of 2.1 gives ZalTV_v2.1.apk, which is appended to
        // updateBaseUrl. Both values are kept on the activity because onRequestPermissionsResult
        // reads them again once permission is answered.
        activity.apkFileName = "ZalTV_v" + ApiConfig.updateVersion + ".apk";
        activity.apkUrl = ApiConfig.updateBaseUrl + activity.apkFileName;
        ApkUpdater updater = activity.apkUpdater;
        String fileName = activity.apkFileName;
        String url = activity.apkUrl;

        boolean hasPermission = (ContextCompat.checkSelfPermission(updater.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // Request code 1 must match the case in LoaderActivity.onRequestPermissionsResult.
            // That method starts the download from the stored name and URL when permission is
            // granted, or finishes the activity when it is refused.
            ActivityCompat.requestPermissions(updater.activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);

        } else {
           updater.download(fileName , url);
        }
    }
}
