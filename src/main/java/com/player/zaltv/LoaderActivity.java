/*
 * Startup screen that activates the app with a 10-character code and hands off to PlayerActivity
 * once playlists have loaded. onCreate builds a fullscreen UI with three panels: activation,
 * loading and error. The show methods keep exactly one of these visible and record which one in
 * state (1, 2 or 3). With a saved code the screen goes straight to retryActivation; otherwise it
 * shows the activation panel. activate posts device details to the activation endpoint, and the
 * answer comes back through the ActivationClient callbacks onActivationResult, onPlaylistError,
 * onLoadingStarted and onPlaylistsLoaded. Failures either show the error panel or, after a
 * background reachability check, retry. Success saves the code and starts the player.
 */
package com.player.zaltv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.player.zaltv.data.ApiConfig;
import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.device.DeviceMacAddresses;
import com.player.zaltv.update.ApkUpdater;
import com.player.zaltv.util.DisplayHelper;

import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LoaderActivity extends AppCompatActivity implements View.OnClickListener, ActivationClient.ActivationListener
{

    EditText activationCodeInput;
    Button activateButton;
    public ProgressBar playlistProgressBar;
    /**
     * Static so it can be read without an instance. It stays 0 until the first onCreate reads the
     * display density.
     */
    public static float screenDensity = 0;
    /**
     * Set true only by showActivation, and cleared again by onCreate and by loadSavedActivation
     * when no code is saved.
     */
    public static boolean activationScreenShown = false;

    private View mainFrame;
    private View activationLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout errorLayout;
    private TextView errorMessage;
    private TextView loadingMessage;
    private Button retryButton;
    private TextView instructions;

    /**
     * Created in onCreate. ApkDownloadClickListener and onRequestPermissionsResult use it to
     * download the update APK.
     */
    ApkUpdater apkUpdater;
    /**
     * The code currently in use, either read from preferences or typed by the user. It is written
     * to preferences only when playlists load successfully.
     */
    private String activationCode;
    /**
     * 0 before any panel is shown, 1 for activation, 2 for loading and 3 for error. Only the
     * Cancel button of the no-network dialog tests it.
     */
    private int state = 0;
    /**
     * Counts retries started from onActivationResult. It is compared with maxRetries, where -1
     * means no limit.
     */
    private int retryCount = 1;
    private int maxRetries = -1;

    /**
     * Filled by ApkDownloadClickListener and read again in onRequestPermissionsResult after the
     * permission prompt.
     */
    String apkFileName = "";
    String apkUrl = "";
    private boolean hasSavedCode = false;

    /**
     * Static; true between onStop and onResume. While it is set, showDialog shows nothing and a
     * failed activation shows the error panel instead of retrying.
     */
    private static boolean stopped = false;
    /**
     * Set by the second back press. onPlaylistsLoaded then only finishes instead of launching the
     * player, so a load that completes after exiting does not reopen the app.
     */
    private static boolean exitRequested = false;
    private SharedPreferences preferences;

    /**
     * Keeps the link click behaviour of URLSpan but draws the text without an underline.
     */
    private final class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Reset first, because the static value may still be set from an earlier instance that
        // exited by back press, which would make onPlaylistsLoaded finish this instance.
        exitRequested = false;
        super.onCreate(savedInstanceState);

        screenDensity = getResources().getDisplayMetrics().density;
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must run before setContentView at the end of this block, since Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loader);
        hideSystemUi();
        activationScreenShown=false;

        // Bind views
        activateButton = findViewById(R.id.activateButton);
        activationCodeInput = findViewById(R.id.activationCode);

        // Fill in the code from an "activate" deep link
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                android.net.Uri data = intent.getData();
                // Accepts a VIEW intent whose URI host is activate and whose path is a single
                // segment. For example, a path of /1234567890 yields the code 1234567890.
                if (data != null && "activate".equals(data.getHost()) && activationCodeInput != null) {
                    java.util.List<String> segs = data.getPathSegments();
                    if (segs != null && segs.size() == 1) {
                        String code = segs.get(0);
                        // The pattern also allows an optional minus sign and fraction, so -1.5
                        // passes as well. The 10-character length rule is enforced only when
                        // Activate is pressed.
                        if (code != null && code.matches("-?\\d+(\\.\\d+)?")) {
                            // Clear any saved code and use the provided one
                            try {
                                // commit writes synchronously, so the saved code is already gone
                                // when loadSavedActivation reads it at the end of onCreate. The
                                // activation panel then shows this pre-filled code instead of
                                // auto-activating the old one.
                                preferences.edit().remove("activation_code").commit();
                                activationCodeInput.setText(code);
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
        }
        activationLayout = findViewById(R.id.activationLinearLayout);
        loadingLayout = findViewById(R.id.loadingRelativeLayout);
        errorLayout = findViewById(R.id.errorMessageRelativeLayout);
        errorMessage = findViewById(R.id.errorMessageTextView);
        loadingMessage = findViewById(R.id.loadingMessageTextview);
        retryButton = findViewById(R.id.retryButton);
        playlistProgressBar = findViewById(R.id.playlistLoadingProgressbar);
        instructions = findViewById(R.id.instructions);

        Spanned result;
        // The flag-taking fromHtml exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(getString(R.string.instructions), Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(getString(R.string.instructions));
        }
        instructions.setText(result);
        // Without LinkMovementMethod the links in the instruction text would render but not
        // respond to clicks.
        instructions.setMovementMethod(LinkMovementMethod.getInstance());

        // Strip underline from urlspans
        try {
            // Copies the shown text, replaces each URLSpan with a NoUnderlineUrlSpan over the same
            // start and end, and sets the copy back. Any exception leaves the original underlined
            // links in place.
            Spannable s = new SpannableString(instructions.getText());
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (URLSpan urlSpan : spans) {
                int start = s.getSpanStart(urlSpan);
                int end = s.getSpanEnd(urlSpan);
                s.removeSpan(urlSpan);
                urlSpan = new NoUnderlineUrlSpan(urlSpan.getURL());
                s.setSpan(urlSpan, start, end, 0);
            }

            instructions.setText(s);
        } catch (Exception ex) {
        }
        mainFrame = findViewById(R.id.main_frame);

        activateButton.setOnClickListener(this);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryActivation();
            }
        });

        // Place cursor at end, deselect focus and hide keyboard on DONE
        activationCodeInput.setSelection(activationCodeInput.getText().length());
        activationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // On DONE, focus moves to the Activate button so a remote or D-pad can press it
                // next. toggleSoftInput flips the keyboard's state, so it hides the keyboard only
                // while the keyboard is showing. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Clear focus, select Activate button and hide keyboard
                    activationCodeInput.clearFocus();
                    activateButton.setSelected(true);
                    activateButton.requestFocus();
                    android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.RESULT_UNCHANGED_SHOWN, 0);
                }
                return false;
            }
        });

        // Created before loadSavedActivation can send a request, so the update dialog's listener
        // finds it when a result arrives.
        apkUpdater = new ApkUpdater(this);

        loadSavedActivation();
    }

    private boolean startedActivating = false;

    /**
     * Shows the input panel and instructions and hides the others; state becomes 1.
     */
    private void showActivation()
    {
        hideSystemUi();
        state = 1;
        activationScreenShown=true;

        hideError();
        hideLoading();
        activationLayout.setVisibility(View.VISIBLE);
       instructions.setVisibility(View.VISIBLE);
        startedActivating = false;
    }

    /**
     * Shows the message with the retry button focused, so a remote can press it directly; state
     * becomes 3.
     */
    private void showError(String message)
    {
        state = 3;

        hideActivation();
        hideLoading();

        errorLayout.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
        retryButton.requestFocus();
    }

    /**
     * Same as showLoadingMessage, but with the fixed text "Loading ...".
     */
    private void showLoading()
    {
        hideSystemUi();
        state = 2;
        playlistProgressBar.setVisibility(View.VISIBLE);
        loadingMessage.setText("Loading ...");
        hideActivation();
        hideError();

        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner with the given text and hides the other panels; state becomes 2.
     */
    public void showLoadingMessage(String message)

    {
        hideSystemUi();
        state = 2;
        playlistProgressBar.setVisibility(View.VISIBLE);
        loadingMessage.setText(message);
        hideActivation();
        hideError();

        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideActivation()
    {
        instructions.setVisibility(View.GONE);
        activationLayout.setVisibility(View.GONE);
    }

    private void hideLoading()
    {
        loadingLayout.setVisibility(View.GONE);
    }

    private void hideError()
    {
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Returns true once the request is queued, and false for a null code or if any exception
     * occurs while building it. The outcome arrives later through ActivationClient's callback and
     * the listener methods of this class.
     */
    private boolean activate(String activationCode)
    {
        boolean result;

        if (activationCode == null)
        {
            result = false;
        }
        else
        {
            try
            {
                // The empty-string prefix turns a null versionName into the text null instead of
                // passing null.
                String versionName = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                ActivationClient activationClient = new ActivationClient(this, activationCode, versionName, this);
                activationClient.httpClient = new OkHttpClient();

                int sipState = -1;
                // Stays -1 when the lookup throws.
                try { sipState = ActivationClient.getSipState(activationClient.context);} catch (Exception ignored) {}

                String appVersion = "";
                try {
                    PackageInfo pInfo = activationClient.context.getPackageManager().getPackageInfo(activationClient.context.getPackageName(), 0);
                    // For example, versionName 1.2 and versionCode 12 give 1.2(12), which is sent
                    // in the request header.
                    appVersion = pInfo.versionName + "(" + pInfo.versionCode + ")";
                } catch (Exception ignored) {}
                String abisJson = "unknown";
                String totalMemory = "-1";
                try {
                    Gson gson = new Gson();
                    // SUPPORTED_ABIS exists from Lollipop; older releases fall back to the two
                    // legacy ABI fields. Gson turns the array into JSON text such as
                    // ["arm64-v8a","armeabi-v7a"].
                    String[] abis = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                            ? android.os.Build.SUPPORTED_ABIS
                            : new String[]{android.os.Build.CPU_ABI, android.os.Build.CPU_ABI2};
                    abisJson = gson.toJson(abis);
                    if (abisJson == null) abisJson = "unknown";
                    // maxMemory returns Long.MAX_VALUE when the VM has no limit, and in that case
                    // the current totalMemory is sent instead. The value is the byte count as
                    // text, or -1 if this block throws.
                    totalMemory = String.valueOf(Runtime.getRuntime().maxMemory() != Long.MAX_VALUE ? Runtime.getRuntime().maxMemory() : Runtime.getRuntime().totalMemory());
                } catch (Exception ignored) {}
                // Every field is sent as form text. device_isEmulator is true when FINGERPRINT
                // starts with unknown or contains generic or vbox.
                FormBody formBody = new FormBody.Builder()
                        .add("mac_addresses", DeviceMacAddresses.get())
                        .add("version", (activationClient.version != null) ? activationClient.version : "")
                        .add("os_version", Build.VERSION.RELEASE)
                        .add("device_name", ActivationClient.getDeviceName())
                        .add("sip_state", String.valueOf(sipState))
                        .add("device_serial", Build.SERIAL)
                        .add("device_model", Build.MODEL)
                        .add("device_brand", Build.BRAND)
                        .add("device_manufacturer", Build.MANUFACTURER)
                        .add("device_hardware", Build.HARDWARE)
                        .add("device_product", Build.PRODUCT)
                        .add("device_bootloader", Build.BOOTLOADER)
                        .add("device_board", Build.BOARD)
                        .add("device_supported_abis", abisJson)
                        .add("device_totalMemory", totalMemory)
                        .add("device_isEmulator", String.valueOf((Build.FINGERPRINT.startsWith("unknown") || Build.FINGERPRINT.contains("generic") || Build.FINGERPRINT.contains("vbox"))))
                        .build();

                Request.Builder builder = new Request.Builder();
                // The header name comes from the application_address string resource, and its
                // value is the app name plus appVersion. The second method call sets the form as
                // the POST body.
                builder.url(ApiConfig.apiBaseUrl + activationClient.activationPath).addHeader(activationClient.context.getString(R.string.application_address), activationClient.context.getString(R.string.app_name) + " " + appVersion).method("POST", RequestBody.create(null, new byte[0])).method("POST", formBody);
                activationClient.request = builder.build();
                Call call = activationClient.httpClient.newCall(activationClient.request);
                // enqueue returns at once and runs the call on OkHttp's threads, handing the
                // response to ActivationClient's callback.
                call.enqueue(activationClient.callback);
                result = true;
            }
            catch (Exception ex)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Shows the loading panel and activates the in-memory code. When there is no network, it first
     * waits up to 30 seconds, checking once per second. For example, if a network appears with 17
     * seconds left, the timer cancels and activation starts. If none appears, onFinish shows the
     * error panel and the no-network dialog.
     */
    private void retryActivation() {
        showLoading();
        if (!isNetworkAvailable()) {
            final long wait = 30;
            loadingMessage.setText("Waiting for internet connection ... " + wait + "s");
            new CountDownTimer(wait * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (isNetworkAvailable()) {
                        cancel();
                        showLoading();
                        activate(activationCode);
                    } else {
                        loadingMessage.setText("Waiting for internet connection ... " + millisUntilFinished / 1000 + "s");
                    }
                }

                @Override
                public void onFinish() {
                    showError("Please check your internet connection and click try again");
                    showNoNetworkDialog();
                }
            }.start();
        } else {
            activate(activationCode);
        }
    }

    /**
     * Reads the code saved under activation_code. With none, the input panel is shown; otherwise
     * activation starts without user input.
     */
    private void loadSavedActivation() {
        activationCode = preferences.getString("activation_code", null);

        if (activationCode == null) {
            hasSavedCode = false;
            activationScreenShown=false;
            showActivation();
        } else {
            hasSavedCode = true;
            retryActivation();
            hideSystemUi();
        }
    }

    /**
     * The positive button opens Wi-Fi settings with request code 0, so returning from settings
     * lands in onActivityResult. If settings cannot be opened, the activity finishes. Cancel shows
     * a toast on the input panel and the error panel otherwise.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoaderActivity.this, R.style.AlertDialogDark);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(intent, 0);
                } catch (Exception ex) {
                    finish();
                }
            }
        };
        
        builder.setCancelable(true);
        builder.setTitle("No Network Connection");
        builder.setMessage("We were unable to detect a network connection for this device, " +
                "if you wish to setup a WIFI connection please click 'Go to WIFI settings'; " +
                "otherwise click 'Cancel' and then setup the network connection manually."
        );
        builder.setPositiveButton("Go to WIFI settings", listener);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSystemUi();
                if (state != 1)
                    showError("Please setup your internet connection and click try again");
                else {
                    Toast t = Toast.makeText(LoaderActivity.this, "Please setup your internet connection and click Activate", Toast.LENGTH_LONG);
                    t.show();
                }

            }

        });

        showDialog(builder);
        hideSystemUi();
    }

    /**
     * Any returning activity lands here whatever the codes are. With a network, the flow restarts
     * from the saved code, or from the input panel if no code is saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (isNetworkAvailable()) {
            loadSavedActivation();
        } else {
            hideSystemUi();
            showError("Please check your network connection");
        }
    }

    /**
     * Reports only that the active network is connected, not that the internet is reachable;
     * ConnectivityCheckTask checks reachability.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Only the Activate button uses this listener. The code must be exactly 10 characters; for
     * example, 12345 only shows the toast. On a valid send the button is disabled and dimmed until
     * resetActivateButton runs for a server-message or invalid-code result.
     */
    @Override
    public void onClick(View view)
    {
        String enteredCode = activationCodeInput.getText().toString();

        if (enteredCode == null || enteredCode.equals("") || enteredCode.length() != 10)
        {
            Toast t = Toast.makeText(this, getString(R.string.valid_ten_digit), Toast.LENGTH_LONG);
            t.show();
        }
        else
        {
            activationCode = enteredCode;

            // With no network the button stays enabled, and the dialog offers Wi-Fi settings.
            if (!isNetworkAvailable()) {
                showNoNetworkDialog();
            } else {
                activate(enteredCode);
                activateButton.setText(getString(R.string.activating));
                activateButton.setEnabled(false);
                activateButton.setAlpha(0.5f);
            }
        }
    }

    /**
     * Clears both static flags so dialogs and retries work again after the activity returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        exitRequested = false;
        hideSystemUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Code 1 comes from ApkDownloadClickListener. An empty result array, as from a cancelled
     * prompt, or a refusal finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    apkUpdater.download(apkFileName, apkUrl);
                } else {
                    finish();
                }
                break;
            }
        }
    }

    private void resetActivateButton() {
        activateButton.setText(getString(R.string.activate));
        activateButton.setAlpha(1.0f);
        activateButton.setEnabled(true);
    }

    /**
     * Cases 1 to 3 show a dialog and return, and cases 2 and 3 also restore the input panel. Cases
     * 4 to 6 and any unknown result fall through to the retry path below. maxRetries is reset to
     * -1 first, so activation failures alone never hit the retry limit.
     */
    @Override
    public void onActivationResult(int result)
    {
        maxRetries = -1;
        String defaultFailureMessage;
        boolean established;
        // result must lie in 1..table length; any other value makes the array lookup throw.
        switch (ErrorCodeMapper.activationResultOrdinals[result - 1])
        {

            case 2:
                if(activationCode != null) {
                    activationCodeInput.setText(activationCode);
                    activationCodeInput.setSelection(activationCodeInput.getText().length());
                    activationCodeInput.requestFocus();
                }
                // Title and message come from the last server response, with a null shown as
                // empty.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogDark).setTitle(ActivationClient.response.title == null ? "" : ActivationClient.response.title).setMessage(ActivationClient.response.message == null ? "" : ActivationClient.response.message).setCancelable(false).setPositiveButton(getString(R.string.OK), new ActivatedDismissListener(this));
                showDialog(builder);
                showActivation();
                resetActivateButton();
                return;
            case 3:
                if(activationCode != null) {
                    activationCodeInput.setText(activationCode);
                    activationCodeInput.setSelection(activationCodeInput.getText().length());
                    activationCodeInput.requestFocus();
                }
                AlertDialog.Builder invalidBuilder = new AlertDialog.Builder(this, R.style.AlertDialogDark).setTitle(getString(R.string.invalid_code)).setMessage(getString(R.string.invalid_message)).setCancelable(false).setPositiveButton(getString(R.string.OK), new InvalidCodeDismissListener(this));
                showDialog(invalidBuilder);
                showActivation();
                resetActivateButton();
                return;
            case 6:
                defaultFailureMessage = "Invalid response from server.";
                established = false;
                break;
            case 4:
                defaultFailureMessage = "Unable to connect to server";
                established = false;
                break;
            case 5:
                defaultFailureMessage = "Establishing connection";
                established = true;
                break;
            case 1:

                // An empty update message from the server is replaced by the new_update_message
                // resource. The panel and button are left as they are while the dialog is up.
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this, R.style.AlertDialogDark).setTitle(getString(R.string.new_update)).setMessage(ActivationClient.response.getUpdateMessage().equals("") ? getString(R.string.new_update_message) : ActivationClient.response.getUpdateMessage()).setCancelable(false).setPositiveButton(getString(R.string.update), new ApkDownloadClickListener(this));
                showDialog(builder2);
                return;
            default:
                defaultFailureMessage = "Unexpected error. ";
                established = false;
                break;
        }

        final String finalDefaultFailureMessage = defaultFailureMessage;
        final boolean finalEstablished = established;

        // With no active network, the error panel shows at once. Otherwise reachability is checked
        // off the main thread before deciding whether to retry.
        if (!isNetworkAvailable()) {
            showError("There is no network connection. please connect to a network and click try again.");

        } else {
            showLoadingMessage("Checking Internet Connection");
            new ConnectivityCheckTask(this, new ResultCallback() {
                @Override
                public void onResult(boolean isConnected) {
                    if (isConnected) {
                        // A limit applies only if onPlaylistError has set maxRetries to 5 before
                        // this callback runs. In that case retryCount 6 stops the retries. A
                        // stopped activity shows the error instead of retrying in the background.
                        if (stopped || (retryCount > maxRetries && maxRetries != -1)) {
                            showError(finalDefaultFailureMessage);
                        } else {
                            // retryActivation shows "Loading ..." first, and the lines below then
                            // replace that text with the reason for the retry.
                            retryActivation();
                            if (!finalEstablished) {
                                loadingMessage.setText(finalDefaultFailureMessage + " " + getString(R.string.retrying_message));
                            } else {
                                loadingMessage.setText(getString(R.string.establishing_connection) + " ...");
                            }
                            retryCount++;
                        }
                    } else {
                        showError("Please check your internet connection and click try again.");
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Only a timeout, a read error or an unknown error counts as critical. Those re-check
     * reachability so that a lost connection is reported instead of the playlist message. The
     * others, such as H0001 to H0004, show their message directly. maxRetries becomes 5 for a
     * later activation retry.
     */
    @Override
    public void onPlaylistError(int result) {
        String failureMessage;
        boolean critical = true;
        maxRetries = 5;
        switch (ErrorCodeMapper.playlistErrorOrdinals[result - 1]) {
            case 1:
                failureMessage = "Please check your playlist url and click try again (H0001)";
                critical = false;
                break;
            case 2:
                failureMessage = "Please check your playlist url and click try again (H0002)";
                critical = false;
                break;
            case 3:
                failureMessage = "Please check your playlist url and click try again (H0003)";
                critical = false;
                break;
            case 4:
                failureMessage = "Please check your playlist url and click try again (H0004)";
                critical = false;
                break;
            case 6:
                failureMessage = "Unable to load playlist connection timed out";
                break;
            case 5:
                failureMessage = "Unable to load playlist";
                critical = false;
                break;
            case 7:
                failureMessage = "Error reading playlist.";
                break;
            case 8:
                failureMessage = "Your playlist is empty or may contain invalid entries.";
                critical = false;
                break;
            case 9:
                failureMessage = "Invalid format. Please check your playlist URL.";
                critical = false;
                break;
            default:
                failureMessage = "Unexpected playlist load error.";

        }

        if (critical) {
            if (!isNetworkAvailable()) {
                showError("There is no network connection. please connect to a network and click try again.");
            } else {
                showLoadingMessage("Checking Internet Connection");
                new ConnectivityCheckTask(this, new ResultCallback() {
                    @Override
                    public void onResult(boolean isConnected) {
                        if (isConnected) {
                            showError(failureMessage);
                        } else {
                            showError("Please check your internet connection and click try again.");
                        }
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            showError(failureMessage);
        }
    }

    /**
     * Commits the code synchronously so the next launch skips the input panel. It then either
     * honours a pending back-press exit or starts PlayerActivity in a new, cleared task and
     * finishes this screen.
     */
    @Override
    public void onPlaylistsLoaded(int playlistCount, int failureCount)
    {	

        if (activationCode != null) {
            // activation code is still in memory, save it to prefs
            hasSavedCode = true;
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.putString("activation_code", activationCode);
            prefsEditor.commit();
        }


        if (exitRequested)
        {
            exitRequested = false;
            finish();
        }
        else
        {


            Intent intent;
            intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("playlistLoaded", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            

            hideLoading();
            startActivity(intent);
            finish();
            // For example, 3 playlists with 1 failure shows "1 playlist(s) failed loading, 2
            // completed."; the application context is used because this activity is finishing.
            if (failureCount > 0)
            {
                Toast t = Toast.makeText(getApplicationContext(), "" + failureCount + " playlist(s) failed loading, " + (playlistCount - failureCount) + " completed.", Toast.LENGTH_LONG);
                t.show();
            }
        }
    }

    @Override
    public void onLoadingStarted() {
        showLoading();
    }

    public interface ResultCallback {
        void onResult(boolean isConnected);
    }

    /**
     * doInBackground runs the reachability check off the main thread, and onPostExecute hands the
     * Boolean to the callback on the main thread. The context is held through a WeakReference and
     * only tested for null. When it is gone, or the check throws, the result is false. Callers run
     * it on THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks.
     */
    public static final class ConnectivityCheckTask extends AsyncTask {
        private final WeakReference<Context> contextRef;
        private final ResultCallback callback;

        public ConnectivityCheckTask(Context context, ResultCallback callback) {
            contextRef = new WeakReference<Context>(context);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return checkInternet();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isConnected = (Boolean) result;
            if(callback != null) callback.onResult(isConnected);
        }

        private Boolean checkInternet() {
            Context context = contextRef.get();
            if (context != null) {
                boolean result = false;
                try {
                    result = DisplayHelper.isInternetReachable();
                } catch (Exception ignored) {}
                return result;
            }
            else
                return false;
		}   
	} 

    /**
     * Same immersive flags as in onCreate. Many methods call this again after panel changes and
     * dialogs, since the system can clear these flags when the bars are revealed.
     */
    private void hideSystemUi() {
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The count is never reset, so the second back press at any point exits when exitOnBack is
     * true.
     */
    private int backPressCount = 0;
    private int exitClickThreshold = 2;
    private boolean exitOnBack = true;


    /**
     * Shows nothing once the activity has stopped or is finishing. The dialog is shown while its
     * window is not focusable and receives the activity's system UI flags. The flag is then
     * cleared, so the dialog keeps the fullscreen look and can still take focus.
     */
    private void showDialog(AlertDialog.Builder builder) {
        if (!stopped && !this.isFinishing()) {
            AlertDialog dialog = builder.create();
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }


    /**
     * Back is always consumed. The first press shows the toast, and the second sets exitRequested
     * and finishes. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            backPressCount++;

            if (exitOnBack && (backPressCount == exitClickThreshold))
            {
                exitRequested = true;
                finish();
            }
            else
            {
                Toast t = Toast.makeText(this, "One more click to exit the app", Toast.LENGTH_SHORT);
                t.show();
            }
        }
        else result = super.onKeyDown(keyCode, event);

        return result;
    }

}
