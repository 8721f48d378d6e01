/*
 * Hosts the radio player screen: it binds a RadioManager, sends play/pause taps to it, and redraws
 * the play, stop and progress controls when EventBus delivers playback status strings, metadata
 * pairs and cover triples. A PhoneStateListener and network-change events pause or resume playback
 * around calls and connectivity loss, using boolean flags that live in fields and span several
 * callbacks. A navigation drawer switches between a radio fragment, an info fragment and external
 * links, and stores the chosen position under "FRAGMENT" in the "VALUES" preferences, which back
 * handling later reads. onCreate must run in order: theme and preferences first, then layout,
 * toolbar, drawer, views, and finally EventBus registration so the subscribers find their views
 * already bound.
 */
package obnobex.mactechinteractiv.obnobex;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.wasabeef.blurry.Blurry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentInfo;
import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewAdapters.DrawerAdapter;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses.DrawerItem;
import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewUtils.ItemClickSupport;
import obnobex.mactechinteractiv.obnobex.Utils.AudioVolumeObserver;
import obnobex.mactechinteractiv.obnobex.Utils.AwakeBroadcastReceiver;
import obnobex.mactechinteractiv.obnobex.Utils.JsonParser;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeEvent;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeReceiver;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkUtil;
import obnobex.mactechinteractiv.obnobex.Utils.OnAudioVolumeChangedListener;
import obnobex.mactechinteractiv.obnobex.Utils.PicassoTransform.CircleTransformWhite;
import obnobex.mactechinteractiv.obnobex.radio.RadioManager;
import obnobex.mactechinteractiv.obnobex.utils.Triple;

