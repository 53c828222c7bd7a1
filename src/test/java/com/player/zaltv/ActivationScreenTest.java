/*
 * Robolectric tests that drive LoaderActivity's activation screen end to end against a local
 * MockWebServer. setUp points ApiConfig.apiBaseUrl at the server. Each test starts the activity
 * through start, enters or saves a code, then checks the requests the server recorded and the
 * screens, toasts and dialogs that follow. tearDown destroys the activity and resets the static
 * ApiConfig and ActivationClient fields, so no state leaks into the next test. Background work is
 * awaited with waitFor and takeRequest; main-looper work is run with idle or idleFor.
 */
package com.player.zaltv;

import static com.player.zaltv.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.data.ApiConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ActivationScreenTest {
    /**
     * A ten-digit code, the only length the form sends.
     */
    private static final String CODE = "0123456789";
    /**
     * A refusal answer. Many tests end on it because it yields a known dialog and stops the flow.
     */
    private static final String REFUSAL = "{\"status\":\"invalid_code\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private String defaultUrl;
    private ActivityController<LoaderActivity> controller;
    private LoaderActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The real base URL is kept so tearDown can restore the static field.
        defaultUrl = ApiConfig.apiBaseUrl;
        ApiConfig.apiBaseUrl = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.shutdown();
        ApiConfig.apiBaseUrl = defaultUrl;
        // These statics can be set during a test by an update answer or an activation response, so
        // they are cleared before the next test.
        ApiConfig.updateBaseUrl = null;
        ApiConfig.updateVersion = null;
        ActivationClient.response = null;
    }

    private void start(Intent intent) {
        // Any earlier activity is destroyed first, so only one LoaderActivity is alive.
        // savedCodeIsActivatedAtStartAndALinkFillsTheForm relies on this when it restarts with a
        // link.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(LoaderActivity.class, intent).setup();
        activity = controller.get();
    }

    private void start() {
        start(new Intent(app, LoaderActivity.class));
    }

    private void saveCode() {
        // commit writes synchronously, so the activity started next already sees the saved code.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation_code", CODE).commit();
    }

    private void enter(String code) {
        ((EditText) activity.findViewById(R.id.activationCode)).setText(code);
        activity.findViewById(R.id.activateButton).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertForm(String code) {
        assertTrue(shown(R.id.activationLinearLayout));
        assertEquals(code, text(R.id.activationCode));
        assertTrue(activity.findViewById(R.id.activateButton).isEnabled());
        assertEquals(activity.getString(R.string.activate), text(R.id.activateButton));
    }

    private static AlertDialog dialogWhenShown() throws InterruptedException {
        // Polls because the dialog appears only after background work. The isShowing check skips a
        // dialog from earlier that has already been dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void assertDialog(AlertDialog dialog, String title, String message) {
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private RecordedRequest takeRequest() throws InterruptedException {
        // Returns null after 15 s instead of blocking the test forever.
        return server.takeRequest(15, TimeUnit.SECONDS);
    }

    @Test
    public void introNextOpensTheActivationForm() {
        ActivityController<SlideActivity> slide = Robolectric.buildActivity(SlideActivity.class).setup();
        slide.get().findViewById(R.id.nextButton).performClick();
        Intent next = shadowOf(slide.get()).getNextStartedActivity();
        // Pressing next both starts LoaderActivity and finishes the intro.
        assertTrue(slide.get().isFinishing());
        slide.pause().stop().destroy();

        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        start(next);
        assertForm("");
        assertFalse(shown(R.id.loadingRelativeLayout));
    }

    @Test
    public void codeOfOtherLengthIsNotSent() {
        start();
        enter("12345");
        assertEquals(activity.getString(R.string.valid_ten_digit), ShadowToast.getTextOfLatestToast());
        // Runs any posted main-looper work, so the form check also covers work queued after the
        // click.
        shadowOf(Looper.getMainLooper()).idle();
        assertForm("12345");
        // A five-digit code never reaches the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedCodeShowsInvalidDialogAndTheFormAgain() throws Exception {
        server.enqueue(new MockResponse().setBody(REFUSAL));
        start();
        enter(CODE);
        // Right after the click, before any answer arrives, the button is disabled and relabelled.
        assertFalse(activity.findViewById(R.id.activateButton).isEnabled());
        assertEquals(activity.getString(R.string.activating), text(R.id.activateButton));

        RecordedRequest request = takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/api/activate/" + CODE, request.getPath());
        // The header's name comes from a string resource.
        assertEquals("ZalTV 1.0(1)", request.getHeader(activity.getString(R.string.application_address)));
        Map<String, String> form = new LinkedHashMap<>();
        // Decodes the url-encoded body into a LinkedHashMap, which keeps field order, so the
        // key-list assertion checks order as well as names. split with limit 2 keeps any '='
        // inside a value.
        for (String field : request.getBody().readUtf8().split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals(Arrays.asList("mac_addresses", "version", "os_version", "device_name", "sip_state",
                "device_serial", "device_model", "device_brand", "device_manufacturer", "device_hardware",
                "device_product", "device_bootloader", "device_board", "device_supported_abis",
                "device_totalMemory", "device_isEmulator"), new ArrayList<>(form.keySet()));
        assertEquals("1.0", form.get("version"));
        assertEquals(ActivationClient.getDeviceName(), form.get("device_name"));
        assertEquals(Build.MODEL, form.get("device_model"));
        // Accepts an empty list or comma-joined uppercase colon-separated hex addresses.
        assertTrue(form.get("mac_addresses").matches("([0-9A-F]{2}(:[0-9A-F]{2})+,?)*"));
        assertTrue(form.get("device_supported_abis").startsWith("["));
        assertTrue(Long.parseLong(form.get("device_totalMemory")) > 0);

        assertDialog(dialogWhenShown(), activity.getString(R.string.invalid_code),
                activity.getString(R.string.invalid_message));
        assertForm(CODE);
    }

    @Test
    public void savedCodeIsActivatedAtStartAndALinkFillsTheForm() throws Exception {
        saveCode();
        start();
        // A saved code is sent at start without using the form. The queue is still empty here, so
        // the server holds this request and the loading screen can be checked while it is in
        // flight.
        assertEquals("/api/activate/" + CODE, takeRequest().getPath());
        assertFalse(shown(R.id.activationLinearLayout));
        assertTrue(shown(R.id.loadingRelativeLayout));
        // Answers the held request, so the first activity settles on its refusal dialog before the
        // restart.
        server.enqueue(new MockResponse().setBody(REFUSAL));
        dialogWhenShown();

        // A link carrying a code restarts the screen. It fills the form, removes the saved code
        // and sends nothing, so the count stays at the single earlier request.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("zaltv://activate/9876543210")));
        assertForm("9876543210");
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("activation_code", null));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void noServerShowsTheErrorScreenWhoseTryAgainRetries() throws Exception {
        // A socket that is bound but not listening reserves a port on which connections are
        // refused. Closing it once the error screen shows frees the port.
        try (Socket notListening = new Socket()) {
            notListening.bind(new InetSocketAddress("localhost", 0));
            ApiConfig.apiBaseUrl = "http://localhost:" + notListening.getLocalPort() + "/";
            start();
            enter(CODE);
            waitFor(() -> shown(R.id.errorMessageRelativeLayout));
        }
        assertEquals("Please check your internet connection and click try again.", text(R.id.errorMessageTextView));

        server.enqueue(new MockResponse().setBody(REFUSAL));
        ApiConfig.apiBaseUrl = server.url("/").toString();
        // Try again shows the loading screen at once and resends the same code, now to the working
        // server.
        activity.findViewById(R.id.retryButton).performClick();
        assertTrue(shown(R.id.loadingRelativeLayout));
        assertEquals("/api/activate/" + CODE, takeRequest().getPath());
        dialogWhenShown();
    }

    @Test
    public void serverErrorAndUnreadableAnswerRetry() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        start();
        enter(CODE);
        // A 503 answer leads to this connecting message and a retry.
        waitFor(() -> text(R.id.loadingMessageTextview).equals("Establishing connection ..."));
        // Discards the 503 request; the next recorded request is the retry.
        takeRequest();
        assertEquals("/api/activate/" + CODE, takeRequest().getPath());

        // Queued after the retry was taken, so it answers that held retry.
        server.enqueue(new MockResponse().setBody("<html>busy</html>"));
        waitFor(() -> text(R.id.loadingMessageTextview).equals("Invalid response from server. Retrying ..."));
        assertEquals("/api/activate/" + CODE, takeRequest().getPath());

        server.enqueue(new MockResponse().setBody(REFUSAL));
        assertDialog(dialogWhenShown(), activity.getString(R.string.invalid_code),
                activity.getString(R.string.invalid_message));
    }

    @Test
    public void noNetworkCountsDownThenShowsErrorAndWifiDialog() {
        // With no active network, the app waits and never contacts the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        saveCode();
        start();
        assertEquals("Waiting for internet connection ... 29s", text(R.id.loadingMessageTextview));
        // idleFor advances the paused main looper's clock, so the countdown moves from 29s to 1s
        // without real waiting. Two more seconds end it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertEquals("Waiting for internet connection ... 1s", text(R.id.loadingMessageTextview));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Please check your internet connection and click try again", text(R.id.errorMessageTextView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Network Connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The dialog's positive button opens the Wi-Fi settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverMessageShowsItsTitleAndMessage() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"status\":\"message\",\"title\":\"Subscription\",\"message\":\"Your subscription has ended.\"}"));
        start();
        enter(CODE);
        assertDialog(dialogWhenShown(), "Subscription", "Your subscription has ended.");
        assertForm(CODE);
    }

    @Test
    public void updateAsksForStorageThenDownloadsAndInstalls() throws Exception {
        // The update answer gives only a base URL and a version. The app builds the file name from
        // the version.
        server.enqueue(new MockResponse().setBody(
                "{\"status\":\"update\",\"version\":\"2.1\",\"update_url\":\"" + server.url("/apk/") + "\"}"));
        start();
        enter(CODE);
        AlertDialog dialog = dialogWhenShown();
        assertDialog(dialog, activity.getString(R.string.new_update), activity.getString(R.string.new_update_message));
        // Takes the activation request, so the next takeRequest returns the download.
        takeRequest();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code is reused below to deliver the result by hand, since Robolectric shows
        // no system permission prompt.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // 100000 bytes need several 8192-byte reads, so the progress passes through intermediate
        // percentages before reaching 100.
        byte[] apk = new byte[100000];
        Arrays.fill(apk, (byte) 7);
        server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The file name ZalTV_v<version>.apk is appended to update_url.
        assertEquals("/apk/ZalTV_v2.1.apk", takeRequest().getPath());

        // Waits for both the final progress message and the installer intent, since they arrive in
        // separate main-thread posts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && text(R.id.loadingMessageTextview).equals("Downloading update ... 100%"));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.playlistLoadingProgressbar)).getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // From Android 7 the installer receives a FileProvider content URI, not a file path.
        assertEquals("content://com.player.zaltv.fileprovider/updates/ZalTV_v2.1.apk", install.getData().toString());
        File file = new File(activity.getExternalFilesDir(null), "ZalTV_v2.1.apk");
        // The saved file must hold exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void backTwiceLeavesTheApp() {
        start();
        // The first Back only shows a toast; the second finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("One more click to exit the app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
