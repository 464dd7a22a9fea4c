/*
 * Runs the app as a plain Java program: main hands this class to JUnitCore, so
 * RobolectricTestRunner sets up the Android environment before start() runs. Failures' traces go
 * to standard error, and the exit status tells success from failure. Host reuses
 * launchFromManifest and runLooper to open the gallery and to wait for background work.
 */
package com.pelrotro.onchargeanims;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, not a test. Robolectric is the Android host here: this runs the stand-in
 * server, launches the manifest's launcher activity as a user who has allowed storage access,
 * runs the main looper a few seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Calling start() directly would skip the runner, and no Android environment would exist.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the single test passed, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Host.grantStorage();
        Activity activity = launchFromManifest();
        runLooper(5000);
        // getShownDialogs also returns dialogs already dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Starts the activity that the manifest names as the launcher, as the host does. */
    public static Activity launchFromManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible, as a
        // launch does.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Runs the main looper while the app's background threads work. */
    public static void runLooper(long millis) throws InterruptedException {
        // For millis 5000 this makes 100 rounds of idling the main looper and sleeping 50 ms, so
        // results that background threads post are handled as they come.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever was posted during the final sleep; for millis 0 it is the
        // only idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // The id's top byte is 0x7f for the app's own resources and 0x01 for the platform's; other
        // ids, such as NO_ID (-1, whose top byte is 0xff), have no entry name, so they are not
        // looked up.
        if (view.getId() >>> 24 == 0x7f || view.getId() >>> 24 == 0x01) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line += " [image]";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
