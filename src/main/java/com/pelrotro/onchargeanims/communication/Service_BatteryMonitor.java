/*
 * Reads the battery charge once a minute for as long as the service runs and sends it out as a
 * local broadcast. Each reading takes the last sticky battery-changed intent, turns its level and
 * scale into a rounded percent and sends it as "battPercent" on action "onChargeAction". Each
 * reading posts the next one on the shared handler, so the chain keeps going until onDestroy
 * clears that handler's queue. onStartCommand must run before the first reading, because that is
 * where the handler is made.
 */
package com.pelrotro.onchargeanims.communication;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class Service_BatteryMonitor extends Service {

    public static final String TAG = "SERV_Battery";
    private Handler handler;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service started");
        // One handler for the service's life, so onDestroy removes every pending read.
        if (handler == null) handler = new Handler();
        checkLevel();
        // Sticky, so the system restarts the service after killing it, and the reading chain
        // starts again.
        return Service.START_STICKY;
    }


    private void checkLevel() {
        try {
            // With a null receiver nothing is registered; the call only returns the last sticky
            // battery broadcast, or null if there is none.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (null != batteryIntent) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The float cast keeps the fraction. For example, level 57 at scale 100 gives 57,
                // and level 3 at scale 4 gives 75.
                int battPercent = Math.round((float) level / scale * 100);
                Log.d(TAG, "Check level. Battery in percent: " + battPercent);
                LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(Service_BatteryMonitor.this);
                Intent updateUIIntent = new Intent("onChargeAction");
                updateUIIntent.putExtra("battPercent", battPercent);
                localBroadCastManager.sendBroadcast(updateUIIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the try block, so a failed or missing reading still schedules the next
        // one.
        scheduleNext();
    }


    private void scheduleNext() {
        // 60,000 ms, which is one minute between readings.
        long timeToWait = 1 * 60 * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkLevel();
            }
        }, timeToWait);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending runnable, which stops the self-rescheduling chain.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "Service Stopped");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
