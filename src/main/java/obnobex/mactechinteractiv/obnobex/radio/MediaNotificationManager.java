/*
 * The constructor creates the low-importance channel on Android 8 and later, before any
 * notification needs it. Each startNotify call builds the whole notification afresh from the
 * status string, title and cover. It hands the result to startForeground under one id, so each
 * call replaces the last notification and keeps the service in the foreground. cancelNotify leaves
 * the foreground and removes the notification.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.inmystream.radiox.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

/**
 * The media notification of RadioService: song title, cover, play or pause by status and stop.
 * Its actions reach RadioService.onStartCommand.
 */
public class MediaNotificationManager {
    public static final int NOTIFICATION_ID = 555;
    private static final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final RadioService service;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public void startNotify(String playbackStatus, String title, Bitmap cover) {
        // Only the exact string PlaybackStatus_PLAYING shows Pause; any other status shows Play.
        boolean playing = playbackStatus.equals("PlaybackStatus_PLAYING");
        int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String label = service.getString(playing ? R.string.pause : R.string.play);
        // Request codes 1 and 2 give the two service actions separate PendingIntents.
        PendingIntent playOrPause = serviceAction(playing ? RadioService.ACTION_PAUSE : RadioService.ACTION_PLAY, 1);
        PendingIntent stop = serviceAction(RadioService.ACTION_STOP, 2);

        Intent intent = new Intent(service, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another
        // instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An explicit mutability flag is required when targeting Android 12 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(cover)
                .setContentTitle(title)
                .setContentText(Info.StationName)
                .setContentIntent(contentIntent)
                .addAction(icon, label, playOrPause)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, service.getString(R.string.stop), stop)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotify() {
        // true also removes the notification.
        service.stopForeground(true);
    }

    private PendingIntent serviceAction(String action, int requestCode) {
        Intent intent = new Intent(service, RadioService.class).setAction(action);
        return PendingIntent.getService(service, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
