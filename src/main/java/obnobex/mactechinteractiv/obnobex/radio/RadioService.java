/*
 * Streams one internet radio station with ExoPlayer as an Android service that is both started and
 * bound. It mirrors the player's state into a MediaSessionCompat, a media notification and
 * EventBus posts. Commands arrive from intent actions in onStartCommand, from bound clients
 * through LocalBinder, and from media-session callbacks, and they lead to play, pause or stop.
 * ExoPlayer state changes set the shared status string, and that string decides notification
 * updates, isPlaying and whether unbinding stops the service. ICY titles replace the song name and
 * start a cover lookup. Audio focus, phone calls and headphone unplugging pause or stop playback,
 * and some of these resume it later.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.inmystream.radiox.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.utils.Triple;

/**
 * The service is its own ExoPlayer listener and audio-focus listener, so player events and focus
 * changes both land on this instance and read the same status, session and player fields.
 */
public class RadioService extends Service implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "RadioService";
    /**
     * The same binder goes to every client; its getService returns this instance, so clients call
     * play, playOrPause or getStatus on it directly.
     */
    private final IBinder iBinder = new LocalBinder();
    /**
     * Every data source factory that play builds shares this meter.
     */
    private final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    public MediaNotificationManager notificationManager;
    /**
     * Starts as Info.StationURL. play overwrites it, and for a .m3u playlist the resolved stream
     * address replaces it, so a later resume reuses the resolved address instead of fetching the
     * playlist again.
     */
    public String streamUrl = Info.StationURL;
    /**
     * These three action strings are the only ones onStartCommand handles; any other non-empty
     * action only requests focus and sets up the session.
     */
    public static final String ACTION_PLAY = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PLAY";
    public static final String ACTION_PAUSE = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PAUSE";
    public static final String ACTION_STOP = "obnobex.mactechinteractiv.obnobex.radio.ACTION_STOP";
    private WifiManager.WifiLock wifiLock;
    private SimpleExoPlayer exoPlayer;
    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    /**
     * onGoingCall is set only when a call starts while playing, so the call listener resumes only
     * playback it stopped itself. wasPlayingBeforeLoss lets a focus gain after a transient loss
     * restart playback.
     */
    private boolean onGoingCall = false, wasPlayingBeforeLoss = false;
    private TelephonyManager telephonyManager;
    /**
     * Holds one of the PlaybackStatus_ strings IDLE, LOADING, STOPPED, PLAYING or PAUSED, set in
     * onCreate and onPlayerStateChanged; PlaybackStatus_ERROR is only posted, never stored here.
     */
    private String status;
    private String strAppName;
    private String strSongName;
    /**
     * Starts as the radio_logo drawable and is replaced by each fetched cover, so later
     * notifications reuse the last cover found.
     */
    private Bitmap coverImage;

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    /**
     * Playback is stopped first, while the session still takes the player's last state change.
     * The session is then released before the player. This order lets the session stop sending
     * callbacks that would act on a released player. stopForeground(false) keeps the notification
     * visible while the service stops itself.
     */
    public void releaseAll() {
        stop();
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        wifiLockRelease();
        stopForeground(false);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        strAppName = getResources().getString(R.string.app_name);
        // The song title starts as the app name and stays so until the first ICY title arrives.
        strSongName = getResources().getString(R.string.app_name);

        coverImage = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);

        onGoingCall = false;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        notificationManager = new MediaNotificationManager(this);
        // The lock is acquired in play and released in pause, stop and releaseAll, so Wi-Fi stays
        // awake only while a stream is meant to run.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "mcScPAmpLock");

        initExoPlayer();
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        // If the controller is null, transportControls stays null; onStartCommand tries to obtain
        // it again later.
        if (mediaSession.getController() != null) {
            transportControls = mediaSession.getController().getTransportControls();
        } else {
            Log.e(TAG, "MediaSession controller is null");
        }
        mediaSession.setActive(true);
        // These flags ask for media-button and transport-control commands, which go to
        // mediaSessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Before any stream metadata, the app name fills artist, album and title.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, strAppName)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, strAppName)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, strSongName)
                .build();
        mediaSession.setMetadata(metadata);
        mediaSession.setCallback(mediaSessionCallback);

        // The session starts in STATE_NONE at position 0 and speed 1.0. The same three actions
        // (play, pause, play-pause) are advertised in every later state, because a live stream
        // offers no seeking or skipping.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY)
                .setState(PlaybackStateCompat.STATE_NONE, 0, 1.0f)
                .build();
        mediaSession.setPlaybackState(playbackState);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // On Android 12 (S) and later the call listener is registered only when READ_PHONE_STATE
        // is granted; without it, calls neither stop nor resume playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // The becoming-noisy broadcast fires when audio output changes, for example when
        // headphones are unplugged; the receiver pauses rather than stops.
        registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // IDLE lets onUnbind stop the service when clients leave before anything has played.
        status = "PlaybackStatus_IDLE";
    }

    /**
     * Called from onCreate and again from play when releaseAll has cleared the player, so a
     * released player is rebuilt with the same attributes, listener and metadata output.
     */
    private void initExoPlayer() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();

        // The adaptive selection factory picks among track variants when a source offers more than
        // one.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, new AdaptiveTrackSelection.Factory());
        exoPlayer = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        // Passing false leaves audio focus to this service's own requests, in play and
        // onStartCommand: a request by ExoPlayer would take the focus from the service's listener.
        exoPlayer.setAudioAttributes(audioAttributes, false);
        exoPlayer.addListener(this);
        // Only the first metadata entry is read, and only when it is IcyInfo with a non-empty
        // title. For example, a title "Artist - Song" replaces strSongName, is posted at once with
        // the current cover, and starts one cover lookup. The lookup runs for every title
        // received, including a repeat of the previous one.
        exoPlayer.addMetadataOutput(new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                if (metadata != null && metadata.length() > 0) {
                    if (metadata.get(0) instanceof IcyInfo) {
                        IcyInfo icy = (IcyInfo) metadata.get(0);
                        if (icy != null && icy.title != null) {
                            String title = icy.title;
                            if (!title.isEmpty()) {
                                Log.d(TAG, "Metadata received: " + title);
                                strSongName = title;
                                // The title shows at once with the current cover, before or
                                // without the cover lookup below.
                                EventBus.getDefault().post(new Pair<String, Bitmap>(strSongName, coverImage));

                                // Fetch cover art for the received title
                                new MIItunesScraper(getApplicationContext(), strSongName, "song", new MIItunesScraper.ItuneCover() {
                                    @Override
                                    public void onSuccess(Pair<Bitmap, Bitmap> image, boolean inCache) {
                                        if (image != null && image.first != null) {
                                            Log.d(TAG, "Cover fetched successfully");
                                            coverImage = image.first;

                                            // Always update if not IDLE
                                            if (!status.equals("PlaybackStatus_IDLE")) {
                                                notificationManager.startNotify(status, strSongName, coverImage);
                                                
                                                if (mediaSession != null) {
                                                    MediaMetadataCompat m = new MediaMetadataCompat.Builder()
                                                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, strAppName)
                                                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, strAppName)
                                                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, strSongName)
                                                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverImage)
                                                            .build();
                                                    mediaSession.setMetadata(m);
                                                }
                                                
                                                // Notify subscribers to update the UI with the new cover
                                                EventBus.getDefault().post(new Triple<String, Bitmap, Boolean>(strSongName, image.first, inCache));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // A null intent, as after a sticky restart, or an intent without an action only keeps the
        // service running; nothing plays and no focus is requested.
        String action = intent != null ? intent.getAction() : null;
        if (TextUtils.isEmpty(action))
            return START_STICKY;

        // Focus is requested for every action, including pause and stop. If the request is
        // refused, stop runs whatever action was sent.
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // releaseAll nulls the session; here it is rebuilt with its flags and made active
            // before the transport controls are fetched from it.
            if (mediaSession == null) {
                mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mediaSession.setActive(true);
            }
            if (transportControls == null && mediaSession.getController() != null) {
                transportControls = mediaSession.getController().getTransportControls();
            }
            if (notificationManager == null)
                notificationManager = new MediaNotificationManager(this);
            if (action != null) {
                switch (action) {
                    // play starts loading streamUrl directly. The controller is then also told to
                    // prepare and play, and that command reaches onPlay in mediaSessionCallback.
                    case ACTION_PLAY:
                        play(streamUrl);
                        if (transportControls != null) {
                            transportControls.prepare();
                            transportControls.play();
                        } else {
                            Log.e(TAG, "TransportControls is null on ACTION_PLAY");
                        }
                        Log.i("onStartCommand", "onStartCommand: play " + action);
                        break;
                    case ACTION_PAUSE:
                        Log.i("onStartCommand", "onStartCommand: pause " + action);
                        // Pausing goes through the controller, so mediaSessionCallback.onPause
                        // performs the pause.
                        transportControls.pause();
                        break;
                    case ACTION_STOP:
                        Log.i("onStartCommand", "onStartCommand: stop " + action);
                        // The controller's stop reaches onStop in mediaSessionCallback, which also
                        // cancels the notification; the direct stop call then runs too.
                        transportControls.stop();
                        stop();
                        break;
                }
            }
        } else {
            stop();
        }
        // START_STICKY asks the system to recreate the service after it is killed; such restarts
        // arrive with a null intent and are handled above.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service that is loading, playing, paused or stopped keeps running after its last
        // client unbinds; only an idle one stops itself.
        if (status.equals("PlaybackStatus_IDLE")) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }


    /**
     * Android calls onRebind only when onUnbind returned true, and super.onUnbind returns false
     * here.
     */
    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        // The listener is removed under the same permission check as in onCreate, matching how it
        // was registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // The receiver is unregistered before releaseAll, so an unplug event during teardown
        // cannot call pause on a released player.
        unregisterReceiver(becomingNoisyReceiver);
        // The player, the session and the Wi-Fi lock end with the service.
        releaseAll();
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focus) {
        switch (focus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (wasPlayingBeforeLoss) {
                    if (transportControls != null) {
                        transportControls.play();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                wasPlayingBeforeLoss = false;
                if (transportControls != null) {
                    transportControls.stop();
                }
                stop();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                wasPlayingBeforeLoss = (status == "PlaybackStatus_PLAYING");
                if (transportControls != null) {
                    transportControls.pause();
                }
                break;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * Maps each ExoPlayer state to a status string and a session state. For example, play ends in
     * READY with playWhenReady true, which gives PLAYING. pause sets playWhenReady false, which
     * gives READY and PAUSED. stop returns the player to STATE_IDLE, which falls to the default
     * case and gives IDLE. The position is always 0 because the stream is live.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("radio123", "playbackState = " + playbackState);
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                status = "PlaybackStatus_LOADING";
                PlaybackStateCompat playbackStateBuffering = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_BUFFERING, 0, 1.0f)
                        .build();
                mediaSession.setPlaybackState(playbackStateBuffering);
                break;
            case Player.STATE_ENDED:
                status = "PlaybackStatus_STOPPED";
                PlaybackStateCompat playbackStateEnded = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY)
                        .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f)
                        .build();
                mediaSession.setPlaybackState(playbackStateEnded);
                break;
            case Player.STATE_READY:
                // The same READY state means playing or paused depending on whether the player was
                // told to play when ready.
                status = playWhenReady ? "PlaybackStatus_PLAYING" : "PlaybackStatus_PAUSED";
                PlaybackStateCompat playbackStateReady = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY)
                        .setState(playWhenReady ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                        .build();
                mediaSession.setPlaybackState(playbackStateReady);
                break;
            default:
                status = "PlaybackStatus_IDLE";
                PlaybackStateCompat playbackStateIdle = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_PLAY)
                        .setState(playWhenReady ? PlaybackStateCompat.STATE_NONE : PlaybackStateCompat.STATE_PAUSED, 0, 1.0f)
                        .build();
                mediaSession.setPlaybackState(playbackStateIdle);
                break;

        }
        // The notification is refreshed for every state except IDLE, so stopping leaves the last
        // notification as it was unless onStop cancels it.
        if (!status.equals("PlaybackStatus_IDLE")) {
            notificationManager.startNotify(status, strSongName, coverImage);
        }
        // Subscribers receive the bare status string on every state change, next to the Pair and
        // Triple posts from the metadata path.
        EventBus.getDefault().post(status);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors are only posted; status keeps its last value, so isPlaying and the notification
        // do not reflect the error.
        EventBus.getDefault().post("PlaybackStatus_ERROR");
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("radio123", "playbackParameters = " + playbackParameters.toString());
    }

    @Override
    public void onSeekProcessed() {

    }

    /**
     * Stores the URL, takes the Wi-Fi lock and audio focus, then prepares the player. An address
     * ending in .m3u is first fetched asynchronously, and the player is prepared only inside the
     * response callback. Any other address is prepared at once as a progressive source.
     */
    public void play(String streamUrl) {
        this.streamUrl = streamUrl;
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only the suffix decides the branch, so a playlist whose address has a query string after
        // .m3u goes to the direct branch.
        if (!this.streamUrl.isEmpty() && streamUrl.endsWith(".m3u")) {
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(this.streamUrl)
                    .build();
            Call call = httpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post("PlaybackStatus_ERROR");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A failed answer is reported as an error. Otherwise the playlist's first line
                    // that is not a comment (#) becomes the new streamUrl. This callback runs on an
                    // OkHttp worker thread, so the player gets it on the main thread, its own.
                    if (!response.isSuccessful()) {
                        EventBus.getDefault().post("PlaybackStatus_ERROR");
                        return;
                    }
                    // (?m) makes ^ match at every line start, so each line beginning with #
                    // becomes empty. trim drops the leading blank lines, and splitting on
                    // whitespace keeps the first token. For example, a body of two comment lines
                    // followed by one stream address yields that address. A body of only comments
                    // yields an empty string.
                    final String stream = response.body().string().replaceAll("(?m)^#.*", "").trim().split("\\s+")[0];
                    ContextCompat.getMainExecutor(RadioService.this).execute(new Runnable() {
                        @Override
                        public void run() {
                            RadioService.this.streamUrl = stream;
                            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), getUserAgent(), BANDWIDTH_METER);
                            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(RadioService.this.streamUrl));
                            // The player may have been released by releaseAll before the fetch
                            // finished, so it is rebuilt before preparing.
                            if (exoPlayer == null) {
                                initExoPlayer();
                            }
                            exoPlayer.prepare(mediaSource);
                            exoPlayer.setPlayWhenReady(true);
                        }
                    });
                }
            });
        } else {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), getUserAgent(), BANDWIDTH_METER);
            ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(this.streamUrl));
            if (exoPlayer == null) {
                initExoPlayer();
            }
            exoPlayer.prepare(progressiveMediaSource);
            // Setting playWhenReady after prepare makes the player report BUFFERING and then
            // READY, which onPlayerStateChanged turns into LOADING and then PLAYING.
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Playback restarts from a fresh source at streamUrl rather than continuing, since pause and
     * stop keep no live position.
     */
    public void resume() {
        if (streamUrl != null)
            play(streamUrl);
    }

    /**
     * The player stays prepared, so its state becomes READY with playWhenReady false, which is
     * PAUSED; focus and the Wi-Fi lock are given up while paused.
     */
    public void pause() {
        exoPlayer.setPlayWhenReady(false);
        audioManager.abandonAudioFocus(this);
        wifiLockRelease();
    }

    /**
     * The player is kept but returns to STATE_IDLE, which sets status to IDLE; the next play
     * prepares it again.
     */
    public void stop() {
        if (exoPlayer != null)
            exoPlayer.stop();
        audioManager.abandonAudioFocus(this);
        wifiLockRelease();
    }

    /**
     * The same URL toggles between play and pause. A different URL while playing only pauses. For
     * example, while playing A, a call with B pauses A; a second call with B then plays B.
     */
    public void playOrPause(String streamUrl) {
        if (this.streamUrl != null && this.streamUrl.equals(streamUrl)) {
            if (!isPlaying()) {
                play(this.streamUrl);
            } else {
                pause();
            }
        } else if (isPlaying()) {
            pause();
        } else {
            play(streamUrl);
        }
    }

    public String getStatus() {
        return status;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Only PLAYING counts, so a stream that is still LOADING reports false and a toggle during
     * buffering plays instead of pausing.
     */
    public boolean isPlaying() {
        return status.equals("PlaybackStatus_PLAYING");
    }

    private void wifiLockRelease() {
        // The isHeld check lets pause and stop run repeatedly. play acquires the lock only when it
        // is not held, so one release frees it.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A call that starts while playing sets onGoingCall and stops. When the phone is idle
            // again, playback resumes only if this listener stopped it. Calls that start while
            // paused or idle are ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!isPlaying()) {
                        return;
                    }
                    onGoingCall = true;
                    stop();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (!onGoingCall) {
                        return;
                    }
                    onGoingCall = false;
                    resume();
                    break;
            }
        }
    };

    /**
     * These are the android.media.browse content-style extra keys, with hint values 1 to 4 for
     * list, grid, category-list and category-grid items.
     */
    public static final String CONTENT_STYLE_SUPPORTED =
            "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_BROWSABLE_HINT =
            "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT =
            "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";

    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static final int CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE = 3;
    public static final int CONTENT_STYLE_CATEGORY_GRID_ITEM_HINT_VALUE = 4;

    private static final String MY_MEDIA_ROOT_ID = "root";
    private static final String MY_EMPTY_MEDIA_ROOT_ID = "empty_root_id";

    class LocalBinder extends Binder {
        /**
         * getService is package-private, so only clients in this package can reach the service
         * instance.
         */
        RadioService getService() {
            return RadioService.this;
        }
    }

    /**
     * Session commands from media buttons, the notification or the transport controls end in this
     * service's pause, stop and resume.
     */
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPause() {
            super.onPause();
            pause();
        }

        @Override
        public void onStop() {
            stop();
            // stop leads to IDLE, which never refreshes the notification, so onStop cancels it
            // explicitly.
            notificationManager.cancelNotify();
            super.onStop();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // resume prepares a new source from streamUrl instead of resuming the paused player.
            resume();
        }
    };

    private String getUserAgent() {
        // ExoPlayer's Util builds the user agent from the app's version name and the string
        // RadioService, and every data source that play creates sends it.
        return Util.getUserAgent(this, this.getClass().getSimpleName());
    }
}
