/*
 * Drives the settings screen the way a user reaches it. Before each test, the gallery is opened
 * against StandInServer, its settings menu item is tapped, and the Activity_Settings it started is
 * built. Each test then taps one row of the help list and checks what follows: a dialog, a toast,
 * a stored preference or a started intent.
 */
package com.pelrotro.onchargeanims;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrotro.onchargeanims.views.Activity_Config;
import com.pelrotro.onchargeanims.views.Activity_Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.pelrotro.onchargeanims.Host.app;
import static com.pelrotro.onchargeanims.Host.prefs;
import static com.pelrotro.onchargeanims.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Activity_Settings settings;

    @Before
    public void openTheSettingsFromTheGalleryMenu() throws Exception {
        // start() creates the server only once per JVM but sets the proxy properties on every
        // call, so the gallery's theme request reaches it.
        StandInServer.start();
        // Clears LocalBroadcastManager's singleton, so receivers registered by an earlier test's
        // screens are dropped.
        Host.newProcess();
        // Host.gallery fails unless the themes are listed and the progress wrapper is gone within
        // ten seconds.
        Activity_Config gallery = Host.gallery();
        shadowOf(gallery).clickMenuItem(R.id.action_settings);
        // Host.started asserts that the next started intent targets Activity_Settings before
        // building that activity.
        settings = Host.started(Activity_Settings.class);
    }

    /**
     * Clicks every row whose text equals the label's string, then returns the latest dialog; for a
     * row that opens no dialog, this is whatever dialog was shown before, possibly null.
     */
    private Dialog tap(int label) {
        RecyclerView list = Host.list(settings, R.id.helpAboutList);
        // Host.list lays the list out at 1080 by 4000, so all six rows exist as children; any
        // other count fails every test.
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.itemTextView);
            if (item.getText().toString().equals(app().getString(label))) {
                list.getChildAt(i).performClick();
            }
        }
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so a second call returns
     * the next intent or null.
     */
    private static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheVersion() {
        Dialog about = tap(R.string.about);
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void feedbackChecksTheEmailThenSendsAndShowsTheServersMessage() throws Exception {
        Dialog form = tap(R.string.feedback_share_theme);
        EditText email = form.findViewById(R.id.userEmail);
        EditText message = form.findViewById(R.id.userMessage);
        email.setText("not an email");
        message.setText("The themes are lovely");
        form.findViewById(R.id.submitView).performClick();
        // An invalid address only shows a toast: the dialog stays open.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        email.setText("ada@example.com");
        form.findViewById(R.id.submitView).performClick();
        // A valid address closes the form at once; the reply arrives later, so waitFor runs the
        // looper until the toast carries the server's message, which is built from "from".
        assertFalse(form.isShowing());
        waitFor(() -> "Thank you for your feedback, ada@example.com".equals(ShadowToast.getTextOfLatestToast()));
        // startsWith allows for text after the typed message.
        assertTrue(StandInServer.FEEDBACK.get(StandInServer.FEEDBACK.size() - 1).getString("message").startsWith("The themes are lovely"));
        assertEquals("ada@example.com", prefs().getString("savedUserEmail", ""));
    }

    @Test
    public void batteryFullNoticeSwitchSetsTheTonePreference() {
        // The switch starts checked, matching the getBoolean default of true below.
        SwitchCompat tone = tap(R.string.battery_full_notice).findViewById(R.id.itemState);
        assertTrue(tone.isChecked());
        assertEquals(app().getString(R.string.enabled), tone.getText().toString());
        tone.performClick();
        assertEquals(app().getString(R.string.disabled), tone.getText().toString());
        // The default is true, so this passes only if the click stored false.
        assertFalse(prefs().getBoolean("batteryFullTone", true));
    }

    @Test
    public void tellAFriendOpensTheShareChooserWithTheAppsLink() {
        tap(R.string.tell_a_friend);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app().getString(R.string.appUrl)));
    }

    @Test
    public void rateTheAppOpensItsLinkWithTheHint() {
        tap(R.string.rate_the_app);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(app().getString(R.string.appUrl), rate.getDataString());
        assertEquals(app().getString(R.string.please_scroll_down_play_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyOpensItsLinkAndTheUpArrowGoesBack() {
        tap(R.string.privacy_policy);
        assertEquals(app().getString(R.string.privacy_policy_link), started().getDataString());
        // android.R.id.home is the action bar's up arrow.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
