/*
 * Robolectric tests of the charging screen. Plugging in opens it with the selected theme and the
 * battery percent. The battery monitor updates the percent and plays the full tone, vertical
 * swipes set the window brightness, double tap closes the screen while back does not, and
 * unplugging closes it. Setup leaves the battery at 55%, sets the ring volume to 5 and registers a
 * listener that records every media player created. Tests can then assert that the tone played, or
 * that nothing did.
 */
package com.pelrotro.onchargeanims;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrotro.onchargeanims.communication.Service_BatteryMonitor;
import com.pelrotro.onchargeanims.communication.Service_General_Life;
import com.pelrotro.onchargeanims.views.Activity_Charging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static com.pelrotro.onchargeanims.Host.app;
import static com.pelrotro.onchargeanims.Host.prefs;
import static com.pelrotro.onchargeanims.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChargingTest {

    /**
     * Shadows of every MediaPlayer created during the current test, filled by the listener set in
     * setup. An empty list means no tone was played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The gallery's first start, then the life service it starts, as the host runs it. */
    @Before
    public void startTheLifeServiceFromTheGallery() throws Exception {
        StandInServer.start();
        Host.newProcess();
        Host.online(false);
        Host.gallery();
        Host.startedService(Service_General_Life.class);
        battery(55);
        // Registers the tone with a 500 ms length and no preparation delay, so a player given this
        // source can be prepared and started in the shadow.
        ShadowMediaPlayer.addMediaInfo(tone(), new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The battery-full tone. */
    private static DataSource tone() {
        // Builds the android.resource URI from the package name and the raw resource id. The
        // monitor test compares the player's data source against this value for equality.
        return DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.battery_full_tone));
    }

    private static void battery(int percent) {
        // A sticky battery broadcast with scale 100, so the level is the percent itself. Because
        // it is sticky, a receiver registered later still reads the last level sent.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private static ActivityController<Activity_Charging> plugInScreen() throws Exception {
        // The power broadcast is what must open the screen. The looper runs before the started
        // screen is looked up so the receiver has had a chance to react.
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Start.runLooper(0);
        return Host.startedScreen(Activity_Charging.class);
    }

    private static Activity_Charging plugIn() throws Exception {
        return plugInScreen().get();
    }

    /** The battery monitor that the charging screen started, run as the host runs it. */
    private static ServiceController<Service_BatteryMonitor> runTheMonitor() throws Exception {
        ServiceController<Service_BatteryMonitor> service = Host.startedService(Service_BatteryMonitor.class);
        // Running the looper lets the monitor's first reading reach the screen before the test
        // checks it.
        Start.runLooper(0);
        return service;
    }

    private static String text(Activity_Charging charging, int id) {
        return ((TextView) charging.findViewById(id)).getText().toString();
    }

    private static void swipe(View view, float fromY, float toY) {
        // Sends down, a move to the midpoint, then up, all at x 100 and 100 ms apart. A touch
        // handler therefore sees one full vertical drag from fromY to toY.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void pluggingInOpensTheChargingScreenWithTheSelectedThemeAndThePercent() throws Exception {
        Activity_Charging charging = plugIn();
        ImageView image = charging.findViewById(R.id.mainLockView);
        // The theme image loads asynchronously, so the test waits for a drawable instead of
        // checking at once.
        waitFor(() -> image.getDrawable() != null);
        assertEquals("55%", text(charging, R.id.percentView));
        // The screen must close every database cursor it opened while loading the theme.
        assertEquals(Collections.emptyList(), Host.cursorsLeftOpen());
    }

    @Test
    public void theMonitorUpdatesThePercentAndAtFullPlaysTheToneAndStopsWhenDestroyed() throws Exception {
        Activity_Charging charging = plugIn();
        // 80% is sent before the monitor runs, so its first reading must show 80%. Below full, no
        // player is created.
        battery(80);
        ServiceController<Service_BatteryMonitor> monitor = runTheMonitor();
        assertEquals("80%", text(charging, R.id.percentView));
        assertTrue(players.isEmpty());

        battery(100);
        // Advances main-looper time by one minute so any delayed or repeated work in the monitor
        // sees 100%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("100%", text(charging, R.id.percentView));
        assertEquals(app().getString(R.string.battery_is_full), text(charging, R.id.instructions));
        // Exactly one player was created; it uses the bundled tone and is in the started state.
        assertEquals(1, players.size());
        assertEquals(tone(), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // After the monitor is destroyed, a drop to 90% followed by two more minutes must leave
        // the screen at 100%, so nothing still updates it.
        monitor.destroy();
        battery(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("100%", text(charging, R.id.percentView));
    }

    @Test
    public void withTheToneOffFullPlaysNothing() throws Exception {
        // commit writes synchronously, so the screen already reads the tone as off when it opens.
        prefs().edit().putBoolean("batteryFullTone", false).commit();
        Activity_Charging charging = plugIn();
        battery(100);
        runTheMonitor();
        assertEquals("100%", text(charging, R.id.percentView));
        assertTrue(players.isEmpty());
        assertFalse(text(charging, R.id.instructions).equals(app().getString(R.string.battery_is_full)));
    }

    @Test
    public void instructionsShowThreeTimesAndASwipeSetsTheBrightnessKeptForTheNextShowing() throws Exception {
        // The hint stays visible for the first three showings and is gone on the fourth, so the
        // count of showings carries across separate screens.
        for (int showing = 1; showing <= 3; showing++) {
            assertEquals(View.VISIBLE, plugIn().findViewById(R.id.instructions).getVisibility());
        }
        Activity_Charging fourth = plugIn();
        assertEquals(View.GONE, fourth.findViewById(R.id.instructions).getVisibility());

        // Dragging up 300 px from y 600 must raise brightness above the middle value 0.5 without
        // passing 1.
        swipe(fourth.findViewById(R.id.mainLockView), 600, 300);
        float brightness = fourth.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.5f && brightness <= 1f);
        // Dragging down 200 px from y 300 must lower it from the level the first swipe left.
        swipe(fourth.findViewById(R.id.mainLockView), 300, 500);
        float lower = fourth.getWindow().getAttributes().screenBrightness;
        assertTrue(lower < brightness);
        // The next charging screen must open at the level the last swipe left, within 0.0001.
        assertEquals(lower, plugIn().getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    @Test
    public void doubleTapStopsTheMonitorAndGoesHomeWhileBackOnlyShowsTheHint() throws Exception {
        ActivityController<Activity_Charging> screen = plugInScreen();
        Activity_Charging charging = screen.get();
        // A lock handle taken here shows that the keyguard is disabled while the screen is up and
        // enabled again once the screen is destroyed.
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        assertFalse(shadowOf(keyguard).isEnabled());
        // Back must not finish the screen; it only shows the double-tap hint as a toast.
        charging.onBackPressed();
        assertFalse(charging.isFinishing());
        assertEquals("Please double tap on screen to dismiss", ShadowToast.getTextOfLatestToast());

        // Double tap must stop the battery monitor, start the home screen and finish the charging
        // screen.
        Host.doubleTap(charging.findViewById(R.id.mainLockView));
        assertEquals(Service_BatteryMonitor.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(charging.isFinishing());
        // Running the rest of the lifecycle gives the destroyed screen its chance to re-enable the
        // keyguard.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void unpluggingClosesTheScreenAndWithTheAnimationsOffPluggingInOpensNothing() throws Exception {
        Activity_Charging charging = plugIn();
        // Unplugging must finish the open screen.
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        Start.runLooper(0);
        assertTrue(charging.isFinishing());

        // Earlier started activities are cleared so the null check below sees only what the next
        // plug-in starts.
        shadowOf(app()).clearNextStartedActivities();
        // With the animations switched off, plugging in must start no activity at all.
        prefs().edit().putBoolean("onChargeEanbled", false).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        Start.runLooper(0);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
