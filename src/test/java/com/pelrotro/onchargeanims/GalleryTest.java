/*
 * Robolectric tests of the theme gallery screen. They cover the storage-permission dialog, the
 * first-start instructions and the bundled theme, and the two-column grid. They also cover pull to
 * refresh and its failure messages, selecting, previewing and downloading themes, and the
 * on-charge switch with its re-enable after a day. Each test begins with StandInServer.start and
 * Host.newProcess, and StandInServer.start runs again after each test. Rows are found by title
 * with Host.theme, and the tap targets inside a row are the THEME_CLICK_TYPE view ids.
 */
package com.pelrotro.onchargeanims;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrotro.onchargeanims.communication.Service_General_Life;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;
import com.pelrotro.onchargeanims.views.Activity_Charging;
import com.pelrotro.onchargeanims.views.Activity_Config;
import com.pelrotro.onchargeanims.views.components.CustomDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import standin.StandInServer;

import static com.pelrotro.onchargeanims.Host.app;
import static com.pelrotro.onchargeanims.Host.prefs;
import static com.pelrotro.onchargeanims.Host.theme;
import static com.pelrotro.onchargeanims.Host.waitFor;
import static com.pelrotro.onchargeanims.communication.Constants.THEME_CLICK_TYPE_DOWNLOAD;
import static com.pelrotro.onchargeanims.communication.Constants.THEME_CLICK_TYPE_IMAGE;
import static com.pelrotro.onchargeanims.communication.Constants.THEME_CLICK_TYPE_TITLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void newRun() throws Exception {
        StandInServer.start();
        Host.newProcess();
    }

    @After
    public void standInServerAgain() throws Exception {
        StandInServer.start();
    }

    private static AlertDialog alert() {
        // Casts the latest dialog to the support AlertDialog so its buttons can be fetched with
        // the DialogInterface button constants.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int pin(View row) {
        // The title's left compound drawable, at index 0, is the pin. The resource it was created
        // from tells the colour pin of the selected theme apart from the grey pin.
        return shadowOf(((TextView) row.findViewById(THEME_CLICK_TYPE_TITLE)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static void pullToRefresh(Activity_Config gallery) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, just as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(gallery.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void permissionDialogOkayRequestsAccessAndAGrantContinuesTheSetup() throws Exception {
        // Launched without storage permission, the gallery first shows the Permission request
        // dialog.
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        assertEquals("Permission request", ((TextView) alert().findViewById(R.id.alertTitle)).getText().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.runLooper(0);
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        // OK must request WRITE_EXTERNAL_STORAGE alone, with request code 10.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Storage is granted and a grant result is delivered with the same code. Setup must then
        // go on until the bundled Fire Animation is listed.
        Host.grantStorage();
        gallery.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> theme(gallery, "Fire Animation") != null);
    }

    @Test
    public void permissionDialogNoShowsTheToastAndClosesTheScreen() throws Exception {
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        // Declining must show the toast saying the app cannot work without permission, and must
        // finish the screen.
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.runLooper(0);
        assertEquals(app().getString(R.string.this_app_cannot_work_without_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void firstStartShowsTheInstructionsOnceAndInstallsTheBundledThemePinned() throws Exception {
        Host.online(false);
        Activity_Config gallery = Host.gallery();
        // On a first start, the first dialog shown is the CustomDialog with the instructions,
        // which carries the version text.
        Dialog instructions = ShadowDialog.getShownDialogs().get(0);
        assertTrue(instructions instanceof CustomDialog);
        assertEquals("Version 1.0", ((TextView) instructions.findViewById(R.id.version)).getText().toString());

        // The bundled animation is copied into the app's files folder under this name. Theme 1's
        // saved row points at the copy by its absolute path.
        File copy = new File(app().getFilesDir(), "theme_1554198087_682.gif");
        assertTrue(copy.isFile());
        Cursor saved = new DatabaseAdapter(app()).open().getThemes(1);
        assertTrue(saved.moveToFirst());
        assertEquals(copy.getAbsolutePath(), saved.getString(saved.getColumnIndex("localImageURL")));
        // Theme 1 becomes the selected theme, and its row shows the colour pin.
        assertEquals("1", prefs().getString("selectedThemeId", ""));
        assertEquals(R.drawable.ic_pin_color, pin(theme(gallery, "Fire Animation")));

        // A second launch must not show any new dialog, so the instructions appear only on the
        // first start.
        int dialogsBefore = ShadowDialog.getShownDialogs().size();
        Start.launchFromManifest();
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void gridListsActiveThemesInTwoColumnsWithDownloadIconsAndBlocksThoseNotDownloaded() throws Exception {
        Activity_Config gallery = Host.gallery();
        // Filling the grid must leave no database cursor open.
        assertEquals(Collections.emptyList(), Host.cursorsLeftOpen());
        // The grid lays the themes out in two columns.
        assertEquals(2, ((GridLayoutManager) Host.list(gallery, R.id.themesList).getLayoutManager()).getSpanCount());
        View blue = theme(gallery, "Blue Waves");
        // A theme not yet downloaded shows the download icon, and the downloaded bundled theme
        // hides it.
        assertEquals(View.VISIBLE, blue.findViewById(THEME_CLICK_TYPE_DOWNLOAD).getVisibility());
        assertEquals(View.GONE, theme(gallery, "Fire Animation").findViewById(THEME_CLICK_TYPE_DOWNLOAD).getVisibility());
        assertNull("themeStatus 0 is not listed", theme(gallery, "Retired Theme"));

        // For a theme not yet downloaded, tapping the title shows a please-download toast and
        // tapping the image starts nothing. The selection stays on theme 1.
        blue.findViewById(THEME_CLICK_TYPE_TITLE).performClick();
        assertEquals(app().getString(R.string.please_download_theme_first), ShadowToast.getTextOfLatestToast());
        blue.findViewById(THEME_CLICK_TYPE_IMAGE).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("1", prefs().getString("selectedThemeId", ""));
    }

    @Test
    public void pullToRefreshSavesAndListsTheServersThemes() throws Exception {
        // The gallery first opens offline, so Blue Waves is absent. Back online, a refresh must
        // list Purple Glow and Blue Waves and save a row with id 3.
        Host.online(false);
        Activity_Config gallery = Host.gallery();
        assertNull(theme(gallery, "Blue Waves"));
        Host.online(true);
        pullToRefresh(gallery);
        waitFor(() -> theme(gallery, "Purple Glow") != null);
        assertNotNull(theme(gallery, "Blue Waves"));
        assertTrue(new DatabaseAdapter(app()).open().getThemes(3).moveToFirst());
    }

    @Test
    public void pullToRefreshShowsTheMessageOfEachFailure() throws Exception {
        Host.online(false);
        Activity_Config gallery = Host.gallery();
        // Offline, a refresh shows the no-connection toast.
        pullToRefresh(gallery);
        assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());

        Host.online(true);
        // A JSON reply with status 07 and a message must put that message in a toast.
        HttpServer failing = Host.replyServer("{\"status\":\"07\",\"message\":\"Down for maintenance\"}");
        Host.proxyTo(failing);
        pullToRefresh(gallery);
        waitFor(() -> "Down for maintenance".equals(ShadowToast.getTextOfLatestToast()));
        failing.stop(0);

        // A reply that is not JSON must be shown as its raw text. Neither failed refresh may add
        // Blue Waves to the grid.
        HttpServer notJson = Host.replyServer("<html>Gateway</html>");
        Host.proxyTo(notJson);
        pullToRefresh(gallery);
        waitFor(() -> "<html>Gateway</html>".equals(ShadowToast.getTextOfLatestToast()));
        notJson.stop(0);
        assertNull(theme(gallery, "Blue Waves"));
    }

    @Test
    public void tappingATitleSelectsThatThemeAndMovesThePin() throws Exception {
        // Two downloaded themes are saved directly, with theme 1 selected and storage already
        // granted, so the gallery opens straight to the grid.
        Host.saveTheme("1", "Fire Animation", "theme_3.gif#1.59", true);
        Host.saveTheme("2", "Blue Waves", "theme_2.gif#1.59", true);
        prefs().edit().putString("selectedThemeId", "1").commit();
        Host.grantStorage();
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        // Tapping a title stores that theme's id and moves the colour pin to its row, turning Fire
        // Animation's pin grey.
        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_TITLE).performClick();
        assertEquals("2", prefs().getString("selectedThemeId", ""));
        assertEquals(R.drawable.ic_pin_color, pin(theme(gallery, "Blue Waves")));
        assertEquals(R.drawable.ic_pin_grey, pin(theme(gallery, "Fire Animation")));
    }

    @Test
    public void tappingAnImagePreviewsTheThemeUntilDoubleTapOrBack() throws Exception {
        Host.saveTheme("2", "Blue Waves", "theme_2.gif#1.59", true);
        Host.grantStorage();
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_IMAGE).performClick();
        // peek, unlike get, leaves the intent queued. The preview intent must carry samplingMode
        // set to true.
        Intent preview = shadowOf(app()).peekNextStartedActivity();
        assertTrue(preview.getBooleanExtra("samplingMode", false));
        Activity_Charging charging = Host.started(Activity_Charging.class);
        ImageView image = charging.findViewById(R.id.mainLockView);
        waitFor(() -> image.getDrawable() != null);
        assertEquals("Placeholder art", ((TextView) charging.findViewById(R.id.copyrightText)).getText().toString());
        // Double tap ends the preview; a second preview opened the same way must end on back.
        Host.doubleTap(charging.findViewById(R.id.mainLockView));
        assertTrue(charging.isFinishing());

        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_IMAGE).performClick();
        Activity_Charging again = Host.started(Activity_Charging.class);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void theDownloadIconAsksWithTheSizeThenDownloadsAndRecordsTheTheme() throws Exception {
        Activity_Config gallery = Host.gallery();
        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_DOWNLOAD).performClick();
        // The download icon first asks for confirmation with the size in the message. After No and
        // 300 ms of looper time, the icon is still visible.
        assertEquals("The animation measures 1.0 MB. Continue to download?", message(alert()));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Start.runLooper(300);
        assertEquals(View.VISIBLE, theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_DOWNLOAD).getVisibility());

        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_DOWNLOAD).performClick();
        // Yes must download into the app's files folder, record that path in theme 2's row and
        // hide the icon. The file's bytes must match stubs/server/uploads/theme_2.gif.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.runLooper(0);
        waitFor(() -> theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_DOWNLOAD).getVisibility() == View.GONE);
        Cursor saved = new DatabaseAdapter(app()).open().getThemes(2);
        assertTrue(saved.moveToFirst());
        File downloaded = new File(saved.getString(saved.getColumnIndex("localImageURL")));
        assertEquals(app().getFilesDir(), downloaded.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/uploads/theme_2.gif").toPath()), Files.readAllBytes(downloaded.toPath()));
        // Once downloaded, tapping the image opens a preview whose image loads.
        theme(gallery, "Blue Waves").findViewById(THEME_CLICK_TYPE_IMAGE).performClick();
        ImageView preview = Host.started(Activity_Charging.class).findViewById(R.id.mainLockView);
        waitFor(() -> preview.getDrawable() != null);

        // Offline, confirming a download shows the no-connection toast.
        Host.online(false);
        theme(gallery, "Purple Glow").findViewById(THEME_CLICK_TYPE_DOWNLOAD).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.runLooper(0);
        assertEquals(app().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOnChargeSwitchStartsAndStopsTheServiceAndADayLaterTurnsBackOn() throws Exception {
        Host.online(false);
        Activity_Config gallery = Host.gallery();
        // Opening the gallery starts the life service, and the switch starts out on.
        assertEquals(Service_General_Life.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        SwitchCompat onCharge = gallery.findViewById(R.id.onChargeState);
        assertTrue(onCharge.isChecked());

        // Turning the switch off stops the service, stores false and records when it was disabled,
        // checked to within 60000 ms.
        onCharge.performClick();
        assertEquals(Service_General_Life.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs().getBoolean("onChargeEanbled", true));
        long disabledAt = prefs().getLong("onChargeDisableTime", 0);
        assertTrue(System.currentTimeMillis() - disabledAt < 60000);

        // Turning it on again starts the service and stores true.
        onCharge.performClick();
        assertEquals(Service_General_Life.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("onChargeEanbled", false));

        // Disabled one hour ago, the switch opens off. Disabled 25 hours ago, which is 90,000,000
        // ms, the next launch turns it back on and stores true.
        prefs().edit().putBoolean("onChargeEanbled", false).putLong("onChargeDisableTime", System.currentTimeMillis() - 60 * 60 * 1000).commit();
        assertFalse(((SwitchCompat) Start.launchFromManifest().findViewById(R.id.onChargeState)).isChecked());
        prefs().edit().putLong("onChargeDisableTime", System.currentTimeMillis() - 25 * 60 * 60 * 1000).commit();
        assertTrue(((SwitchCompat) Start.launchFromManifest().findViewById(R.id.onChargeState)).isChecked());
        assertTrue(prefs().getBoolean("onChargeEanbled", false));
    }

    @Test
    public void theSizeSetsTheDialogsWordingAndANameOutsideTheFilesFolderIsNotDownloaded() throws Exception {
        Host.saveTheme("1", "Fire Animation", "theme_3.gif#1.59", true);
        // Large's saved record changes the wording to "MBs in size" and shows 3.0.
        Host.saveTheme("5", "Large", "theme_2.gif#2500", false);
        Host.saveTheme("6", "Escaping", "../escape.gif#1", false);
        Host.grantStorage();
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        theme(gallery, "Large").findViewById(THEME_CLICK_TYPE_DOWNLOAD).performClick();
        assertEquals("The animation is 3.0 MBs in size. Continue to download?", message(alert()));
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // This server answers any request with a GIF header, so a download of the escaping name
        // would receive content to write.
        HttpServer anyFile = Host.replyServer("GIF89a");
        Host.proxyTo(anyFile);
        theme(gallery, "Escaping").findViewById(THEME_CLICK_TYPE_DOWNLOAD).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.runLooper(1000);
        anyFile.stop(0);
        assertEquals(View.VISIBLE, theme(gallery, "Escaping").findViewById(THEME_CLICK_TYPE_DOWNLOAD).getVisibility());
        // The name ../escape.gif would resolve into the files folder's parent. No file may appear
        // there, and the download icon must stay visible.
        assertFalse(new File(app().getFilesDir().getParentFile(), "escape.gif").exists());
    }
}
