/*
 * A plain stand-in for the app's own API server, which can't be had. It listens on
 * http://<together.local or 127.0.0.1>:18700/ and answers `POST /` with the app's envelope:
 * {"HEADER":{SERVICE,DOMAIN,API,AUTH_ID,USER_ID,ACCESS_TOKEN,...},"BODY":{...}} ->
 * {"HEADER":{"RET_CODE":n,"RET_MSG":"..."},"BODY":{...}}, computing each reply from the request and
 * its own state (accounts, tokens, friends, favourite groups, PCIDs, room configs, open rooms).
 * Data files, read at start (from stubs/server/stub/server, or the directory in the system
 * property stub.server.data): members.json (the other members) and service.json (terms, latest app
 * version, the OIDC and TID clients).
 *
 * The SMS with a sign-in code is printed to standard output as one line: "SMS to <MDN>: <code>".
 * Each operation answered is logged to standard error: "api DOMAIN/API -> RET_CODE [RET_MSG]".
 *
 * Static hooks (for the engine's signalling stand-in, the phone and the tests):
 *   roomOpened(roomId, masterUserId, callTicket, domain, port, memberUserIds) a call starts;
 *   roomJoined(roomId, userId) / roomLeft(roomId, userId)  someone enters / leaves it;
 *   roomClosed(roomId)                                     the call ends;
 *   cid(userId)        a member's profile name;
 *   lastSmsCode(mdn)   the last code sent to that MDN;   pushTokens(userId)  registered push tokens;
 *   termsChanged(type, version)  the term of that type gets a new version, and the terms a new version;
 *   reset()            forget all state and read the data files again.
 *
 * RET_CODE values: 0 ok, 12 terms not agreed yet, 16000 bad or expired access token (the app resets),
 * 30005 too many codes in 10 minutes, 30017 too many codes today, 30007 wrong code, 30008 code
 * expired, 30014 TID account not linked to a phone, 30016 unknown user, 30018 unknown account (the
 * app resets), 30026 unknown PCID, 30027 wrong room password, 30028 room not in progress,
 * 30030 bad request, 30031 favourite group name taken, 30032 empty group name, 30033 no such group.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ApiServer {
    public static final int PORT = 18700;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    static final class Account {
        String userId, mdn, cid = "", imageUrl = "", mdnId, subsId, sub, loginId, groupId, groupSeq, mecId, tidLogin;
        int userType, status;
        String termsVersion; // null until the terms are agreed
        final Map<Integer, String> agreed = new HashMap<>(); // SERVICE_TERMS_TYPE -> TERMS_VERSION agreed
        final Map<String, JsonObject> friends = new LinkedHashMap<>(); // USER_ID -> {USER_ID, CONTACT}
        final Map<String, Map<String, JsonObject>> groups = new LinkedHashMap<>();
        String pcid, pcidPassword = "";
        int urlUsePasswd;
        final Map<String, String> config = new LinkedHashMap<>();
        final Map<String, long[]> devices = new HashMap<>(); // device key -> {DEVICE_ID_LONG, AUTH_ID}
        final Map<String, String> pushTokens = new LinkedHashMap<>();
    }

    static final class Sms { long id; String mdn, code; long sentAt; boolean verified; }
    static final class Session { String userId; long authId; long expires; }
    static final class Room { String roomId, master, ticket, domain; long port; final Set<String> members = new LinkedHashSet<>(), joined = new LinkedHashSet<>(); }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    private static final Map<Long, Sms> smsRequests = new LinkedHashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    private static final Set<String> tidAuthKeys = new HashSet<>();
    private static JsonObject service;
    private static long nextId = 1;

    private ApiServer() { }

    public static synchronized void start() {
        if (server != null) return;
        if (service == null) load();
        server = listen(PORT, ApiServer::handle);
    }

    public static synchronized void reset() {
        accounts.clear(); smsRequests.clear(); sessions.clear(); rooms.clear(); tidAuthKeys.clear();
        load();
    }

    // ---- hooks ------------------------------------------------------------------------------

    public static synchronized void roomOpened(String roomId, String masterUserId, String callTicket, String domain, int port, Collection<String> memberUserIds) {
        Room r = new Room();
        r.roomId = roomId; r.master = masterUserId; r.ticket = callTicket; r.domain = domain; r.port = port;
        r.members.add(masterUserId);
        if (memberUserIds != null) r.members.addAll(memberUserIds);
        r.joined.add(masterUserId);
        rooms.put(roomId, r);
    }

    public static synchronized void roomJoined(String roomId, String userId) {
        Room r = rooms.get(roomId);
        if (r != null) { r.members.add(userId); r.joined.add(userId); }
    }

    public static synchronized void roomLeft(String roomId, String userId) {
        Room r = rooms.get(roomId);
        if (r != null) r.joined.remove(userId);
    }

    public static synchronized void roomClosed(String roomId) { rooms.remove(roomId); }

    /** A member's meeting id (PCID, made on first use); a password given is stored as that member's app sends it. */
    public static synchronized String pcid(String userId, String password) {
        Account a = accounts.get(userId);
        if (a == null) return null;
        pcidInfo(a);
        if (password != null) a.pcidPassword = password;
        return a.pcid;
    }

    /** A member's profile name (CID), as its own app sends it; null for no such member. */
    public static synchronized String cid(String userId) {
        Account a = accounts.get(userId);
        return a == null ? null : a.cid;
    }

    public static synchronized String lastSmsCode(String mdn) {
        String code = null;
        for (Sms s : smsRequests.values()) if (s.mdn.equals(normalize(mdn))) code = s.code;
        return code;
    }

    public static synchronized void termsChanged(int type, String version) {
        JsonObject terms = service.getAsJsonObject("terms");
        for (Map.Entry<String, JsonElement> e : terms.getAsJsonObject("byAccountType").entrySet())
            for (JsonObject t : entries(e.getValue().getAsJsonArray())) if (num(t, "type") == type) t.addProperty("version", version);
        terms.addProperty("version", str(terms, "version") + "." + type + "." + version);
    }

    public static synchronized List<String> pushTokens(String userId) {
        Account a = accounts.get(userId);
        return a == null ? new ArrayList<>() : new ArrayList<>(a.pushTokens.values());
    }

    // ---- data -------------------------------------------------------------------------------

    private static void load() {
        service = readData("service.json").getAsJsonObject();
        for (JsonElement e : readData("members.json").getAsJsonArray()) {
            JsonObject m = e.getAsJsonObject();
            Account a = new Account();
            a.userId = str(m, "userId"); a.mdn = normalize(str(m, "mdn")); a.cid = str(m, "cid");
            a.imageUrl = or(str(m, "imageUrl"), ""); a.userType = num(m, "userType"); a.subsId = str(m, "subsId");
            a.loginId = str(m, "loginId"); a.groupId = str(m, "groupId"); a.groupSeq = str(m, "groupSeq"); a.mecId = str(m, "mecId");
            a.mdnId = newToken(8); a.sub = "sub-" + a.userId; a.status = num(m, "status"); // status 1: a dormant account
            if (m.has("termsAgreed") && m.get("termsAgreed").getAsBoolean()) {
                a.termsVersion = str(service.getAsJsonObject("terms"), "version");
                for (JsonObject t : terms(a.userType == 4 ? 2 : 0)) a.agreed.put(num(t, "type"), str(t, "version"));
            }
            accounts.put(a.userId, a);
        }
        nextId = 200000000L;
    }

    static JsonElement readData(String name) {
        try {
            Path p = Paths.get(System.getProperty("stub.server.data", "stubs/server/stub/server"), name);
            if (Files.exists(p)) return JsonParser.parseString(Files.readString(p));
            try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
                if (in == null) throw new IllegalStateException("stub server data file missing: " + p.toAbsolutePath());
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- http -------------------------------------------------------------------------------

    static HttpServer listen(int port, HttpHandler handler) {
        try {
            String host = System.getProperty("together.local");
            HttpServer s = HttpServer.create(new InetSocketAddress(host == null || host.isEmpty() ? "127.0.0.1" : host, port), 0);
            s.createContext("/", handler);
            // Started from a daemon thread, so the dispatcher thread is a daemon too and lets the JVM end.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            return s;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server can't listen on " + port, e);
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        JsonObject req;
        try {
            req = JsonParser.parseString(readBody(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", "body is not a JSON object");
            return;
        }
        JsonObject header = or(obj(req, "HEADER"), new JsonObject()), body = or(obj(req, "BODY"), new JsonObject());
        JsonObject out;
        int code = 0;
        String msg = "OK";
        synchronized (ApiServer.class) {
            try {
                out = dispatch(str(header, "DOMAIN") + "/" + str(header, "API"), header, body);
            } catch (Fail f) {
                code = f.code; msg = f.getMessage(); out = new JsonObject();
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "stand-in failed: " + e);
                return;
            }
        }
        System.err.println("api " + str(header, "DOMAIN") + "/" + str(header, "API") + " -> " + code + (code == 0 ? "" : " " + msg));
        JsonObject reply = new JsonObject();
        reply.add("HEADER", json("RET_CODE", code, "RET_MSG", msg));
        reply.add("BODY", out);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply));
    }

    // ---- operations -------------------------------------------------------------------------

    private static final Set<String> SIGNED_IN_OPS = new HashSet<>(Arrays.asList(("subscription/DestroyUserAuth subscription/GetProfile "
            + "subscription/UpdateProfile subscription/GetSubscriberList subscription/GetUserIdList subscription/GetUserIdList4B2B "
            + "contact/GetAllFriendsList contact/AddFriendsList contact/RemoveFriendsList contact/UpdateFriendInfo contact/GetFavoriteGroupList "
            + "contact/GetFavoriteGroup contact/CreateFavoriteGroup contact/UpdateFavoriteGroup contact/DeleteFavoriteGroup pcim/GetPCID "
            + "pcim/SetPCID pcim/GetRoomConfig pcim/SetRoomConfig registration/RegisterDeviceInfo registration/UnRegisterDeviceInfo "
            + "status/GetOpenRoomList").split(" ")));

    private static JsonObject dispatch(String op, JsonObject h, JsonObject b) {
        switch (op) {
            case "subscription/RequestAuthCode": return sendCode(need(b, "MDN"));
            case "subscription/VerifyAuthCode": return verifyCode(b);
            case "subscription/GetAccessToken": return getAccessToken(b);
            case "subscription/GetAccessToken2": return getAccessToken2(b);
            case "subscription/RequestAuthCodeForPc": return requestAuthCodeForPc(b);
            case "subscription/VerifyTIDAccount": return verifyTidAccount(b);
            case "subscription/GetTIDInfo": return getTidInfo(b);
            case "subscription/CheckInactiveAccount": return checkInactiveAccount(b);
            case "subscription/GetB2BInfo": {
                JsonObject c = service.getAsJsonObject("oidc");
                return json("CLIENT_ID", str(c, "clientId"), "CLIENT_SECRET", str(c, "clientSecret"), "NONCE", OidcServer.issueNonce());
            }
            case "terms/GetServiceTerms": return getServiceTerms(b);
            case "app/GetLatestVersion": return getLatestVersion(b);
            case "pcim/GetRoomInfoByPCID": return getRoomInfoByPcid(b);
            default: break;
        }
        if (!SIGNED_IN_OPS.contains(op)) throw new Fail(30030, "unknown operation " + op);
        Account me = authed(h);
        switch (op) {
            case "subscription/DestroyUserAuth":
                accounts.remove(me.userId);
                sessions.values().removeIf(s -> s.userId.equals(me.userId));
                return new JsonObject();
            case "subscription/GetProfile": {
                Account a = accounts.get(need(b, "USER_ID"));
                if (a == null) throw new Fail(30016, "unknown user");
                return json("MDN", a.mdn, "CID", a.cid);
            }
            case "subscription/UpdateProfile":
                if (!me.userId.equals(or(str(b, "USER_ID"), me.userId))) throw new Fail(30030, "not your profile");
                me.cid = need(b, "CID");
                return new JsonObject();
            case "subscription/GetSubscriberList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : or(arr(b, "CONTACT_LIST"), new JsonArray())) {
                    Account a = byMdn(str(e.getAsJsonObject(), "MDN"));
                    if (a == null || a == me) continue;
                    JsonObject s = subscriber(a);
                    s.addProperty("MDN", str(e.getAsJsonObject(), "MDN")); // the number as asked: the app finds its contact by it
                    list.add(s);
                }
                return json("SUBSCRIBER_LIST", list);
            }
            case "subscription/GetUserIdList": {
                JsonArray list = new JsonArray();
                for (JsonElement e : or(arr(b, "MEC_ID_LIST"), new JsonArray())) {
                    String mec = str(e.getAsJsonObject(), "MEC_ID");
                    for (Account a : accounts.values()) if (mec != null && mec.equals(a.mecId)) list.add(json("MEC_ID", mec, "USER_ID", a.userId));
                }
                return json("USER_ID_LIST", list);
            }
            case "subscription/GetUserIdList4B2B": {
                JsonArray list = new JsonArray();
                for (JsonElement e : or(arr(b, "B2B_ID_LIST"), new JsonArray())) {
                    JsonObject k = e.getAsJsonObject();
                    for (Account a : accounts.values())
                        if (a.loginId != null && a.loginId.equals(str(k, "LOGIN_ID")) && (str(k, "GROUP_ID") == null || str(k, "GROUP_ID").equals(a.groupId)))
                            list.add(json("USER_ID", a.userId, "LOGIN_ID", a.loginId, "GROUP_SEQ", a.groupSeq));
                }
                return json("USER_ID_LIST", list);
            }
            case "contact/GetAllFriendsList": return json("FRIENDS_LIST", friendList(me.friends.values()));
            case "contact/AddFriendsList":
                for (JsonObject f : entries(arr(b, "FRIENDS_LIST"))) me.friends.put(need(f, "USER_ID"), entry(f));
                return new JsonObject();
            case "contact/RemoveFriendsList":
                for (JsonObject f : entries(arr(b, "FRIENDS_LIST"))) {
                    me.friends.remove(need(f, "USER_ID"));
                    for (Map<String, JsonObject> g : me.groups.values()) g.remove(str(f, "USER_ID"));
                }
                return new JsonObject();
            case "contact/UpdateFriendInfo": {
                JsonObject f = obj(b, "FRIEND");
                if (f == null || !me.friends.containsKey(str(f, "USER_ID"))) throw new Fail(30030, "not a friend");
                me.friends.put(str(f, "USER_ID"), entry(f));
                return new JsonObject();
            }
            case "contact/GetFavoriteGroupList": {
                JsonArray list = new JsonArray();
                me.groups.forEach((name, g) -> list.add(json("GROUP_NAME", name, "NUMBER_OF_FRIENDS", g.size())));
                return json("GROUP_LIST", list);
            }
            case "contact/GetFavoriteGroup": return json("FRIENDS_LIST", friendList(group(me, str(b, "GROUP_NAME")).values()));
            case "contact/CreateFavoriteGroup": {
                String name = groupName(me, str(b, "GROUP_NAME"));
                Map<String, JsonObject> g = new LinkedHashMap<>();
                for (JsonObject f : entries(arr(b, "FRIENDS_LIST"))) g.put(need(f, "USER_ID"), entry(f));
                me.groups.put(name, g);
                return new JsonObject();
            }
            case "contact/UpdateFavoriteGroup": {
                String name = str(b, "GROUP_NAME");
                Map<String, JsonObject> g = group(me, name);
                JsonObject u = or(obj(b, "UPDATE_INFO"), new JsonObject());
                String rename = str(u, "GROUP_NAME");
                if (rename != null && !rename.equals(name)) {
                    rename = groupName(me, rename);
                    Map<String, Map<String, JsonObject>> renamed = new LinkedHashMap<>();
                    for (Map.Entry<String, Map<String, JsonObject>> e : me.groups.entrySet()) renamed.put(e.getKey().equals(name) ? rename : e.getKey(), e.getValue());
                    me.groups.clear();
                    me.groups.putAll(renamed);
                }
                for (JsonObject f : entries(arr(u, "ADD"))) g.put(need(f, "USER_ID"), entry(f));
                for (JsonObject f : entries(arr(u, "REMOVE"))) g.remove(str(f, "USER_ID"));
                return new JsonObject();
            }
            case "contact/DeleteFavoriteGroup":
                group(me, str(b, "GROUP_NAME"));
                me.groups.remove(str(b, "GROUP_NAME"));
                return new JsonObject();
            case "pcim/GetPCID": {
                JsonArray list = new JsonArray();
                list.add(pcidInfo(self(me, b)));
                return json("PCID_INFO_LIST", list);
            }
            case "pcim/SetPCID": {
                Account a = self(me, b);
                JsonObject p = or(obj(b, "PCID_INFO"), new JsonObject());
                pcidInfo(a);
                if (str(p, "PCID") != null && !str(p, "PCID").equals(a.pcid)) throw new Fail(30026, "not your PCID");
                if (p.has("PASSWORD")) a.pcidPassword = or(str(p, "PASSWORD"), "");
                if (p.has("URL_USE_PASSWD")) a.urlUsePasswd = num(p, "URL_USE_PASSWD");
                return json("PCID_INFO", pcidInfo(a));
            }
            case "pcim/GetRoomConfig": return json("CONFIG_LIST", configList(self(me, b)));
            case "pcim/SetRoomConfig": {
                Account a = self(me, b);
                for (JsonObject c : entries(arr(b, "CONFIG_LIST"))) {
                    String name = need(c, "FUNC_NAME"), value = need(c, "FUNC_VALUE");
                    if ("AUTO_ACCEPT".equals(name) && !value.matches("[012]")) throw new Fail(30030, "AUTO_ACCEPT is 0, 1 or 2");
                    a.config.put(name, value);
                }
                return json("CONFIG_LIST", configList(a));
            }
            case "registration/RegisterDeviceInfo":
                me.pushTokens.put(or(str(b, "DEVICE_ID"), String.valueOf(num(b, "DEVICE_ID_LONG"))), need(b, "PUSH_TOKEN"));
                return new JsonObject();
            case "registration/UnRegisterDeviceInfo":
                me.pushTokens.remove(or(str(b, "DEVICE_ID"), String.valueOf(num(b, "DEVICE_ID_LONG"))));
                return new JsonObject();
            case "status/GetOpenRoomList": {
                JsonArray list = new JsonArray();
                for (Room r : rooms.values()) {
                    if (!r.members.contains(me.userId)) continue;
                    list.add(json("ROOM_ID", r.roomId, "MASTER_USER_ID", r.master, "MEMBER_COUNT", r.joined.size(), "CALL_TICKET", r.ticket,
                            "SERVER_INFO", json("DOMAIN", r.domain, "PORT", r.port), "USER_BUSY", r.joined.contains(me.userId) ? 1 : 0));
                }
                return json("ROOM_LIST", list, "REQUEST_CYCLE", service.get("openRoomRequestCycle").getAsInt());
            }
            default:
                throw new Fail(30030, "unknown operation " + op);
        }
    }

    private static JsonObject sendCode(String rawMdn) {
        String mdn = normalize(rawMdn);
        if (mdn.length() < 9) throw new Fail(30030, "not a phone number");
        long now = System.currentTimeMillis();
        int recent = 0, today = 0;
        for (Sms s : smsRequests.values()) {
            if (!s.mdn.equals(mdn)) continue;
            if (now - s.sentAt < 10 * 60_000L) recent++;
            if (now - s.sentAt < 24 * 3600_000L) today++;
        }
        if (today >= 10) throw new Fail(30017, "too many codes today");
        if (recent >= 5) throw new Fail(30005, "too many codes, try again later");
        Sms s = new Sms();
        s.id = nextId++; s.mdn = mdn; s.sentAt = now;
        s.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        smsRequests.put(s.id, s);
        System.out.println("SMS to " + mdn + ": " + s.code);
        return json("SMS_CHECK_REQ_ID", s.id, "MDN", mdn);
    }

    private static JsonObject verifyCode(JsonObject b) {
        Sms s = smsRequests.get(lng(b, "SMS_CHECK_REQ_ID"));
        if (s == null || !s.mdn.equals(normalize(str(b, "MDN")))) throw new Fail(30030, "no code was sent for this request");
        if (System.currentTimeMillis() - s.sentAt > 3 * 60_000L) throw new Fail(30008, "code expired");
        if (!s.code.equals(str(b, "AUTH_CODE"))) throw new Fail(30007, "wrong code");
        s.verified = true;
        Account a = byMdn(s.mdn);
        if (a == null) {
            a = new Account();
            a.userId = String.valueOf(nextId++); a.mdn = s.mdn; a.mdnId = newToken(8); a.sub = "sub-" + a.userId;
            accounts.put(a.userId, a);
        }
        return json("CID", a.cid, "MDN_ID", a.mdnId, "SUBS_ID", a.subsId, "PROFILE_IMG_PATH", a.imageUrl);
    }

    private static JsonObject getAccessToken(JsonObject b) {
        Account a = byMdn(str(b, "MDN"));
        Sms s = smsRequests.get(lng(b, "SMS_CHECK_REQ_ID"));
        boolean proven = a != null && (a.mdnId.equals(str(b, "MDN_ID")) || (s != null && s.verified && s.mdn.equals(a.mdn)));
        if (!proven) throw new Fail(30018, "no verified account for this number");
        agreeTerms(a, b, 0);
        String cid = str(b, "CID");
        if (cid != null && !cid.isEmpty()) a.cid = cid;
        if (num(b, "ACTIVE_ACCOUNT") == 1) a.status = 0;
        JsonObject out = issueToken(a, or(str(b, "DEVICE_ID"), "mdn:" + a.mdn), 0);
        out.addProperty("CID", a.cid);
        out.addProperty("MDN", a.mdn);
        return out;
    }

    private static JsonObject getAccessToken2(JsonObject b) {
        JsonObject user = OidcServer.identify(str(b, "AUTH_KEY"), str(b, "ID_TOKEN"));
        if (user == null) throw new Fail(30018, "unknown corporate sign-in");
        Account a = byLoginId(str(user, "loginId"));
        if (a == null) {
            a = new Account();
            a.userId = String.valueOf(nextId++); a.loginId = str(user, "loginId"); a.mdn = normalize(str(user, "mdn"));
            a.cid = or(str(user, "cid"), a.loginId); a.userType = 4; a.mdnId = newToken(8); a.sub = "sub-" + a.userId;
            accounts.put(a.userId, a);
        }
        agreeTerms(a, b, 2);
        if (num(b, "ACTIVE_ACCOUNT") == 1) a.status = 0;
        String mobileId = str(user, "mobileId");
        JsonObject out = issueToken(a, "oidc:" + mobileId, num(b, "IS_REFRESH_REQUEST") == 1 ? lng(b, "DEVICE_ID_LONG") : 0);
        out.addProperty("CID", a.cid);
        out.addProperty("MDN", a.mdn);
        out.addProperty("LOGIN_ID", a.loginId);
        out.addProperty("DEVICE_ID", mobileId);
        return out;
    }

    private static JsonObject issueToken(Account a, String deviceKey, long deviceIdLong) {
        long[] device = a.devices.get(deviceKey);
        if (device == null && deviceIdLong != 0)
            for (long[] d : a.devices.values()) if (d[0] == deviceIdLong) device = d;
        if (device == null) a.devices.put(deviceKey, device = new long[]{nextId++, nextId++});
        final long authId = device[1];
        sessions.values().removeIf(s -> s.authId == authId);
        Session s = new Session();
        s.userId = a.userId; s.authId = authId;
        s.expires = System.currentTimeMillis() + service.get("tokenHours").getAsLong() * 3600_000L;
        String token = newToken(16);
        sessions.put(token, s);
        return json("USER_ID", a.userId, "SUB", a.sub, "DEVICE_ID_LONG", device[0], "ACCESS_TOKEN", token,
                "ACCESS_TOKEN_EXPIRE_YMDT", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).format(new Date(s.expires)), "AUTH_ID", authId);
    }

    /** A first sign-in must carry the agreement to every required term of the latest version. */
    private static void agreeTerms(Account a, JsonObject b, int accountType) {
        JsonArray sent = arr(b, "SERVICE_TERMS_LIST");
        if (sent != null && str(b, "VERSION") != null) {
            Map<Integer, Integer> yes = new HashMap<>();
            for (JsonObject t : entries(sent)) yes.put(num(t, "SERVICE_TERMS_TYPE"), num(t, "AGREE_YN"));
            // The account type of the terms sent: 1xx/2xx app, 3xx/4xx school, 5xx/6xx corporate.
            if (!yes.isEmpty()) accountType = (yes.keySet().iterator().next() - 100) / 200;
            for (JsonObject t : terms(accountType)) {
                int type = num(t, "type");
                if (required(type) && !Integer.valueOf(1).equals(yes.get(type))) throw new Fail(12, "required terms not agreed");
                if (Integer.valueOf(1).equals(yes.get(type))) a.agreed.put(type, str(t, "version")); else a.agreed.remove(type);
            }
            a.termsVersion = str(b, "VERSION");
        }
        if (a.termsVersion == null) throw new Fail(12, "terms not agreed");
    }

    private static boolean required(int type) { return (type / 100) % 2 == 1; } // 1xx, 3xx, 5xx required; 2xx, 4xx, 6xx optional

    private static List<JsonObject> terms(int accountType) {
        return entries(service.getAsJsonObject("terms").getAsJsonObject("byAccountType").getAsJsonArray(String.valueOf(accountType)));
    }

    private static JsonObject getServiceTerms(JsonObject b) {
        String version = str(service.getAsJsonObject("terms"), "version");
        Account a = str(b, "USER_ID") == null ? null : accounts.get(str(b, "USER_ID"));
        JsonArray list = new JsonArray();
        for (JsonObject t : terms(num(b, "ACCOUNT_TYPE"))) {
            String agreed = a == null ? null : a.agreed.get(num(t, "type"));
            int change = agreed == null ? 1 : agreed.equals(str(t, "version")) ? 0 : 2;
            list.add(json("SERVICE_TERMS_TYPE", num(t, "type"), "TITLE", str(t, "title"), "CHANGE_FLAG", change, "TERMS_URL", str(t, "url"),
                    "TERMS_FILE_NAME", str(t, "file"), "TERMS_VERSION", str(t, "version"), "AGREE_YN", change == 0 ? 1 : 0));
        }
        int result = a != null && version.equals(a.termsVersion) ? 2 : 1; // 1: new or changed terms to agree, 2: agreed
        return json("VERSION", version, "RESULT", result, "SERVICE_TERMS_LIST", list);
    }

    private static JsonObject getLatestVersion(JsonObject b) {
        JsonObject app = service.getAsJsonObject("app");
        int mandatory = compareVersions(str(b, "CURRENT_VERSION"), str(app, "mandatoryBelow")) < 0 ? 1 : 0;
        return json("VERSION", str(app, "version"), "MANDATORY", mandatory, "RELEASE_DATE", str(app, "releaseDate"), "DOWNLOAD_URL", str(app, "downloadUrl"));
    }

    private static int compareVersions(String x, String y) {
        String[] p = or(x, "0").replaceAll("[^0-9.]", "").split("\\."), q = y.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(p.length, q.length); i++) {
            long u = i < p.length && !p[i].isEmpty() ? Long.parseLong(p[i]) : 0, v = i < q.length && !q[i].isEmpty() ? Long.parseLong(q[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    private static JsonObject getRoomInfoByPcid(JsonObject b) {
        JsonObject p = or(obj(b, "PCID_INFO"), new JsonObject());
        Account owner = null;
        for (Account a : accounts.values()) if (a.pcid != null && a.pcid.equals(str(p, "PCID"))) owner = a;
        if (owner == null) throw new Fail(30026, "unknown PCID");
        if (!owner.pcidPassword.isEmpty() && !owner.pcidPassword.equals(str(p, "PASSWORD"))) throw new Fail(30027, "wrong password");
        for (Room r : rooms.values())
            if (r.master.equals(owner.userId))
                return json("ROOM_INFO", json("ROOM_ID", r.roomId, "MASTER_USER_ID", r.master, "CALL_TICKET", r.ticket,
                        "SERVER_INFO", json("DOMAIN", r.domain, "PORT", String.valueOf(r.port))));
        throw new Fail(30028, "no meeting in progress");
    }

    private static JsonObject checkInactiveAccount(JsonObject b) {
        Account a = num(b, "ACCOUNT_TYPE") == 2 ? byOidc(str(b, "AUTH_KEY"), str(b, "ID_TOKEN")) : byTid(str(b, "AUTH_KEY"), str(b, "ID_TOKEN"));
        return json("CID", a == null ? "" : a.cid, "RESULT_CODE", a == null ? 0 : a.status);
    }

    private static JsonObject getTidInfo(JsonObject b) {
        JsonObject tid = service.getAsJsonObject("tid");
        String key = newToken(16);
        tidAuthKeys.add(key);
        return json("AUTH_KEY", key, "PARAMS", json("CLIENT_ID", str(tid, "clientId"), "CLIENT_SECRET", str(tid, "clientSecret"),
                "RESPONSE_TYPE", str(tid, "responseType"), "SCOPE", str(tid, "scope"), "STATE", newToken(4), "NONCE", newToken(8),
                "TIMESTAMP", String.valueOf(System.currentTimeMillis())));
    }

    private static JsonObject verifyTidAccount(JsonObject b) {
        Account a = byMdn(str(b, "MDN"));
        if (a == null) throw new Fail(30018, "no account for this number");
        if (!tidAuthKeys.contains(str(b, "AUTH_KEY"))) throw new Fail(30030, "unknown AUTH_KEY");
        String login = tidLogin(need(b, "ID_TOKEN"));
        Account linked = null; // the account the TID login is already used with: its number is the answer's MDN
        for (Account x : accounts.values()) if (login.equals(x.tidLogin)) linked = x;
        if (linked == null) a.tidLogin = login;
        if (str(b, "SUBS_ID") != null) a.subsId = str(b, "SUBS_ID");
        return json("RESULT_CODE", 0, "MDN", linked == null || linked == a ? str(b, "MDN") : linked.mdn, "CID", a.cid, "SUBS_ID", a.subsId,
                "PROFILE_IMG_PATH", a.imageUrl, "TID_LOGIN_ID", login);
    }

    private static JsonObject requestAuthCodeForPc(JsonObject b) {
        Account a = byTid(str(b, "AUTH_KEY"), str(b, "ID_TOKEN"));
        if (a == null) throw new Fail(30014, "sign in on the phone first");
        JsonObject out = sendCode(a.mdn);
        out.addProperty("TID_LOGIN_ID", a.tidLogin);
        return out;
    }

    /** The corporate account signed in with this OIDC key and id token; null when none is. */
    private static Account byOidc(String authKey, String idToken) {
        JsonObject user = OidcServer.identify(authKey, idToken);
        return user == null ? null : byLoginId(str(user, "loginId"));
    }

    private static Account byLoginId(String loginId) {
        Account a = null;
        for (Account x : accounts.values()) if (loginId.equals(x.loginId)) a = x;
        return a;
    }

    private static Account byTid(String authKey, String idToken) {
        if (authKey == null || !tidAuthKeys.contains(authKey) || idToken == null) return null;
        String login = tidLogin(idToken);
        for (Account a : accounts.values()) if (login.equals(a.tidLogin)) return a;
        return null;
    }

    /** The TID login behind an id token: asked of the SSO stand-in (SsoServer.loginIdOf) when it has that hook. */
    private static String tidLogin(String idToken) {
        try {
            Object login = Class.forName("stub.server.SsoServer").getMethod("loginIdOf", String.class).invoke(null, idToken);
            if (login != null) return login.toString();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // no SSO stand-in with that hook: the id token itself names the login
        }
        return idToken;
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Account authed(JsonObject h) {
        Session s = sessions.get(str(h, "ACCESS_TOKEN"));
        if (s == null || s.expires < System.currentTimeMillis() || !s.userId.equals(str(h, "USER_ID")) || s.authId != lng(h, "AUTH_ID"))
            throw new Fail(16000, "invalid access token");
        Account a = accounts.get(s.userId);
        if (a == null) throw new Fail(30018, "unknown account");
        return a;
    }

    private static Account self(Account me, JsonObject b) {
        if (str(b, "USER_ID") != null && !me.userId.equals(str(b, "USER_ID"))) throw new Fail(30030, "USER_ID is not yours");
        return me;
    }

    private static Account byMdn(String mdn) {
        String n = normalize(mdn);
        for (Account a : accounts.values()) if (!n.isEmpty() && n.equals(a.mdn)) return a;
        return null;
    }

    static String normalize(String mdn) {
        String d = mdn == null ? "" : mdn.replaceAll("[^0-9]", "");
        return d.startsWith("82") && d.length() > 10 ? "0" + d.substring(2) : d;
    }

    private static JsonObject subscriber(Account a) {
        return json("USER_ID", a.userId, "MDN", a.mdn, "TID", json("SUB", a.sub, "SUBS_ID", a.subsId, "STATUS", a.tidLogin == null ? 0 : 1),
                "PROFILE", json("CID", a.cid, "IMAGE_URL", a.imageUrl), "USER_TYPE", a.userType);
    }

    private static JsonObject entry(JsonObject f) {
        JsonObject c = obj(f, "CONTACT");
        return json("USER_ID", str(f, "USER_ID"), "CONTACT", c == null ? null : json("MDN", str(c, "MDN"), "NAME", str(c, "NAME")));
    }

    private static JsonArray friendList(Collection<JsonObject> stored) {
        JsonArray list = new JsonArray();
        for (JsonObject f : stored) {
            Account a = accounts.get(str(f, "USER_ID"));
            JsonObject c = obj(f, "CONTACT");
            String mdn = c != null && str(c, "MDN") != null ? str(c, "MDN") : a == null ? null : a.mdn;
            Account holder = byMdn(mdn);
            JsonObject out = json("USER_ID", str(f, "USER_ID"), "BLOCK_YN", "N",
                    "CONTACT", json("MDN", mdn, "NAME", c == null ? null : str(c, "NAME"), "CURRENT_USER_ID", holder == null ? null : holder.userId));
            if (a != null) {
                out.addProperty("USER_TYPE", a.userType);
                out.add("PROFILE", json("CID", a.cid, "IMAGE_URL", a.imageUrl));
                out.add("TID", json("SUB", a.sub, "SUBS_ID", a.subsId, "STATUS", a.tidLogin == null ? 0 : 1));
                out.addProperty("STATUS", a.status == 0 ? 1 : 0); // 1: a member in use (the app's JOIN_IN)
            }
            list.add(out);
        }
        return list;
    }

    private static Map<String, JsonObject> group(Account me, String name) {
        Map<String, JsonObject> g = name == null ? null : me.groups.get(name);
        if (g == null) throw new Fail(30033, "no such favourite group");
        return g;
    }

    private static String groupName(Account me, String name) {
        if (name == null || name.trim().isEmpty()) throw new Fail(30032, "group name is empty");
        if (me.groups.containsKey(name)) throw new Fail(30031, "group name is taken");
        return name;
    }

    private static JsonObject pcidInfo(Account a) {
        if (a.pcid == null) {
            do a.pcid = String.format(Locale.ROOT, "%09d", (long) (RANDOM.nextDouble() * 1e9)); while (pcidTaken(a));
        }
        String url = "https://meeting.example/room/" + a.pcid + (a.urlUsePasswd == 1 && !a.pcidPassword.isEmpty() ? "?pwd=" + java.net.URLEncoder.encode(a.pcidPassword, StandardCharsets.UTF_8) : "");
        return json("PCID", a.pcid, "PASSWORD", a.pcidPassword, "URL", url, "URL_USE_PASSWD", a.urlUsePasswd);
    }

    private static boolean pcidTaken(Account me) {
        for (Account a : accounts.values()) if (a != me && me.pcid.equals(a.pcid)) return true;
        return false;
    }

    private static JsonArray configList(Account a) {
        a.config.putIfAbsent("AUTO_ACCEPT", "0");
        JsonArray list = new JsonArray();
        a.config.forEach((k, v) -> list.add(json("FUNC_NAME", k, "FUNC_VALUE", v)));
        return list;
    }

    static String newToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String k) {
        String v = str(o, k);
        if (v == null || v.isEmpty()) throw new Fail(30030, k + " is missing");
        return v;
    }

    private static int num(JsonObject o, String k) { return (int) lng(o, k); }

    private static long lng(JsonObject o, String k) {
        try {
            String v = str(o, k);
            return v == null ? 0 : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Fail(30030, k + " is not a number");
        }
    }

    static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static List<JsonObject> entries(JsonArray a) {
        List<JsonObject> list = new ArrayList<>();
        if (a != null) for (JsonElement e : a) if (e.isJsonObject()) list.add(e.getAsJsonObject());
        return list;
    }

    static <T> T or(T value, T fallback) { return value == null ? fallback : value; }
}
