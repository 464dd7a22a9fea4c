package com.pelrotro.onchargeanims;

import com.pelrotro.onchargeanims.communication.ServerUtilities;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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
        echo = Host.replyServer(null);
        api = "http://127.0.0.1:" + echo.getAddress().getPort() + "/api/";
    }

    @After
    public void stop() {
        echo.stop(0);
    }

    @Test
    public void postOnlineSendsTheParametersAsAFormAndReturnsTheReply() throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("from", "ada@example.com");
        params.put("message", "hello");
        assertEquals("POST /api/feedback/send from=ada@example.com&message=hello", ServerUtilities.postOnline(api + "feedback/send", params));
    }

    @Test
    public void fetchOnlineReturnsTheReply() throws Exception {
        assertEquals("GET /api/query/general ", ServerUtilities.fetchOnline(api + "query/general"));
    }

    @Test
    public void postMultiPartOnlineSendsEachParameterAsAPart() {
        String reply = ServerUtilities.postMultiPartOnline(api + "upload", Collections.singletonMap("note", "hello"), null);
        assertTrue(reply, reply.startsWith("POST /api/upload --*****"));
        assertTrue(reply, reply.contains("Content-Disposition: form-data; name=\"note\"") && reply.contains("hello"));
    }

    @Test
    public void aFailedStatusGivesAnEmptyReplyAndAnInvalidUrlThrows() throws Exception {
        StandInServer.start();
        String missing = "http://127.0.0.1:" + System.getProperty("http.proxyPort") + "/api/res/uploads/general/missing.gif";
        assertEquals("", ServerUtilities.fetchOnline(missing));
        assertEquals("", ServerUtilities.postOnline(missing, Collections.singletonMap("a", "b")));
        try {
            ServerUtilities.postOnline("not a url", Collections.singletonMap("a", "b"));
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("invalid url"));
        }
    }
}
