/*
 * Tests ServerUtilities' GET, form POST and multipart POST against an HTTP server on the loopback
 * address that answers with the request's method, path and body. Each assertion therefore reads
 * what the client actually sent. A fresh server is made before each test and stopped after it. A
 * second server that fails every other request checks the retry and the error for a malformed URL.
 */
package com.pelrotro.onchargeanims;

import com.pelrotro.onchargeanims.communication.ServerUtilities;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {

    private HttpServer echo;
    private String api;

    @Before
    public void echoServerOnThisMachine() throws Exception {
        // With a null reply, each answer is "METHOD path body"; a GET with no body gives "GET
        // /api/query/general ", with a trailing space.
        echo = Host.replyServer(null);
        // The server was bound to port 0, so the URL takes whatever free port it got.
        api = "http://127.0.0.1:" + echo.getAddress().getPort() + "/api/";
    }

    @After
    public void stop() {
        echo.stop(0);
    }

    @Test
    public void postOnlineSendsTheParametersAsAFormAndReturnsTheReply() throws Exception {
        // LinkedHashMap keeps insertion order, so "from" comes before "message" in the encoded
        // body and the whole string can be compared exactly.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("from", "ada@example.com");
        params.put("message", "fish & chips = 5 €, 100%");
        // Worked encoding: '@' gives %40, a space gives '+', '&' gives %26, '=' gives %3D, '€'
        // gives its UTF-8 bytes %E2%82%AC, ',' gives %2C and '%' gives %25.
        assertEquals("POST /api/feedback/send from=ada%40example.com&message=fish+%26+chips+%3D+5+%E2%82%AC%2C+100%25",
                ServerUtilities.postOnline(api + "feedback/send", params));
    }

    @Test
    public void fetchOnlineReturnsTheReply() throws Exception {
        assertEquals("GET /api/query/general ", ServerUtilities.fetchOnline(api + "query/general"));
    }

    @Test
    public void postMultiPartOnlineSendsTheImageAndEachParameterAsAPart() {
        // The image path is relative, so the test must run from the directory that holds
        // stubs/server/uploads.
        String reply = ServerUtilities.postMultiPartOnline(api + "upload", Collections.singletonMap("note", "café ✓"), "stubs/server/uploads/thumb_2.png");
        assertTrue(reply, reply.startsWith("POST /api/upload --*****"));
        List<String> lines = Arrays.asList(Host.lastRequest.split("\r\n"));
        assertTrue(lines.toString(), lines.get(1).startsWith("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"eventImage_"));
        assertTrue(lines.get(2), lines.get(2).startsWith("Content-Type : multipart/form-data; boundary=*****"));
        assertEquals("Content-Transfer-Encoding: binary", lines.get(3));
        int note = lines.indexOf("Content-Disposition: form-data; name=\"note\"");
        // A part's value sits two lines below its Content-Disposition header, after the blank
        // separator line, and its non-ASCII characters must come through unchanged.
        assertEquals("café ✓", lines.get(note + 2));
    }

    @Test
    public void aFailedStatusIsRetriedAndAnInvalidUrlThrows() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer busyOnce = Host.server(exchange -> {
            StandInServer.readBody(exchange);
            // The 1st and 3rd requests get 503 "busy" and the 2nd and 4th get 200 "done", so each
            // call sees one failure and then a success.
            boolean busy = requests.incrementAndGet() % 2 == 1;
            StandInServer.send(exchange, busy ? 503 : 200, (busy ? "busy" : "done").getBytes(StandardCharsets.UTF_8), "text/plain");
        });
        String url = "http://127.0.0.1:" + busyOnce.getAddress().getPort() + "/api/query/general";
        assertEquals("done", ServerUtilities.fetchOnline(url));
        assertEquals("done", ServerUtilities.postOnline(url, Collections.singletonMap("a", "b")));
        // Two calls, each with one failed request and one retry, make 4. A missing retry would
        // return "busy" or throw, and an extra retry would raise the count.
        assertEquals(4, requests.get());
        busyOnce.stop(0);
        try {
            ServerUtilities.postOnline("not a url", Collections.singletonMap("a", "b"));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("invalid url"));
        }
    }
}
