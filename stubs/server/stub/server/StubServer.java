// Stand-in for the real storage server (tests and local runs only): an in-memory replacement of its REST API.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the storage REST server the app calls (API v4 under /api/v4, the media server under
 * /mediaserver, OAuth under /oauth), as the client code uses it. Everything lives in memory: users,
 * login tokens, the node tree, file bytes, key pairs, file keys (opaque strings; no cryptography),
 * download tokens and shares. Every non-2xx answer is JSON {code, message, debugInfo, errorCode}.
 * Listening address: 127.0.0.1 only.
 * <p>
 * Starting data: the file named by the system property {@code stub.server.data}, by default
 * {@code stubs/server/data.json} relative to the working directory (Maven runs tests in the project
 * folder). Run alone (port 8080, or the one given as first argument or by {@code -Dstub.server.port}):
 * {@code mvn -q test-compile exec:java@stub-server -Dstub.server.port=8080} (the execution is in pom.xml;
 * {@code -Dexec.args} would also replace the arguments of the build's aapt step).
 * <p>
 * Test-facing API (all methods are synchronized with request handling):
 * <ul>
 * <li>{@link #start(int)} (0 = ephemeral port), {@link #getUrl()}, {@link #stop()}</li>
 * <li>{@link #getUser(String)}, {@link #setPreconditions(String, boolean, boolean, boolean)},
 * {@link #createToken(String)} (a login without HTTP), {@link #dropTokens()} (every token becomes
 * invalid, as after a restart), {@link #createOAuthCode(String)}, {@link #setConfig(String, String)}</li>
 * <li>{@link #getNode(long)}, {@link #findNode(String)}, {@link #getChildren(long)},
 * {@link #getFileBytes(long)}, {@link #getDownloadShares()}</li>
 * <li>changes as another client would make them, raising branch versions: {@link #addFolder(long, String)},
 * {@link #addFile(long, String, byte[])}, {@link #renameNode(long, String)}, {@link #deleteNode(long)}</li>
 * </ul>
 */
public class StubServer {

    private static final String JSON = "application/json;charset=UTF-8";
    private static final String AUTH_HEADER = "X-Sds-Auth-Token";
    private static final String[] PERMISSIONS = {"create", "read", "change", "delete", "manage",
            "manageDownloadShare", "manageUploadShare", "readRecycleBin", "restoreRecycleBin", "deleteRecycleBin"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Gson mGson = new Gson();
    private final List<Route> mRoutes = new ArrayList<>();
    private final List<StubUser> mUsers = new ArrayList<>();
    private final Map<Long, StubNode> mNodes = new LinkedHashMap<>();
    private final StubNode mRoot = new StubNode(0, "root", "");
    private final Map<String, StubUser> mTokens = new HashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, Long> mDownloadTokens = new HashMap<>();
    private final Map<String, String> mConfig = new LinkedHashMap<>();
    private final List<JsonObject> mShares = new ArrayList<>();
    private final Map<String, StubUser> mOAuthCodes = new HashMap<>();
    private final Map<String, StubUser> mRefreshTokens = new HashMap<>();
    private String mClientId;
    private String mClientSecret;
    private long mNextNodeId = 1;
    private long mNextUserId = 1;
    private long mVersion;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    // ---------------------------------------------------------------- lifecycle and test-facing API

    /** Loads the starting data and listens on 127.0.0.1:port (0 picks a free port). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        File data = new File(System.getProperty("stub.server.data", "stubs/server/data.json"));
        try (Reader r = new InputStreamReader(Files.newInputStream(data.toPath()), StandardCharsets.UTF_8)) {
            s.load(new JsonParser().parse(r).getAsJsonObject());
        }
        s.routes();
        s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.mServer.setExecutor(s.mExecutor);
        s.mServer.createContext("/", s::handle);
        s.mServer.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stub.server.port", "8080")));
        System.out.println("Stand-in storage server on " + s.getUrl() + " (data: "
                + System.getProperty("stub.server.data", "stubs/server/data.json") + ")");
        Thread.currentThread().join();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized StubUser getUser(String login) {
        for (StubUser u : mUsers) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    public synchronized void setPreconditions(String login, boolean eula, boolean userName, boolean password) {
        StubUser u = getUser(login);
        u.needsToAcceptEULA = eula;
        u.needsToChangeUserName = userName;
        u.needsToChangePassword = password;
    }

    public synchronized String createToken(String login) {
        String t = newToken();
        mTokens.put(t, getUser(login));
        return t;
    }

    public synchronized void dropTokens() {
        mTokens.clear();
    }

    public synchronized String createOAuthCode(String login) {
        String c = newToken();
        mOAuthCodes.put(c, getUser(login));
        return c;
    }

    public synchronized void setConfig(String key, String value) {
        mConfig.put(key, value);
    }

    public synchronized StubNode getNode(long id) {
        return mNodes.get(id);
    }

    /** The node with that name and the lowest id, or null. */
    public synchronized StubNode findNode(String name) {
        for (StubNode n : mNodes.values()) {
            if (n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    /** Children of a node, parentId 0 for the top level. */
    public synchronized List<StubNode> getChildren(long parentId) {
        return new ArrayList<>(parentId == 0 ? mRoot.children : mNodes.get(parentId).children);
    }

    public synchronized byte[] getFileBytes(long id) {
        return mNodes.get(id).content;
    }

    public synchronized List<JsonObject> getDownloadShares() {
        return new ArrayList<>(mShares);
    }

    public synchronized StubNode addFolder(long parentId, String name) {
        return add(mNodes.get(parentId), "folder", name, mUsers.get(0));
    }

    public synchronized StubNode addFile(long parentId, String name, byte[] bytes) {
        StubNode n = add(mNodes.get(parentId), "file", name, mUsers.get(0));
        n.classification = 1;
        setContent(n, bytes);
        return n;
    }

    public synchronized void renameNode(long id, String name) {
        StubNode n = mNodes.get(id);
        n.name = name;
        n.updatedAt = now();
        touchTree(n, touch(n));
    }

    public synchronized void deleteNode(long id) {
        remove(mNodes.get(id));
    }

    // ---------------------------------------------------------------- starting data

    private void load(JsonObject d) {
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("config").entrySet()) {
            mConfig.put(e.getKey(), e.getValue().getAsString());
        }
        mClientId = str(d.getAsJsonObject("oauth"), "clientId");
        mClientSecret = str(d.getAsJsonObject("oauth"), "clientSecret");
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            StubUser u = new StubUser(mNextUserId++);
            u.login = str(o, "login");
            u.password = str(o, "password");
            u.firstName = str(o, "firstName");
            u.lastName = str(o, "lastName");
            u.email = str(o, "email");
            u.needsToAcceptEULA = bool(o, "needsToAcceptEULA");
            u.needsToChangeUserName = bool(o, "needsToChangeUserName");
            u.needsToChangePassword = bool(o, "needsToChangePassword");
            u.keyPair = o.has("keyPair") ? o.getAsJsonObject("keyPair") : null;
            mUsers.add(u);
        }
        for (JsonElement e : d.getAsJsonArray("nodes")) {
            loadNode(mRoot, e.getAsJsonObject());
        }
    }

    private void loadNode(StubNode parent, JsonObject o) {
        StubNode n = add(parent, str(o, "type"), str(o, "name"), mUsers.get(0));
        if (o.has("members")) {
            for (JsonElement m : o.getAsJsonArray("members")) {
                n.memberIds.add(getUser(m.getAsString()).id);
            }
        }
        n.encryptedRoom = bool(o, "encrypted");
        if (n.isFile()) {
            n.classification = o.has("classification") ? o.get("classification").getAsInt() : 1;
            setContent(n, o.has("base64") ? Base64.getDecoder().decode(str(o, "base64"))
                    : str(o, "text").getBytes(StandardCharsets.UTF_8));
        }
        if (o.has("children")) {
            for (JsonElement c : o.getAsJsonArray("children")) {
                loadNode(n, c.getAsJsonObject());
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler {
        Resp handle(Req r, Matcher m) throws Exception;
    }

    private static final class Route {
        final String mMethod;
        final Pattern mPattern;
        final Handler mHandler;

        Route(String method, String regex, Handler handler) {
            mMethod = method;
            mPattern = Pattern.compile(regex);
            mHandler = handler;
        }
    }

    private static final class ApiError extends RuntimeException {
        final int mStatus;
        final int mCode;

        ApiError(int status, int code, String message) {
            super(message);
            mStatus = status;
            mCode = code;
        }
    }

    private static final class Req {
        final HttpExchange mExchange;
        final Map<String, String> mQuery = new HashMap<>();
        final byte[] mBody;

        Req(HttpExchange ex) throws IOException {
            mExchange = ex;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String p : q.split("&")) {
                    String[] kv = p.split("=", 2);
                    mQuery.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            mBody = readAll(ex.getRequestBody());
        }

        String header(String name) {
            return mExchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            JsonElement e = mBody.length == 0 ? null : new JsonParser().parse(new String(mBody, StandardCharsets.UTF_8));
            if (e == null || !e.isJsonObject()) {
                throw new ApiError(400, -80000, "A JSON object body is required");
            }
            return e.getAsJsonObject();
        }

        Long id(String name) {
            String v = mQuery.get(name);
            return v == null || v.isEmpty() ? null : Long.valueOf(v);
        }
    }

    private static final class Resp {
        final int mStatus;
        final String mType;
        final byte[] mBody;
        final Map<String, String> mHeaders = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            mStatus = status;
            mType = type;
            mBody = body;
        }
    }

    private static final class Upload {
        StubNode mParent;
        String mName;
        Integer mClassification;
        String mNotes;
        StubUser mUser;
        byte[] mBytes = new byte[0];
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                resp = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), r);
            }
        } catch (ApiError e) {
            resp = error(e.mStatus, e.mCode, e.getMessage());
        } catch (RuntimeException e) {
            resp = error(400, -80000, "Bad request: " + e);
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, -90000, e.toString());
        }
        if (resp.mType != null) {
            ex.getResponseHeaders().set("Content-Type", resp.mType);
        }
        for (Map.Entry<String, String> h : resp.mHeaders.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if ("HEAD".equals(ex.getRequestMethod())) {
            if (resp.mBody != null) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(resp.mBody.length));
            }
            ex.sendResponseHeaders(resp.mStatus, -1);
        } else if (resp.mBody == null || resp.mBody.length == 0) {
            ex.sendResponseHeaders(resp.mStatus, -1);
        } else {
            ex.sendResponseHeaders(resp.mStatus, resp.mBody.length);
            ex.getResponseBody().write(resp.mBody);
        }
        ex.close();
    }

    private Resp dispatch(String method, String path, Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher m = route.mPattern.matcher(path);
            if (m.matches()) {
                pathKnown = true;
                if (route.mMethod.equals(method)) {
                    return route.mHandler.handle(r, m);
                }
            }
        }
        // Neither error sets an Allow header, unlike HTTP, where a 405 answer must list the
        // methods the resource accepts. The 405 is chosen only when some route's pattern matched
        // the path but none had this method.
        throw pathKnown ? new ApiError(405, -1, method + " not allowed on " + path) : new ApiError(404, -1, "No endpoint " + path);
    }

    private static Resp error(int status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", status);
        o.addProperty("message", message);
        o.addProperty("debugInfo", message);
        o.addProperty("errorCode", code);
        return new Resp(status, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Resp json(int status, Object body) {
        return new Resp(status, JSON, mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp noContent() {
        return new Resp(204, null, null);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The file bytes, or the part of them a "bytes=a-b" Range header asks for (206). */
    private static Resp bytes(Req r, byte[] b, String type) {
        String range = r.header("Range");
        Resp resp;
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
            long len = b.length;
            long start = p[0].isEmpty() ? Math.max(0, len - Long.parseLong(p[1])) : Long.parseLong(p[0]);
            long end = p[0].isEmpty() || p[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(p[1]), len - 1);
            if (start >= len || start > end) {
                throw new ApiError(416, -80022, "Range not satisfiable: " + range + " of " + len);
            }
            resp = new Resp(206, type, Arrays.copyOfRange(b, (int) start, (int) end + 1));
            resp.mHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        } else {
            resp = new Resp(200, type, b);
        }
        resp.mHeaders.put("Accept-Ranges", "bytes");
        return resp;
    }

    // ---------------------------------------------------------------- routes

    private void on(String method, String regex, Handler h) {
        mRoutes.add(new Route(method, regex, h));
    }

    private void routes() {
        String api = "/api/v4";
        on("GET", api + "/public/software/version", (r, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("restApiVersion", "4.6.0");
            o.addProperty("sdsServerVersion", "4.6.0-stub");
            o.addProperty("buildDate", "2017-10-20T12:00:00.000Z");
            return json(200, o);
        });
        on("GET", api + "/auth/resources", (r, m) ->
                json(200, new JsonParser().parse("{\"authTypes\":[{\"key\":\"sql\",\"value\":\"sql\"}]}")));
        on("POST", api + "/auth/login", (r, m) -> login(r.json()));
        on("POST", api + "/auth/reset_password", (r, m) -> {
            StubUser u = getUser(str(r.json(), "login") + "");
            if (u == null) {
                throw new ApiError(404, -70501, "User not found");
            }
            u.resetRequests++;
            return noContent();
        });
        on("GET", api + "/user/ping", (r, m) -> {
            auth(r, false);
            return new Resp(200, "text/plain", "test".getBytes(StandardCharsets.UTF_8));
        });
        on("POST", api + "/user/logout", (r, m) -> {
            auth(r, false);
            mTokens.remove(token(r));
            return noContent();
        });
        on("GET", api + "/user/account", (r, m) -> json(200, account(auth(r, false))));
        on("PUT", api + "/user/account", (r, m) -> updateAccount(auth(r, false), r.json()));
        on("PUT", api + "/user/account/password", (r, m) -> {
            StubUser u = auth(r, false);
            JsonObject b = r.json();
            if (!u.password.equals(str(b, "oldPassword"))) {
                throw new ApiError(400, -70100, "Old password is wrong");
            }
            if (str(b, "newPassword") == null || str(b, "newPassword").isEmpty()) {
                throw new ApiError(400, -80000, "New password missing");
            }
            u.password = str(b, "newPassword");
            u.needsToChangePassword = false;
            return noContent();
        });
        on("GET", api + "/user/account/keypair", (r, m) -> {
            StubUser u = auth(r, false);
            if (u.keyPair == null) {
                throw new ApiError(404, -70020, "User has no key pair");
            }
            return json(200, u.keyPair);
        });
        on("POST", api + "/user/account/keypair", (r, m) -> {
            StubUser u = auth(r, false);
            JsonObject b = r.json();
            if (!b.has("privateKeyContainer") || !b.has("publicKeyContainer")) {
                throw new ApiError(400, -70022, "Key pair incomplete");
            }
            if (u.keyPair != null) {
                throw new ApiError(409, -70021, "Key pair already set");
            }
            u.keyPair = b;
            return noContent();
        });
        on("DELETE", api + "/user/account/keypair", (r, m) -> {
            StubUser u = auth(r, false);
            u.keyPair = null;
            for (StubNode n : mNodes.values()) {
                n.fileKeys.remove(u.id);
            }
            return noContent();
        });
        on("GET", api + "/config/settings", (r, m) -> {
            auth(r, false);
            JsonArray items = new JsonArray();
            for (Map.Entry<String, String> e : mConfig.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("key", e.getKey());
                o.addProperty("value", e.getValue());
                items.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("items", items);
            return json(200, o);
        });
        on("GET", api + "/nodes", (r, m) -> list(r, auth(r, true), false));
        on("GET", api + "/nodes/search", (r, m) -> list(r, auth(r, true), true));
        on("DELETE", api + "/nodes", (r, m) -> deleteNodes(auth(r, true), r.json()));
        on("GET", api + "/nodes/(\\d+)", (r, m) -> {
            StubUser u = auth(r, true);
            return json(200, nodeJson(node(Long.parseLong(m.group(1)), u, 404, -40000), u));
        });
        on("POST", api + "/nodes/rooms", (r, m) -> createRoom(auth(r, true), r.json()));
        on("POST", api + "/nodes/folders", (r, m) -> createFolder(auth(r, true), r.json()));
        on("PUT", api + "/nodes/rooms/(\\d+)", (r, m) -> update(r, "room", Long.parseLong(m.group(1)), -40000));
        on("PUT", api + "/nodes/folders/(\\d+)", (r, m) -> update(r, "folder", Long.parseLong(m.group(1)), -40000));
        on("PUT", api + "/nodes/files/(\\d+)", (r, m) -> update(r, "file", Long.parseLong(m.group(1)), -40751));
        on("POST", api + "/nodes/(\\d+)/copy_to", (r, m) -> copyOrMove(auth(r, true), Long.parseLong(m.group(1)), r.json(), true));
        on("POST", api + "/nodes/(\\d+)/move_to", (r, m) -> copyOrMove(auth(r, true), Long.parseLong(m.group(1)), r.json(), false));
        on("POST", api + "/nodes/(\\d+)/favorite", (r, m) -> {
            StubUser u = auth(r, true);
            StubNode n = node(Long.parseLong(m.group(1)), u, 404, -40000);
            u.favorites.add(n.id);
            return json(200, nodeJson(n, u));
        });
        on("DELETE", api + "/nodes/(\\d+)/favorite", (r, m) -> {
            StubUser u = auth(r, true);
            u.favorites.remove(node(Long.parseLong(m.group(1)), u, 404, -40000).id);
            return noContent();
        });
        on("POST", api + "/nodes/files/uploads", (r, m) -> createUpload(auth(r, true), r.json()));
        on("POST", api + "/nodes/files/uploads/([^/]+)", (r, m) -> uploadBytes(r, upload(auth(r, true), m.group(1))));
        on("PUT", api + "/nodes/files/uploads/([^/]+)", (r, m) -> completeUpload(auth(r, true), m.group(1), r.json()));
        on("GET", api + "/nodes/files/(\\d+)/downloads", (r, m) ->
                bytes(r, file(auth(r, true), Long.parseLong(m.group(1)), 404).content, "application/octet-stream"));
        on("POST", api + "/nodes/files/(\\d+)/downloads", (r, m) -> {
            StubNode f = file(auth(r, true), Long.parseLong(m.group(1)), 404);
            String t = newToken();
            mDownloadTokens.put(t, f.id);
            JsonObject o = new JsonObject();
            o.addProperty("token", t);
            return json(200, o);
        });
        on("GET", api + "/downloads/([^/]+)", (r, m) -> tokenDownload(r, m.group(1)));
        on("HEAD", api + "/downloads/([^/]+)", (r, m) -> tokenDownload(r, m.group(1)));
        on("GET", api + "/nodes/files/(\\d+)/user_file_key", (r, m) -> {
            StubUser u = auth(r, true);
            JsonObject key = file(u, Long.parseLong(m.group(1)), 404).fileKeys.get(u.id);
            if (key == null) {
                throw new ApiError(404, -40761, "No file key for this user");
            }
            return json(200, key);
        });
        on("GET", api + "/nodes/missingFileKeys", (r, m) -> missingFileKeys(auth(r, true), r.id("file_id")));
        on("POST", api + "/nodes/files/keys", (r, m) -> setFileKeys(auth(r, true), r.json()));
        on("POST", api + "/shares/downloads", (r, m) -> createShare(auth(r, true), r.json()));
        on("GET", "/mediaserver/image/([^/]+)/(\\d+)x(\\d+)", this::mediaImage);
        on("HEAD", "/mediaserver/image/([^/]+)/(\\d+)x(\\d+)", this::mediaImage);
        on("POST", "/oauth/token", (r, m) -> oauthToken(r));
    }

    // ---------------------------------------------------------------- users and tokens

    private static String token(Req r) {
        String t = r.header(AUTH_HEADER);
        return t != null && t.startsWith("Bearer ") ? t.substring(7) : t;
    }

    /** The caller, or 401; with checkPreconditions a pending EULA / name / password change gives 412. */
    private StubUser auth(Req r, boolean checkPreconditions) {
        String t = token(r);
        StubUser u = t == null ? null : mTokens.get(t);
        if (u == null) {
            throw new ApiError(401, -10006, "Unauthorized");
        }
        if (checkPreconditions && u.needsToAcceptEULA) {
            throw new ApiError(412, -10103, "User must accept EULA");
        } else if (checkPreconditions && u.needsToChangeUserName) {
            throw new ApiError(412, -10106, "User must change user name");
        } else if (checkPreconditions && u.needsToChangePassword) {
            throw new ApiError(412, -10104, "User must change password");
        }
        return u;
    }

    private Resp login(JsonObject b) {
        String authType = str(b, "authType");
        if (authType != null && !authType.equals("sql")) {
            throw new ApiError(400, -10100, "Unknown authentication method " + authType);
        }
        StubUser u = getUser(str(b, "login") + "");
        if (u == null || !u.password.equals(str(b, "password"))) {
            throw new ApiError(401, -10006, "Wrong user name or password");
        }
        String t = newToken();
        mTokens.put(t, u);
        JsonObject o = new JsonObject();
        o.addProperty("token", t);
        return json(200, o);
    }

    private JsonObject account(StubUser u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("login", u.login);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("email", u.email);
        o.addProperty("needsToAcceptEULA", u.needsToAcceptEULA);
        o.addProperty("needsToChangeUserName", u.needsToChangeUserName);
        o.addProperty("needsToChangePassword", u.needsToChangePassword);
        o.addProperty("isEncryptionEnabled", u.keyPair != null);
        return o;
    }

    private Resp updateAccount(StubUser u, JsonObject b) {
        if (bool(b, "acceptEULA")) {
            if (!u.needsToAcceptEULA) {
                throw new ApiError(400, -70104, "EULA already accepted");
            }
            u.needsToAcceptEULA = false;
        }
        String login = str(b, "login");
        if (login != null) {
            StubUser other = getUser(login);
            if (login.trim().isEmpty()) {
                throw new ApiError(400, -80000, "Empty login");
            } else if (other != null && other != u) {
                throw new ApiError(409, -70560, "Login already taken");
            }
            u.login = login;
            u.needsToChangeUserName = false;
        }
        u.firstName = b.has("firstName") ? str(b, "firstName") : u.firstName;
        u.lastName = b.has("lastName") ? str(b, "lastName") : u.lastName;
        u.email = b.has("email") ? str(b, "email") : u.email;
        return json(200, account(u));
    }

    private Resp oauthToken(Req r) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String p : new String(r.mBody, StandardCharsets.UTF_8).split("&")) {
            String[] kv = p.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String basic = r.header("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (mClientId + ":" + mClientSecret).getBytes(StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        StubUser u;
        if (!expected.equals(basic)) {
            // A failed Basic client check answers with error "unauthorized" and no
            // WWW-Authenticate header. OAuth 2.0 instead names this error "invalid_client" and
            // requires WWW-Authenticate on its 401 when the client authenticated through the
            // Authorization header.
            return oauthError(401, "unauthorized", "Bad client credentials");
        } else if ("authorization_code".equals(grant)) {
            u = mOAuthCodes.remove(form.get("code") + "");
            if (u == null) {
                return oauthError(400, "invalid_grant", "Invalid authorization code: " + form.get("code"));
            }
        } else if ("refresh_token".equals(grant)) {
            u = mRefreshTokens.remove(form.get("refresh_token") + "");
            if (u == null) {
                return oauthError(400, "invalid_grant", "Invalid refresh token: " + form.get("refresh_token"));
            }
        } else {
            return oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        String access = newToken();
        String refresh = newToken();
        mTokens.put(access, u);
        mRefreshTokens.put(refresh, u);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "bearer");
        // The eight-hour lifetime is only reported: the access token sits in mTokens with no
        // expiry, so it stays valid until logout, dropTokens or a stop.
        o.addProperty("expires_in", 28800);
        o.addProperty("scope", "all");
        o.addProperty("accessToken", access);
        o.addProperty("refreshToken", refresh);
        // The camelCase copies of the tokens go beside the standard snake_case names. The answer
        // lacks the Cache-Control: no-store header that OAuth 2.0 requires on token responses.
        return json(200, o);
    }

    private Resp oauthError(int status, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        // The description appears under both the standard error_description name and a camelCase
        // copy.
        o.addProperty("errorDescription", description);
        return json(status, o);
    }

    // ---------------------------------------------------------------- node tree

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Raises the node and its ancestors up to the top-level room to a new branch version. */
    private long touch(StubNode n) {
        long v = ++mVersion;
        for (StubNode a = n; a != null && a != mRoot; a = a.parent) {
            a.branchVersion = v;
        }
        return v;
    }

    private static void touchTree(StubNode n, long v) {
        n.branchVersion = v;
        for (StubNode c : n.children) {
            touchTree(c, v);
        }
    }

    private StubNode add(StubNode parent, String type, String name, StubUser by) {
        StubNode n = new StubNode(mNextNodeId++, type, name);
        n.parent = parent;
        parent.children.add(n);
        n.createdBy = n.updatedBy = by.id;
        n.createdAt = n.updatedAt = now();
        if ("room".equals(type)) {
            n.memberIds.add(by.id);
        }
        mNodes.put(n.id, n);
        touch(n);
        return n;
    }

    private void setContent(StubNode n, byte[] b) {
        n.content = b;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x));
            }
            n.hash = sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        n.mediaToken = !n.isEncrypted() && decode(b) != null ? newToken() : null;
    }

    private static BufferedImage decode(byte[] b) {
        try {
            return ImageIO.read(new ByteArrayInputStream(b));
        } catch (Exception e) {
            return null;
        }
    }

    private void remove(StubNode n) {
        n.parent.children.remove(n);
        forget(n);
        touch(n.parent);
    }

    private void forget(StubNode n) {
        mNodes.remove(n.id);
        for (StubUser u : mUsers) {
            u.favorites.remove(n.id);
        }
        for (StubNode c : n.children) {
            forget(c);
        }
    }

    /** A user sees the rooms they are a member of and everything inside them. */
    private boolean visible(StubNode n, StubUser u) {
        for (StubNode a = n; a != null && a != mRoot; a = a.parent) {
            if (a.memberIds.contains(u.id)) {
                return true;
            }
        }
        return false;
    }

    private StubNode node(Long id, StubUser u, int status, int code) {
        StubNode n = id == null ? null : mNodes.get(id);
        if (n == null || !visible(n, u)) {
            throw new ApiError(status, code, "Node " + id + " not found");
        }
        return n;
    }

    private StubNode file(StubUser u, long id, int status) {
        StubNode n = node(id, u, status, -40751);
        if (!n.isFile()) {
            throw new ApiError(status, -40751, "Node " + id + " is not a file");
        }
        return n;
    }

    private static StubNode child(StubNode parent, String name) {
        for (StubNode c : parent.children) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static String checkName(String name, int code) {
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\")
                || name.equals(".") || name.equals("..")) {
            throw new ApiError(400, code, "Invalid name: " + name);
        }
        return name;
    }

    /** "name (1).ext", "name (2).ext", ... the first one free in the parent. */
    private static String freeName(StubNode parent, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; child(parent, candidate) != null; i++) {
            candidate = base + " (" + i + ")" + ext;
        }
        return candidate;
    }

    private long size(StubNode n) {
        long s = n.isFile() ? n.content.length : 0;
        for (StubNode c : n.children) {
            s += size(c);
        }
        return s;
    }

    private JsonObject userInfo(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        for (StubUser u : mUsers) {
            if (u.id == id) {
                o.addProperty("displayName", u.displayName());
            }
        }
        return o;
    }

    private JsonObject nodeJson(StubNode n, StubUser u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("type", n.type);
        o.addProperty("name", n.name);
        if (n.parent != mRoot) {
            o.addProperty("parentId", n.parent.id);
        }
        o.addProperty("parentPath", n.parentPath());
        o.addProperty("size", size(n));
        o.addProperty("branchVersion", n.branchVersion);
        if (!n.isFile()) {
            o.addProperty("cntChildren", n.children.size());
        }
        o.addProperty("hash", n.hash);
        o.addProperty("createdAt", n.createdAt);
        o.addProperty("updatedAt", n.updatedAt);
        o.add("createdBy", userInfo(n.createdBy));
        o.add("updatedBy", userInfo(n.updatedBy));
        o.addProperty("classification", n.classification);
        o.addProperty("notes", n.notes);
        o.addProperty("cntUploadShares", 0);
        int shares = 0;
        for (JsonObject s : mShares) {
            shares += s.get("nodeId").getAsLong() == n.id ? 1 : 0;
        }
        o.addProperty("cntDownloadShares", shares);
        o.addProperty("isEncrypted", n.isEncrypted());
        o.addProperty("isFavorite", u.favorites.contains(n.id));
        JsonObject p = new JsonObject();
        for (String k : PERMISSIONS) {
            p.addProperty(k, true);
        }
        o.add("permissions", p);
        o.addProperty("mediaToken", n.mediaToken);
        return o;
    }

    /** Filter "field:op:v1[:v2...]" conditions joined by "|": type:eq, name:eq/cn, branchVersion:ge. */
    private static Predicate<StubNode> filter(String f) {
        Predicate<StubNode> all = n -> true;
        if (f == null || f.isEmpty()) {
            return all;
        }
        for (String cond : f.split("\\|")) {
            String[] p = cond.split(":");
            if (p.length < 3) {
                throw new ApiError(400, -80000, "Bad filter " + cond);
            }
            List<String> values = Arrays.asList(p).subList(2, p.length);
            String key = p[0] + ":" + p[1];
            if (key.equals("type:eq")) {
                all = all.and(n -> values.contains(n.type));
            } else if (key.equals("name:eq")) {
                all = all.and(n -> values.contains(n.name));
            } else if (key.equals("name:cn")) {
                all = all.and(n -> values.stream().anyMatch(v -> n.name.toLowerCase().contains(v.toLowerCase())));
            } else if (key.equals("branchVersion:ge")) {
                long v = Long.parseLong(p[2]);
                all = all.and(n -> n.branchVersion >= v);
            } else {
                throw new ApiError(400, -80000, "Unsupported filter " + cond);
            }
        }
        return all;
    }

    private static List<StubNode> sorted(List<StubNode> nodes) {
        List<String> order = Arrays.asList("room", "folder", "file");
        List<StubNode> l = new ArrayList<>(nodes);
        l.sort((a, b) -> order.indexOf(a.type) != order.indexOf(b.type)
                ? order.indexOf(a.type) - order.indexOf(b.type) : a.name.compareTo(b.name));
        return l;
    }

    private void collect(StubNode p, int depth, StubUser u, Predicate<StubNode> f, List<StubNode> out) {
        for (StubNode c : sorted(p.children)) {
            if (visible(c, u)) {
                if (f.test(c)) {
                    out.add(c);
                }
                if (depth != 0) {
                    collect(c, depth - 1, u, f, out);
                }
            }
        }
    }

    /** GET nodes and nodes/search: depth 0 = children, -1 = whole subtree; offset/limit page the result. */
    private Resp list(Req r, StubUser u, boolean search) {
        Long pid = r.id("parent_id");
        StubNode parent = pid == null || pid == 0 ? mRoot : node(pid, u, 404, -40000);
        Predicate<StubNode> f = filter(r.mQuery.get("filter"));
        String s = search ? r.mQuery.get("search_string") : null;
        if (s != null && !s.isEmpty() && !s.equals("*")) {
            f = f.and(n -> n.name.toLowerCase().contains(s.toLowerCase()));
        }
        List<StubNode> hits = new ArrayList<>();
        if (search && parent != mRoot && f.test(parent)) {
            hits.add(parent);
        }
        Long depth = r.id("depth_level");
        collect(parent, depth == null ? 0 : depth.intValue(), u, f, hits);
        int offset = r.id("offset") == null ? 0 : r.id("offset").intValue();
        int limit = r.id("limit") == null ? Integer.MAX_VALUE : r.id("limit").intValue();
        JsonArray items = new JsonArray();
        for (int i = offset; i < hits.size() && i - offset < limit; i++) {
            items.add(nodeJson(hits.get(i), u));
        }
        JsonObject range = new JsonObject();
        range.addProperty("offset", offset);
        range.addProperty("limit", r.id("limit") == null ? hits.size() : limit);
        range.addProperty("total", hits.size());
        JsonObject o = new JsonObject();
        o.add("items", items);
        o.add("range", range);
        return json(200, o);
    }

    private Resp createRoom(StubUser u, JsonObject b) {
        Long pid = b.has("parentId") && !b.get("parentId").isJsonNull() ? b.get("parentId").getAsLong() : null;
        StubNode parent = pid == null ? mRoot : node(pid, u, 404, -40000);
        if (!parent.type.equals("room") && parent != mRoot) {
            throw new ApiError(400, -40000, "Rooms can only be created at the top level or in a room");
        }
        String name = checkName(str(b, "name"), -40755);
        List<Long> admins = new ArrayList<>();
        if (b.has("adminIds")) {
            for (JsonElement e : b.getAsJsonArray("adminIds")) {
                long id = e.getAsLong();
                if (mUsers.stream().noneMatch(x -> x.id == id)) {
                    throw new ApiError(404, -70501, "User " + id + " not found");
                }
                admins.add(id);
            }
        }
        if (child(parent, name) != null) {
            throw new ApiError(409, -41001, "A node named " + name + " already exists");
        }
        StubNode n = add(parent, "room", name, u);
        n.memberIds.addAll(admins);
        return json(201, nodeJson(n, u));
    }

    private Resp createFolder(StubUser u, JsonObject b) {
        StubNode parent = node(b.has("parentId") ? b.get("parentId").getAsLong() : null, u, 400, -40000);
        if (parent.isFile()) {
            throw new ApiError(400, -40000, "Parent is a file");
        }
        String name = checkName(str(b, "name"), -40755);
        if (child(parent, name) != null) {
            throw new ApiError(409, -41001, "A node named " + name + " already exists");
        }
        return json(201, nodeJson(add(parent, "folder", name, u), u));
    }

    private Resp update(Req r, String type, long id, int notFound) {
        StubUser u = auth(r, true);
        StubNode n = node(id, u, 404, notFound);
        if (!n.type.equals(type)) {
            throw new ApiError(404, notFound, "Node " + id + " is not a " + type);
        }
        JsonObject b = r.json();
        String name = str(b, "name");
        if (name != null && !name.equals(n.name)) {
            checkName(name, -40755);
            if (child(n.parent, name) != null) {
                throw new ApiError(409, -41001, "A node named " + name + " already exists");
            }
            n.name = name;
        }
        if (n.isFile() && b.has("classification")) {
            int c = b.get("classification").getAsInt();
            if (c < 1 || c > 4) {
                throw new ApiError(400, -40756, "Bad classification " + c);
            }
            n.classification = c;
        }
        n.notes = b.has("notes") ? str(b, "notes") : n.notes;
        n.updatedAt = now();
        n.updatedBy = u.id;
        touchTree(n, touch(n));
        return json(200, nodeJson(n, u));
    }

    private Resp deleteNodes(StubUser u, JsonObject b) {
        List<StubNode> nodes = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("nodeIds")) {
            nodes.add(node(e.getAsLong(), u, 404, -40000));
        }
        for (StubNode n : nodes) {
            if (n.parent != nodes.get(0).parent) {
                throw new ApiError(400, -41054, "Nodes are not in the same parent");
            }
        }
        for (StubNode n : nodes) {
            remove(n);
        }
        return noContent();
    }

    private Resp copyOrMove(StubUser u, long targetId, JsonObject b, boolean copy) {
        StubNode target = node(targetId, u, 404, -41051);
        if (target.isFile()) {
            throw new ApiError(404, -41051, "Target is a file");
        }
        String strategy = b.has("resolutionStrategy") ? str(b, "resolutionStrategy") : "autorename";
        List<StubNode> sources = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("nodeIds")) {
            StubNode n = node(e.getAsLong(), u, 404, -41050);
            if (n.type.equals("room")) {
                throw new ApiError(400, -41052, "Rooms can not be copied or moved");
            }
            if (n.isEncrypted() != target.isEncrypted()) {
                throw n.isEncrypted() ? new ApiError(400, -40002, "Target room is not encrypted")
                        : new ApiError(400, -40001, "Source room is not encrypted");
            }
            for (StubNode a = target; a != mRoot; a = a.parent) {
                if (a == n) {
                    throw new ApiError(400, -41053, "Target is inside the source");
                }
            }
            sources.add(n);
        }
        for (StubNode n : sources) {
            String name = resolve(target, n.name, strategy, n.type, copy ? null : n);
            if (copy) {
                copy(n, target, name, u);
            } else {
                touch(n.parent);
                n.parent.children.remove(n);
                n.parent = target;
                n.name = name;
                target.children.add(n);
                touchTree(n, touch(n));
            }
        }
        return json(200, nodeJson(target, u));
    }

    /** The name for a node of that type in the parent under a resolution strategy; an overwritten file is removed. */
    private String resolve(StubNode parent, String name, String strategy, String type, StubNode self) {
        StubNode existing = child(parent, name);
        if (existing == null || existing == self) {
            return name;
        } else if ("fail".equals(strategy)) {
            throw new ApiError(409, -41001, "A node named " + name + " already exists");
        } else if ("overwrite".equals(strategy)) {
            if (!existing.isFile() || !"file".equals(type)) {
                throw new ApiError(409, -40010, "Can not overwrite a container node");
            }
            remove(existing);
            return name;
        } else if ("autorename".equals(strategy)) {
            return freeName(parent, name);
        }
        throw new ApiError(400, -80000, "Unknown resolution strategy " + strategy);
    }

    private void copy(StubNode src, StubNode target, String name, StubUser u) {
        StubNode c = add(target, src.type, name, u);
        c.classification = src.classification;
        c.notes = src.notes;
        if (src.isFile()) {
            setContent(c, src.content);
            c.fileKeys.putAll(src.fileKeys);
        }
        for (StubNode ch : new ArrayList<>(src.children)) {
            copy(ch, c, ch.name, u);
        }
    }

    // ---------------------------------------------------------------- uploads and downloads

    private Resp createUpload(StubUser u, JsonObject b) {
        Long pid = b.has("parentId") ? b.get("parentId").getAsLong() : null;
        if (pid == null || pid == 0) {
            throw new ApiError(400, -80001, "Invalid target node");
        }
        StubNode parent = node(pid, u, 404, -40000);
        if (parent.isFile()) {
            throw new ApiError(400, -80001, "Invalid target node");
        }
        Upload up = new Upload();
        up.mParent = parent;
        up.mName = checkName(str(b, "name"), -40755);
        up.mClassification = b.has("classification") ? b.get("classification").getAsInt() : 1;
        if (up.mClassification < 1 || up.mClassification > 4) {
            throw new ApiError(400, -40756, "Bad classification " + up.mClassification);
        }
        up.mNotes = str(b, "notes");
        up.mUser = u;
        String id = newToken();
        mUploads.put(id, up);
        JsonObject o = new JsonObject();
        o.addProperty("uploadId", id);
        o.addProperty("token", id);
        return json(201, o);
    }

    private Upload upload(StubUser u, String id) {
        Upload up = mUploads.get(id);
        if (up == null || up.mUser != u) {
            throw new ApiError(404, -20501, "Upload " + id + " not found");
        }
        return up;
    }

    /** One multipart part (or a raw body) replaces the upload's bytes, or is written at a Content-Range offset. */
    private Resp uploadBytes(Req r, Upload up) {
        byte[] data = r.mBody;
        String ct = r.header("Content-Type");
        int i = ct == null ? -1 : ct.indexOf("boundary=");
        if (i >= 0) {
            byte[] boundary = ("--" + ct.substring(i + 9).split(";")[0].replace("\"", "").trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(data, boundary, 0);
            int headersEnd = start < 0 ? -1 : indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headersEnd < 0 ? -1 : indexOf(data, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), boundary), headersEnd);
            if (end < 0) {
                throw new ApiError(400, -80021, "Bad multipart body");
            }
            data = Arrays.copyOfRange(data, headersEnd + 4, end);
        }
        String range = r.header("Content-Range");
        Matcher m = range == null ? null : Pattern.compile("bytes (\\d+)-\\d+/.*").matcher(range);
        if (m != null && m.matches()) {
            int offset = Integer.parseInt(m.group(1));
            byte[] b = Arrays.copyOf(up.mBytes, Math.max(up.mBytes.length, offset + data.length));
            System.arraycopy(data, 0, b, offset, data.length);
            up.mBytes = b;
        } else {
            up.mBytes = data;
        }
        return new Resp(201, null, null);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private Resp completeUpload(StubUser u, String id, JsonObject b) {
        Upload up = upload(u, id);
        StubNode parent = node(up.mParent.id, u, 404, -40000);
        String name = checkName(b.has("fileName") ? str(b, "fileName") : up.mName, -40755);
        JsonObject fileKey = b.has("fileKey") && b.get("fileKey").isJsonObject() ? b.getAsJsonObject("fileKey") : null;
        if (parent.isEncrypted() && fileKey == null) {
            throw new ApiError(400, -40763, "File key missing");
        }
        String strategy = b.has("resolutionStrategy") ? str(b, "resolutionStrategy") : "autorename";
        StubNode f = child(parent, name);
        if (f != null && "overwrite".equals(strategy)) {
            if (!f.isFile()) {
                throw new ApiError(409, -40010, "Can not overwrite a container node");
            }
            f.updatedAt = now();
            f.updatedBy = u.id;
            f.fileKeys.clear();
            touch(f);
        } else {
            f = add(parent, "file", resolve(parent, name, strategy, "file", null), u);
        }
        f.classification = up.mClassification;
        f.notes = up.mNotes;
        setContent(f, up.mBytes);
        if (fileKey != null) {
            f.fileKeys.put(u.id, fileKey);
        }
        mUploads.remove(id);
        return json(201, nodeJson(f, u));
    }

    private Resp tokenDownload(Req r, String token) {
        Long id = mDownloadTokens.get(token);
        StubNode f = id == null ? null : mNodes.get(id);
        if (f == null) {
            throw new ApiError(404, -40751, "Download token unknown or file gone");
        }
        String ext = f.name.substring(f.name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String type = ext.equals("mp3") ? "audio/mpeg" : ext.equals("mp4") ? "video/mp4" : ext.equals("png") ? "image/png"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : ext.equals("txt") ? "text/plain" : "application/octet-stream";
        return bytes(r, f.content, type);
    }

    /** The image scaled (nearest neighbour, never enlarged) to fit W x H, as PNG; HEAD says it is ready. */
    private Resp mediaImage(Req r, Matcher m) throws IOException {
        StubNode f = null;
        for (StubNode n : mNodes.values()) {
            f = m.group(1).equals(n.mediaToken) ? n : f;
        }
        if (f == null) {
            throw new ApiError(404, -40751, "Media token unknown");
        }
        if ("HEAD".equals(r.mExchange.getRequestMethod())) {
            return new Resp(200, "image/png", null);
        }
        BufferedImage img = decode(f.content);
        double scale = Math.min(1, Math.min(Integer.parseInt(m.group(2)) / (double) img.getWidth(),
                Integer.parseInt(m.group(3)) / (double) img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * scale));
        int h = Math.max(1, (int) (img.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.setRGB(x, y, img.getRGB((int) (x / scale), (int) (y / scale)));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return new Resp(200, "image/png", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- file keys and shares

    /** Room members other than the caller with a key pair but no key for the file, and the caller's key. */
    private Resp missingFileKeys(StubUser u, Long fileId) {
        if (fileId == null) {
            throw new ApiError(400, -80000, "file_id is required");
        }
        StubNode f = file(u, fileId, 404);
        if (!f.isEncrypted()) {
            throw new ApiError(400, -40001, "Room is not encrypted");
        }
        JsonArray users = new JsonArray();
        for (StubUser x : mUsers) {
            if (x != u && x.keyPair != null && visible(f, x) && !f.fileKeys.containsKey(x.id)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", x.id);
                o.add("publicKeyContainer", x.keyPair.get("publicKeyContainer"));
                users.add(o);
            }
        }
        JsonArray files = new JsonArray();
        if (users.size() > 0 && f.fileKeys.containsKey(u.id)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.add("fileKeyContainer", f.fileKeys.get(u.id));
            files.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("users", files.size() > 0 ? users : new JsonArray());
        o.add("files", files);
        return json(200, o);
    }

    private Resp setFileKeys(StubUser u, JsonObject b) {
        if (u.keyPair == null) {
            throw new ApiError(403, -70020, "Caller has no key pair");
        }
        for (JsonElement e : b.getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            StubNode f = file(u, item.get("fileId").getAsLong(), 404);
            long userId = item.get("userId").getAsLong();
            if (mUsers.stream().noneMatch(x -> x.id == userId)) {
                throw new ApiError(404, -70501, "User " + userId + " not found");
            } else if (!f.isEncrypted()) {
                throw new ApiError(400, -40001, "Room is not encrypted");
            }
            f.fileKeys.put(userId, item.getAsJsonObject("fileKey"));
        }
        return noContent();
    }

    private Resp createShare(StubUser u, JsonObject b) {
        String key = b.has("fileId") ? "fileId" : "nodeId";
        StubNode n = node(b.has(key) ? b.get(key).getAsLong() : null, u, 404, -40000);
        if (n.isEncrypted()) {
            throw new ApiError(400, -40001, "Shares of encrypted nodes are not supported");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", mShares.size() + 1);
        o.addProperty("nodeId", n.id);
        o.addProperty("nodePath", n.parentPath() + n.name);
        o.addProperty("accessKey", newToken());
        o.addProperty("name", b.has("name") ? str(b, "name") : n.name);
        o.addProperty("notes", str(b, "notes"));
        o.addProperty("createdAt", now());
        o.add("createdBy", userInfo(u.id));
        o.addProperty("cntDownloads", 0);
        o.add("maxDownloads", b.get("maxDownloads"));
        o.addProperty("notifyCreator", bool(b, "notifyCreator"));
        o.addProperty("isProtected", b.has("password"));
        o.addProperty("isEncrypted", false);
        o.addProperty("classification", n.classification);
        mShares.add(o);
        return json(201, o);
    }

    // ---------------------------------------------------------------- JSON helpers

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }
}
