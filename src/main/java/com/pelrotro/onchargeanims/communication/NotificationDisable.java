/*
 * Handles the disable action from the notification. It stops the long-running service, closes the
 * notification drawer, stores that the animations are off and when, and tells the user with a
 * toast.
 */
package com.pelrotro.onchargeanims.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;

public class NotificationDisable extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("DISABLE", "To Stop Service ");

        context.stopService(new Intent(context, Service_General_Life.class)); // Stop service from working

        // Close the notification drawer when the action is clicked
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // The flag is applied asynchronously and the timestamp committed synchronously, each
        // through its own editor.
        new MySharedPreferences(context).getMainEditor().putBoolean("onChargeEanbled",false).apply();
        new MySharedPreferences(context).getMainEditor().putLong("onChargeDisableTime",System.currentTimeMillis()).commit();
        Toast.makeText(context,context.getString(R.string.anims_temp_disabled),Toast.LENGTH_LONG).show();


    }
}
