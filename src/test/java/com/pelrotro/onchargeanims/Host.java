package com.pelrotro.onchargeanims;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelrotro.onchargeanims.storage.DataObjects;
import com.pelrotro.onchargeanims.storage.database.DatabaseAdapter;
import com.pelrotro.onchargeanims.storage.prefs.MySharedPreferences;
import com.pelrotro.onchargeanims.views.Activity_Config;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCloseGuard;

import standin.StandInServer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.pelrotro.onchargeanims.communication.Constants.THEME_CLICK_TYPE_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the host or the user: grants, network state, waiting, taps. */
final class Host {

    /** Each test is a new run of the app: the process-wide local broadcasts start anew. */
    static void newProcess() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static NetworkInfo network;

    static void online(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        if (!connected) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    /** A theme as the gallery stores it, its image given as "file#size in KB", downloaded into the files directory or not. */
    static void saveTheme(String id, String title, String image, boolean downloaded) throws Exception {
        File local = new File(app().getFilesDir(), image.split("#")[0]);
        if (downloaded) {
            Files.copy(new File("stubs/server/uploads", local.getName()).toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String json = "{\"themeId\":\"" + id + "\",\"themeTitle\":\"" + title + "\",\"themeImage\":\"" + image
                + "\",\"themeThumbnail\":\"thumb_2.png\",\"themeStatus\":\"1\",\"themeCopyright\":\"Placeholder art\"}";
        new DatabaseAdapter(app()).open().saveTheme(new DataObjects.DataObject_Theme(id, title, json,
                downloaded ? local.getAbsolutePath() : "", downloaded ? id : "0"));
    }

    static SharedPreferences prefs() {
        return new MySharedPreferences(app()).getSharedPreferences();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Start.runLooper(50);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The gallery as a user who has allowed storage access sees it once the themes are listed. */
    static Activity_Config gallery() throws Exception {
        grantStorage();
        Activity_Config gallery = (Activity_Config) Start.launchFromManifest();
        waitFor(() -> list(gallery, R.id.themesList).getChildCount() > 0 && gallery.findViewById(R.id.progressWrapper).getVisibility() == View.GONE);
        return gallery;
    }

    /** The list with this id, laid out on a tall screen so that every row is there. */
    static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The grid row of the theme with this title; its title, image and download icon have the click types as ids. */
    static View theme(Activity activity, String title) {
        RecyclerView list = list(activity, R.id.themesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(THEME_CLICK_TYPE_TITLE)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    /** Builds the activity that the app last started, as the host would. */
    static <T extends Activity> T started(Class<T> type) {
        return startedScreen(type).get();
    }

    /** The same, with the controller through which the host later ends it. */
    static <T extends Activity> ActivityController<T> startedScreen(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Creates and starts the service that the app last started, as the host would. */
    static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Where the app's screens opened a database cursor that is still open. */
    static List<String> cursorsLeftOpen() {
        List<String> open = new ArrayList<>();
        for (Throwable site : ShadowCloseGuard.getErrors()) {
            StringWriter writer = new StringWriter();
            site.printStackTrace(new PrintWriter(writer));
            String trace = writer.toString();
            if (trace.contains("AbstractCursor") && trace.contains("onchargeanims.views.")) {
                open.add(trace);
            }
        }
        return open;
    }

    /** The body of the last request that a reply server received, line breaks kept. */
    static volatile String lastRequest;

    /** A server on this machine that answers every request with the reply, or, where that is null, with the request itself. */
    static HttpServer replyServer(String reply) throws Exception {
        return server(exchange -> {
            String request = StandInServer.readBody(exchange);
            lastRequest = request;
            String answer = reply != null ? reply
                    : exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + request;
            StandInServer.send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain");
        });
    }

    /** A server on this machine that answers every request through the handler. */
    static HttpServer server(HttpHandler handler) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Points the app's requests for its server at this one. */
    static void proxyTo(HttpServer server) {
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
