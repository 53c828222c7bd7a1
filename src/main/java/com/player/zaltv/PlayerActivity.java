/*
 * Runs a full-screen ExoPlayer that plays channels taken from the groups in
 * ActivationClient.session, with a channel list or grid, group switching, an EPG guide pane and a
 * channel banner, all driven by remote keys, taps and swipes. playChannel records the previous
 * channel, makes the new one current, shows the banner and hands its stream to playStream, which
 * builds a media source for the stream's content type and prepares the shared static player.
 * Player events come back through playerListener: buffering shows an overlay, ready runs
 * onPlayerReady, and errors lead to an immediate replay, a delayed retry, a waiting message or the
 * error overlay. The ApiConfig in channels holds the shown group and the current channel, and
 * prefs keeps the last position, group and favorites. onCreate sends the user to the loader when
 * there is no session, onResume rebuilds the player and registers the receivers, and onPause and
 * onStop release the player while saving its resume position.
 */
package com.player.zaltv;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.player.zaltv.data.ActivationClient;
import com.player.zaltv.data.ApiConfig;
import com.player.zaltv.data.Channel;
import com.player.zaltv.data.EpgManager;
import com.player.zaltv.data.ResolutionFormatter;
import com.player.zaltv.data.reader.epg.EpgModel;
import com.player.zaltv.data.reader.epg.XmlTvParser;
import com.player.zaltv.stats.StatsHelper;
import com.player.zaltv.ui.ChannelAction;
import com.player.zaltv.ui.ChannelGroupListener;
import com.player.zaltv.ui.ChannelListAdapter;
import com.player.zaltv.ui.ChannelListView;
import com.player.zaltv.ui.ExitDialog;
import com.player.zaltv.ui.OptionsDialog;
import com.player.zaltv.ui.components.DpadKeyListener;
import com.player.zaltv.ui.components.PlayerEventListener;
import com.player.zaltv.ui.components.ProxyTextView;
import com.player.zaltv.ui.components.ProxyTimeBar;
import com.player.zaltv.util.DisplayHelper;
import com.player.zaltv.util.DpadKeyHandler;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener,
        ChannelListView.GroupChangeListener, ChannelListView.VisibilityListener, PlayerEventListener,
        ExitDialog.Listener, ChannelGroupListener {
    /**
     * One player shared by every instance of the activity. releasePlayer, onStop and onDestroy
     * null it, and playStream and isLiveStream rebuild it on demand through initPlayer.
     */
    private static SimpleExoPlayer player;
    /**
     * Position, within the shown group, of the item last selected or tapped in the list.
     * showGuidePane and the guide runnable read it, so it can differ from currentChannelPos, which
     * is the channel actually playing.
     */
    static int channelIndex = 0;
    /**
     * Set when an HDMI unplug broadcast arrives; only while it is set does the next plug broadcast
     * reopen the loader.
     */
    private static boolean hdmiAudioUnplugged = false;
    /**
     * True from onStop until onResume. Delayed retries, channel-number entry and the connectivity
     * receiver check it so they don't start playback while the activity is stopped.
     */
    static boolean isStopped = false;
    public static boolean isRunning = false;
    /**
     * Together with savedPosition this is written by releasePlayer and read by playStream to
     * resume where playback stopped; onTracksChanged clears both, so only the first prepare after
     * a release seeks.
     */
    private static int savedWindowIndex = C.INDEX_UNSET;
    private static long savedPosition = C.TIME_UNSET;
    /**
     * When it is set and the guide pane is open, openChannelGuide hands a new channel to it
     * instead of replacing the guide fragment; hideGuidePane clears it.
     */
    ChannelSelectListener channelSelectListener;
    DialogFragment activeDialog;
    private GestureDetectorCompat gestureDetector;
    private View shutterView;
    private SimpleExoPlayerView playerView;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private TextView channelNumberView;
    private View channelTitleView;
    private TextView channelTitleText;
    private TextView channelGroupView;
    private ImageView channelLogoView;
    private RelativeLayout bufferingView;
    ProgressBar progressBar;
    private TextView resolutionView;
    private TextView dimensionsView;
    private TextView channelNumberLabel;
    private View playButton;
    private View pauseButton;
    private View fastForwardButton;
    private View rewindButton;
    private TimeBar controlsTimeBar;
    TextView channelNameTopView;
    private Runnable bufferingRunnable;
    private PlaybackControlView playbackControls;
    private ChannelListAdapter channelAdapter;
    /**
     * Set by onNextGroup and onPrevGroup from the size of the newly loaded group; onKeyDown uses
     * it to let left and right switch groups while an empty list is shown.
     */
    private boolean isGroupEmpty;
    private OptionsDialog optionsDialog;
    private DialogFragment exitDialog;
    private PowerManager.WakeLock wakeLock;
    private Handler eventHandler;
    private FrameLayout surfaceFrame;
    private com.player.zaltv.ui.ProgressBar volumeSeekBar;
    private Runnable hideVolumeRunnable;
    private Runnable hideShutterRunnable;
    private Handler shutterHandler;
    private TextView videoNotSupportedView;
    private Handler reloadHandler;
    private Runnable reloadRunnable;
    private SpinKitView progressView;
    private RelativeLayout errorView;
    private TextView errorText;
    private SpinKitView errorProgress;
    private TextView aspectRatioView;
    View bottomInfoView;
    private PlaybackHistory history;
    private DefaultTrackSelector trackSelector;
    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultTimeBar proxyTimeBar;
    private Handler retryHandler;
    TextView nextProgrammeTitle;
    TextView epgDuration;
    View fragmentContainer;
    View guideLoadingView;
    public AudioManager audioManager;
    TextView debugBar;
    ApiConfig channels;
    public AppPreferences prefs;
    ChannelListView channelList;
    StatsHelper statsHelper;
    private boolean ignoreErrors = true;
    /**
     * backPressCount and lastBackPressTime count back presses that come within 300 ms of the first
     * one; reaching backPressLimit puts the count back to 1.
     */
    private int backPressCount = 1;
    private int backPressLimit = 2;
    private boolean channelInfoVisible = false;
    /**
     * Position, in its group, of the channel being played; -1 until the first channel plays. It is
     * saved as the last channel position and used for previous/next channel keys.
     */
    int currentChannelPos = -1;
    private long lastBackPressTime = 0L;
    private long lastChangeTime = 0L;
    private int startValue = 1;
    private int maxStreamErrors = 5;
    /**
     * Milliseconds a live stream must stay buffering before showBuffering reveals the spinner,
     * here 20 s.
     */
    private long bufferingDelay = 20000L;
    public boolean shouldKillProcess = false;
    /**
     * retryPlayback replays at once while this is 0 and waits one second otherwise;
     * hideChannelInfo sets it back to 0 only once the stream has become ready.
     */
    int errorCount = 0;
    /**
     * Set by every playStream and cleared when the player reaches ready while playing or live.
     * onPlayerError replays straight away only when it is false.
     */
    private boolean initialLoad = true;
    public float channelSwitchDuration = 0.0F;
    public String playbackStatus = "";
    public String endedState = "";
    public boolean liveStream = false;
    /**
     * Number of the next HTTP response-code retry; retryOnResponseCode stops retrying once it
     * reaches 5 and resetErrorState sets it back to 1.
     */
    private int streamRetryCount = 1;
    /**
     * True while a response-code retry is pending; showBuffering does nothing and the first
     * rendered frame keeps the shutter up during that time.
     */
    private boolean retryingStream = false;
    /**
     * Set when a source error happens without an active network; the connectivity receiver
     * restarts the stream only while it is set.
     */
    private boolean waitingForNetwork = false;
    /**
     * Set when the selection changes while the guide is open and cleared when the guide runnable
     * opens that channel's guide.
     */
    boolean guideUpdatePending = false;

    /**
     * Opens the guide of the channel picked while the guide view is shown.
     */
    private Runnable guideUpdateRunnable = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the guide pane has been closed, so a run queued just before
            // closing it has no effect.
            if (isGuidePaneVisible) {
                try {
                    // pendingChannel, when set, wins over channelIndex. For example,
                    // pendingChannel 4 opens the guide for position 4, while pendingChannel -1
                    // with channelIndex 2 and selection 2 opens position 2.
                    if (channelIndex == channelList.getSelectedItemPosition() && channelIndex != -1
                            || pendingChannel != -1) {
                        int newPosition;
                        if (pendingChannel != -1) {
                            newPosition = pendingChannel;
                        } else {
                            newPosition = channelIndex;
                        }
                        // Any exception from here on, such as getChannel finding no channel, is
                        // swallowed and leaves pendingChannel unchanged.
                        String channelId = channels.getChannel(newPosition).getId();
                        guideUpdatePending = false;
                        openChannelGuide(channels.getChannel(newPosition).getName(), channelId);
                        // Cleared only after the guide has been opened, so later runs fall back to
                        // channelIndex.
                        pendingChannel = -1;
                    }
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread; scheduleGuideUpdate recreates it if it is ever
     * null.
     */
    private Handler guideUpdateHandler = new Handler();
    int currentProgress = 0;
    int pendingChannel = -1;
    boolean isGuidePaneVisible = false;
    boolean needsResume = false;
    int systemUiVisibility;
    final String fireTvFeature = "amazon.hardware.fire_tv";
    final String uhdCapableFeature = "amazon.hardware.uhd_capable";
    final String drmTeardownFeature = "amazon.software.drm_teardown";

    /**
     * Restarts the stream once the network comes back.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the activity is stopped.
            if (!isStopped) {
                NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.isConnectedOrConnecting()) {
                        // Only a stream that earlier failed for lack of network is restarted;
                        // resetErrorState clears waitingForNetwork, so later connectivity
                        // broadcasts don't restart it again.
                        if (waitingForNetwork) {
                            resetErrorState();
                            playStream(channels.currentChannel.getStream());
                        }
                    } else if (activeNetwork.isConnectedOrConnecting() && waitingForNetwork) {
                        resetErrorState();
                        playStream(channels.currentChannel.getStream());
                    }
                }
            }
        }
    };

    /**
     * Stops playback when the HDMI audio sink is unplugged and reloads when it comes back.
     */
    private final BroadcastReceiver hdmiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Acts only when the HDMI audio check is enabled in prefs and the broadcast is the
            // HDMI audio plug action.
            if (intent.getAction() != null && prefs.isHdmiAudioCheckEnabled()
                    && intent.getAction().equalsIgnoreCase("android.media.action.HDMI_AUDIO_PLUG")) {
                // 1 = plugged, 0 = unplugged
                if (intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) == 1) {
                    // A plug event reopens the loader, which finishes this activity, but only
                    // after an unplug was seen.
                    if (hdmiAudioUnplugged) {
                        hdmiAudioUnplugged = false;
                        openLoaderActivity();
                    }
                } else {
                    // Unplugging runs the stop path directly: isStopped is set, the wake lock is
                    // released and the player is released with its position saved.
                    hdmiAudioUnplugged = true;
                    onStop();
                }
            }
        }
    };
    /**
     * Time in milliseconds when the banner was last shown; hideChannelInfo turns the time since
     * then into seconds for channelSwitchDuration.
     */
    long channelInfoStart = 0L;
    /**
     * Set by isLiveStream for content with a known duration and cleared in onTracksChanged;
     * retryPlayback restarts such content through playChannelAt.
     */
    boolean notLive = false;
    /**
     * Posted 5 s after showControls and after each user interaction while the list is hidden. If
     * the list is also showing, it first moves the selection back to the playing channel.
     */
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public final void run() {
            if (playbackControls.isShown() && channelList.isShown()) {
                channelList.selectItem(currentChannelPos);
            }
            hideControlsNow();
        }
    };
    /**
     * Created lazily by whichever of cancelControlsHide, hideControlsNow or showChannelName runs
     * first.
     */
    private Handler controlsHandler = null;
    /**
     * Channel position for which showControls last ran; onVisibilityChanged won't show the banner
     * again for the same channel after the list closes.
     */
    private int lastShownChannel = -1;
    /**
     * Set whenever the banner is prepared; onPlayerReady then shows controls once, while the list
     * is hidden, and clears it.
     */
    boolean showInfoOnReady = false;
    CountDownTimer infoTimer = null;
    private boolean infoFlag = false;
    Runnable hideInfoRunnable = new Runnable() {
        @Override
        public final void run() {
            hideChannelName();
        }
    };
    private boolean volumeTouched = false;
    /**
     * Action of the last key event seen by dispatchKeyEvent; onKeyDown sets it to ACTION_DOWN.
     */
    int lastKeyAction = -1;
    /**
     * Holds the press start time and the long-press flag used by the left-key handling in
     * dispatchKeyEvent.
     */
    private DpadKeyHandler keyHandler = new DpadKeyHandler(this);
    /**
     * Keeps a held left key from jumping to the previous channel more than once; any event that
     * isn't ACTION_DOWN clears it.
     */
    private boolean dpadBackHandled = false;
    boolean initDone = false;
    int lastKeyCode = -1;
    private long lastChannelChangeTime = 0L;
    private boolean keepScreenOn = false;
    /**
     * Posted one second after an HTTP response-code error; resetErrorState removes it if playback
     * recovers or another path takes over first.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public final void run() {
            if (!isStopped) {
                playStream(channels.currentChannel.getStream());
            }
        }
    };
    /**
     * True from onTracksChanged until the next ready state; onVisibilityChanged uses it to decide
     * whether to show the banner.
     */
    private boolean tracksReady = false;

    /**
     * initPlayer removes and then re-adds this listener, so a player never gets it twice.
     */
    private ExoPlayer.EventListener playerListener = new ExoPlayer.EventListener() {
        @Override
        public final void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public final void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public final void onPositionDiscontinuity(int reason) {
        }

        @Override
        public final void onSeekProcessed() {
        }

        @Override
        public final void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Clearing the resume position here means only the prepare right after a release
            // seeks; later channel changes start from the default position.
            notLive = false;
            tracksReady = true;
            needsResume = false;
            clearResumePosition();
            // Null until tracks have been mapped, in which case no support checks run.
            MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (trackInfo != null) {
                // renderer support 1 means the tracks exist but none can be played
                boolean videoSupported;
                // A renderer support of 0, where the media has no video tracks at all, counts as
                // supported here; the video-track scan below reports that case.
                if (trackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_VIDEO) == 1) {
                    videoNotSupportedView.setVisibility(View.VISIBLE);
                    videoSupported = false;
                } else {
                    videoSupported = true;
                }
                boolean audioSupported;
                if (trackInfo.getTrackTypeRendererSupport(C.TRACK_TYPE_AUDIO) == 1) {
                    audioSupported = false;
                } else {
                    audioSupported = true;
                }
                // With neither video nor audio playable, the message also removes the banner and
                // buffering overlay; with one of them playable, playback carries on with a notice.
                if (!videoSupported && !audioSupported) {
                    showVideoNotSupported("Media not supported by this device.", true);
                }
                if (!videoSupported && audioSupported) {
                    showVideoNotSupported("Media includes video tracks, but none are playable by this device", false);
                }
                if (videoSupported && !audioSupported) {
                    showToast("Media includes audio tracks, but none are playable by this device", Toast.LENGTH_LONG);
                }
                // Counts any track whose sample MIME type contains "video", whether or not it can
                // be played, so this message only appears when the media has no video track at
                // all; it replaces any earlier message text.
                boolean canVideoPlay = false;
                for (int rendererIndex = 0; rendererIndex < trackInfo.length; rendererIndex++) {
                    TrackGroupArray rendererGroups = trackInfo.getTrackGroups(rendererIndex);
                    if (rendererGroups.length > 0) {
                        for (int i = 0; i < rendererGroups.length; i++) {
                            TrackGroup group = rendererGroups.get(i);
                            for (int j = 0; j < group.length; j++) {
                                if (group.getFormat(j) != null && group.getFormat(j).sampleMimeType != null
                                        && group.getFormat(j).sampleMimeType.contains("video")) {
                                    canVideoPlay = true;
                                }
                            }
                        }
                    }
                }
                if (!canVideoPlay) {
                    showVideoNotSupported("Media includes audio tracks only", false);
                }
            }
        }

        @Override
        public final void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only buffering, ready and ended are handled; the idle state is ignored.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    showBuffering();
                    break;
                case Player.STATE_READY:
                    onPlayerReady();
                    break;
                case Player.STATE_ENDED:
                    // An ended stream is handled like a failure, so content that reaches its end
                    // is started again by retryPlayback.
                    endedState = "ENDED";
                    retryPlayback();
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onPlayerError(ExoPlaybackException e) {
            // Set only for decoder initialisation failures here and for unexpected errors below; a
            // non-null value ends in the error overlay.
            String errorString = null;
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                    decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                    decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                                decoderInitializationException.decoderName);
                    }
                }
            }

            // Once a stream has reached ready, any error while running just replays the current
            // stream without an overlay. playStream sets initialLoad again, so a failure before
            // the replay becomes ready goes through the full handling below.
            if (!initialLoad && !isStopped) {
                playbackStatus = "Recovering";
                playStream(channels.currentChannel.getStream());
                return;
            }
            if (e.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                errorString = "Unexpected player error";
            }
            if (errorString != null) {
                showError(errorString);
                return;
            }
            // Source errors are told apart by their cause: HTTP status codes are retried, content
            // type, unrecognised format and loader errors are final, timeouts and other connection
            // failures wait for a network, and falling behind a live window replays at once.
            if (e.type == ExoPlaybackException.TYPE_SOURCE) {
                IOException sourceCause = e.getSourceException();
                if (sourceCause instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException dataErrorException =
                            (HttpDataSource.HttpDataSourceException) sourceCause;
                    if (dataErrorException instanceof HttpDataSource.InvalidResponseCodeException) {
                        HttpDataSource.InvalidResponseCodeException responseException =
                                (HttpDataSource.InvalidResponseCodeException) dataErrorException;
                        // The HTTP status is shown in the waiting and final messages; see
                        // retryOnResponseCode for the retry count.
                        retryOnResponseCode(responseException.responseCode);
                        return;
                    }
                    if (dataErrorException instanceof HttpDataSource.InvalidContentTypeException) {
                        playbackStatus = "InvContentType";
                        showError("Invalid stream content type");
                        return;
                    }
                    // A timeout is reported as an error only when a network is present; otherwise
                    // the activity waits for connectivity.
                    if (dataErrorException.getCause() instanceof SocketTimeoutException) {
                        playbackStatus = "SocketTimeout";
                        if (!isNetworkAvailable()) {
                            waitingForNetwork = true;
                            showWaitingMessage("Waiting for network connection");
                            return;
                        }
                        showError("Unable to connect to stream connection timed out.");
                        return;
                    }
                    if (!isNetworkAvailable()) {
                        waitingForNetwork = true;
                        showWaitingMessage("Waiting for network connection");
                        return;
                    }
                    showError("Unable to connect to stream");
                    return;
                }
                if (sourceCause instanceof UnrecognizedInputFormatException) {
                    playbackStatus = "UnrecognizedFormat";
                    showError("Format not supported");
                    return;
                }
                if (sourceCause instanceof Loader.UnexpectedLoaderException) {
                    playbackStatus = "LoaderExcep";
                    showError("Invalid stream URL");
                    return;
                }
                // Preparing again puts playback back inside the current live window.
                if (sourceCause instanceof BehindLiveWindowException) {
                    playbackStatus = "BehindLiveWindow";
                    playStream(channels.currentChannel.getStream());
                    return;
                }
                // Any other source error ends in retryPlayback below, as do renderer errors that
                // aren't decoder initialisation failures.
                playbackStatus = "SourceError";
            }
            retryPlayback();
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    };

    /**
     * Runs on every transition to ready, including after a seek or a rebuffer.
     */
    private void onPlayerReady() {
        resetErrorState();
        tracksReady = false;
        shutterView.setVisibility(View.GONE);
        liveStream = isLiveStream();
        // Paused non-live content keeps initialLoad set, marks needsResume and cancels the hide
        // timer so the controls stay up; playing or live content finishes its loading state
        // instead.
        if (!player.getPlayWhenReady() && !liveStream) {
            needsResume = true;
            cancelControlsHide();
        } else {
            initialLoad = false;
            hideBuffering();
            // Fills in the resolution, size and aspect ratio from the video format now being
            // played.
            updateVideoFormatInfo(player.getVideoFormat());
            if (showInfoOnReady && !channelList.isShown()) {
                showControls();
                showInfoOnReady = false;
            }
        }
    }

    /**
     * Restarts the current stream right away on the first failure, later with a delay.
     */
    private void retryPlayback() {
        // The shutter covers the video surface until the replay renders a frame.
        shutterView.setVisibility(View.VISIBLE);
        playbackStatus = "onError";
        if (!isStopped) {
            // The first failure replays at once, straight from the stream for live content or
            // through playChannelAt for content with a known duration, which also resets error
            // state and the banner. Later failures wait one second; the count goes back to 0 in
            // hideChannelInfo after a successful load.
            if (errorCount == 0) {
                if (!notLive) {
                    Channel channel = channels.currentChannel;
                    if (channel != null) {
                        playStream(channel.getStream());
                    }
                } else {
                    playChannelAt(currentChannelPos);
                }
                errorCount++;
            } else {
                // This delayed replay is posted on a new Handler and cannot be cancelled; it does
                // nothing if the activity stops in between.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isStopped) {
                            playChannelAt(currentChannelPos);
                        }
                    }
                }, 1000L);
                errorCount++;
            }
        }
    }

    /**
     * Also true while a network is still connecting.
     */
    private boolean isNetworkAvailable() {
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Shown only while the list is visible and hidden 2 s later; removing the pending hide first
     * restarts those 2 s on each new selection.
     */
    private void showTopChannelName(String name) {
        channelNameTopView.removeCallbacks(hideInfoRunnable);
        if (channelList.isShown()) {
            channelNameTopView.setText(name);
            channelNameTopView.setVisibility(View.VISIBLE);
            channelNameTopView.postDelayed(hideInfoRunnable, 2000L);
        }
    }

    /**
     * hideInfo is true only when neither audio nor video can play, so a partly playable stream
     * keeps its banner and buffering state.
     */
    private void showVideoNotSupported(String message, boolean hideInfo) {
        shutterView.setVisibility(View.VISIBLE);
        playerView.setPlayer(player);
        videoNotSupportedView.setText(message);
        videoNotSupportedView.setVisibility(View.VISIBLE);
        if (hideInfo) {
            hideChannelInfo();
            hideBuffering();
        }
    }

    /**
     * The count is read before resetErrorState puts it back to 1 and then stored as count + 1.
     * Starting at 1, the first four consecutive failures retry after one second each and the fifth
     * shows the final error; a ready state in between resets the count.
     */
    private void retryOnResponseCode(int responseCode) {
        int retries = streamRetryCount;
        resetErrorState();
        if (retries >= 5) {
            showError(String.format("This stream is unavailable (error %d)", responseCode));
        } else {
            retryingStream = true;
            streamRetryCount = retries + 1;
            // resetErrorState has already removed the retry posted on the previous handler, so
            // only one retry is pending at a time.
            retryHandler = new Handler();
            retryHandler.postDelayed(retryRunnable, 1000L);
            showWaitingMessage(getString(R.string.error_retrying_source, responseCode));
        }
    }

    private static void clearResumePosition() {
        savedWindowIndex = C.INDEX_UNSET;
        savedPosition = C.TIME_UNSET;
    }

    /**
     * False when the preference is missing or cannot be read.
     */
    private boolean isViewModeGrid() {
        boolean grid = false;
        try {
            grid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean(getString(R.string.pref_viewModeGrid), false);
        } catch (Exception e) {
        }
        return grid;
    }

    /**
     * Defaults to true when the preference is missing, but gives false if reading it throws.
     */
    private boolean isShowEpgInListView() {
        boolean showEpg = false;
        try {
            showEpg = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean(getString(R.string.pref_showEpgInListView), true);
        } catch (Exception e) {
        }
        return showEpg;
    }

    @Override
    public final void onChannelNumberEntered(int number) {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
        selectChannel(number - 1);
    }

    @Override
    public final void onExitDialogOption(int option) {
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        // Option 0 opens the guide pane, 1 the options dialog, 2 settings, and 3 exits the app.
        switch (option) {
            case 0:
                showGuidePane();
                break;
            case 1: {
                // Any fragment already tagged "dialog" is removed first, so only one dialog with
                // that tag is shown at a time.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.disallowAddToBackStack();
                optionsDialog = OptionsDialog.newInstance();
                optionsDialog.show(ft, "dialog");
                break;
            }
            case 2:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 3:
                // finish removes the whole task on API 21 and later, and the process is then
                // ended.
                finish();
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adding and removing toggle the favorite, and the two logo actions both flip the display mode.
     * The returned actions always describe the channel's new state.
     */
    @Override
    public final List<ChannelAction> onChannelAction(int selectedPosition, ChannelAction action) {
        // Every listed action except the default sets this, and a handled action closes
        // activeDialog below.
        boolean handled;
        switch (action.type) {
            case ChannelAction.ADD_FAVORITE:
            case ChannelAction.REMOVE_FAVORITE: {
                // The icon and isFavorite flip first; toggleFavorite then reads the new flag to
                // decide whether to add or remove.
                Channel channel = channels.getChannel(selectedPosition);
                ChannelListAdapter.ChannelViewHolder holder =
                        (ChannelListAdapter.ChannelViewHolder) channelList.getViewAtPosition(selectedPosition).getTag();
                if (channel.isFavorite) {
                    DisplayHelper.hideFavoriteIcon(this, holder.favoriteIcon);
                    channel.isFavorite = false;
                } else {
                    channel.isFavorite = true;
                    DisplayHelper.showFavoriteIcon(this, holder.favoriteIcon);
                }
                toggleFavorite(selectedPosition);
                handled = true;
                break;
            }
            case ChannelAction.LIST_VIEW:
                if (isGuidePaneVisible) {
                    hideGuidePane();
                }
                channelList.setViewMode(ChannelListView.MODE_LIST);
                handled = true;
                try {
                    ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();
                    // Switching back to the list shows EPG lines only if the preference allows it
                    // and the guide data has loaded.
                    adapter.setShowEpg(isShowEpgInListView() && EpgManager.isLoaded());
                } catch (Exception e) {
                }
                break;
            case ChannelAction.GRID_VIEW:
                if (isGuidePaneVisible) {
                    hideGuidePane();
                }
                channelList.setViewMode(ChannelListView.MODE_GRID);
                handled = true;
                break;
            case ChannelAction.TV_GUIDE:
                if (isGuidePaneVisible) {
                    hideGuidePane();
                }
                handled = true;
                try {
                    String channelId = channels.getChannel(selectedPosition).getId();
                    String channelName = channels.getChannel(selectedPosition).getName();
                    // The guide dialog opens only when the channel has at least one programme;
                    // lookup errors are swallowed.
                    List<EpgModel.EpgProgramme> programmes = EpgManager.getStore().getProgrammes(channelId);
                    if (programmes != null && programmes.size() != 0) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.disallowAddToBackStack();
                        ChannelGuideFragment.newInstance(channelName, channelId).show(ft, "dialog");
                    } else {
                        showToast("No EPG found for this channel", Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                }
                break;
            case ChannelAction.HIDE_LOGOS:
            case ChannelAction.SHOW_LOGOS:
                handled = true;
                try {
                    ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();
                    // The static and adapter display modes are flipped together, so new adapters
                    // start in the same mode.
                    if (ChannelListAdapter.globalDisplayMode == ChannelListAdapter.DISPLAY_WITH_LOGOS) {
                        ChannelListAdapter.globalDisplayMode = ChannelListAdapter.DISPLAY_WITHOUT_LOGOS;
                        adapter.displayMode = ChannelListAdapter.DISPLAY_WITHOUT_LOGOS;
                    } else {
                        ChannelListAdapter.globalDisplayMode = ChannelListAdapter.DISPLAY_WITH_LOGOS;
                        adapter.displayMode = ChannelListAdapter.DISPLAY_WITH_LOGOS;
                    }
                    // Rebinds every visible item so the logos appear or disappear at once.
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
                break;
            case ChannelAction.SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                handled = true;
                break;
            case ChannelAction.GUIDE_PANE:
                handled = true;
                try {
                    if (isGuidePaneVisible) {
                        hideGuidePane();
                    } else {
                        showGuidePane();
                    }
                } catch (Exception e) {
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled && activeDialog != null) {
            activeDialog.dismiss();
        }
        // Built from the channel after the change, so the caller sees, for example, "remove
        // favorite" right after an add.
        return ChannelAction.forChannel(channels.getChannel(selectedPosition), channelList.getViewMode());
    }

    /**
     * Forces list mode before opening the guide, because the guide pane is shown next to the
     * list.
     */
    private void showGuidePane() {
        // System UI is hidden again and long-press listeners turned on so the left and right long
        // presses can close the guide.
        applySystemUiFlags();
        channelList.setEnableDpadLongPressListeners(true);
        if (channelList.getViewMode() == ChannelListView.MODE_GRID) {
            channelList.setViewMode(ChannelListView.MODE_LIST);
        }
        // The list container must be open, because the guide is shown beside it.
        if (!channelList.isContainerVisible()) {
            channelList.showContainer();
        }
        // Uses channelIndex, the last selected or tapped item, not the playing channel.
        int position = channelIndex;
        Channel channel = channels.getChannel(position);
        if (channel != null) {
            String channelId = channel.getId();
            openChannelGuide(channels.getChannel(position).getName(), channelId);
        }
    }

    private void hideGuidePane() {
        // The flag is cleared first, so the guide runnable and openChannelGuide stop treating the
        // pane as open.
        isGuidePaneVisible = false;
        channelList.setEnableDpadLongPressListeners(false);
        try {
            ChannelListAdapter adapter = (ChannelListAdapter) channelList.getAdapter();
            adapter.setShowEpg(isShowEpgInListView() && EpgManager.isLoaded());
        } catch (Exception e) {
        }
        // The guide fragment is removed only if one is in the container.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        channelSelectListener = null;
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    private void updateVideoFormatInfo(Format videoFormat) {
        // A null format, as before video has started, hides all three resolution views.
        if (videoFormat == null) {
            hideResolutionInfo();
        } else {
            // A 1920x1080 format shows "1920x1080"; the ratio and label come from
            // ResolutionFormatter and are hidden when it returns an empty string.
            String ratio = ResolutionFormatter.aspectRatio(videoFormat.width, videoFormat.height);
            aspectRatioView.setText(ratio);
            dimensionsView.setText(String.format("%dx%d", videoFormat.width, videoFormat.height));
            String resolution = ResolutionFormatter.resolutionLabel(videoFormat.width, videoFormat.height);
            resolutionView.setText(resolution);
            dimensionsView.setVisibility(View.VISIBLE);
            aspectRatioView.setVisibility(ratio.equals("") ? View.GONE : View.VISIBLE);
            resolutionView.setVisibility(!resolution.equals("") ? View.VISIBLE : View.GONE);
            // For content with a known duration, while the banner is up and the list hidden, the
            // playback controls are shown next to it; on small screens the resolution info is
            // hidden to make room.
            if (!channelList.isShown() && channelTitleView.getVisibility() == View.VISIBLE && !isLiveStream()) {
                if (getResources().getBoolean(R.bool.isSmall)) {
                    hideResolutionInfo();
                }
                if (!playbackControls.isShown()) {
                    playbackControls.show();
                    if (channelList.isShown()) {
                        channelList.selectItem(currentChannelPos);
                    }
                }
            }
        }
    }

    private void hideResolutionInfo() {
        aspectRatioView.setVisibility(View.GONE);
        dimensionsView.setVisibility(View.GONE);
        resolutionView.setVisibility(View.GONE);
    }

    @Override
    public final boolean onNextGroup() {
        if (channels.hasNextGroup()) {
            ApiConfig config = channels;
            config.groupIndex++;
            config.currentGroup = config.groupNames.get(config.groupIndex);
            config.loadChannels();
            ArrayList<Channel> groupChannels = config.getChannels();
            // A null channel list leaves isGroupEmpty as it was.
            if (groupChannels != null && groupChannels.size() == 0) {
                isGroupEmpty = true;
            }
            channelList.setHasNextGroup(channels.hasNextGroup());
            channelList.setHasPrevGroup(channels.hasPrevGroup());
            channelList.setGroupName(channels.currentGroup);
            if (groupChannels != null && groupChannels.size() > 0) {
                isGroupEmpty = false;
            }
            ((ChannelListAdapter) channelList.getAdapter()).setChannels(groupChannels);
            // The first item is selected in list mode or while the guide is open, and the guide
            // then follows the new selection.
            if (channelList.getViewMode() == ChannelListView.MODE_LIST || isGuidePaneVisible) {
                try {
                    channelList.selectItem(0);
                } catch (Exception e) {
                }
            }
            try {
                if (isGuidePaneVisible) {
                    scheduleGuideUpdate();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public final boolean onPrevGroup() {
        if (channels.hasPrevGroup()) {
            ApiConfig config = channels;
            config.groupIndex--;
            config.currentGroup = config.groupNames.get(config.groupIndex);
            config.loadChannels();
            ArrayList<Channel> groupChannels = config.getChannels();
            if (groupChannels != null && groupChannels.size() == 0) {
                isGroupEmpty = true;
            }
            if (groupChannels != null && groupChannels.size() > 0) {
                isGroupEmpty = false;
            }
            channelList.setHasNextGroup(channels.hasNextGroup());
            channelList.setHasPrevGroup(channels.hasPrevGroup());
            channelList.setGroupName(channels.currentGroup);
            ((ChannelListAdapter) channelList.getAdapter()).setChannels(groupChannels);
            if (channelList.getViewMode() == ChannelListView.MODE_LIST || isGuidePaneVisible) {
                try {
                    channelList.selectItem(0);
                } catch (Exception e) {
                }
            }
            try {
                if (isGuidePaneVisible) {
                    scheduleGuideUpdate();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Builds a fresh adapter rather than reusing the old one, so the list's selection starts over
     * and callers select the wanted item afterwards.
     */
    private void setChannelList(ArrayList<Channel> groupChannels) {
        channelList.setHasNextGroup(channels.hasNextGroup());
        channelList.setHasPrevGroup(channels.hasPrevGroup());
        channelList.setGroupName(channels.currentGroup);
        channelList.setAdapter(new ChannelListAdapter(groupChannels, this));
    }

    final void scheduleGuideUpdate() {
        if (guideUpdateHandler == null) {
            guideUpdateHandler = new Handler();
        }
        // Removing any queued run first collapses fast selection changes into one guide update; a
        // delay of 0 still runs it after the current event has finished.
        guideUpdateHandler.removeCallbacks(guideUpdateRunnable);
        guideUpdateHandler.postDelayed(guideUpdateRunnable, 0L);
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // Nothing happens until a player exists.
        if (player != null) {
            // Closing the list also closes the guide, and while the guide stays open the fragment
            // container follows the list's visibility.
            if (!visible && isGuidePaneVisible) {
                hideGuidePane();
            }
            if (isGuidePaneVisible && fragmentContainer != null) {
                if (visible) {
                    fragmentContainer.setVisibility(View.VISIBLE);
                } else {
                    fragmentContainer.setVisibility(View.GONE);
                }
            }
            if (!visible) {
                hideChannelName();
                // When the playing channel is not at currentChannelPos in the shown group and came
                // from another group, the list goes back to that group so the selection matches
                // the playing channel.
                if (!channels.isCurrentChannelAt(currentChannelPos)
                        && !channels.currentChannel.currentGroup.equals(channels.currentGroup)) {
                    channels.setGroup(channels.currentChannel.currentGroup);
                    setChannelList(channels.getChannels());
                    channelList.selectItem(currentChannelPos);
                } else if (channels.isValidPosition(currentChannelPos)) {
                    channelList.selectItem(currentChannelPos);
                }
                // After the list closes, the banner is shown only if the selection still points at
                // the playing channel or tracks have just arrived, the player isn't buffering, and
                // the banner hasn't already been shown for this channel.
                if ((channelList.getSelectedItemPosition() == currentChannelPos || tracksReady)
                        && player.getPlaybackState() != Player.STATE_BUFFERING
                        && lastShownChannel != currentChannelPos) {
                    showControls();
                }
                // Focus goes to play or pause when the controls are up, so the center key toggles
                // playback; otherwise the video view takes focus.
                if (playbackControls.isShown()) {
                    if (player == null || !player.getPlayWhenReady()) {
                        playButton.requestFocus();
                    } else {
                        pauseButton.requestFocus();
                    }
                } else {
                    playerView.requestFocus();
                    if (tracksReady && player.getPlaybackState() == Player.STATE_BUFFERING) {
                        showChannelInfo();
                    }
                }
            } else {
                // Opening the list hides the volume bar, the controls and the banner, and selects
                // the playing channel.
                if (volumeSeekBar != null) {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                hideControlsNow();
                hideControls();
                channelList.selectItem(currentChannelPos);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch the gesture detector consumes, such as a handled swipe, never reaches the views.
        return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    private void onEpgUpdated(int failed) {
        if (guideLoadingView != null) {
            guideLoadingView.setVisibility(View.GONE);
        }
        // A failed-task count of 0 means success. With failures, success is still reported if the
        // store ended up with channels, and a failure message is shown otherwise.
        if (failed == 0) {
            try {
                Toast toast = Toast.makeText(this, "TV Guide updated successfully ("
                        + EpgManager.getStore().channels.size() + ") channels loaded", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                toast.show();
            } catch (Exception e) {
            }
        } else {
            try {
                XmlTvParser.EpgStore epgStore = EpgManager.getStore();
                if (epgStore != null && epgStore.channels != null && epgStore.channels.size() > 0) {
                    Toast toast = Toast.makeText(this, "TV Guide updated successfully ("
                            + EpgManager.getStore().channels.size() + ") channels loaded", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, 0);
                    toast.show();
                } else {
                    showToast("Failed Reading TV Guide", Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                showToast("Failed Reading TV Guide", Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate, so it also appears when the activity goes straight to the
        // loader.
        Toast.makeText(this, "STREAMBOX - www.streambox.example", Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);
        // Without a session the loader takes over and nothing below runs, including
        // setContentView.
        if (ActivationClient.session == null) {
            openLoaderActivity();
            return;
        }
        prefs = new AppPreferences(this);
        EpgManager.setTimeShift(prefs.getTimeShift());

        // swipe gestures on the player surface
        gestureDetector = new GestureDetectorCompat(this, new DpadKeyListener() {
            // Swipes are ignored while the list container is open, so the list gets the touch. Up
            // shows the banner, down hides it, and left or right pass through to the views while
            // the controls are up.
            @Override
            public final boolean onSwipe(int direction) {
                if (channelList.isContainerVisible()) {
                    return false;
                }
                if (direction == DpadKeyListener.Direction.UP) {
                    showControls();
                } else if (direction == DpadKeyListener.Direction.DOWN) {
                    hideControlsNow();
                } else if (direction == DpadKeyListener.Direction.LEFT
                        || direction == DpadKeyListener.Direction.RIGHT) {
                    if (playbackControls.isShown()) {
                        return false;
                    }
                }
                return true;
            }
        });

        if (ActivationClient.session != null && ActivationClient.session.channelGroups != null) {
            // If building ApiConfig throws, the loader opens and onCreate returns.
            try {
                // If the constructor throws, the loader is opened and nothing else runs.
                channels = new ApiConfig();
            } catch (Exception e) {
                openLoaderActivity();
                return;
            }
            if (channels != null) {
                if (prefs != null) {
                    // The old key holds serialized channels; they are rewritten through
                    // putFavorites, the old key is cleared, and favorites are loaded by name. A
                    // parse failure is swallowed and loads no favorites.
                    String serializedFavorites = prefs.sharedPreferences.getString("serialized_favorite_channels", null);
                    if (serializedFavorites != null && !serializedFavorites.equals("")) {
                        try {
                            ArrayList<Channel> favoriteChannels = ApiConfig.deserializeChannels(serializedFavorites);
                            String json = ApiConfig.serializeChannels(favoriteChannels);
                            AppPreferences.Editor editor = prefs.edit().putFavorites(json, false);
                            // the old storage key is cleared after migrating
                            editor.putValue("serialized_favorite_channels", null, false);
                            editor.apply();
                            channels.loadFavorites(ApiConfig.getChannelNames(favoriteChannels));
                        } catch (Exception e) {
                        }
                    } else {
                        // Without the old key, favorites come from the stored list of names, or
                        // start empty.
                        String favoriteNames = prefs.sharedPreferences.getString("serialized_favorites_names", null);
                        if (favoriteNames != null && !favoriteNames.equals("")) {
                            ArrayList<String> names = ApiConfig.deserializeNames(favoriteNames);
                            channels.loadFavorites(names);
                        } else {
                            channels.setFavorites(new ArrayList<Channel>());
                        }
                    }
                }
                // The no-title feature must be requested before setContentView inflates the
                // layout.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                applySystemUiFlags();
                setContentView(R.layout.activity_player);
                applySystemUiFlags();
                // Created here but only acquired in onResume, where it is also replaced.
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.FULL_WAKE_LOCK, "PlayerActivity");
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // On D-pad devices the system bars are hidden again whenever they
                                // come back.
                                if (hasDpadNavigation() && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    applySystemUiFlags();
                                }
                            }
                        });
                playerView = findViewById(R.id.playerView);
                debugBar = findViewById(R.id.debugBar);
                // initPlayer needs playerView, debugBar and prefs to be set before it runs.
                initPlayer();
            }
        } else {
            openLoaderActivity();
            return;
        }

        guideLoadingView = findViewById(R.id.tvGuideLoading);
        final TextView guideLoadingMessage = findViewById(R.id.tvGuideLoadingMessage);
        EpgManager.setListener(new EpgManager.EpgListener() {
            @Override
            public final void onProgress(int total) {
                // A total of -1 means the guide is still loading, not scanning channels.
                if (total == -1) {
                    guideLoadingMessage.setText("Loading TV Guide ...");
                } else {
                    guideLoadingMessage.setText("Scanning TV Guide (" + total + ")... ");
                }
            }

            @Override
            public final void onFinished(int failed) {
                onEpgUpdated(failed);
            }
        });
        // Picks up the result of a guide load that finished before this listener was registered.
        Integer failed = (Integer) EpgManager.getResult("epgResultFailedTasks");
        if (failed != null) {
            onEpgUpdated(failed);
        }
        // A guide load still running when the activity starts shows the loading view at once.
        if (EpgManager.isLoading() && guideLoadingView != null) {
            guideLoadingMessage.setText("Loading TV Guide ...");
            guideLoadingView.setVisibility(View.VISIBLE);
        }
        progressBar = findViewById(R.id.epgProgress);

        // EPG info bar
        bottomInfoView = findViewById(R.id.bottom_info_view);
        epgDuration = findViewById(R.id.epg_duration);
        nextProgrammeTitle = findViewById(R.id.nextProgrammeTitle);
        errorView = findViewById(R.id.player_error);
        errorText = findViewById(R.id.player_error_textview);
        errorProgress = findViewById(R.id.player_error_progress);
        channelNameTopView = findViewById(R.id.channelNameTopView);
        dimensionsView = findViewById(R.id.dimensions);
        aspectRatioView = findViewById(R.id.aspect_ratio);
        resolutionView = findViewById(R.id.resolution);
        progressView = findViewById(R.id.progressView);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        hideResolutionInfo();
        videoNotSupportedView = findViewById(R.id.videoNotSupported);
        bufferingView = findViewById(R.id.bufferingView);

        // Without a channel config the activity hands over to the loader.
        if (channels == null) {
            openLoaderActivity();
        } else {
            channelList = findViewById(R.id.list);
            fragmentContainer = findViewById(R.id.fragment_container);
            channelList.setContainer(findViewById(R.id.listContainer));
            channelList.setSoundEffectsEnabled(false);
            channelList.setGroupControls(
                    findViewById(R.id.action_group_next),
                    findViewById(R.id.action_group_prev),
                    findViewById(R.id.group_name));
            channelList.setOnRequestGroupChangeListener(this);
            channelList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            channelAdapter = new ChannelListAdapter(channels.getChannels(), this);
            channelList.setAdapter(channelAdapter);
            channelList.hideContainer();
            // The list starts closed with the first item selected; restoreCurrentGroup later moves
            // the selection to the restored channel.
            channelList.selectItem(0);

            channelList.setOnDpadRightLongPressListener(new ChannelListView.DpadRightLongPressListener() {
                @Override
                public boolean onDpadRightLongPress() {
                    // A long press on D-pad right opens or closes the guide pane.
                    if (isGuidePaneVisible) {
                        hideGuidePane();
                    } else {
                        showGuidePane();
                    }
                    return true;
                }
            });

            channelList.setOnDpadLeftLongPressListener(new ChannelListView.DpadLeftLongPressListener() {
                @Override
                public boolean onDpadLeftLongPress() {
                    // With the guide closed, a long press on D-pad left switches to "All Channels"
                    // and selects the same channel there. If the playing channel belongs to the
                    // shown group the list's selection is used; otherwise it is the playing
                    // channel.
                    if (isGuidePaneVisible) {
                        hideGuidePane();
                        return true;
                    }
                    Channel currentChannel = channels.getChannel(currentChannelPos);
                    if (currentChannel == null) {
                        return true;
                    }
                    String selectedChannelName;
                    String selectedChannelId;
                    if (currentChannel.currentGroup.equals(channels.currentGroup)) {
                        Channel selectedChannel = channels.getChannel(channelList.getSelectedItemPosition());
                        selectedChannelName = selectedChannel.getName();
                        selectedChannelId = selectedChannel.getId();
                    } else {
                        selectedChannelName = currentChannel.getName();
                        selectedChannelId = currentChannel.getId();
                    }
                    channels.setGroup("All Channels");
                    setChannelList(channels.getChannels());
                    for (int i = 0; i < channels.getChannels().size(); i++) {
                        Channel channel = channels.getChannels().get(i);
                        // Matches by name, or by id when the channel has a non-empty id, and
                        // selects the first match.
                        if (selectedChannelName.equals(channel.getName())
                                || (!channel.getId().isEmpty() && selectedChannelId.equals(channel.getId()))) {
                            channelList.selectItem(i);
                            break;
                        }
                    }
                    return true;
                }
            });

            channelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap plays the channel and closes the list; a long press opens the channel's
                    // options.
                    channelIndex = position;
                    playChannelAt(position);
                    hideControls();
                    channelList.hideContainer();
                }
            });

            channelList.setOnItemLongClickListener(new ChannelItemLongClickListener(this));

            channelList.setHasNextGroup(channels.hasNextGroup());
            channelList.setHasPrevGroup(channels.hasPrevGroup());
            channelList.setGroupName(channels.currentGroup);
            channelList.setGridViewVisibilityChangeListener(this);
            // The grid layout is taken from the preference; list mode is the default.
            if (isViewModeGrid()) {
                channelList.setViewMode(ChannelListView.MODE_GRID);
            }
            try {
                ((ChannelListAdapter) channelList.getAdapter())
                        .setShowEpg(isShowEpgInListView() && EpgManager.isLoaded());
            } catch (Exception e) {
            }
            applySystemUiFlags();
        }

        surfaceFrame = findViewById(R.id.player_surface_frame);
        // A tap on the video area goes to onClick, which opens or closes the list; a long press
        // opens the guide pane.
        surfaceFrame.setOnClickListener(this);
        surfaceFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showGuidePane();
                return true;
            }
        });
        playerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showGuidePane();
                return true;
            }
        });
        shutterView = findViewById(R.id.player_shutter);
        channelNumberView = findViewById(R.id.channelNumberTextView);

        // volume progress
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        // The bar only displays the volume and cannot be focused or clicked.
        volumeSeekBar.setIndeterminate(false);
        volumeSeekBar.setFocusable(false);
        volumeSeekBar.setFocusableInTouchMode(false);
        volumeSeekBar.setClickable(false);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Its maximum is the music stream's maximum volume, so each volume step moves the bar by
        // one.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnProgressBarChangedListener(new com.player.zaltv.ui.ProgressBar.OnProgressBarChangedListener() {
            @Override
            public final void onProgressChanged(int progress) {
                showVolumeDebug(progress);
            }
        });
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        channelTitleView = findViewById(R.id.channelTitleView);
        channelTitleText = findViewById(R.id.channelTitle);
        channelLogoView = findViewById(R.id.channelLogo);
        channelNumberLabel = findViewById(R.id.channel_number);
        channelGroupView = findViewById(R.id.channelGroup);

        channelList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection only records channelIndex and doesn't play. With the list open it
                // flashes the name at the top and, while the guide is open, queues a guide update
                // for that position.
                if (player == null) {
                    return;
                }
                Channel channel = channels.getChannel(position);
                if (channel == null) {
                    return;
                }
                channelIndex = position;
                if (channelList.isShown()) {
                    showTopChannelName(channel.getName());
                    if (isGuidePaneVisible) {
                        pendingChannel = position;
                        guideUpdatePending = true;
                        scheduleGuideUpdate();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // channel list takes up the full display height
        resizeContainer();
        // Focus starts on the video view so D-pad keys reach the activity's key handling.
        playerView.requestFocus();
        playerView.setOnClickListener(this);
        // Plays the saved channel; it must run after initPlayer and the list setup, since playing
        // touches the controls, the banner views and the list.
        restoreCurrentGroup();
        playButton = playbackControls.findViewById(R.id.exo_play);
        controlsTimeBar = playbackControls.findViewById(R.id.exo_progress);
        if (controlsTimeBar != null) {
            // Each key step on the time bar moves 10 s, the same as the fast-forward and rewind
            // steps set in initPlayer.
            controlsTimeBar.setKeyTimeIncrement(10000L);
        }
        pauseButton = playbackControls.findViewById(R.id.exo_pause);
        fastForwardButton = playbackControls.findViewById(R.id.exo_ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    // The center key on fast-forward and rewind fires a click on key down and
                    // consumes the press.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        fastForwardButton.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
        }
        rewindButton = playbackControls.findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        rewindButton.callOnClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        // application self-activation dialog
        if (LoaderActivity.activationScreenShown) {
            // Shown only after the loader has shown its activation screen; it cannot be cancelled
            // and lists the activation code and expiry date.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.activation_notice_title));
            builder.setMessage(getString(R.string.activation_notice) + "\n\n"
                    + getString(R.string.activation_code) + ": " + prefs.getActivationCode() + "\n"
                    + getString(R.string.expiration_date) + ": " + ActivationClient.session.expirationDate);
            builder.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    applySystemUiFlags();
                }
            });
            final AlertDialog dialog = builder.create();
            if (!isFinishing()) {
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shownDialog) {
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
                    }
                });
                // The dialog's window is made non-focusable while it opens so it takes the
                // activity's system UI flags without bringing back the system bars, then made
                // focusable again so its button can take focus.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView()
                        .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        // Posted one second after each user interaction while the volume bar is visible.
        hideVolumeRunnable = new Runnable() {
            @Override
            public final void run() {
                if (!volumeTouched && volumeSeekBar != null) {
                    volumeSeekBar.setVisibility(View.GONE);
                }
            }
        };
        // Runs 800 ms after the first rendered frame and shows the buffering overlay only if the
        // stream still hasn't become ready.
        hideShutterRunnable = new Runnable() {
            @Override
            public final void run() {
                if (initialLoad) {
                    showBuffering();
                }
            }
        };
        applySystemUiFlags();
    }

    public final void refreshStatsHelper() {
        // Any earlier helper is stopped first, so only the helper for the current player listens
        // to it.
        if (statsHelper != null) {
            statsHelper.stop();
            statsHelper = null;
        }
        debugBar.setVisibility(View.VISIBLE);
        statsHelper = new StatsHelper(this, player, debugBar);
        if (!statsHelper.started) {
            statsHelper.started = true;
            statsHelper.player.addListener(statsHelper);
            statsHelper.update();
        }
    }

    private void unregisterConnectivityReceiver() {
        try {
            // unregisterReceiver throws for a receiver that isn't registered; swallowing that lets
            // callers unregister without tracking state.
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
    }

    private void unregisterHdmiReceiver() {
        try {
            unregisterReceiver(hdmiReceiver);
        } catch (Exception e) {
        }
    }

    void playStream(Channel.ChannelStream stream) {
        // Hiding the controls can fail when the views are not set yet; that is ignored.
        try {
            hideControls();
        } catch (Exception e) {
        }
        // A missing player is built; an existing one is stopped before the new source is prepared.
        if (player == null) {
            initPlayer();
        } else {
            player.stop();
        }
        videoNotSupportedView.setVisibility(View.GONE);
        videoNotSupportedView.setText("Video Unavailable");
        initialLoad = true;
        MediaSource mediaSource;
        // The stream's own user agent wins, then the one in prefs, then the app name.
        if (TextUtils.isEmpty(stream.getUserAgent())) {
            String userAgent = prefs != null && !TextUtils.isEmpty(AppPreferences.getUserAgent())
                    ? AppPreferences.getUserAgent() : getString(R.string.app_name);
            mediaSource = buildMediaSource(stream.getUri(), stream.extension,
                    new DefaultDataSourceFactory(this, userAgent));
        } else {
            mediaSource = buildMediaSource(stream.getUri(), stream.extension,
                    new DefaultDataSourceFactory(this, stream.getUserAgent()));
        }
        // A position saved by releasePlayer is resumed; otherwise prepare resets to the default
        // start.
        boolean haveStartPosition = savedWindowIndex != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(savedWindowIndex, savedPosition);
        }
        player.prepare(mediaSource, !haveStartPosition, true);
        player.setPlayWhenReady(true);
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension, DataSource.Factory mediaDataSourceFactory) {
        // An override extension replaces the URI's own: "m3u8" becomes ".m3u8" and selects HLS.
        // Otherwise the type is inferred from the URI.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource(uri, mediaDataSourceFactory,
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), eventHandler, null);
            case C.TYPE_SS:
                return new SsMediaSource(uri, mediaDataSourceFactory,
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), eventHandler, null);
            case C.TYPE_HLS:
                return new HlsMediaSource(uri, mediaDataSourceFactory, eventHandler, null);
            case C.TYPE_OTHER:
                // Plain files and streams that aren't DASH, SmoothStreaming or HLS use the
                // extractor source.
                return new ExtractorMediaSource(uri, mediaDataSourceFactory, extractorsFactory, eventHandler, null);
            default:
                // This exception is not caught in playStream, so it reaches the caller.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private boolean isLiveStream() {
        // With no player, one is built and the saved channel restored, which also starts playback.
        if (player == null) {
            initPlayerIfNeeded();
        }
        // Live means a dynamic window or an unknown duration; a file with a known length counts as
        // not live. notLive is set as a side effect.
        boolean isLive = player.isCurrentWindowDynamic() || player.getDuration() == C.TIME_UNSET;
        notLive = !isLive;
        return isLive;
    }

    private void restoreCurrentGroup() {
        // Without session groups the loader is opened, but this method still carries on.
        if (ActivationClient.session == null || ActivationClient.session.channelGroups == null) {
            openLoaderActivity();
        }
        String currentGroup = prefs.sharedPreferences.getString("current_group", null);
        // The saved group is used only if it still exists and the saved position is valid in it;
        // otherwise the first channel of the current group plays.
        if (currentGroup != null && !currentGroup.equals("") && channels.hasGroup(currentGroup)
                && ApiConfig.isValidPositionInGroup(prefs.getLastChannelPosition(), currentGroup)) {
            ApiConfig config = channels;
            int position = prefs.getLastChannelPosition();
            if (ApiConfig.isValidPositionInGroup(position, currentGroup)) {
                // The group is set before playChannelAt so the saved position refers to that
                // group.
                config.setGroup(currentGroup);
                config.currentChannel = config.getChannel(position);
            }
            // The list is rebuilt and scrolled only when the position was valid and the channel
            // started.
            if (playChannelAt(prefs.getLastChannelPosition())) {
                setChannelList(channels.getChannels());
                scrollToChannel(prefs.getLastChannelPosition());
            }
        } else if (playChannelAt(0)) {
            setChannelList(channels.getChannels());
            scrollToChannel(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing isStopped first lets the restarted player's retries and the receivers act
        // again.
        isStopped = false;
        // Unregistering first keeps the receiver from being registered twice.
        unregisterConnectivityReceiver();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // onPause released the player, so it is rebuilt here and the saved channel starts again.
        if (player == null) {
            initPlayerIfNeeded();
        }
        // A list left open is marked shown again and put through the same visibility handling as
        // opening it.
        if (channelList != null && channelList.isContainerVisible() && !channelList.isShown()) {
            channelList.setShown(true);
            onVisibilityChanged(true);
        }
        try {
            ((ChannelListAdapter) channelList.getAdapter())
                    .setShowEpg(isShowEpgInListView() && EpgManager.isLoaded());
        } catch (Exception e) {
        }
        if (reloadHandler != null && reloadRunnable != null) {
            reloadHandler.removeCallbacks(reloadRunnable);
        }
        // With auto restart on, the loader is reopened after the session's delay; onPause cancels
        // the timer.
        if (ActivationClient.session.autoRestart) {
            reloadRunnable = new Runnable() {
                @Override
                public void run() {
                    openLoaderActivity();
                }
            };
            reloadHandler = new Handler();
            reloadHandler.postDelayed(reloadRunnable, ActivationClient.session.getRestartDelay());
        }
        if (prefs != null) {
            // The HDMI receiver is registered only when the check is enabled and unregistered
            // otherwise.
            if (prefs.isHdmiAudioCheckEnabled()) {
                unregisterHdmiReceiver();
                registerReceiver(hdmiReceiver, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG"));
            } else {
                unregisterHdmiReceiver();
            }
        }
        try {
            // A held lock is released before a new one is acquired, so at most one of these locks
            // is held.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.FULL_WAKE_LOCK, "PlayerActivity");
            wakeLock.acquire();
        } catch (Exception e) {
        }
        // TV guide time shift
        if (prefs != null) {
            EpgManager.setTimeShift(prefs.getTimeShift());
        }
        applySystemUiFlags();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels the auto restart, stops connectivity handling and releases
        // the player with its position saved.
        if (reloadHandler != null) {
            reloadHandler.removeCallbacks(reloadRunnable);
        }
        unregisterConnectivityReceiver();
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on delayed retries and queued channel-number commits do nothing.
        isStopped = true;
        try {
            // Releasing a lock that isn't held throws, which is ignored.
            wakeLock.release();
        } catch (Exception e) {
        }
        releasePlayer();
        player = null;
        unregisterConnectivityReceiver();
    }

    private void releasePlayer() {
        if (player != null) {
            // The window index and the position, never below 0, are kept for playStream to resume
            // from.
            savedWindowIndex = player.getCurrentWindowIndex();
            savedPosition = Math.max(0L, player.getContentPosition());
            player.release();
            player = null;
            if (trackSelector != null) {
                trackSelector = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A player still present is released; when it is already null the exception is swallowed.
        unregisterHdmiReceiver();
        try {
            player.release();
            player = null;
        } catch (Exception e) {
        }
        // shouldKillProcess is public and set outside these methods; when it is true the process
        // ends with the activity.
        if (shouldKillProcess) {
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void finish() {
        // On API 21 and later the task is also removed from recents.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
    }

    final void openLoaderActivity() {
        Intent intent = new Intent(this, LoaderActivity.class);
        // A created lock that isn't held is acquired again before the loader starts.
        if (wakeLock != null && !wakeLock.isHeld()) {
            try {
                wakeLock.acquire();
            } catch (Exception e) {
            }
        }
        startActivity(intent);
        finish();
    }

    private void cancelControlsHide() {
        // Stops a pending hide without hiding anything; the handler is created if needed.
        if (controlsHandler == null) {
            controlsHandler = new Handler();
        }
        controlsHandler.removeCallbacks(hideControlsRunnable);
    }

    private void showControls() {
        // Records the channel for onVisibilityChanged, hides the playback controls for content
        // with a known duration, shows the banner and format info, and hides everything 5 s later.
        cancelControlsHide();
        lastShownChannel = currentChannelPos;
        if (!isLiveStream()) {
            hideControls();
        }
        showChannelName(channels.currentChannel);
        updateVideoFormatInfo(player.getVideoFormat());
        controlsHandler.postDelayed(hideControlsRunnable, 5000L);
    }

    final void hideControls() {
        // The proxy time bar lives outside the control view, so it is hidden separately.
        proxyTimeBar.setVisibility(View.GONE);
        playbackControls.hide();
    }

    private void hideControlsNow() {
        // Hides the controls, cancels the pending timer and removes the banner at once.
        hideControls();
        if (controlsHandler == null) {
            controlsHandler = new Handler();
        }
        controlsHandler.removeCallbacks(hideControlsRunnable);
        hideChannelInfo();
    }

    private void showChannelInfo() {
        showChannelName(channels.currentChannel);
    }

    /**
     * When the guide is already open and a listener is set, the listener is told about the new
     * channel. Otherwise this opens the guide pane and sets isGuidePaneVisible.
     */
    final void openChannelGuide(String name, String id) {
        // With the guide open and a listener set, the channel is passed on and the existing
        // fragment stays.
        if (isGuidePaneVisible && channelSelectListener != null) {
            channelSelectListener.onChannelSelected(name, id);
        } else {
            isGuidePaneVisible = true;
            try {
                ((ChannelListAdapter) channelList.getAdapter()).refresh();
            } catch (Exception e) {
            }
            // Some layouts have no fragment container; the flag is still set and the adapter still
            // refreshed.
            if (findViewById(R.id.fragment_container) != null) {
                ChannelGuideFragment channelTvGuideFragment = ChannelGuideFragment.newInstance(name, id);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.disallowAddToBackStack();
                transaction.replace(R.id.fragment_container, channelTvGuideFragment);
                transaction.commit();
            }
        }
    }

    private boolean updateChannelInfo(Channel item) {
        // A channel without an id is looked up by name to find its guide id; without a current
        // programme the method returns false and the caller shows plain channel info.
        String channelID;
        if (TextUtils.isEmpty(item.getId())) {
            channelID = EpgManager.getStore().getDescription(item.getName());
        } else {
            channelID = item.getId();
        }
        EpgModel.EpgProgramme programme = EpgManager.getStore().getCurrentProgramme(channelID);
        if (programme == null) {
            return false;
        }
        // The "h:mm a" pattern gives times such as "8:00 PM - 9:30 PM".
        DateTimeFormatter formatter = DateTimeFormat.forPattern("h:mm a");
        String title = programme.getTitle();
        channelTitleText.setText(item.getName());
        // With guide data, the channel name and programme title swap text sizes compared with
        // showChannelName.
        channelTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.channel_caption_group_name_text_size));
        String time = programme.getStart().toString(formatter) + " - " + programme.getStop().toString(formatter);
        epgDuration.setText(time);
        XmlTvParser.EpgStore epgStore = EpgManager.getStore();
        EpgModel.EpgProgramme nextProgramme = null;
        if (programme == null) {
            nextProgramme = epgStore.getCurrentProgramme(channelID);
        } else {
            List<EpgModel.EpgProgramme> programmes = epgStore.getProgrammes(channelID);
            if (programmes != null) {
                // The next programme is the one after the current programme in the channel's list;
                // the bottom bar is shown only when there is one.
                int next = programmes.indexOf(programme) + 1;
                if (next < programmes.size()) {
                    nextProgramme = programmes.get(next);
                }
            }
        }
        channelGroupView.setText(title);
        channelGroupView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.channel_caption_channel_name_text_size));
        if (nextProgramme != null) {
            nextProgrammeTitle.setText(nextProgramme.getTitle());
            bottomInfoView.setVisibility(View.VISIBLE);
        }
        if (infoTimer != null) {
            infoTimer.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        epgDuration.setVisibility(View.VISIBLE);
        channelNumberLabel.setVisibility(View.GONE);
        // The bar's value comes straight from the programme's own progress.
        progressBar.setProgress(programme.getProgress());
        return true;
    }

    private void showChannelName(Channel channel) {
        if (infoTimer != null) {
            infoTimer.cancel();
        }
        // Resets the banner to its plain layout; the EPG views come back only if updateChannelInfo
        // finds a programme.
        bottomInfoView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        epgDuration.setVisibility(View.GONE);
        channelTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.channel_caption_channel_name_text_size));
        channelGroupView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.channel_caption_group_name_text_size));
        channelNumberLabel.setVisibility(View.VISIBLE);
        showInfoOnReady = true;
        if (controlsHandler == null) {
            controlsHandler = new Handler();
        }
        controlsHandler.removeCallbacks(hideControlsRunnable);
        // The banner is filled only while the list is hidden.
        if (!channelList.isShown()) {
            hideResolutionInfo();
            refreshSystemUi();
            if (!isLiveStream()) {
                hideControls();
            }
            channelInfoStart = System.currentTimeMillis();
            channelInfoVisible = true;
            if (!updateChannelInfo(channel)) {
                channelTitleText.setText(channel.getName());
                channelGroupView.setText(channel.group);
            }
            channelNumberLabel.setText(channel.getNumber());
            DisplayHelper.loadChannelLogo(this, channelLogoView, channel.logoUrl, channel.getName());
            View container = channelList.getContainer();
            int displayHeight = getDisplayHeight();
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // The list container is shortened by 110 dp while the banner shows; hideChannelInfo
            // gives it the full height again.
            params.height = displayHeight - DisplayHelper.dpToPx(this, 110.0F);
            container.setLayoutParams(params);
            channelTitleView.setVisibility(View.VISIBLE);
        }
    }

    private void hideChannelInfo() {
        hideControls();
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }
        // The time the banner was up, in seconds: shown at 10,000 ms and hidden at 12,500 ms gives
        // 2.5.
        float switchDuration = (System.currentTimeMillis() - channelInfoStart) / 1000.0F;
        // The time is recorded only in stats mode, and only while the player hasn't reached ready.
        if (DebugFlags.showStats && player.getPlaybackState() != Player.STATE_READY) {
            channelSwitchDuration = switchDuration;
        }
        channelInfoStart = 0L;
        refreshSystemUi();
        // Failures during loading keep counting, so retryPlayback keeps waiting between attempts.
        if (!initialLoad) {
            errorCount = 0;
        }
        channelInfoVisible = false;
        channelTitleView.setVisibility(View.GONE);
        resizeContainer();
    }

    private void hideChannelName() {
        channelNameTopView.removeCallbacks(hideInfoRunnable);
        channelNameTopView.setVisibility(View.INVISIBLE);
    }

    private void showBuffering() {
        // Does nothing while a response-code retry is pending.
        if (!retryingStream) {
            if (bufferingRunnable != null) {
                bufferingView.removeCallbacks(bufferingRunnable);
            }
            bufferingView.setVisibility(View.VISIBLE);
            // Only live streams schedule the spinner, which appears after bufferingDelay.
            if (isLiveStream()) {
                bufferingRunnable = new Runnable() {
                    @Override
                    public final void run() {
                        if (progressView != null) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                    }
                };
                bufferingView.postDelayed(bufferingRunnable, bufferingDelay);
            }
        }
    }

    private void hideBuffering() {
        // Removes the pending spinner and hides both the spinner and the overlay.
        if (bufferingRunnable != null) {
            bufferingView.removeCallbacks(bufferingRunnable);
        }
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        bufferingView.setVisibility(View.GONE);
    }

    private int getDisplayHeight() {
        Point point = new Point();
        // The real size includes the system bars, so the container can use the whole screen.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        return point.y;
    }

    private void resizeContainer() {
        View container = channelList.getContainer();
        int displayHeight = getDisplayHeight();
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = displayHeight;
        container.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the guide is open. With the banner up on content with a known
        // duration, a tap hides it; otherwise it opens or closes the list.
        applySystemUiFlags();
        if (!isGuidePaneVisible) {
            if (channelTitleView.getVisibility() == View.VISIBLE && !isLiveStream()) {
                hideControlsNow();
            } else {
                if (channelList.isShown()) {
                    channelList.hideContainer();
                } else {
                    channelList.showContainer();
                }
                if (!channelList.isShown() && volumeSeekBar != null) {
                    volumeSeekBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onUserInteraction() {
        if (volumeSeekBar != null) {
            // Each interaction restarts the 5 s hide timer while the list is hidden, and the 1 s
            // volume hide while the bar is visible.
            if (!channelList.isShown() && controlsHandler != null) {
                controlsHandler.removeCallbacks(hideControlsRunnable);
                controlsHandler.postDelayed(hideControlsRunnable, 5000L);
            }
            if (volumeSeekBar.getVisibility() == View.VISIBLE) {
                volumeSeekBar.removeCallbacks(hideVolumeRunnable);
                volumeSeekBar.postDelayed(hideVolumeRunnable, 1000L);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        lastKeyAction = event.getAction();
        // Any event that isn't ACTION_DOWN allows the next long press to jump again.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            dpadBackHandled = false;
        }
        int keyCode = event.getKeyCode();
        // Left is intercepted only while the list and controls are hidden. A short press plays the
        // previous channel on release and a long press jumps back to the channel played before.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !channelList.isShown() && !playbackControls.isShown()
                && keyHandler != null) {
            if (event.getKeyCode() == keyHandler.keyCode && !channelList.isContainerVisible()) {
                DpadKeyHandler handler = keyHandler;
                int action = event.getAction();
                // null: long press detected, true: key consumed, false: short press released
                Boolean result;
                boolean longPressStarted = false;
                if (action == KeyEvent.ACTION_DOWN) {
                    // The first ACTION_DOWN stores the start time. A key-repeat ACTION_DOWN more
                    // than 650 ms later marks a long press and clears the start time; further
                    // repeats start timing again and are consumed.
                    if (handler.pressStartTime == 0L) {
                        handler.pressStartTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - handler.pressStartTime > 650L) {
                        handler.longPressed = true;
                        handler.pressStartTime = 0L;
                        handler.lastAction = action;
                        longPressStarted = true;
                    }
                }
                if (longPressStarted) {
                    result = null;
                } else if (action == KeyEvent.ACTION_UP) {
                    // On release, a short press gives false and a long press gives true; both
                    // reset the handler.
                    if (!handler.longPressed) {
                        handler.reset();
                        result = false;
                    } else {
                        handler.reset();
                        result = true;
                    }
                } else {
                    result = true;
                }
                if (result == null) {
                    // long press returns to the previously played channel
                    if (history != null && !dpadBackHandled) {
                        // The saved group and position must still exist; if they do, the list
                        // switches to that group and plays the position.
                        PlaybackHistory last = history;
                        if (last.groupName != null && last.position != -1 && channels.hasGroup(last.groupName)
                                && ApiConfig.isValidPositionInGroup(last.position, last.groupName)) {
                            channels.setGroup(last.groupName);
                            setChannelList(channels.getChannels());
                            channelList.selectItem(last.position);
                            playChannelAt(last.position);
                        }
                        dpadBackHandled = true;
                    }
                    return true;
                }
                if (result) {
                    return true;
                }
                // A short press at position 0 does nothing, since there is no wrap to the last
                // channel.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (currentChannelPos > 0) {
                        playChannelIfExists(currentChannelPos - 1);
                        scrollToChannel(currentChannelPos);
                    }
                    return true;
                }
            }
        }
        // Right plays the next channel on release only, and not past the last one; its key down
        // goes through normal dispatch to onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !channelList.isShown() && !playbackControls.isShown()
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (currentChannelPos < channels.getChannels().size() - 1) {
                playChannelIfExists(currentChannelPos + 1);
                scrollToChannel(currentChannelPos);
            }
        } else {
            // Every key not handled above goes through normal dispatch, which calls onKeyDown.
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (lastKeyAction != KeyEvent.ACTION_DOWN) {
            lastKeyAction = KeyEvent.ACTION_DOWN;
        }
        // Digits come from the key's number character, so both number-row and keypad digits start
        // channel entry.
        char nChar = event.getNumber();
        if (Character.isDigit(nChar)) {
            // The first digit shows "0000" and schedules the commit.
            if (!channelNumberView.isShown()) {
                channelNumberView.setText("0000");
                channelNumberView.setVisibility(View.VISIBLE);
                // The number is committed 2.5 s after the first digit, not after the last. A value
                // of 0, such as "0000", or a stop in between selects nothing. Numbers are 1-based,
                // so 12 selects index 11.
                channelNumberView.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        int number = Integer.parseInt(channelNumberView.getText().toString());
                        if (!isStopped && number > 0 && channelNumberView.getText().length() <= 5) {
                            selectChannel(number - 1);
                        }
                        channelNumberView.setVisibility(View.GONE);
                    }
                }, 2500L);
            }
            String channelNumber = channelNumberView.getText().toString();
            // Digits are appended: "0000" plus 1 gives "0001", then 2 gives "0012". After "12345",
            // which has 5 characters, the next digit starts over, so 6 gives "0006".
            int enteredNumber = Integer.parseInt(channelNumber);
            int newNumber = Integer.parseInt(enteredNumber > 0 && channelNumber.length() < 5
                    ? Integer.toString(enteredNumber) + Character.toString(nChar) : Character.toString(nChar));
            channelNumberView.setText(String.format("%04d", newNumber));
        } else if ((keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) && !isLiveStream() && !channelList.isShown()) {
            showControls();
            playbackControls.dispatchMediaKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            try {
                // The bar is shown, the volume changes without a sound, and the bar is set to the
                // new level.
                volumeSeekBar.setVisibility(View.VISIBLE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            } catch (Exception e) {
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // the menu key is consumed without action
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                volumeSeekBar.setVisibility(View.VISIBLE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            } catch (Exception e) {
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && channelList.isShown() && isGroupEmpty) {
            onPrevGroup();
            channelList.requestFocus();
            channelList.selectItem(0);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && channelList.isShown() && isGroupEmpty) {
            onNextGroup();
            channelList.requestFocus();
            channelList.selectItem(0);
        } else {
            // Up shows the banner when it isn't already visible.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && !channelList.isShown()
                    && channelTitleView.getVisibility() != View.VISIBLE) {
                showControls();
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && !channelList.isShown()) {
                // While the proxy time bar is visible, down hides the controls only once that bar
                // has focus.
                if (proxyTimeBar != null && proxyTimeBar.getVisibility() != View.GONE) {
                    if (proxyTimeBar != null && proxyTimeBar.hasFocus()) {
                        hideControlsNow();
                    }
                } else {
                    hideControlsNow();
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && channelList.isShown() && channelList.hasFocus()) {
                // In the grid, up from the first row wraps to the last row, aiming for the same
                // column.
                if (channelList.getViewMode() == ChannelListView.MODE_GRID) {
                    // moving up from the first grid row wraps to the same column in the last row
                    if (channelList.getSelectedItemPosition() / channelList.getNumColumns() == 0) {
                        // If the last item sits in the selected column it is taken; otherwise the
                        // offset between the columns is applied. With 4 columns and 10 items, a
                        // selection two columns right of the last item gives 9 + 2 = 11, past the
                        // end, so 11 - 4 = 7.
                        int selectedCol = channelList.getColumnNumber(channelList.getSelectedItemPosition());
                        int lastIndex = channels.getChannels().size() - 1;
                        int lastCol = channelList.getColumnNumber(lastIndex);
                        int index;
                        if (lastCol == selectedCol) {
                            index = lastIndex;
                        } else {
                            index = lastIndex - (lastCol - selectedCol);
                            if (lastIndex < index) {
                                index -= channelList.getNumColumns();
                            }
                        }
                        channelList.selectItem(index);
                        scrollToChannel(index);
                        return true;
                    }
                } else if (channelList.getSelectedItemPosition() == 0 && channelList.keyNotRepeat) {
                    channelList.selectItem(channels.getChannels().size() - 1);
                    scrollToChannel(channels.getChannels().size() - 1);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && channelList.isShown() && channelList.hasFocus()) {
                if (channelList.getViewMode() == ChannelListView.MODE_GRID) {
                    // moving down from the last grid row wraps to the same column in the first row
                    int currentRow = channelList.getSelectedItemPosition() / channelList.getNumColumns();
                    // In the grid, down from the last row, or from a column past the last item's
                    // column, wraps to the first row at colNo - 1. With 4 columns and 10 items the
                    // last row is 9 / 4 = 2.
                    int lastIndex = channels.getChannels().size() - 1;
                    boolean isLastRow = currentRow == lastIndex / channelList.getNumColumns();
                    int colNo = channelList.getColumnNumber(channelList.getSelectedItemPosition());
                    int colNoLast = channelList.getColumnNumber(lastIndex);
                    if (isLastRow || colNo > colNoLast) {
                        channelList.selectItem(colNo - 1);
                        scrollToChannel(colNo - 1);
                        return true;
                    }
                } else if (channelList.getSelectedItemPosition() == channels.getChannels().size() - 1
                        && channelList.keyNotRepeat) {
                    channelList.selectItem(0);
                    scrollToChannel(0);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && !channelList.isShown()) {
                // Center with the list hidden hides the system UI again and removes the volume bar
                // at once.
                applySystemUiFlags();
                if (volumeSeekBar.getVisibility() == View.VISIBLE) {
                    volumeSeekBar.setVisibility(View.GONE);
                    volumeSeekBar.removeCallbacks(hideVolumeRunnable);
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && !channelList.isShown()) {
                // With the banner up, back only hides it; otherwise back opens the exit dialog.
                if (channelInfoVisible) {
                    hideControls();
                    hideControlsNow();
                    playerView.requestFocus();
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.disallowAddToBackStack();
                    exitDialog = ExitDialog.newInstance();
                    exitDialog.show(ft, "dialog");
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && channelList.isShown()) {
                channelList.hideContainer();
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back presses within 300 ms are counted, and the count starts over on reaching
                // the limit; the key is consumed either way.
                long now = System.currentTimeMillis();
                if (lastBackPressTime != 0L && now - lastBackPressTime <= 300L) {
                    backPressCount++;
                } else {
                    lastBackPressTime = now;
                    backPressCount = 1;
                }
                if (backPressCount == backPressLimit) {
                    lastBackPressTime = 0L;
                    backPressCount = 1;
                }
            } else {
                // Keys not handled above get the default handling.
                handled = super.onKeyDown(keyCode, event);
            }
        }
        return handled;
    }

    private void toggleFavorite(int position) {
        // Runs after isFavorite has been flipped, so true means the channel was just made a
        // favorite. Nothing is added while the Favorites group is shown.
        if (channels.getChannel(position).isFavorite) {
            if (!channels.currentGroup.equals("Favorites")) {
                ApiConfig config = channels;
                Channel channel = channels.getChannel(position);
                if (channel != null) {
                    if (ActivationClient.session.channelGroups.containsKey("Favorites")) {
                        ActivationClient.session.channelGroups.get("Favorites").add(channel);
                    } else {
                        // the favorites group is put first
                        LinkedHashMap<String, ArrayList<Channel>> groupsWithFavorites = new LinkedHashMap<>();
                        // The groups are copied into a new map with Favorites first, and
                        // groupNames is rebuilt while the shown group stays the same.
                        LinkedHashMap<String, ArrayList<Channel>> groups = ActivationClient.session.channelGroups;
                        ArrayList<Channel> favorites = new ArrayList<>();
                        favorites.add(channel);
                        groupsWithFavorites.put("Favorites", favorites);
                        for (String name : groups.keySet()) {
                            groupsWithFavorites.put(name, groups.get(name));
                        }
                        ActivationClient.session.channelGroups = groupsWithFavorites;
                        String group = config.currentGroup;
                        config.groupNames = new ArrayList<>(ActivationClient.session.channelGroups.keySet());
                        config.setGroup(group);
                    }
                }
            }
        } else {
            // Removal path: the flags below tell the list refresh whether the group changed, which
            // position to select and whether to scroll to it.
            Channel channel = channels.getChannel(position);
            ApiConfig config = channels;
            int current = currentChannelPos;
            // A selectedPosition of -1 means no saved position changes.
            config.selectedPosition = -1;
            config.scrollToSelection = true;
            config.groupChanged = false;
            boolean success;
            // Only a valid position in a session that has a Favorites group can be removed from
            // it.
            if (config.hasGroup("Favorites") && config.isValidPosition(position)) {
                Channel favorite = config.getChannel(position);
                if (favorite != null) {
                    int index = ActivationClient.session.channelGroups.get("Favorites").indexOf(favorite);
                    if (index != -1) {
                        // Removing a favorite from another group leaves the channel list alone,
                        // but a channel played from "Favorites" gets its new place saved there, or
                        // in its own group once it is no longer a favorite.
                        // Removing it while "Favorites" is shown may empty and drop that group.
                        // The list then moves to the playing channel's own group, or to "All
                        // Channels" if that group is gone.
                        if (!config.currentGroup.equals("Favorites")) {
                            // Removal from another group refreshes the shown group only if
                            // Favorites was dropped for being empty.
                            ActivationClient.session.channelGroups.get("Favorites").remove(index);
                            if (ApiConfig.removeEmptyFavorites()) {
                                config.setGroup(config.currentGroup);
                            }
                            if ("Favorites".equals(config.currentChannel.currentGroup)) {
                                if (index == current) {
                                    config.currentChannel.currentGroup = config.currentChannel.group;
                                }
                                ArrayList<Channel> groupChannels = ApiConfig.getGroupChannels(config.currentChannel.currentGroup);
                                if (groupChannels != null) {
                                    currentChannelPos = groupChannels.indexOf(config.currentChannel);
                                    prefs.edit().putChannelPosition(currentChannelPos)
                                            .putGroup(config.currentChannel.currentGroup).apply();
                                }
                            }
                            success = true;
                        } else {
                            // Taken before the removal, since the channel at this position changes
                            // afterwards.
                            boolean isCurrent = config.currentChannel.matches(config.getChannel(position));
                            ActivationClient.session.channelGroups.get("Favorites").remove(index);
                            boolean updateGroup;
                            // If Favorites was dropped, the list moves to the playing channel's
                            // group when that is still valid and isn't Favorites; otherwise to its
                            // own group, or to "All Channels".
                            if (ApiConfig.removeEmptyFavorites()) {
                                config.groupChanged = true;
                                updateGroup = true;
                            } else {
                                updateGroup = false;
                            }
                            if (updateGroup) {
                                if (config.currentChannel.currentGroup != null
                                        && !config.currentChannel.currentGroup.equals("")
                                        && config.hasGroup(config.currentChannel.currentGroup) && current != -1
                                        && ApiConfig.isValidPositionInGroup(current, config.currentChannel.currentGroup)
                                        && !config.currentChannel.currentGroup.equals("Favorites")) {
                                    config.setGroup(config.currentChannel.currentGroup);
                                } else {
                                    if (config.hasGroup(config.currentChannel.group)) {
                                        config.currentChannel.currentGroup = config.currentChannel.group;
                                    } else {
                                        config.currentChannel.group = "All Channels";
                                        config.currentChannel.currentGroup = "All Channels";
                                    }
                                    config.setGroup(config.currentChannel.group);
                                    current = config.getChannels().indexOf(config.currentChannel);
                                }
                                config.selectedPosition = current;
                            } else {
                                // If Favorites remains, a removed playing channel is moved back to
                                // its own group and its position there saved; a different channel
                                // playing from Favorites keeps its new place without scrolling.
                                if (isCurrent) {
                                    config.currentChannel.currentGroup = config.currentChannel.group;
                                    ArrayList<Channel> groupChannels = ApiConfig.getGroupChannels(config.currentChannel.group);
                                    if (groupChannels != null) {
                                        config.selectedPosition = groupChannels.indexOf(config.currentChannel);
                                    }
                                }
                                if (!isCurrent && "Favorites".equals(config.currentChannel.currentGroup)) {
                                    config.scrollToSelection = false;
                                    config.selectedPosition = config.getChannels().indexOf(config.currentChannel);
                                }
                            }
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
            // A changed group gets a new adapter; otherwise the list is refreshed and a removal
            // message is shown.
            if (!success) {
                if (channels.groupChanged) {
                    setChannelList(channels.getChannels());
                } else {
                    try {
                        ((ChannelListAdapter) channelList.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    if (channel != null) {
                        showToast(channel.getName() + " removed from favorites", Toast.LENGTH_SHORT);
                    }
                }
                // The position chosen above becomes the playing position and is saved with its
                // group.
                if (channels.selectedPosition != -1) {
                    if (channels.scrollToSelection && channels.groupChanged) {
                        scrollToChannel(channels.selectedPosition);
                    }
                    currentChannelPos = channels.selectedPosition;
                    prefs.edit().putChannelPosition(channels.selectedPosition)
                            .putGroup(channels.currentChannel.currentGroup).apply();
                }
            }
        }
        // The Favorites group is saved after each change; when it no longer exists, an empty value
        // is passed instead.
        String favoritesJson = ApiConfig.serializeChannels(channels.hasGroup("Favorites")
                && ActivationClient.session.channelGroups != null
                ? ActivationClient.session.channelGroups.get("Favorites") : null);
        if (favoritesJson != null && !favoritesJson.equals("")) {
            prefs.edit().putFavorites(favoritesJson, false).apply();
        } else {
            prefs.edit().putFavorites("", true);
        }
    }

    private void selectChannel(int channelIndex) {
        // Numbers refer to positions in "All Channels"; when the index is valid there, the list
        // switches to that group first so the same index plays the same channel. Entering 12 plays
        // index 11.
        if (ApiConfig.isValidPositionInGroup(channelIndex, "All Channels")) {
            channels.setGroup("All Channels");
            setChannelList(channels.getChannels());
            channelList.selectItem(channelIndex);
        }
        // An index that isn't valid in "All Channels" is tried in the group currently shown.
        if (playChannelIfExists(channelIndex)) {
            scrollToChannel(channelIndex);
        }
    }

    public final void showToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }

    /**
     * Selecting the item also scrolls the list to it.
     */
    private void scrollToChannel(int channelIndex) {
        channelList.selectItem(channelIndex);
    }

    final boolean playChannelAt(int position) {
        // Gives false without playing for a position outside the shown group.
        return !channels.isValidPosition(position) ? false : playChannel(position, channels.getChannel(position));
    }

    private boolean playChannelIfExists(int position) {
        boolean played = false;
        if (channels.isValidPosition(position)) {
            Channel channel = channels.getChannel(position);
            if (channel != null) {
                played = playChannel(position, channel);
            }
        }
        return played;
    }

    private boolean playChannel(int position, Channel channel) {
        // Clears any error overlay and pending retry left by the previous channel.
        resetErrorState();
        try {
            // Saves the outgoing channel for the long-press jump; before any channel has played
            // this throws and history stays as it was.
            history = new PlaybackHistory(currentChannelPos, channels.currentChannel.currentGroup);
        } catch (Exception e) {
        }
        currentChannelPos = position;
        ApiConfig config = channels;
        if (config.isValidPosition(position)) {
            config.currentChannel = config.getChannel(position);
        }
        showChannelInfo();
        // Records which group the channel was played from, which onVisibilityChanged and favorite
        // removal rely on.
        channel.currentGroup = channels.currentGroup;
        playStream(channel.getStream());
        // Position and group are saved on every change, so restoreCurrentGroup resumes here.
        prefs.edit().putChannelPosition(position).putGroup(channels.currentGroup).apply();
        return true;
    }

    private void initPlayerIfNeeded() {
        // Building the player alone plays nothing; restoring the saved channel starts playback.
        initPlayer();
        restoreCurrentGroup();
    }

    public final void applySystemUiFlags() {
        // D-pad devices get plain immersive mode and touch devices sticky immersive, with the
        // navigation and status bars hidden and the layout drawn beneath them.
        int uiOptions = (hasDpadNavigation() ? View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs and other windows, so the flags are applied again.
        applySystemUiFlags();
    }

    public final void refreshSystemUi() {
        // Only D-pad devices hide the bars again here.
        if (hasDpadNavigation()) {
            applySystemUiFlags();
        }
    }

    private boolean hasDpadNavigation() {
        Configuration config = getResources().getConfiguration();
        return config != null && config.navigation == Configuration.NAVIGATION_DPAD;
    }

    private void initPlayer() {
        Handler handler = new Handler();
        // Bandwidth samples feed the adaptive track selection; the listener itself does nothing
        // with them.
        bandwidthMeter = new DefaultBandwidthMeter(handler, new BandwidthMeter.EventListener() {
            @Override
            public final void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            }
        });
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // Extension renderers are allowed alongside the platform decoders.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this, null,
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // 64 KiB allocation units; buffers between 15 s and 50 s; playback starts after the buffer
        // set in prefs and resumes 5 s after a rebuffer; no byte target, with time taking priority
        // over size.
        DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(true, 65536), 15000, 50000,
                prefs.getBufferForPlaybackMs(), 5000, -1, true);
        player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, loadControl);
        player.setVideoDebugListener(new VideoRendererEventListener() {
            @Override
            public final void onVideoEnabled(DecoderCounters counters) {
            }

            @Override
            public final void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                                        long initializationDurationMs) {
            }

            @Override
            public final void onVideoInputFormatChanged(Format format) {
            }

            @Override
            public final void onDroppedFrames(int count, long elapsedMs) {
            }

            @Override
            public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                                 float pixelWidthHeightRatio) {
            }

            @Override
            public final void onRenderedFirstFrame(Surface surface) {
                // Outside a response-code retry, the first frame removes the buffering overlay and
                // schedules the shutter runnable; during a retry the shutter stays up.
                if (!retryingStream) {
                    hideBuffering();
                    if (hideShutterRunnable != null) {
                        shutterHandler = new Handler();
                        shutterHandler.postDelayed(hideShutterRunnable, 800L);
                    }
                } else {
                    shutterView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final void onVideoDisabled(DecoderCounters counters) {
            }
        });
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setPlayer(player);
        // A resize mode of 1 in prefs fits the video inside the view; any other value fills the
        // view.
        if (prefs.getResizeMode() == 1) {
            playerView.setResizeMode(0);
        } else {
            playerView.setResizeMode(3);
        }
        dataSourceFactory = new DefaultDataSourceFactory(this, AppPreferences.getUserAgent());
        extractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(1);
        // Removing first keeps the listener from being registered twice on a reused player.
        player.removeListener(playerListener);
        player.addListener(playerListener);
        player.setPlayWhenReady(true);
        // The stats bar appears only in stats mode, where a new stats helper is bound to this
        // player.
        if (!DebugFlags.showStats) {
            debugBar.setVisibility(View.GONE);
        } else {
            refreshStatsHelper();
        }
        // The control view is found here, so anything that shows or hides controls needs
        // initPlayer to have run.
        playbackControls = findViewById(R.id.playbackControlss);
        playbackControls.setFastForwardIncrementMs(10000);
        playbackControls.setRewindIncrementMs(10000);
        proxyTimeBar = findViewById(R.id.exo_progress_proxy);
        // the control view mirrors its duration, position and progress into views outside of it
        ProxyTextView durationView = playbackControls.findViewById(R.id.exo_duration);
        ProxyTextView positionView = playbackControls.findViewById(R.id.exo_position);
        final TextView durationProxy = findViewById(R.id.exo_duration_proxy);
        final TextView positionProxy = findViewById(R.id.exo_position_proxy);
        durationView.proxy = durationProxy;
        positionView.proxy = positionProxy;
        ProxyTimeBar timeBar = playbackControls.findViewById(R.id.exo_progress);
        if (proxyTimeBar != null) {
            timeBar.proxy = proxyTimeBar;
            // The time bar's listener is added to the proxy bar too, so scrubbing on either one
            // seeks the same way.
            if (timeBar.listener != null && timeBar.proxy != null) {
                timeBar.proxy.addListener(timeBar.listener);
            }
        }
        playbackControls.setPlayer(player);
        // A timeout of 0 stops the controls from hiding themselves; hideControlsRunnable does the
        // hiding.
        playbackControls.setShowTimeoutMs(0);
        playbackControls.setVisibilityListener(new PlaybackControlView.VisibilityListener() {
            @Override
            public final void onVisibilityChange(int visibility) {
                // The proxy views follow the controls' visibility; the EPG progress bar is hidden
                // while they show and otherwise left as it was.
                proxyTimeBar.setVisibility(visibility);
                progressBar.setVisibility(visibility == View.VISIBLE ? View.GONE : progressBar.getVisibility());
                durationProxy.setVisibility(visibility);
                positionProxy.setVisibility(visibility);
            }
        });
    }

    private void showError(String errorMessage) {
        // A final error shows text without a spinner and removes the banner and the buffering
        // overlay.
        shutterView.setVisibility(View.GONE);
        errorProgress.setVisibility(View.GONE);
        errorText.setText(errorMessage);
        errorText.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        hideChannelInfo();
        hideBuffering();
    }

    private void resetErrorState() {
        // Also clears the retry and network-wait flags and removes any pending response-code
        // retry, so a stale retry cannot replay a newer channel.
        errorProgress.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        retryingStream = false;
        waitingForNetwork = false;
        streamRetryCount = 1;
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
        }
    }

    private void showWaitingMessage(String message) {
        // Unlike showError, a waiting message keeps the spinner visible, since a retry or
        // reconnect is still expected.
        errorText.setText(message);
        errorView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorProgress.setVisibility(View.VISIBLE);
        shutterView.setVisibility(View.GONE);
        hideChannelInfo();
        hideBuffering();
    }

    void showVolumeDebug(int progress) {
        String volumeProgress = "Volume Progress " + progress;
        // Volume levels are written to the stats bar only in debug builds or stats mode.
        if (prefs != null && debugBar != null && (BuildFlags.debug || DebugFlags.showStats)) {
            debugBar.setText(volumeProgress);
        }
        String musicVolume = "Music Volume " + audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (prefs != null && debugBar != null && (BuildFlags.debug || DebugFlags.showStats)) {
            debugBar.setText(debugBar.getText() + "\n" + musicVolume);
        }
    }

    /**
     * Channel position and group played before the current one.
     */
    final class PlaybackHistory {
        /**
         * Position within groupName; -1 when nothing had played before.
         */
        final int position;
        final String groupName;

        public PlaybackHistory(int position, String groupName) {
            this.position = position;
            this.groupName = groupName;
        }

        @Override
        public final boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            PlaybackHistory other = (PlaybackHistory) object;
            if (position != other.position) {
                return false;
            }
            if (groupName != null) {
                return groupName.equals(other.groupName);
            }
            return other.groupName == null;
        }

        @Override
        public final String toString() {
            return "Group: " + groupName + ", Position: " + position;
        }
    }

    /**
     * Receives the name and id of each new channel while the guide pane is open.
     */
    public interface ChannelSelectListener {
        void onChannelSelected(String name, String id);
    }
}
