/*
 * Keeps a foreground service alive with a persistent notification and reacts to the charger being
 * plugged in or out. onCreate builds the notification in a set order: first the channel on Android
 * O and later, then the builder, then an optional custom collapsed view with a disable button. It
 * then calls startForeground and registers a power receiver at runtime. The receiver opens the
 * charging activity on connect and sends a local dismiss broadcast on disconnect. Each start
 * command sets an alarm through CustomAlarm. onDestroy unregisters the receiver, which is only
 * valid because onCreate registered it.
 */
package com.pelrotro.onchargeanims.communication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelrotro.onchargeanims.R;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;
import com.pelrotro.onchargeanims.views.Activity_Charging;
import com.pelrotro.onchargeanims.views.Activity_Config;

public class Service_General_Life extends Service {

    public static final String TAG = "SERV_General";
    public static final String CHANNEL_ID = "notify_oc_001";
    public static final int NOTIFICATION_ID = 281937;

    /**
     * Plugging the charger in opens the charging screen while the animations are on; unplugging
     * dismisses it.
     */
    private BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
                // If the preference has never been written, it counts as enabled, so the charging
                // screen opens by default.
                if (new MySharedPreferences(context).getSharedPreferences().getBoolean(MySharedPreferences.PREFS_ONCHARGE_ENABLED, true)) {
                    Intent chargingScreen = new Intent(context, Activity_Charging.class);
                    // Starting an activity from a service context rather than an activity needs a
                    // new task.
                    chargingScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chargingScreen);
                }
            } else {
                // The filter holds only connect and disconnect, so this branch handles unplugging.
                Intent dismissIntent = new Intent(Constants.BROADCAST_CHARGE_ACTION);
                dismissIntent.putExtra(Constants.TAG_DISMISS, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(dismissIntent);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // run as a foreground service with a persistent notification
        Intent notificationIntent = new Intent(this, Activity_Config.class);
        int requestCode = 10;
        // The tap opens the configuration screen. Flags of 0 mean the PendingIntent keeps whatever
        // extras a matching PendingIntent already holds.
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                notificationIntent, 0);
        // On Android O and later, a notification posted to a channel that does not exist is not
        // shown, so the channel is created before the notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setSmallIcon(R.drawable.launcher_circle);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(R.string.tap_to_open));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        // A failure in the custom view is caught, and the notification still goes out with the
        // standard title and text set above.
        try {
            RemoteViews collapsedView = new RemoteViews(getPackageName(),
                    R.layout.custom_notification_small);


            Intent disableIntent = new Intent(getApplicationContext(), NotificationDisable.class);
            disableIntent.setAction("ACTION_UPDATE_BADGE");
            disableIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The disable button sends a broadcast to NotificationDisable instead of opening an
            // activity.
            PendingIntent disablePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, disableIntent, 0);
            collapsedView.setOnClickPendingIntent(R.id.notif_disable, disablePendingIntent);//set intent to disable button

            collapsedView.setImageViewResource(R.id.notif_icon, R.drawable.launcher_circle);
            collapsedView.setTextViewText(R.id.notif_content, getResources().getString(R.string.tap_to_open));
            // Below Jelly Bean, the older content-view setter is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notificationBuilder.setCustomContentView(collapsedView);
            } else {
                notificationBuilder.setContent(collapsedView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Start general life as foreground service");
        // Must run in onCreate so the service enters the foreground as soon as it starts.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());

        IntentFilter powerFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Because the receiver is registered at runtime, power events are only received while this
        // service is alive.
        registerReceiver(powerReceiver, powerFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Service started");
        // Runs on every start, including the restart after a sticky kill.
        new CustomAlarm().setAlarm(this);
        return Service.START_STICKY;
    }

    // Create channel
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.tap_to_open);
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel(
                CHANNEL_ID, name, importance
        );

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.setShowBadge(false);
        // Public visibility shows the full notification content on the lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "Service Stopped");
        // Unregistering a receiver that is not registered throws an IllegalArgumentException. Here
        // it pairs with the single registration in onCreate.
        unregisterReceiver(powerReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // True also removes the foreground notification.
            stopForeground(true);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
