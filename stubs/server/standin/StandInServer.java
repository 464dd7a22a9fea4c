/*
 * Stand-in for the app's server (the "server.example" API), which no machine here can reach: a
 * small working replacement on this machine with only the endpoints the app calls. Its themes are
 * listed in stubs/server/themes.json and their files lie in stubs/server/uploads/. start() points
 * the JVM's standard proxy settings at it, so the app's requests keep their URLs. See the README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StandInServer {

    private static final File DATA_DIR = new File("stubs/server");
    private static final File UPLOADS_DIR = new File(DATA_DIR, "uploads");
    private static HttpServer server;
    /** The feedback messages received, each the JSON object that was sent. */
    public static final List<JSONObject> FEEDBACK = new ArrayList<>();

    /** Starts the server once on a free loopback port and sends plain HTTP requests to it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/query/general", json(StandInServer::queryGeneral));
            server.createContext("/api/feedback/send", json(StandInServer::feedbackSend));
            server.createContext("/api/res/uploads/general/", StandInServer::upload);
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private interface JsonEndpoint {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /** Reads the request body as JSON and sends the endpoint's answer; a body that is not JSON gets status "01". */
    private static HttpHandler json(JsonEndpoint endpoint) {
        return exchange -> {
            String reply;
            try {
                reply = endpoint.answer(new JSONObject(readBody(exchange))).toString();
            } catch (Exception e) {
                reply = "{\"status\":\"01\",\"message\":\"The request is not valid JSON\"}";
            }
            send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json");
        };
    }

    private static JSONObject queryGeneral(JSONObject request) throws Exception {
        if (!request.has("appSignature")) {
            return new JSONObject().put("status", "02").put("message", "The app signature is missing");
        }
        JSONObject reply = new JSONObject().put("status", "00");
        JSONArray queryType = request.optJSONArray("queryType");
        if (queryType != null && queryType.toString().contains("\"themes\"")) {
            reply.put("themes", themes());
        }
        return reply;
    }

    private static JSONArray themes() throws Exception {
        JSONArray stored = new JSONArray(new String(Files.readAllBytes(new File(DATA_DIR, "themes.json").toPath()), StandardCharsets.UTF_8));
        JSONArray themes = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject entry = stored.getJSONObject(i);
            double sizeKb = new File(UPLOADS_DIR, entry.getString("file")).length() / 1024.0;
            themes.put(new JSONObject()
                    .put("themeId", entry.getString("themeId"))
                    .put("themeTitle", entry.getString("themeTitle"))
                    .put("themeImage", entry.getString("file") + "#" + String.format(Locale.US, "%.2f", sizeKb))
                    .put("themeThumbnail", entry.getString("thumbnail"))
                    .put("themeStatus", entry.getString("themeStatus"))
                    .put("themeCopyright", entry.getString("themeCopyright")));
        }
        return themes;
    }

    private static JSONObject feedbackSend(JSONObject request) throws Exception {
        String missing = !request.has("from") ? "from" : !request.has("message") ? "message" : null;
        if (missing != null) {
            return new JSONObject().put("status", "03").put("message", "The field '" + missing + "' is missing");
        }
        synchronized (FEEDBACK) {
            FEEDBACK.add(request);
        }
        return new JSONObject().put("status", "00").put("message", "Thank you for your feedback, " + request.getString("from"));
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/res/uploads/general/".length());
        File file = new File(UPLOADS_DIR, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8), "text/plain");
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()), name.endsWith(".png") ? "image/png" : "image/gif");
        }
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream input = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) > 0) {
            body.write(buffer, 0, read);
        }
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
