// Stand-in for the app server (TallyWebRequest.SERVICE_URL), which can't be had here: a small
// working replacement on the JDK's HTTP server. It listens where the system property
// tss.service.url points, and reads its users, sites, menu and content from data.json and
// content/ beside it.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {

    public static final String DEFAULT_URL = "http://127.0.0.1:18765/app/v";
    private static final String SESSION_ERROR = "30002";

    /** The last code the SMS stand-in "sent", for a caller in the same process. */
    public static volatile String lastSms;

    /** Every request received, in order: its form fields with the session id it came with. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final JSONObject mData;
    private final File mContentDir;
    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    // session id -> user name; a removed id is an ended session
    private final Map<String, String> mSessions = Collections.synchronizedMap(new HashMap<String, String>());
    // session id -> chosen site id
    public final Map<String, String> sites = Collections.synchronizedMap(new HashMap<String, String>());
    // OtpKey -> {user name, code}
    private final Map<String, String[]> mOtps = Collections.synchronizedMap(new HashMap<String, String[]>());
    // user name -> push token
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());

    public static AppServer start() throws IOException, JSONException {
        File dir = new File(System.getProperty("tss.server.dir", "stubs/server"));
        AppServer server = new AppServer(URI.create(System.getProperty("tss.service.url", DEFAULT_URL)),
                new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)),
                new File(dir, "content"));
        server.mServer.start();
        return server;
    }

    private AppServer(URI url, JSONObject data, File contentDir) throws IOException {
        mData = data;
        mContentDir = contentDir;
        mServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        mServer.createContext(url.getPath().substring(0, url.getPath().lastIndexOf('/') + 1), this::handle);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> fields = parseForm(exchange.getRequestBody().readAllBytes());
            String query = exchange.getRequestURI().getRawQuery();
            if (!fields.containsKey("SessionID") && query != null && query.startsWith("SessionID=")) {
                fields.put("SessionID", URLDecoder.decode(query.substring(10), "UTF-8"));
            }
            received.add(fields);
            System.out.println("[server] " + exchange.getRequestURI().getPath() + " " + fields.get("RequestID"));
            reply = answer(fields);
        } catch (JSONException e) {
            reply = error(e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Reads the multipart body leniently: the delimiter is the first line, empty parts and parts
     * without a name are skipped, and a value runs up to the line before the next delimiter.
     */
    static Map<String, String> parseForm(byte[] bytes) {
        Map<String, String> fields = new HashMap<String, String>();
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = body.indexOf("\r\n");
        if (end <= 0) {
            return fields;
        }
        for (String part : body.split(java.util.regex.Pattern.quote(body.substring(0, end)))) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0 || nameAt > valueAt) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(valueAt + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private JSONObject answer(Map<String, String> f) throws JSONException {
        String id = String.valueOf(f.get("RequestID"));
        if (id.equals("101")) {
            return login(f);
        }
        if (id.equals("158")) {
            JSONObject user = user(f.get("Username"));
            if (user == null) {
                return error("Unknown user");
            }
            String key = UUID.randomUUID().toString();
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mOtps.put(key, new String[]{user.getString("username"), code});
            String mobile = user.getString("mobile");
            System.out.println("[sms] to " + mobile + ": your login code is " + code);
            lastSms = code;
            return ok(new JSONObject().put("OtpKey", key)
                    .put("Mobile", "******" + mobile.substring(mobile.length() - 4)));
        }
        String session = f.get("SessionID");
        String name = session == null ? null : mSessions.get(session);
        if (name == null) {
            return new JSONObject().put("Status", 0).put("ErrorID", SESSION_ERROR)
                    .put("Data", "Your session has expired, please login again");
        }
        JSONObject user = user(name);
        switch (id) {
            case "115":
                JSONObject details = new JSONObject();
                for (String key : new String[]{"CountryID", "RoleType", "UserType", "UserID", "VendorFlag", "DashboardURL"}) {
                    details.putOpt(key, user.opt(key));
                }
                return ok(details);
            case "112":
                return ok(user.getJSONArray("sites"));
            case "113":
                JSONArray userSites = user.getJSONArray("sites");
                for (int i = 0; i < userSites.length(); i++) {
                    if (userSites.getJSONObject(i).getString("ID").equals(f.get("SiteID"))) {
                        sites.put(session, f.get("SiteID"));
                        return ok("Site selected");
                    }
                }
                return error("Unknown site");
            case "162":
                return ok(mData.getJSONObject("menu"));
            case "163":
                return ok(new JSONObject().put("menu_version", mData.getString("menu_version"))
                        .put("app_version", mData.getString("content_version")));
            case "801":
                return ok(zipContent());
            case "165":
                return ok("Version noted");
            case "418":
                return ok(user.getJSONObject("rights"));
            case "130":
            case "131":
                tokens.put(name, f.get("ClientToken"));
                return ok("Registered");
            case "114":
                mSessions.remove(session);
                return ok("Logged out");
            default:
                return error("Unknown request " + id);
        }
    }

    private JSONObject login(Map<String, String> f) throws JSONException {
        JSONObject user = user(f.get("Username"));
        if (f.containsKey("OtpID")) {
            String[] otp = mOtps.get(f.get("OtpID"));
            if (user == null || otp == null || !otp[0].equals(user.getString("username")) || !otp[1].equals(f.get("Otp"))) {
                return error("Invalid OTP");
            }
            mOtps.remove(f.get("OtpID"));
        } else if (user == null || !user.getString("password").equals(f.get("Password"))) {
            return error("Invalid username or password");
        }
        String session = UUID.randomUUID().toString();
        mSessions.put(session, user.getString("username"));
        return ok(session);
    }

    private JSONObject user(String name) throws JSONException {
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equalsIgnoreCase(String.valueOf(name))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Zips the files of content/ at request time, with "/" between folder names. */
    private String zipContent() throws JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, mContentDir, "");
        } catch (IOException e) {
            throw new JSONException("Content not available: " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("Status", 1).put("Data", data);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("Status", 0).put("Data", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
