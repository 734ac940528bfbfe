/*
 * A plain stand-in for the FIDO UAF relying-party server (the sign-in service's FIDO side), which
 * can't be had. It listens on http://<together.local or 127.0.0.1>:18705 and keeps everything in
 * memory:
 *   POST /uaf/v10/fido/getUafRequest  {op: Reg|Auth|Dereg, context: UAFContext JSON} ->
 *        {statusCode: 1200, op, uafRequest: "[..UAF request..]", lifetimeMillis}; each Reg/Auth
 *        request carries a fresh challenge remembered under its header.serverData. Auth names the
 *        user's registered keys (keyIDs) and, with context.transactionData, a text/plain
 *        transaction; Dereg names the user's keys (of the AAIDs in context.aaid, when given).
 *        A user with nothing registered gets HTTP 200 {statusCode: 1404} and no uafRequest.
 *   POST /uaf/v10/fido/sendUafResponse  {uafResponse: "[..UAF response..]", context} -> checks the
 *        response against the pending challenge: fcParams' challenge, the assertion's final
 *        challenge hash (SHA-256 of fcParams), the ECDSA signature over the KRD / signed data
 *        (registration: with the key it carries; authentication: with the registered key of its
 *        KeyID) and, for authentication, a sign counter above the last one seen and the
 *        transaction hash. Accepted: HTTP 200 {statusCode: 1200}; refused: HTTP 400
 *        {statusCode: 1498 | 1481 | 1491, description}.
 *   GET  /trace/v10/sdk/error?..  the SDK's error reports: 200, nothing kept.
 *   GET  /public/channel/v10/metadata/clients/{clientId}/{path}?device_info=..  the provider apps
 *        of fingerprint and PIN sign-in (the app, PROVIDER) and, as device_amrs, each user's
 *        registered types (FPT, PIN) on the device of device_info.device_id.
 *   GET  /oidc/v10/authorize?client_id,prompt=fido_reg|fido_auth|fido_dereg,acr_values=bio-fpt|pin,
 *        redirect_uri,state,login_hint  the user is the SSO session of the bearer token
 *        (Authorization / Proxy-Authorization, checked with SsoServer) or, for fido_auth alone,
 *        login_hint -> {op, app_id, transaction_id, amr, authenticators: [{username, display}]};
 *        a getUafRequest whose context.transactionID names it runs that operation for that user
 *        and type only, and its accepted response answers with location: redirect_uri?code&state.
 * The client_id of every request is the SSO client of service.json ("tid").
 * A Dereg request drops the listed registrations here (the server deregisters them). Auth carries
 * a transaction when context.transactionData is given, or when context.transactionID names one
 * added with addTransaction.
 * Each registration kept or dropped is logged on stderr ("rp registered|deregistered AAID of USER").
 * Hooks for tests (same JVM): registrations(user) lists {aaid, keyID, signCounter};
 * addTransaction(id, text) keeps a transaction text to confirm; reset() forgets everything.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RpServer {
    public static final int PORT = 18705;
    private static final int TAG_REG_ASSERTION = 0x3E01, TAG_AUTH_ASSERTION = 0x3E02, TAG_KRD = 0x3E03,
            TAG_SIGNED_DATA = 0x3E04, TAG_SIGNATURE = 0x2E06, TAG_ATTESTATION_SURROGATE = 0x3E08, TAG_KEYID = 0x2E09,
            TAG_FINAL_CHALLENGE = 0x2E0A, TAG_AAID = 0x2E0B, TAG_PUB_KEY = 0x2E0C, TAG_COUNTERS = 0x2E0D,
            TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    private static final String[] AAIDS = {"CD01#07D2", "CD01#07D1"};
    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Pending> pending = new HashMap<>();          // serverData -> request
    private static final Map<String, List<Registration>> users = new LinkedHashMap<>();
    private static final Map<String, String> transactions = new HashMap<>();           // transactionID -> text
    private static final Map<String, Authorization> authorizations = new HashMap<>();   // transaction_id -> authorize
    /** The app, registered here as the provider of fingerprint and PIN sign-in. */
    static final String PROVIDER = "com.skt.prod.together";

    static final class Pending { String op, user, challenge, transaction, deviceId, packageName; Authorization authorization; }

    static final class Authorization { String op, user, amr, redirectUri, state; }

    public static final class Registration {
        public String aaid, keyID;
        public long signCounter;
        byte[] publicKey;
        String deviceId, packageName;
    }

    private RpServer() {
    }

    public static synchronized void start() {
        if (server != null) return;
        // a port just given up by an earlier run may still be held for a moment
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = ApiServer.listen(PORT, RpServer::handle);
            } catch (IllegalStateException e) {
                if (attempt == 10) throw e;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public static synchronized void reset() {
        pending.clear();
        users.clear();
        transactions.clear();
        authorizations.clear();
    }

    public static synchronized List<Registration> registrations(String user) {
        return new ArrayList<>(users.getOrDefault(user, new ArrayList<>()));
    }

    public static synchronized void addTransaction(String transactionID, String text) {
        transactions.put(transactionID, text);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/trace/v10/sdk/error")) {
                ApiServer.send(ex, 200, "application/json", "{}");
            } else if (path.startsWith("/public/channel/v10/metadata/clients/") || path.equals("/oidc/v10/authorize")) {
                Map<String, String> q = SsoServer.form(ex.getRequestURI().getRawQuery());
                String[] parts = path.split("/");
                if (!clientId().equals(path.equals("/oidc/v10/authorize") ? q.get("client_id") : parts[6])) {
                    ApiServer.send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}");
                } else if (path.equals("/oidc/v10/authorize")) {
                    String token = ex.getRequestHeaders().getFirst("Authorization");
                    if (token == null) token = ex.getRequestHeaders().getFirst("Proxy-Authorization");
                    JsonObject reply = authorize(q, token == null ? null : token.replaceFirst("^Bearer ", ""));
                    ApiServer.send(ex, reply.has("error") ? 400 : 200, "application/json", reply.toString());
                } else {
                    ApiServer.send(ex, 200, "application/json", metadata(q).toString());
                }
            } else if (path.equals("/uaf/v10/fido/getUafRequest") && ex.getRequestMethod().equals("POST")) {
                JsonObject body = JsonParser.parseString(ApiServer.readBody(ex)).getAsJsonObject();
                JsonObject reply = getUafRequest(str(body, "op"), context(body));
                ApiServer.send(ex, 200, "application/fido+uaf", reply.toString());
            } else if (path.equals("/uaf/v10/fido/sendUafResponse") && ex.getRequestMethod().equals("POST")) {
                JsonObject body = JsonParser.parseString(ApiServer.readBody(ex)).getAsJsonObject();
                JsonObject reply = new JsonObject();
                int status = sendUafResponse(str(body, "uafResponse"), reply);
                reply.addProperty("statusCode", status);
                ApiServer.send(ex, status == 1200 ? 200 : 400, "application/fido+uaf", reply.toString());
            } else {
                ApiServer.send(ex, 404, "application/json", "{\"statusCode\":1404}");
            }
        } catch (RuntimeException e) {
            ApiServer.send(ex, 400, "application/json", "{\"statusCode\":1400,\"description\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private static String clientId() {
        return str(ApiServer.readData("service.json").getAsJsonObject().getAsJsonObject("tid"), "clientId");
    }

    private static String type(String aaid) {
        return AAIDS[0].equals(aaid) ? "FPT" : "PIN";
    }

    /** The provider app and, by user, the types registered on the device named in device_info. */
    private static synchronized JsonObject metadata(Map<String, String> q) {
        String deviceId = str(JsonParser.parseString(q.getOrDefault("device_info", "{}")).getAsJsonObject(), "device_id");
        JsonObject provider = new JsonObject();
        provider.addProperty("app_id", PROVIDER);
        provider.addProperty("application_type", "BIO");
        provider.addProperty("uri_type", "VALIDATION_SCHEME");
        provider.addProperty("service_name", "Together");
        JsonArray providers = new JsonArray();
        providers.add(provider);
        JsonArray deviceAmrs = new JsonArray();
        for (Map.Entry<String, List<Registration>> user : users.entrySet()) {
            JsonArray amrs = new JsonArray();
            for (Registration r : user.getValue()) {
                if (r.deviceId != null && r.deviceId.equals(deviceId) && !amrs.contains(new com.google.gson.JsonPrimitive(type(r.aaid)))) amrs.add(type(r.aaid));
            }
            if (amrs.size() == 0) continue;
            JsonObject amr = new JsonObject();
            amr.addProperty("provider_app_id", PROVIDER);
            amr.addProperty("sub", user.getKey());
            amr.add("amrs", amrs);
            amr.addProperty("device_id", deviceId);
            amr.addProperty("os", "Android");
            deviceAmrs.add(amr);
        }
        JsonObject reply = new JsonObject();
        reply.add("authenticators", providers);
        reply.add("device_amrs", deviceAmrs);
        reply.addProperty("enable_fido_duplication", "false");
        return reply;
    }

    private static JsonObject error(String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", error);
        return reply;
    }

    /**
     * A FIDO authorize request: the operation of the prompt, for the user of the SSO session the
     * token names (fido_auth may name the user by login_hint alone), with the type of acr_values.
     */
    private static synchronized JsonObject authorize(Map<String, String> q, String token) {
        String op = "fido_reg".equals(q.get("prompt")) ? "Reg" : "fido_auth".equals(q.get("prompt")) ? "Auth"
                : "fido_dereg".equals(q.get("prompt")) ? "Dereg" : null;
        if (op == null) return error("unsupported_prompt");
        String user = token == null ? null : SsoServer.loginIdOfAccessToken(token);
        if (token != null && user == null) return error("invalid_token");
        String hint = q.get("login_hint");
        if (user == null && "Auth".equals(op)) user = hint;
        else if (user != null && hint != null && !hint.isEmpty() && !hint.equals(user)) return error("login_hint_mismatch");
        if (user == null) return error("login_required");
        String acr = q.getOrDefault("acr_values", "");
        String amr = "bio-fpt".equals(acr) ? "FPT" : "pin".equals(acr) ? "PIN" : null;
        if (amr == null) return error("unsupported_acr_values");
        if (!"Reg".equals(op)) {
            boolean registered = false;
            for (Registration r : users.getOrDefault(user, new ArrayList<>())) registered |= type(r.aaid).equals(amr);
            if (!registered) return error("not_registered");
        }
        Authorization a = new Authorization();
        a.op = op;
        a.user = user;
        a.amr = amr;
        a.redirectUri = q.get("redirect_uri");
        a.state = q.get("state");
        String transactionId = b64(bytes(12));
        authorizations.put(transactionId, a);
        JsonObject authenticator = new JsonObject();
        authenticator.addProperty("username", user);
        authenticator.addProperty("display", user);
        JsonArray authenticators = new JsonArray();
        authenticators.add(authenticator);
        JsonObject reply = new JsonObject();
        reply.addProperty("op", op);
        reply.addProperty("app_id", PROVIDER);
        reply.addProperty("transaction_id", transactionId);
        reply.addProperty("amr", amr);
        reply.add("authenticators", authenticators);
        return reply;
    }

    private static JsonObject context(JsonObject body) {
        String text = str(body, "context");
        return text == null ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized JsonObject getUafRequest(String op, JsonObject context) {
        String user = str(context, "username");
        String appID = str(context, "appID");
        List<String> aaids = new ArrayList<>();
        if (context.has("aaid") && context.get("aaid").isJsonArray()) {
            for (JsonElement e : context.getAsJsonArray("aaid")) if (!e.getAsString().isEmpty()) aaids.add(e.getAsString());
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("op", op);
        Authorization authorization = authorizations.get(str(context, "transactionID"));
        if (authorization != null) {
            // the operation, user and type the authorize request allowed, nothing else
            if (!authorization.op.equals(op) || !authorization.user.equals(user)) {
                reply.addProperty("statusCode", 1401);
                return reply;
            }
            aaids.clear();
            aaids.add(AAIDS["FPT".equals(authorization.amr) ? 0 : 1]);
            if ("Dereg".equals(op)) authorizations.remove(str(context, "transactionID"));
        }
        List<Registration> regs = users.getOrDefault(user, new ArrayList<>());
        if (!"Reg".equals(op) && regs.isEmpty()) {
            reply.addProperty("statusCode", 1404);
            return reply;
        }

        String serverData = b64(bytes(16));
        JsonObject header = new JsonObject();
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", appID == null ? "" : appID);
        header.addProperty("serverData", serverData);
        JsonObject request = new JsonObject();
        request.add("header", header);

        Pending p = new Pending();
        p.op = op;
        p.user = user;
        p.authorization = authorization;
        p.packageName = str(context, "packageName");
        if (context.has("deviceInfo") && context.get("deviceInfo").isJsonObject()) p.deviceId = str(context.getAsJsonObject("deviceInfo"), "deviceID");
        if ("Dereg".equals(op)) {
            JsonArray authenticators = new JsonArray();
            for (Registration r : new ArrayList<>(regs)) {
                if (!aaids.isEmpty() && !aaids.contains(r.aaid)) continue;
                regs.remove(r);
                System.err.println("rp deregistered " + r.aaid + " of " + user);
                JsonObject a = new JsonObject();
                a.addProperty("aaid", r.aaid);
                a.addProperty("keyID", r.keyID);
                authenticators.add(a);
            }
            request.add("authenticators", authenticators);
        } else {
            p.challenge = b64(bytes(32));
            request.addProperty("challenge", p.challenge);
            JsonArray accepted = new JsonArray();
            if ("Reg".equals(op)) {
                request.addProperty("username", user);
                for (String aaid : aaids.isEmpty() ? Arrays.asList(AAIDS) : aaids) {
                    JsonArray alternative = new JsonArray();
                    alternative.add(criteria(aaid));
                    accepted.add(alternative);
                }
            } else {
                for (Registration r : regs) {
                    if (!aaids.isEmpty() && !aaids.contains(r.aaid)) continue;
                    JsonObject c = criteria(r.aaid);
                    JsonArray keyIDs = new JsonArray();
                    keyIDs.add(r.keyID);
                    c.add("keyIDs", keyIDs);
                    JsonArray alternative = new JsonArray();
                    alternative.add(c);
                    accepted.add(alternative);
                }
                String text = str(context, "transactionData");
                if (text == null && str(context, "transactionID") != null) text = transactions.get(str(context, "transactionID"));
                if (text != null && !text.isEmpty()) {
                    p.transaction = text;
                    JsonObject t = new JsonObject();
                    t.addProperty("contentType", "text/plain");
                    t.addProperty("content", b64(text.getBytes(StandardCharsets.UTF_8)));
                    JsonArray transactions = new JsonArray();
                    transactions.add(t);
                    request.add("transaction", transactions);
                }
            }
            JsonObject policy = new JsonObject();
            policy.add("accepted", accepted);
            request.add("policy", policy);
        }
        pending.put(serverData, p);
        JsonArray message = new JsonArray();
        message.add(request);
        reply.addProperty("statusCode", 1200);
        reply.addProperty("uafRequest", message.toString());
        reply.addProperty("lifetimeMillis", 60_000);
        return reply;
    }

    private static JsonObject criteria(String aaid) {
        JsonObject c = new JsonObject();
        JsonArray a = new JsonArray();
        a.add(aaid);
        c.add("aaid", a);
        return c;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static synchronized int sendUafResponse(String uafResponse, JsonObject reply) {
        JsonObject response = JsonParser.parseString(uafResponse).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject header = response.getAsJsonObject("header");
        Pending p = pending.remove(str(header, "serverData"));
        if (p == null || !p.op.equals(str(header, "op"))) {
            reply.addProperty("description", "no pending request for this serverData");
            return 1491;
        }
        if ("Dereg".equals(p.op)) {
            return 1200;
        }
        String fcParams = str(response, "fcParams");
        JsonObject fc = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        // fcParams is checked for its challenge alone; the appID and facetID inside it are never
        // compared, unlike a UAF server, which also validates both.
        if (!p.challenge.equals(str(fc, "challenge"))) {
            reply.addProperty("description", "challenge mismatch");
            return 1498;
        }
        byte[] fcHash = sha256(fcParams.getBytes(StandardCharsets.UTF_8));
        for (JsonElement e : response.getAsJsonArray("assertions")) {
            byte[] assertion = Base64.getUrlDecoder().decode(str(e.getAsJsonObject(), "assertion"));
            String refused = "Reg".equals(p.op) ? checkRegistration(p, assertion, fcHash) : checkAuthentication(p, assertion, fcHash);
            if (refused != null) {
                reply.addProperty("description", refused);
                return refused.startsWith("unknown") ? 1481 : 1498;
            }
        }
        if (p.authorization != null) {
            authorizations.values().remove(p.authorization);
            String redirect = p.authorization.redirectUri == null ? "" : p.authorization.redirectUri;
            reply.addProperty("location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + b64(bytes(16))
                    + "&state=" + java.net.URLEncoder.encode(p.authorization.state == null ? "" : p.authorization.state, StandardCharsets.UTF_8));
        }
        return 1200;
    }

    private static String checkRegistration(Pending p, byte[] assertion, byte[] fcHash) {
        Map<Integer, byte[]> outer = tlv(value(assertion, TAG_REG_ASSERTION));
        byte[] krdValue = outer.get(TAG_KRD);
        Map<Integer, byte[]> krd = tlv(krdValue);
        if (!Arrays.equals(fcHash, krd.get(TAG_FINAL_CHALLENGE))) return "final challenge hash mismatch";
        // Only surrogate attestation, signed by the new key itself, is read here, and no
        // attestation certificate or metadata is checked. A registration carrying full basic
        // attestation has no surrogate entry, so tlv(null) throws, and handle answers HTTP 400
        // with statusCode 1400. A UAF server can also verify full basic attestation against its
        // certificate chain.
        byte[] signature = tlv(outer.get(TAG_ATTESTATION_SURROGATE)).get(TAG_SIGNATURE);
        byte[] publicKey = krd.get(TAG_PUB_KEY);
        if (!verify(publicKey, wrap(TAG_KRD, krdValue), signature)) return "bad signature";
        Registration r = new Registration();
        r.aaid = new String(krd.get(TAG_AAID), StandardCharsets.UTF_8);
        r.keyID = b64(krd.get(TAG_KEYID));
        r.publicKey = publicKey;
        r.deviceId = p.deviceId;
        r.packageName = p.packageName;
        r.signCounter = ByteBuffer.wrap(krd.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        users.computeIfAbsent(p.user, k -> new ArrayList<>()).add(r);
        System.err.println("rp registered " + r.aaid + " of " + p.user);
        return null;
    }

    private static String checkAuthentication(Pending p, byte[] assertion, byte[] fcHash) {
        Map<Integer, byte[]> outer = tlv(value(assertion, TAG_AUTH_ASSERTION));
        byte[] signedValue = outer.get(TAG_SIGNED_DATA);
        Map<Integer, byte[]> signed = tlv(signedValue);
        String keyID = b64(signed.get(TAG_KEYID));
        Registration r = null;
        for (Registration each : users.getOrDefault(p.user, new ArrayList<>())) if (each.keyID.equals(keyID)) r = each;
        if (r == null) return "unknown KeyID";
        if (!Arrays.equals(fcHash, signed.get(TAG_FINAL_CHALLENGE))) return "final challenge hash mismatch";
        if (!verify(r.publicKey, wrap(TAG_SIGNED_DATA, signedValue), outer.get(TAG_SIGNATURE))) return "bad signature";
        byte[] txHash = signed.get(TAG_TRANSACTION_CONTENT_HASH);
        if (p.transaction != null
                && !Arrays.equals(sha256(p.transaction.getBytes(StandardCharsets.UTF_8)), txHash)) return "transaction hash mismatch";
        long counter = ByteBuffer.wrap(signed.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        // A counter of 0 on every signature fails here once the stored counter is 0, since 0 <= 0
        // gives "sign counter not increased". A UAF server takes 0 to mean the authenticator keeps
        // no counter and skips this check.
        if (counter <= r.signCounter) return "sign counter not increased";
        r.signCounter = counter;
        return null;
    }

    private static boolean verify(byte[] publicKey, byte[] data, byte[] signature) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** UAF TLV: 2-byte tag and 2-byte length, both little-endian. */
    private static byte[] wrap(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    private static byte[] value(byte[] data, int tag) {
        byte[] v = tlv(data).get(tag);
        if (v == null) throw new IllegalArgumentException("missing tag " + Integer.toHexString(tag));
        return v;
    }

    /** The entries of one TLV level, by tag (the last one wins). */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> entries = new HashMap<>();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 4) {
            int tag = b.getShort() & 0xFFFF;
            int len = b.getShort() & 0xFFFF;
            byte[] v = new byte[len];
            b.get(v);
            entries.put(tag, v);
        }
        return entries;
    }
}
