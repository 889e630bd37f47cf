package com.mivalio.cordova.tss;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyWebRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test class against its own app server stand-in, started in this process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * withServerAnswering replaces this server, so read the field each time instead of keeping a
     * copy.
     */
    protected static AppServer server;

    /** What serve()'s servers received, a request each: its Content-Type, a newline, its body. */
    protected static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void startServer() throws Exception {
        // One server per test class, started before its first test and stopped after its last.
        server = AppServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The user has granted the permissions that the app asks for; the server's log starts empty. */
    @Before
    public void grantPermissions() {
        // Both logs are cleared so each test sees only its own requests.
        server.received.clear();
        served.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, advancing its clock by 100 ms a round while background tasks finish,
     * until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails the test instead of returning false.
        if (!await(condition)) {
            fail("condition not met in time");
        }
    }

    protected static boolean await(Callable<Boolean> condition) throws Exception {
        // Up to 10 s of wall-clock time. Each round moves the main looper's clock 100 ms, then
        // sleeps 20 ms so background threads can post results. A condition already true still runs
        // one round first.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits for the activity that the app starts next, checks its class and creates it. */
    protected static <T extends Activity> T next(Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** Waits for the activity that the app starts next and checks its class. */
    protected static Intent started(Class<? extends Activity> type) throws Exception {
        final Intent[] started = new Intent[1];
        // The array lets the lambda keep the intent it found; getNextStartedActivity removes what
        // it returns, so each call consumes one started activity.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The message of the last alert the app showed. */
    protected static String message() {
        // String.valueOf turns a null message into "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Logs in through the library's own 101 request and stores the session as LoginActivity does. */
    protected static String login(String user, String password) throws Exception {
        // Data of the reply is the session id; a failed login throws before any session is stored.
        String session = new JSONObject(TallyWebRequest.sendDefaultRequest(app(),
                params("RequestID", "101", "Username", user, "Password", password))).getString("Data");
        TallySession.setSession(app(), session, user);
        return session;
    }

    /** A map of the fields given in key, value pairs, as the app's requests and messages carry them. */
    protected static HashMap<String, String> params(String... fields) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Arguments go in key, value pairs; an odd count throws on the last key, and a repeated
        // key keeps its last value.
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        return params;
    }

    /** The number of rows of a provider table that match the selection (all rows when it is null). */
    protected static int count(Uri uri, String selection) {
        // A null cursor from the provider would throw here.
        Cursor rows = app().getContentResolver().query(uri, null, selection, null, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /** Starts a local HTTP server that answers every request with the given body and keeps them in served. */
    protected static HttpServer serve(String host, int port, byte[] body) throws IOException {
        // Every request gets status 200 and the same body, whatever its path or method. The whole
        // request body is read before replying.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            served.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // An empty body passes 0, which HttpServer takes as chunked encoding; writing nothing
            // still ends the reply.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Another app on the device handles the intent. */
    protected static void installAppFor(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.handler";
        handler.activityInfo.name = "Handler";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Anna has logged in and chosen North Depot. */
    protected static String loginAtNorthDepot() throws Exception {
        String session = login("anna@company.example", "anna123");
        // Stores the chosen site directly, without going through InitialPreferenceActivity.
        AppUtils.setSiteId(app(), "201");
        AppUtils.setSiteName(app(), "North Depot");
        return session;
    }
}
