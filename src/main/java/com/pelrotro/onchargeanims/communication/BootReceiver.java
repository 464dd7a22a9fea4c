/*
 * On a received broadcast, of any action since none is checked, starts the long-running service,
 * ignoring a failure to start it, and then arms the hourly self-rescheduling alarm.
 */
package com.pelrotro.onchargeanims.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootRec";

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.v(TAG, "Boot receiver action: "+intent.getAction());

        try {
            // ContextCompat calls startForegroundService or startService depending on the platform
            // level.
            ContextCompat.startForegroundService(context, new Intent(context, Service_General_Life.class));

        } catch (Exception e) {
            e.printStackTrace();
        }
        new CustomAlarm().setAlarm(context);

    }
}
