/*
 * Each test builds on AppTest's setup, with the stub station behind every address, and drives the
 * app as a user or the system would. That means screen taps, notification intents, session
 * controls, audio focus, call state and connectivity changes. Playback moves on through other
 * threads and the main looper, so outcomes are awaited with waitFor, and internals are read
 * through getStatus or ReflectionHelpers.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.inmystream.radiox.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIItunesScraper;
import obnobex.mactechinteractiv.obnobex.radio.RadioService;
import station.StationStub;

/** The player screen, RadioService and the stand-in station together. */
public class PlayerTest extends AppTest {

    String title() {
        return ((TextView) activity.findViewById(R.id.songTitle)).getText().toString();
    }

    @Test
    public void playThenStopFollowsTheStatusEvents() throws Exception {
        launch();
        // While the stream starts, the spinner shows and the play button is hidden; the stop
        // button appears once the service reports PlaybackStatus_PLAYING.
        activity.ivPlay.performClick();
        waitFor("spinner", () -> activity.findViewById(R.id.progressLoading).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, activity.ivPlay.getVisibility());
        waitFor("stop shown", () -> activity.ivStop.getVisibility() == View.VISIBLE);
        assertEquals("PlaybackStatus_PLAYING", service.getStatus());
        activity.ivStop.performClick();
        // Checked straight after the click with no wait: stopping turns playWhenReady off
        // synchronously, though the button hides only later.
        assertFalse(playWhenReady());
        waitFor("stop hidden", () -> activity.ivStop.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void playlistAddressIsResolvedFirst() throws Exception {
        // A playlist address; the playlist it serves names the /live stream.
        Info.StationURL = stub.base() + "/live.m3u";
        launch();
        activity.ivPlay.performClick();
        // The ProgressDialog is already showing as the click returns, while the playlist is
        // fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("playing", () -> activity.ivStop.getVisibility() == View.VISIBLE);
        assertEquals(stub.base() + "/live", activity.mStreamUrl);
        activity.ivStop.performClick();
        // Handing the playlist address to the service directly checks that the service resolves
        // the playlist itself, ending on the same /live address.
        service.playOrPause(Info.StationURL);
        waitFor("playing from the service's own playlist fetch", () -> service.isPlaying());
        assertEquals(stub.base() + "/live", service.streamUrl);
    }

    @Test
    public void failuresShowToasts() throws Exception {
        // A playlist that can't be fetched gives the buffer_loading_fail toast.
        Info.StationURL = stub.base() + "/gone.m3u";
        launch();
        activity.ivPlay.performClick();
        waitFor("playlist toast", () -> app.getString(R.string.buffer_loading_fail).equals(ShadowToast.getTextOfLatestToast()));
        // With mStreamUrl set, the next click plays that address as it is; the failing stream
        // gives the status_error toast and the play button returns.
        activity.mStreamUrl = stub.base() + "/gone";
        activity.ivPlay.performClick();
        waitFor("error toast", () -> app.getString(R.string.status_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor("play shown", () -> activity.ivPlay.getVisibility() == View.VISIBLE);
    }

    @Test
    public void streamTitleBringsItsCover() throws Exception {
        launch();
        play();
        // Waits for a 100-px-wide image, the stub's artwork, to replace what the screen showed
        // before.
        waitFor("cover", () -> shown(activity, R.id.imageView2).getWidth() == 100);
        assertTrue(Arrays.asList(StationStub.SONGS).contains(title()));
        // The session's metadata is read from its internal mImpl; it must carry the same title and
        // the cover, as must the foreground notification.
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(service.getMediaSession(), "mImpl"), "mMetadata");
        assertEquals(title(), metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());
    }

    @Test
    public void titleShowsWithoutCover() throws Exception {
        // Searching at /nowhere yields no cover; the title still shows and the image keeps its
        // 256-px width.
        MIItunesScraper.SearchURL = stub.base() + "/nowhere";
        launch();
        play();
        waitFor("title", () -> title().contains(" - "));
        assertEquals(256, shown(activity, R.id.imageView2).getWidth());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        launch();
        play();
        waitFor("song in notification", () -> shadowOf(service).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE).contains(" - "));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Action 0 is Pause while playing. Its saved intent is delivered to onStartCommand by
        // hand, as the system would do on a tap.
        assertEquals(RadioService.ACTION_PAUSE, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
        waitFor("paused", () -> !playWhenReady());
        notification = shadowOf(service).getLastForegroundNotification();
        // After the pause the notification was rebuilt, so slot 0 now holds ACTION_PLAY. Action 1,
        // stop, then removes the notification and leaves the status IDLE.
        assertEquals(RadioService.ACTION_PLAY, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        service.onStartCommand(shadowOf(notification.actions[1].actionIntent).getSavedIntent(), 0, 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification removed", () -> shadowOf(notifications).size() == 0);
        assertEquals("PlaybackStatus_IDLE", service.getStatus());
    }

    @Test
    public void mediaSessionFocusAndNoisyAudio() throws Exception {
        launch();
        MediaControllerCompat.TransportControls controls = service.getMediaSession().getController().getTransportControls();
        controls.play();
        waitFor("playing", () -> service.isPlaying());
        assertSame(service, shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener);
        controls.pause();
        waitFor("paused", () -> !playWhenReady());
        play();
        // A transient focus loss pauses and regaining focus resumes; an AUDIO_BECOMING_NOISY
        // broadcast pauses too.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitFor("paused by focus", () -> !playWhenReady());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor("resumed", () -> service.isPlaying());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("paused by noise", () -> !playWhenReady());
        play();
        // A permanent loss stops playback to IDLE, and a later gain must not restart it: after
        // idling, the service is still not playing.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        waitFor("stopped", () -> service.getStatus().equals("PlaybackStatus_IDLE"));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertFalse(service.isPlaying());
        controls.play();
        waitFor("playing", () -> service.isPlaying());
        controls.stop();
        waitFor("stopped", () -> service.getStatus().equals("PlaybackStatus_IDLE"));
    }

    @Test
    public void callPausesPlaybackAndItsEndBringsItBack() throws Exception {
        launch();
        play();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing turns playWhenReady off at once, without waiting; the call's end resumes
        // playback and the screen shows stop again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playWhenReady());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("playing after the call", () -> activity.ivStop.getVisibility() == View.VISIBLE && service.isPlaying());
        // The same again with the activity destroyed: the service resumes on its own.
        controller.pause().stop().destroy();
        controller = null;
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("playing after a call with the screen closed", () -> service.isPlaying());
    }

    @Test
    public void serviceAloneStopsForCallResumesAfterAndReleasesAllAtItsEnd() throws Exception {
        // No activity here: only the service is created, and it is driven directly.
        createService();
        service.playOrPause(Info.StationURL);
        waitFor("playing", () -> service.isPlaying());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Off-hook leaves the status IDLE at once, and the call's end still resumes playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("PlaybackStatus_IDLE", service.getStatus());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("resumed", () -> service.isPlaying());
        // Destroying the service leaves it IDLE, with its media session released to null.
        serviceController.destroy();
        assertEquals("PlaybackStatus_IDLE", service.getStatus());
        assertNull(service.getMediaSession());
    }

    /**
     * Sets or clears the shadow's active network and broadcasts CONNECTIVITY_ACTION so the app
     * sees the change, then idles the main looper.
     */
    void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a connected Wi-Fi network, which NetworkUtil reports as TYPE_WIFI, or none, which
        // it reports as TYPE_NOT_CONNECTED.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void networkReturnRestartsTheStreamItLost() throws Exception {
        launch();
        play();
        network(false);
        // The stream stops while the network is down; the network's return must restart playback
        // without a tap.
        service.stop();
        waitFor("stopped", () -> activity.ivPlay.getVisibility() == View.VISIBLE);
        network(true);
        waitFor("restarted", () -> service.isPlaying());
    }

    @Test
    public void networkLossAfterPauseChangesNothing() throws Exception {
        launch();
        play();
        // The user stopped playback first, so the network's return must leave it off; this is
        // checked 20 times over about a second of idling.
        activity.ivStop.performClick();
        network(false);
        network(true);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
            assertFalse(service.isPlaying());
        }
    }
}
