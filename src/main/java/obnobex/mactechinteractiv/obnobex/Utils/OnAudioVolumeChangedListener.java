/*
 * AudioVolumeObserver's callback: the changed volume and the stream's maximum.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

public interface OnAudioVolumeChangedListener {
    void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
