package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import obnobex.mactechinteractiv.obnobex.radio.RadioService;

/**
 * Target of MainActivity's keep-alive alarm: starts RadioService with no action, which
 * onStartCommand takes as a keep-alive.
 */
public class AwakeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, RadioService.class));
    }
}
