/*
 * Robolectric tests of the background path. One test covers the life service's foreground
 * notification and its disable button. The other covers the boot broadcast, which starts that
 * service and keeps a single alarm about an hour ahead that restarts it. Each test begins with
 * StandInServer.start and Host.newProcess.
 */
package com.pelrotro.onchargeanims;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrotro.onchargeanims.communication.CustomAlarm;
import com.pelrotro.onchargeanims.communication.Service_General_Life;
import com.pelrotro.onchargeanims.views.Activity_Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.pelrotro.onchargeanims.Host.app;
import static com.pelrotro.onchargeanims.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Before
    public void newRun() throws Exception {
        StandInServer.start();
        Host.newProcess();
    }

    @Test
    public void theLifeServiceNotificationOpensTheGalleryAndItsDisableButtonStopsTheService() throws Exception {
        Host.online(false);
        Host.gallery();
        // The notification is read from the started life service. Its channel, its small layout
        // and its content intent, which must target the gallery screen, are all checked.
        Notification notification = shadowOf(Host.startedService(Service_General_Life.class).get()).getLastForegroundNotification();
        assertEquals(Service_General_Life.CHANNEL_ID, notification.getChannelId());
        assertEquals(R.layout.custom_notification_small, notification.contentView.getLayoutId());
        assertEquals(Activity_Config.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The remote view is inflated into a throwaway FrameLayout so its disable button can be
        // clicked like an ordinary view.
        View shown = notification.contentView.apply(app(), new FrameLayout(app()));
        shown.findViewById(R.id.notif_disable).performClick();
        // Pending main-looper work runs first, so the stop, the preference write and the toast are
        // all in place before the checks.
        Start.runLooper(0);
        assertEquals(Service_General_Life.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // The default is true, so this fails unless the click actually stored false.
        assertFalse(prefs().getBoolean("onChargeEanbled", true));
        assertEquals(app().getString(R.string.anims_temp_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheServiceAndTheHourlyAlarmWhoseBroadcastRestartsItAndSetsTheNext() throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.runLooper(0);
        Host.startedService(Service_General_Life.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // One hour ahead in milliseconds is 60 * 60 * 1000 = 3,600,000 added to now.
        long inAnHour = System.currentTimeMillis() + 60 * 60 * 1000;
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A minute of slack, 60000 ms, covers the time that passes between scheduling and this
        // line.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - inAnHour) < 60000);
        // Setting the alarm again must replace the one already there, so the count stays at one.
        new CustomAlarm().setAlarm(app());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Firing the alarm delivers its broadcast. Once the looper has run, the service must have
        // been started again and exactly one alarm, the next one, must be scheduled.
        alarms.fireAlarm(alarm);
        Start.runLooper(0);
        assertEquals(Service_General_Life.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
