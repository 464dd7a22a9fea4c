/*
 * Keeps an hourly wake-up alive by chaining single alarms. setAlarm arms a broadcast back to this
 * receiver unless one is already pending, and each firing cancels its own pending intent, arms the
 * next one and starts the long-running service under a short wake lock. The pending intent is
 * matched by ALARM_REQUESTCODE and an explicit intent for this class, so the check, the cancel and
 * the scheduling must all build that same intent.
 */
package com.pelrotro.onchargeanims.communication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;

public class CustomAlarm extends BroadcastReceiver {

    /**
     * Shared by lookup, cancel and creation; changing it in only one place would make setAlarm
     * miss the pending alarm or arm a second one.
     */
    public static final int ALARM_REQUESTCODE = 11110567;
    String TAG = "Alarm";
    private Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.w(TAG, "Alarm has gone off! onReceive method");

        appContext = context;

        // The alarm that went off is no longer pending: its intent is cancelled so that setAlarm
        // does not take it for a pending one.
        PendingIntent firedAlarm = PendingIntent.getBroadcast(appContext, ALARM_REQUESTCODE,
                new Intent(appContext, CustomAlarm.class), PendingIntent.FLAG_NO_CREATE);
        if (firedAlarm != null) firedAlarm.cancel();

        // Schedule the next alarm
        setAlarm(appContext);

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;

        if (powerManager != null) {

            // Get a wake lock so that we get intent to service
            // even when device is in idle mode

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            // The 15,000 ms timeout makes the lock lapse on its own even if the release below is
            // skipped; otherwise it is released as soon as startService returns.
            wakeLock.acquire(1000 * 15L /*15 seconds*/);

        }


        try {

            appContext.startService(new Intent(appContext, Service_General_Life.class));

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (wakeLock != null) wakeLock.release();

    }

    /**
     * Schedules the alarm one hour ahead unless it is already pending
     */

    public void setAlarm(Context context) {

        Log.e(TAG, "Start of setAlarm method");

        appContext = context;

        // FLAG_NO_CREATE returns the existing intent or null, so this only tests whether an alarm
        // is armed.
        boolean alarmUp = (PendingIntent.getBroadcast(appContext, ALARM_REQUESTCODE,
                new Intent(appContext, CustomAlarm.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (!alarmUp) {
            Log.d(TAG, "Alarm is not active. Next, set it");

            AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT drops any stale intent with this request code before creating a
            // new one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, ALARM_REQUESTCODE, new Intent(appContext, CustomAlarm.class), PendingIntent.FLAG_CANCEL_CURRENT);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());


            if (alarmMgr != null) {
                // Fires at now plus 3,600,000 ms. Below KitKat, set is exact; from KitKat until
                // Marshmallow, setExact keeps it exact; from Marshmallow on,
                // setExactAndAllowWhileIdle also lets it fire in Doze.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (1000 * 60 * 60), alarmIntent);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (1000 * 60 * 60), alarmIntent);
                } else {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + (1000 * 60 * 60),
                            alarmIntent);
                }
            }


        } else {

            Log.v(TAG, "Alarm is already set");
        }
    }
}
