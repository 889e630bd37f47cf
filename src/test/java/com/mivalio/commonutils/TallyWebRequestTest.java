/*
 * Exercises TallyWebRequest against the app server that AppTestBase starts for the class. The
 * tests cover the fields a default request adds, file uploads, posting to a given URL, server
 * errors turned into exceptions, and the network check. Most tests read what the server recorded
 * through last(). withServerAnswering frees the service port, answers every request on it with one
 * fixed body and then restarts the usual server. The requests it takes in are kept in served, and
 * fields() parses them part by part. The static server field is shared with AppTestBase and
 * replaced on each swap.
 */
package com.mivalio.commonutils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mivalio.cordova.tss.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class TallyWebRequestTest extends AppTestBase {

    /**
     * The request the server recorded most recently, as a field name to value map.
     */
    static Map<String, String> last() {
        return server.received.get(server.received.size() - 1);
    }

    /** Calls made while another server answers; they may throw what the app's calls throw. */
    public interface Calls {
        /**
         * Unlike Runnable, run may throw checked exceptions, so lambdas can call the request
         * methods directly.
         */
        void run() throws Exception;
    }

    /**
     * Answers every request on the app server's own address with the given body, in place of the
     * stand-in, then starts the stand-in again.
     */
    public static void withServerAnswering(String body, Calls calls) throws Exception {
        // Host and port come from SERVICE_URL, so the replacement listens exactly where the app
        // sends its requests.
        URL url = new URL(TallyWebRequest.SERVICE_URL);
        // The usual server must give up the port first, or binding the replacement to the same
        // address would fail.
        server.stop();
        HttpServer own = serve(url.getHost(), url.getPort(), body.getBytes(StandardCharsets.UTF_8));
        try {
            calls.run();
        } finally {
            // Runs even when the calls fail, so the port is freed and later tests in the class
            // again find a server.
            own.stop(0);
            server = AppServer.start();
        }
    }

    @Test
    public void defaultRequestAddsVersionAndSessionAndReturnsTheReply() throws Exception {
        String session = login("anna@company.example", "anna123");

        JSONObject reply = new JSONObject(TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "163")));

        assertEquals("3.0", reply.getJSONObject("Data").getString("app_version"));
        // The caller passed no SessionID, so sendDefaultRequest took it from the stored session.
        assertEquals(session, last().get("SessionID"));
    }

    @Test
    public void filesGoUpAsFileParts() throws Exception {
        login("anna@company.example", "anna123");
        File photo = new File(app().getFilesDir(), "shelf.txt");
        FileWriter writer = new FileWriter(photo);
        writer.write("shelf 4 is empty");
        writer.close();

        // The second map names file fields with their paths; the server records each file's
        // contents under its field name.
        TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "165", "strVersion", "3.0"),
                params("Photo", photo.getAbsolutePath()));

        assertEquals("shelf 4 is empty", last().get("Photo"));
        assertEquals("3.0", last().get("strVersion"));
    }

    /**
     * The fields of a request that serve() kept, read strictly: a multipart body with one named part
     * between each two boundary lines, ended by the closing delimiter.
     */
    static Map<String, String> fields(String request) {
        // The limit of 2 splits at the first newline only, so the Content-Type is separated and
        // the body keeps its own line breaks.
        String[] typeAndBody = request.split("\n", 2);
        assertTrue(typeAndBody[0], typeAndBody[0].startsWith("multipart/form-data;boundary="));
        // The delimiter is "--" plus everything after the first '='; for
        // "multipart/form-data;boundary=XYZ" it is "--XYZ".
        String delimiter = "--" + typeAndBody[0].substring(typeAndBody[0].indexOf('=') + 1);
        String body = typeAndBody[1];
        assertTrue(body, body.startsWith(delimiter + "\r\n") && body.endsWith("\r\n" + delimiter + "--\r\n"));
        Map<String, String> fields = new HashMap<String, String>();
        // Drops the opening delimiter and CRLF (length + 2) and the closing CRLF, delimiter, "--"
        // and CRLF (length + 6); with "--XYZ" that cuts 7 leading and 11 trailing characters.
        for (String part : body.substring(delimiter.length() + 2, body.length() - delimiter.length() - 6)
                .split(Pattern.quote("\r\n" + delimiter + "\r\n"))) {
            // A part matches only with exactly this header line, an optional filename, a blank
            // line and a value; DOTALL lets the value span lines, and group 3 is the value.
            Matcher field = Pattern.compile("Content-Disposition: form-data; name=\"(\\w+)\"(;filename=\"[^\"]*\")?\r\n\r\n(.*)", Pattern.DOTALL).matcher(part);
            assertTrue(part, field.matches());
            // A repeated field name would keep only its last value.
            fields.put(field.group(1), field.group(3));
        }
        return fields;
    }

    @Test
    public void everyRequestIsOneWellFormedMultipartBodyInUtf8() throws Exception {
        String session = login("anna@company.example", "anna123");
        File photo = new File(app().getFilesDir(), "shelf.txt");
        Files.write(photo.toPath(), "shelf 4".getBytes(StandardCharsets.UTF_8));
        String url = TallyWebRequest.SERVICE_URL + "1_0";

        // The fixed reply with Status 1 lets every call succeed, so served gets one entry per
        // call, in call order, at indexes 0 to 3.
        withServerAnswering("{\"Status\":1,\"Data\":\"ok\"}", () -> {
            // The non-ASCII value checks that the body is encoded as UTF-8.
            TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "165", "strVersion", "Café 3.0"));
            TallyWebRequest.sendDefaultRequest(app(), params(), params("Photo", photo.getAbsolutePath(), "Shelf", photo.getAbsolutePath()));
            TallyWebRequest.sendDefaultRequestWithHost(app(), params("RequestID", "418", "bwcReq", "Zoë"), url);
            TallyWebRequest.sendCustomRequest(null, url, params("RequestID", "112", "Site", "Nörd"));
        });

        // Only the sendDefaultRequest calls carry a SessionID; the host and custom requests send
        // just the given fields.
        assertEquals(params("SessionID", session, "RequestID", "165", "strVersion", "Café 3.0"), fields(served.get(0)));
        assertEquals(params("SessionID", session, "Photo", "shelf 4", "Shelf", "shelf 4"), fields(served.get(1)));
        assertEquals(params("RequestID", "418", "bwcReq", "Zoë"), fields(served.get(2)));
        assertEquals(params("RequestID", "112", "Site", "Nörd"), fields(served.get(3)));
    }

    @Test
    public void hostAndCustomRequestsPostToTheUrlGiven() throws Exception {
        String session = login("anna@company.example", "anna123");
        String url = TallyWebRequest.SERVICE_URL + "1_0";

        // With an explicit host, the caller passes the SessionID itself.
        String reply = TallyWebRequest.sendDefaultRequestWithHost(app(), params("RequestID", "418", "SessionID", session), url);
        assertTrue(new JSONObject(reply).getJSONObject("Data").has("orders"));

        reply = TallyWebRequest.sendCustomRequest(null, url, params("RequestID", "112", "SessionID", session));
        assertEquals(2, new JSONObject(reply).getJSONArray("Data").length());
        try {
            // The server's error text for an unknown request id becomes the exception's message.
            TallyWebRequest.sendDefaultRequestWithHost(app(), params("RequestID", "999", "SessionID", session), url);
            fail();
        } catch (TallyResponseException e) {
            assertEquals("Unknown request 999", e.getMessage());
        }
    }

    @Test
    public void serverErrorsBecomeExceptionsAndAnEndedSessionIsCleared() throws Exception {
        try {
            login("anna@company.example", "wrong");
            fail();
        } catch (TallyResponseException e) {
            assertEquals("Invalid username or password", e.getMessage());
        }

        // A session id the server does not know leads to an invalid-session reply.
        TallySession.setSession(app(), "ended-session", "anna@company.example");
        try {
            TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "112"));
            fail();
        } catch (TallyInvalidSessionException e) {
            assertEquals("Your session has expired, please login again", e.getMessage());
        }
        // The invalid-session reply also clears the stored session.
        assertNull(TallySession.getSessionId(app()));

        // A body that is not JSON makes the request fail with a TallyResponseException.
        withServerAnswering("<html>Service Unavailable</html>", () -> {
            try {
                TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "163"));
                fail();
            } catch (Exception e) {
                // The broad catch is followed by a type check, so the assertion also reports any
                // other exception that is thrown.
                assertTrue(e instanceof TallyResponseException);
                assertEquals("Invalid response from Server", e.getMessage());
            }
        });
    }

    @Test
    public void noNetworkStopsEveryRequestBeforeSending() throws Exception {
        // With no active network, isNetworkConnected returns false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "163"));
            fail();
        } catch (ConnectException e) {
            assertEquals("No Internet Connection available !", e.getMessage());
        }
        try {
            // The custom request also checks the network when it is given a context.
            TallyWebRequest.sendCustomRequest(app(), TallyWebRequest.SERVICE_URL + "1_0", params("RequestID", "163"));
            fail();
        } catch (ConnectException expected) {
        }
        // Neither request reached the server.
        assertTrue(server.received.isEmpty());
    }
}