/**
 * Implements View.OnClickListener for the play and stop buttons and OnAudioVolumeChangedListener
 * so the volume SeekBar follows system volume changes.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        OnAudioVolumeChangedListener {

    private static final String TAG = "MainActivity";
    private static final String LOG = "Radio App";
    private static final int RC_WRITE_EXTERNAL_STORAGE = 0;
    public Button ivPlay, ivStop;
    final Context context = this;
    int scrollPositionX = 0;
    int scrollPositionY = -100;
    //BLUR
    int scaleFactor = 8;
    /**
     * Blur radius passed to MIFastBlur.doBlur in blur().
     */
    int radius = 100;
    ImageView imageViewPicture;
    String facebookID;
    TextView textViewName, textViewUsername;
    ImageView imageViewCover;
    String name, username;
    String urlName = "";
    String metadataString = "";
    /**
     * Built while urlName is still empty; doInBackground rebuilds this and the two URLs below from
     * the id it receives before any request is made.
     */
    String urlProfile = "https://graph.facebook.com/" + urlName;
    String urlPicture = "https://graph.facebook.com/" + urlName + "picture?type=large&redirect=false";
    String urlCover = "https://graph.facebook.com/" + urlName + "cover";
    String picture, cover;
    String file_name = "Radio Zerosei";
    Boolean downloaded;
    File file, folder;
    RadioManager radioManager;
    Toolbar toolbar;
    FrameLayout statusBar;
    //NavigationDrawer
    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    SharedPreferences.Editor editor;
    RecyclerView recyclerViewDrawer;
    RecyclerView.Adapter adapterDrawer;
    int theme;
    /**
     * Backing store for the "VALUES" preferences: THEME, FRAGMENT, FACEBOOKID, DOWNLOAD, NAME and
     * USERNAME. Assigned first in theme(), which is why theme() has to run before any setFragment
     * call.
     */
    SharedPreferences shared;
    SharedPreferences sharedPreferences;
    AlertDialog.Builder alertDialogBuilder;
    SharedPreferences.Editor edit;
    NotificationCompat.Builder notificationBuilder;
    TextView metaTitle;
    Handler uiHandler;
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    private static final int AAC_DECODER_CAPACITY_MS = 700;
    private static final int NOTIFY_ME_ID = 641219;
    /**
     * Set when a call starts, recording whether playback was running, and read when the call ends.
     */
    private boolean wasPlayingBeforePhoneCall = false;
    /**
     * Set when the network drops during playback without pausing; the next connected event uses it
     * to restart the stream once.
     */
    private boolean mNeedResumePlayerAfterResumeNetwork = false;
    private SeekBar volumeSeekBar = null;
    private AudioManager audioManager = null;
    /**
     * Becomes true in onResume and false only in onDestroy, so the call listener treats the
     * activity as active at any point between those two calls.
     */
    private boolean mIsAppActive = false;
    private boolean mNeedResumePlayerAfterCallScreen = false;
    private NotificationManager notificationManager = null;
    /**
     * Starts true only so the first onCreate pass shows the play button; onCreate then sets it to
     * false, and the status events in onEvent(String) keep it: true while playing, false once
     * paused, idle or stopped.
     */
    private boolean playerStarted = true;
    private boolean playerPausing = false;
    private TelephonyManager telephonyManager;
    private ProgressBar pro_bar;
    private ShareActionProvider mShareActionProvider;
    private ImageView backgroundImageView;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private AudioVolumeObserver mAudioVolumeObserver;
    /**
     * Stream address handed to RadioManager. When empty, startRadio fills it from Info.StationURL,
     * and a playlist fetch may replace it with the address the playlist returned.
     */
    public String mStreamUrl = "";
    /**
     * Last call state seen, starting at -1 (no state), used to tell an outgoing call from an
     * answered incoming one.
     */
    private int previousPhoneState = -1;
    private ImageView mLargeLogo;
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    //-----------------Telephony
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing: record whether playback was on before the call and pause it. The flag that
            // lets onResume take over is cleared because a new call is starting.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                mNeedResumePlayerAfterCallScreen = false;
                wasPlayingBeforePhoneCall = playerStarted;
                Log.d("MainAct", "... stopOncall()");
                stopOncall();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // The call has ended. Nothing is restored unless playback was running when the
                // call began.
                if (wasPlayingBeforePhoneCall) {
                    if (mIsAppActive) {
                        mNeedResumePlayerAfterCallScreen = false;
                        Log.d("MainAct", "... btnPlayerStop()... start()");
                        startRadio();
                    } else {
                        // App not in the foreground: leave a flag so onResume sees that a call
                        // ended while the screen was away.
                        mNeedResumePlayerAfterCallScreen = true;
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                mNeedResumePlayerAfterCallScreen = false;
                // an outgoing call has no ringing phase before it
                if (previousPhoneState != TelephonyManager.CALL_STATE_RINGING) {
                    wasPlayingBeforePhoneCall = playerStarted;
                }
                Log.d("MainAct", "onCallStateChanged(CALL_STATE_OFFHOOK) @playerStarted=" + playerStarted
                        + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);
                Log.d("MainAct", "... stopOncall()");
                stopOncall();
            } else {
                Log.d("MainAct", "onCallStateChanged(" + state + ") @playerStarted=" + playerStarted
                        + " @wasPlayingBeforePhoneCall=" + wasPlayingBeforePhoneCall);
            }
            // Stored after handling so the next state change can compare against this one.
            previousPhoneState = state;
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private String getArtistFromAAC(String songName) {
        String artist;
        int index = songName.indexOf("-");
        if (index <= 0) {
            index = songName.indexOf(":");
        }
        if (index > 0) {
            artist = songName.substring(0, index);
        } else {
            artist = songName;
        }
        return artist.trim();
    }

    private String getTrackFromAAC(String songName) {
        String track;
        int index = songName.indexOf("-") + 1;
        if (index <= 0) {
            index = songName.indexOf(":") + 1;
        }
        if (index > 0) {
            track = songName.substring(index);
        } else {
            track = songName;
        }
        int end = songName.indexOf("(");
        if (end > 0 && end >= index) {
            track = songName.substring(index, end);
        }
        end = songName.indexOf("[");
        if (end > 0 && end >= index) {
            track = songName.substring(index, end);
        }
        return track.trim();
    }

    /**
     * Delivered on the main thread. Maps RadioManager status strings to which control is visible:
     * a spinner while loading, stop while playing, and play for paused, idle or stopped. An error
     * only shows a toast and leaves the controls as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String status) {
        Log.i(TAG, "onEvent: status " + status);

        switch (status) {
            case "PlaybackStatus_LOADING":
                ivPlay.setVisibility(View.INVISIBLE);
                ivStop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.VISIBLE);
                break;
            case "PlaybackStatus_PLAYING":
                playerStarted = true;
                ivPlay.setVisibility(View.INVISIBLE);
                ivStop.setVisibility(View.VISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
            case "PlaybackStatus_PAUSED":
            case "PlaybackStatus_IDLE":
            case "PlaybackStatus_STOPPED":
                playerStarted = false;
                ivPlay.setVisibility(View.VISIBLE);
                ivStop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
            case "PlaybackStatus_ERROR":
                Toast.makeText(this, R.string.status_error, Toast.LENGTH_SHORT).show();
                break;
        }
    }
    /**
     * Handles a title and artwork pair: sets the scrolling title and the large logo, then fills
     * the background with an async blurred copy of the same bitmap (radius 100, sampled down by
     * 4). Each view is null-checked because events may arrive before onCreate has looked them up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMetadataEvent(Pair<String, Bitmap> pair) {
        Log.d(TAG, "onMetadataEvent: title=" + pair.first);

        if (metaTitle != null) {
            metaTitle.setText(pair.first);
        }
        if (mLargeLogo != null) {
            mLargeLogo.setImageBitmap(pair.second);
        }
        if (backgroundImageView != null) {
            Blurry.with(context)
                    .radius(100)
                    .sampling(4)
                    .async()
                    .from(pair.second)
                    .into(backgroundImageView);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoverUpdate(Triple<String, Bitmap, Boolean> event) {
        if (mLargeLogo != null) {
            // Animated path: fade the logo out over 300 ms, swap the bitmap when the fade ends,
            // then fade back in over 300 ms, for 600 ms in total. Clearing the listener on the
            // fade-in stops onAnimationEnd from firing again and looping the swap.
            if (event.third) {
                mLargeLogo.animate()
                        .alpha(0.0f)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mLargeLogo.setImageBitmap(event.second);
                                mLargeLogo.animate()
                                        .alpha(1.0f)
                                        .setDuration(300)
                                        .setListener(null);
                            }

                        });
                // The background follows the same fade-out, swap, fade-in sequence in parallel, so
                // both images change during the same 300 ms window.
                if (backgroundImageView != null) {
                    backgroundImageView.animate()
                            .alpha(0.0f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Blurry.with(context)
                                            .radius(100)
                                            .sampling(4)
                                            .async()
                                            .from(event.second)
                                            .into(backgroundImageView);
                                    backgroundImageView.animate()
                                            .alpha(1.0f)
                                            .setDuration(300)
                                            .setListener(null);
                                }
                            });
                }
            } else {
                // Without animation, both images are replaced at once.
                mLargeLogo.setImageBitmap(event.second);
                if (backgroundImageView != null) {
                    Blurry.with(context)
                            .radius(100)
                            .sampling(4)
                            .async()
                            .from(event.second)
                            .into(backgroundImageView);
                }
            }

            if (metaTitle != null) {
                metaTitle.setText(event.first);
            }
        }
    }
    /**
     * Resolves the stream address and toggles playback through radioManager.playOrPause, which
     * both buttons use to start and to stop.
     */
    private void startRadio() {
        if (mStreamUrl == null || mStreamUrl.isEmpty()) {
            mStreamUrl = Info.StationURL;
        }
        Log.d("MainAct", "start play @url=" + mStreamUrl);
        // A .m3u address is a playlist, not a stream. Its body is downloaded and used as the real
        // address, with a modal dialog shown until the request answers.
        if (!mStreamUrl.isEmpty() && mStreamUrl.endsWith(".m3u")) {
            Log.d("MainAct", "... but is .m3u format. Need to get real stream url");

            final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage(getString(R.string.buffer_loading));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            final OkHttpClient client = new OkHttpClient();
            Request httpRequest = new Request.Builder()
                    .url(mStreamUrl)
                    .build();
            // enqueue runs the callbacks on an OkHttp worker thread, so any UI work and the
            // playOrPause call are posted back with runOnUiThread.
            client.newCall(httpRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure the dialog is closed, the error is logged and shown
                    // as a toast, and playback does not start.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    Log.d("MainAct", "Fail to get real url: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, R.string.buffer_loading_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (!response.isSuccessful()) {
                        Log.d("MainAct", "Get real url but not success");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.buffer_loading_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    // The playlist's first line that is not a comment (#) becomes mStreamUrl.
                    // Unless that line also ends in .m3u, later taps go straight to playOrPause
                    // without fetching the playlist again.
                    mStreamUrl = response.body().string().replaceAll("(?m)^#.*", "").trim().split("\\s+")[0];
                    Log.d("MainAct", "Get real url success: " + mStreamUrl);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            radioManager.playOrPause(mStreamUrl);
                        }
                    });

                }
            });
        } else {
            radioManager.playOrPause(mStreamUrl);
        }
    }

    @Override
    public void onClick(View v) {
        try {

            // Play and stop share one path because playOrPause toggles. Any exception thrown while
            // starting is logged and swallowed so a tap never crashes the activity.
            switch (v.getId()) {
                case R.id.ivStop:
                case R.id.ivPlay:
                    startRadio();
                    break;
            }
        } catch (Exception e) {
            Log.e(LOG, "exc", e);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so volume changes are only observed while the activity
        // is in the foreground.
        if (mAudioVolumeObserver != null)
            mAudioVolumeObserver.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsAppActive = true;
        // Only clears the flag set when a call ended while the app was in the background.
        if (mNeedResumePlayerAfterCallScreen) {
            Log.d("MainAct", "onResume: mNeedResumePlayerAfterCallScreen => stop()... start()");
            mNeedResumePlayerAfterCallScreen = false;
        }

        // The observer is created once and then registered again on every resume for the music
        // stream, with this activity as the listener.
        if (mAudioVolumeObserver == null)
            mAudioVolumeObserver = new AudioVolumeObserver(this);
        mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the info screen (FRAGMENT 4) returns to the player. From any other stored
        // position it asks before exiting. Returning false for the back key skips the superclass
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int fragment = sharedPreferences.getInt("FRAGMENT", 0);
            if (fragment == 4)
                setFragment(0); // switch to player screen instead of exit app
            else
                showExitConfirmDialog();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showExitConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(Info.StationName)
                .setMessage("Vuoi Chiudere L'app ?")
                .setCancelable(true)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unbinding and then nulling radioManager means onDestroy's null check
                        // skips a second unbind.
                        if (radioManager != null) {
                            radioManager.unbind();
                            radioManager = null;
                        }

                        // before exit, remove our task screenshot from the Recent List
                        finishAndRemoveTask();

                        // then end the process after 2s
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The handler is bound to the main looper, so the process is killed 2000
                        // ms after the task is removed, giving the finish time to complete first.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        }, 2000);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Asks for POST_NOTIFICATIONS with request code 1001. onCreate calls it only above API S_V2,
     * where that runtime permission exists. Any exception from the request is ignored.
     */
    public void getNotificationPermission() {
        try {
            int REQUEST_CODE_POST_NOTIFICATIONS = 1001;
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    REQUEST_CODE_POST_NOTIFICATIONS);
        } catch (Exception ex) {
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView because setTheme only affects views inflated after it.
        // It also assigns sharedPreferences, which setFragment(0) on the next lines reads.
        theme();
        setContentView(R.layout.activity_main);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Info.StationName);
        }
        // Shows the radio fragment first. setFragment below then switches to whichever position
        // was stored last time.
        setFragment(0);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // RadioManager.with(this) supplies the manager, and bind() connects it. The serviceBound
        // check further down depends on this having been called.
        radioManager = RadioManager.with(this);
        radioManager.bind();

        // Sets the toolbar as the support action bar. navigationDrawer needs this first because
        // ActionBarDrawerToggle takes the toolbar and getSupportActionBar() is dereferenced there.
        toolbarStatusBar();

        int i = sharedPreferences.getInt("FRAGMENT", 0);
        setFragment(i);

        // Same back logic as onKeyDown, registered with the dispatcher for back events routed
        // through it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                int currentFragment = sharedPreferences.getInt("FRAGMENT", 0);
                if (currentFragment == 4)
                    setFragment(0); // switch to player screen instead of exit app
                else
                    showExitConfirmDialog();
            }
        });

        navigationDrawer();
        toggleButtonDrawer();

        volumeSeekBar = findViewById(R.id.seekBar1);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // From Android 12 (S), listening to call state requires READ_PHONE_STATE, so the listener
        // is only attached when that permission is already granted. Older versions attach it
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        metaTitle = findViewById(R.id.songTitle);
        // Selecting the title view lets a marquee ellipsize set in the layout scroll long titles.
        metaTitle.setSelected(true);


        ivPlay = findViewById(R.id.ivPlay);
        ivStop = findViewById(R.id.ivStop);
        ivPlay.setOnClickListener(this);
        ivStop.setOnClickListener(this);


        mLargeLogo = findViewById(R.id.imageView2);
        mLargeLogo.setBackgroundResource(R.drawable.radio_logo);


        alertDialogBuilder = new AlertDialog.Builder(this);
        shared = getSharedPreferences(file_name, Context.MODE_PRIVATE);
        edit = shared.edit();
        // Resets the "play" counter in the "Radio Zerosei" preferences to 0 on every creation.
        edit.putInt("play", 0);
        edit.apply();

        pro_bar = findViewById(R.id.progressLoading);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar is given the stream's own range, so a SeekBar position maps straight to a music
        // volume index. On a device with 15 steps, position 7 sets volume 7.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flag 0 changes the volume without showing the system volume panel. setProgress
                // calls made by onAudioVolumeChanged also pass through here with the same value,
                // which just sets the volume already in place.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        uiHandler = new Handler();

        // playerStarted starts true, so this block always runs once and shows the idle controls,
        // with play visible and stop hidden. It then sets the flag to false.
        if (playerStarted) {
            ivPlay.setEnabled(true);
            ivStop.setEnabled(true);
            ivPlay.setVisibility(View.VISIBLE);
            ivStop.setVisibility(View.INVISIBLE);

            pro_bar.setVisibility(View.INVISIBLE);
            playerStarted = false;
        }

        // If the bound service is already playing, for example after the activity was recreated,
        // the stop button is shown instead.
        if (radioManager.serviceBound && radioManager.isPlaying()) {
            ivPlay.setVisibility(View.INVISIBLE);
            ivStop.setVisibility(View.VISIBLE);
            pro_bar.setVisibility(View.INVISIBLE);
        }

        //BLUR
        backgroundImageView = findViewById(R.id.background);
        // Draws a blurred copy of the station logo as the background until cover artwork arrives
        // through EventBus.
        blur(R.drawable.radio_logo, backgroundImageView);

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitConfirmDialog();
            }
        });

        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AwakeBroadcastReceiver.class);
        alarmIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        // Broadcasts to AwakeBroadcastReceiver about every 10 × 60 × 1000 = 600000 ms (10
        // minutes), starting now. RTC does not wake a sleeping device, and the inexact schedule
        // lets the system batch deliveries. onDestroy cancels it using the same PendingIntent.
        alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                10L * 60L * 1000L, alarmIntent);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
            getNotificationPermission();
        // Registered last so that every view used by the MAIN-thread subscribers is already looked
        // up when the first event arrives.
        EventBus.getDefault().register(this);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    //BLUR
    private void blur(int img, ImageView view) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inSampleSize 8, a 1024×1024 image decodes to 128×128, so the radius-100 blur runs
        // over 64 times fewer pixels.
        options.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), img, options);
        // Copies the decoded image into a new ARGB_8888 bitmap, so MIFastBlur works on a mutable
        // bitmap with a known pixel format whatever config the decoder chose.
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Bitmap fastblur = MIFastBlur.doBlur(overlay, radius, true);
        view.setImageBitmap(fastblur);
    }

    @Override
    protected void onDestroy() {
        // The null check covers the exit dialog path, which has already unbound and cleared
        // radioManager.
        if (radioManager != null) {
            radioManager.unbind();
        }
        mIsAppActive = false;
        if (alarmMgr != null)
            alarmMgr.cancel(alarmIntent);
        // Must match the register at the end of onCreate, or EventBus would keep delivering to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(networkChangeReceiver);
        // The call listener goes too, or the destroyed activity would keep acting on calls.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.share);

        // Get the provider and hold onto it to set/change the share intent.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Attach an intent to this ShareActionProvider.
        mShareActionProvider.setShareIntent(getDefaultShareIntent());

        return true;
    }

    // Builds the default share intent
    private Intent getDefaultShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "http://www.examplestation.example");
        return intent;
    }


    /**
     * Playback is toggled only when it is actually playing, so a call never starts the stream by
     * accident.
     */
    public void stopOncall() {
        if (radioManager.isPlaying()) {
            radioManager.playOrPause(mStreamUrl);
        }
    }

    public void toolbarStatusBar() {
        statusBar = findViewById(R.id.statusBar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Sets up the drawer: its width, the profile loader, the hamburger toggle, the item list, the
     * highlight of the stored item and click navigation.
     */
    public void navigationDrawer() {

        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        facebookID = sharedPreferences.getString("FACEBOOKID", "");


        mDrawerLayout = findViewById(R.id.drawerLayout);
        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        downloaded = sharedPreferences.getBoolean("DOWNLOAD", false);

        ViewGroup.LayoutParams params = findViewById(R.id.scrimInsetsFrameLayout).getLayoutParams();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: full width minus 56 dp. For example, 1080 px at density 3 gives 1080 − 3 ×
            // 56 = 912 px.
            params.width = displayMetrics.widthPixels - Math.round(displayMetrics.density) * 56;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape: half the width plus 20 dp. For example, 1920 px at density 3 gives 1920 +
            // 60 − 960 = 1020 px.
            params.width = displayMetrics.widthPixels + Math.round(displayMetrics.density) * 20
                    - displayMetrics.widthPixels / 2;
        }

        // Loads profile data in the background for the stored id, which is an empty string if none
        // was saved. The results fill the drawer header.
        new AsyncTaskFacebookParseJson().execute(facebookID);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // syncState makes the toolbar icon match the drawer's open or closed state right after
        // setup.
        mDrawerToggle.syncState();

        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        mDrawerLayout.setStatusBarBackgroundColor(typedValue.data);


        recyclerViewDrawer = findViewById(R.id.recyclerViewDrawer);
        recyclerViewDrawer.setHasFixedSize(true);

        recyclerViewDrawer.setLayoutManager(new LinearLayoutManager(this));

        final String[] TITLES = getResources().getStringArray(R.array.drawer);

        final TypedArray ICONS = getResources().obtainTypedArray(R.array.drawerIcons);
        ArrayList<DrawerItem> DrawerItems = new ArrayList<>();

        // Titles and icons are parallel arrays paired by index, so R.array.drawer and
        // R.array.drawerIcons must have the same order and at least as many icons as titles.
        for (int i = 0; i < TITLES.length; i++) {
            DrawerItems.add(new DrawerItem(TITLES[i], ICONS.getDrawable(i)));
        }

        // Recycled after the drawables are copied out, as TypedArray requires.
        ICONS.recycle();

        adapterDrawer = new DrawerAdapter(DrawerItems);
        recyclerViewDrawer.setAdapter(adapterDrawer);


        TypedValue typedValue2 = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue2, true);
        final int color = typedValue2.data;

        // Runs once after the first layout, when the rows exist as children. It highlights the row
        // matching the stored FRAGMENT and resets the others, then removes itself. It relies on
        // row i being child i, which holds only while every row is laid out.
        recyclerViewDrawer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                for (int i = 0; i < TITLES.length; i++) {
                    if (i == sharedPreferences.getInt("FRAGMENT", 0)) {
                        ImageView imageViewIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(color);
                        textViewHead.setTextColor(color);

                        RelativeLayout frameLayoutHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);

                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                        // Keeps the primary colour's RGB and sets its alpha to 0x30 (48/255, about
                        // 19%). For example, 0xFF3F51B5 becomes 0x303F51B5, a faint tint behind
                        // the selected row.
                        int color = typedValue.data & 0x00ffffff | 0x30000000;

                        frameLayoutHead.setBackgroundColor(color);

                    } else {
                        ImageView imageViewIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(getResources().getColor(R.color.md_text));
                        textViewHead.setTextColor(getResources().getColor(R.color.md_text));

                        RelativeLayout frameLayoutHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        frameLayoutHead.setBackgroundColor(getResources().getColor(R.color.md_white_1000));

                    }
                }

                recyclerViewDrawer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        ItemClickSupport.addTo(recyclerViewDrawer).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, View v, final int position, long id) {

                // Recolours the rows the same way as the first-layout pass, with the clicked
                // position as the highlighted one.
                for (int i = 0; i < TITLES.length; i++) {
                    if (i == position) {
                        ImageView imageViewIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(color);
                        textViewHead.setTextColor(color);

                        RelativeLayout frameLayoutHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);

                        TypedValue typedValue = new TypedValue();
                        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
                        int color = typedValue.data & 0x00ffffff | 0x30000000;

                        frameLayoutHead.setBackgroundColor(color);
                    } else {
                        ImageView imageViewIcon = recyclerViewDrawer.getChildAt(i).findViewById(R.id.imageViewDrawerIcon);
                        TextView textViewHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.textViewDrawerItemTitle);
                        imageViewIcon.setColorFilter(getResources().getColor(R.color.md_text));
                        textViewHead.setTextColor(getResources().getColor(R.color.md_text));

                        RelativeLayout frameLayoutHead = recyclerViewDrawer.getChildAt(i).findViewById(R.id.relativeLayoutDrawerItem);
                        frameLayoutHead.setBackgroundColor(getResources().getColor(R.color.md_white_1000));
                    }
                }

                // The screen change is delayed 250 ms while the drawer starts closing right away,
                // so the close animation begins before the fragment transaction runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setFragment(position);
                    }
                }, 250);

                mDrawerLayout.closeDrawers();
            }
        });
    }

    public void toggleButtonDrawer() {
    }

    /**
     * Reads THEME from "VALUES" and applies it. It also leaves sharedPreferences assigned for the
     * rest of onCreate.
     */
    public void theme() {
        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        theme = sharedPreferences.getInt("THEME", 0);
        settingTheme(theme);
    }

    public void settingTheme(int theme) {
        // 0, 1 and any unknown value use AppTheme. 2 to 10 pick the matching numbered style.
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
            default:
                setTheme(R.style.AppTheme);
                break;
        }
    }

    /**
     * Positions 0 and 4 replace the fragment in R.id.fragment and show or hide the radio1 panel.
     * Positions 1 to 3 open external links with ACTION_VIEW. Each handled position is saved as
     * FRAGMENT, so back handling and the drawer highlight read it later. Other positions do
     * nothing and save nothing.
     */
    public void setFragment(int position) {
        Intent intent;
        switch (position) {
            case 0:
                // apply() saves in the background, but later in-process reads already see the new
                // value.
                sharedPreferences.edit().putInt("FRAGMENT", 0).apply();

                FragmentTransaction fragmentTransaction0 = getSupportFragmentManager().beginTransaction();
                FragmentRadio fragmentRadio = new FragmentRadio();
                fragmentTransaction0.replace(R.id.fragment, fragmentRadio);
                fragmentTransaction0.commit();
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(Info.StationName);
                }
                FrameLayout radio = findViewById(R.id.radio1);
                // radio1 sits outside the fragment container, so its visibility has to be toggled
                // here alongside the swap.
                radio.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Saving 1 to 3 means a later back press shows the exit dialog rather than
                // returning to the player.
                sharedPreferences.edit().putInt("FRAGMENT", 1).apply();

                Uri siteUri = Uri.parse("http://www.examplestation.example");
                intent = new Intent(Intent.ACTION_VIEW, siteUri);
                startActivity(intent);
                break;
            case 2:
                sharedPreferences.edit().putInt("FRAGMENT", 2).apply();

                siteUri = Uri.parse("https://www.facebook.com/examplestation");
                intent = new Intent(Intent.ACTION_VIEW, siteUri);
                startActivity(intent);
                break;
            case 3:
                sharedPreferences.edit().putInt("FRAGMENT", 3).apply();

                siteUri = Uri.parse("https://twitter.com/examplestation");
                intent = new Intent(Intent.ACTION_VIEW, siteUri);
                startActivity(intent);
                break;
            case 4:
                sharedPreferences.edit().putInt("FRAGMENT", 4).apply();

                FragmentTransaction fragmentTransaction4 = getSupportFragmentManager().beginTransaction();
                FragmentInfo fragmentInfo = new FragmentInfo();
                fragmentTransaction4.replace(R.id.fragment, fragmentInfo);
                fragmentTransaction4.commit();

                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("Info");
                }

                radio = findViewById(R.id.radio1);
                // GONE rather than INVISIBLE, so the info fragment can take the space the player
                // panel used.
                radio.setVisibility(View.GONE);
                break;
        }
    }

    public void clearNotification() {
        if (notificationManager != null) notificationManager.cancel(NOTIFY_ME_ID);
    }

    private void showMessage(String message) {
        Log.d("GCM", message);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so later getIntent() calls see the newest one rather than the
        // one that created the activity.
        setIntent(intent);
    }

    /**
     * Uses the default thread mode, so it runs on whichever thread posts the event.
     */
    @Subscribe
    public void onEvent(NetworkChangeEvent event) {
        Log.d("NetworkChangeReceiver", event.toString()
                + " isStarted: " + playerStarted);
        // Disconnect while the flag says playback started: pause now if playerPausing is set,
        // otherwise mark playback to be resumed when the network returns.
        if (event.type == NetworkUtil.TYPE_NOT_CONNECTED && playerStarted) {
            if (playerPausing) {
                if (radioManager.isPlaying()) {
                    radioManager.playOrPause(mStreamUrl);
                }
            } else {
                mNeedResumePlayerAfterResumeNetwork = true;
            }
        }

        // A connected event clears the resume flag and restarts the stream if it is not already
        // playing. A disconnect event cannot reach this block because its type is NOT_CONNECTED.
        if (event.type != NetworkUtil.TYPE_NOT_CONNECTED && mNeedResumePlayerAfterResumeNetwork) {
            mNeedResumePlayerAfterResumeNetwork = false;
            if (!radioManager.isPlaying()) {
                radioManager.playOrPause(mStreamUrl);
            }
        }
    }

    @Override
    public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Sets the cover and background images. With animation, each one cross-fades over 500 ms from
     * the current drawable to the new bitmap. Without it, they are swapped instantly. Nothing
     * happens until onPostExecute has looked up imageViewCover.
     */
    public void onSuccess(Pair<Bitmap, Bitmap> pair, boolean withAnimation) {
        if (imageViewCover != null) {
            if (withAnimation) {
                Drawable[] coverDrawables = new Drawable[]{
                        imageViewCover.getDrawable(),
                        new BitmapDrawable(getResources(), pair.first)
                };

                TransitionDrawable transition = new TransitionDrawable(coverDrawables);
                imageViewCover.setImageDrawable(transition);
                transition.startTransition(500);

                if (backgroundImageView != null) {
                    Drawable[] backgroundDrawables = new Drawable[]{
                            backgroundImageView.getDrawable(),
                            new BitmapDrawable(getResources(), pair.second)
                    };

                    TransitionDrawable transition2 = new TransitionDrawable(backgroundDrawables);
                    backgroundImageView.setImageDrawable(transition2);
                    transition2.startTransition(500);
                }
            } else {
                imageViewCover.setImageBitmap(pair.first);
                if (backgroundImageView != null) {
                    backgroundImageView.setImageBitmap(pair.second);
                }
            }
        }
    }



    /**
     * Fetches profile name, picture and cover in the background, then fills the drawer header and
     * saves the results to preferences on the UI thread.
     */
    public class AsyncTaskFacebookParseJson extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {

            urlName = arg0[0];
            urlProfile = Info.GraphURL + urlName;
            urlPicture = Info.GraphURL + urlName + "/picture?type=large&redirect=false";
            urlCover = Info.GraphURL + urlName + "/?fields=cover";
            try {

                //------------------ Client Profile

                JSONObject jobProfile = JsonParser.readJsonFromUrl(urlProfile);
                //------------------ Client Picture

                JSONObject jobPicture = JsonParser.readJsonFromUrl(urlPicture);

                //------------------ Client Cover

                JSONObject jobCover = JsonParser.readJsonFromUrl(urlCover);


                //------------------ Profile

                name = jobProfile.getString("name");
                username = "Facebook ID: " + jobProfile.getString("username");
                picture = jobPicture.getJSONObject("data").getString("url");
                cover = jobCover.getJSONObject("cover").getString("source");


            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override

        protected void onPostExecute(String result) {
            textViewName = findViewById(R.id.textViewName);
            textViewName.setText(name);
            textViewUsername = findViewById(R.id.textViewUsername);
            textViewUsername.setText(username);

            imageViewPicture = findViewById(R.id.imageViewPicture);
            imageViewCover = findViewById(R.id.imageViewCover);

            sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // Saves the name and username just loaded. After a failed fetch these may be null.
            editor.putString("NAME", name);
            editor.putString("USERNAME", username);
            editor.apply();

            folder = new File(Environment.getExternalStorageDirectory() + "");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // Picasso targets for the raw picture and cover. Their onBitmapLoaded runs on the main
            // thread, so compressing and writing the PNG is moved to a new thread.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    new Thread(new Runnable() {
                        public void run() {
                            file = new File(Environment.getExternalStorageDirectory().getPath() + "");
                            try {

                                file.createNewFile();
                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Shown on the main thread once the picture bitmap has loaded, independent of
                    // whether the file write succeeds.
                    Toast.makeText(MainActivity.this, "App Pronta", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Target coverTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    new Thread(new Runnable() {
                        public void run() {
                            File file = new File(Environment.getExternalStorageDirectory().getPath() + "");
                            try {

                                file.createNewFile();
                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            Picasso
                    .get()
                    .load(picture)
                    .transform(new CircleTransformWhite())
                    .into(target);

            Picasso
                    .get()
                    .load(cover)
                    .into(coverTarget);

            // Picasso holds Target objects only weakly, so storing them as view tags keeps them
            // reachable until their loads finish.
            imageViewPicture.setTag(target);
            imageViewCover.setTag(coverTarget);

            // A second load puts the circular picture and the cover straight into the header
            // views, using the current drawable as the placeholder so nothing blanks out while
            // loading.
            Picasso
                    .get()
                    .load(picture)
                    .placeholder(imageViewPicture.getDrawable())
                    .transform(new CircleTransformWhite())
                    .into(imageViewPicture);

            Picasso
                    .get()
                    .load(cover)
                    .placeholder(imageViewCover.getDrawable())
                    .into(imageViewCover);

            sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // Clears DOWNLOAD after the loads have been queued. navigationDrawer reads this flag
            // into downloaded on its next run.
            editor.putBoolean("DOWNLOAD", false);
            editor.apply();

        }
    }
}
