/*
 * with gives a fresh instance on each call. The service reference arrives asynchronously through
 * the ServiceConnection after bind. Until then isPlaying answers false, while playOrPause needs
 * the connection to have happened.
 */
package obnobex.mactechinteractiv.obnobex.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The player screen's handle on RadioService: bind() starts the service, so that playback outlives
 * the screen, and binds to it; the calls below then go to the bound service.
 */
public class RadioManager {
    /**
     * True from the connection until unbind or a lost connection.
     */
    public boolean serviceBound = false;
    private final Context context;
    private RadioService service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    public static RadioManager with(Context context) {
        return new RadioManager(context);
    }

    public void bind() {
        Intent intent = new Intent(context, RadioService.class);
        // Started as well as bound, so the service keeps running after unbind instead of ending
        // with its last client.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        context.unbindService(serviceConnection);
        // onServiceDisconnected doesn't fire for an unbind, so the flag is reset here.
        serviceBound = false;
    }

    public void playOrPause(String streamUrl) {
        service.playOrPause(streamUrl);
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }
}
