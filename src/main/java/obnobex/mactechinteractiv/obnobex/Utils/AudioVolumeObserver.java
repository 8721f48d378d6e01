/*
 * register watches every Settings.System entry and its descendants. On each change it re-reads the
 * stream's volume and calls the listener only when that differs from the last value seen, so
 * unrelated settings changes are dropped. unregister removes that observer.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system settings, where Android records volume changes, and tells the listener the
 * stream's volume and maximum whenever the volume has changed.
 */
public class AudioVolumeObserver {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private ContentObserver mObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(final int audioStreamType, final OnAudioVolumeChangedListener listener) {
        // new Handler() takes the calling thread's Looper, so register must be called on a thread
        // with a Looper, and onChange runs there.
        mObserver = new ContentObserver(new Handler()) {
            // Starts at the volume at registration time, so only a later change is reported.
            private int lastVolume = mAudioManager.getStreamVolume(audioStreamType);

            @Override
            public void onChange(boolean selfChange) {
                int volume = mAudioManager.getStreamVolume(audioStreamType);
                if (volume != lastVolume) {
                    lastVolume = volume;
                    listener.onAudioVolumeChanged(volume, mAudioManager.getStreamMaxVolume(audioStreamType));
                }
            }
        };
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mObserver);
    }

    public void unregister() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
}
