/*
 * A plain stand-in for the classroom (LMS) server of the school service, which can't be had.
 * Two ports on this machine: the REST API at http://127.0.0.1:18703/ (what app.api.ApiFacade
 * calls) and the web pages at http://127.0.0.1:18704/ (what the SDK's screens load). Every answer
 * is computed from its own state: members (seeded: teacher mec-1001, students mec-2001 and
 * mec-2002, staff mec-3001, password 1234; the join page adds more), their tokens and one-time
 * tokens, the contents teachers send and the students' read receipts, the teacher's groups, the
 * timetable and the statistics posted.
 *
 * Pages are plain HTML forms; where the real pages call the app they answer with a redirect to
 * meetusclient://<path>?param=<url-encoded JSON> (login, join, send, confirm, close), which a
 * WebView hands to the SDK's WebViewClient (on the phone, stub.phone.ClassroomCommands does that).
 *
 * REST answers carry result_code: S000 ok, S001 (student check) some students have not read the
 * content yet, E001 unknown or wrong token, E002 unknown member, E003 bad request, E004 nothing.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both ports from one handler under the class lock, so every request reads and changes the
 * same static members, tokens, contents, groups, lessons and statistics one at a time; start()
 * seeds state through reset() and does nothing on a later call. A REST call other than the two
 * token calls needs a "token" header mapped to a member, and that member must match the member_id
 * taken from the body, the query or the path. Each content keeps the students it went to and those
 * who confirmed it, and the check, unread-list and confirm calls all read or fill those two sets.
 * A page result that begins "redirect:" is turned into a 302 with that Location, and a
 * RuntimeException during handling becomes a plain-text 400.
 */
public final class ClassroomServer {
    public static final int API_PORT = 18703;
    public static final int WEB_PORT = 18704;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer api, web;

    static final class Member {
        String memberId, password, name, gubun, school = "Hanbit School", schoolCode = "SC01", classGroup, token, authKeys;
    }

    static final class Content {
        int id, sendId, timetableId;
        String gubun, title, contents, teacherId, roomId, regDate;
        final Set<String> to = new LinkedHashSet<>(), confirmed = new LinkedHashSet<>();
    }

    static final class Group {
        String groupId, name, owner;
        final List<String> members = new ArrayList<>();
    }

    static final class Lesson {
        int id;
        String teacherId, classGroup, className, start, end;
    }

    static final Map<String, Member> members = new LinkedHashMap<>();
    static final Map<String, String> tokens = new LinkedHashMap<>(); // token -> member id
    static final Map<String, String> oneTimeTokens = new LinkedHashMap<>(); // one-time token -> member id
    static final List<Content> contents = new ArrayList<>();
    static final List<Group> groups = new ArrayList<>();
    static final List<Lesson> lessons = new ArrayList<>();
    static final List<JsonObject> statistics = new ArrayList<>();
    static int nextSendId, nextMemberId;

    public static synchronized void start() {
        if (api != null) return;
        reset();
        try {
            api = HttpServer.create(new InetSocketAddress("127.0.0.1", API_PORT), 0);
            api.createContext("/", ex -> serve(ex, true));
            api.start();
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", WEB_PORT), 0);
            web.createContext("/", ex -> serve(ex, false));
            web.start();
        } catch (IOException e) {
            throw new IllegalStateException("classroom server: " + e, e);
        }
    }

    /** Forgets all state and seeds the school again. */
    public static synchronized void reset() {
        members.clear(); tokens.clear(); oneTimeTokens.clear(); contents.clear(); groups.clear(); lessons.clear(); statistics.clear();
        nextSendId = 1; nextMemberId = 4001;
        member("mec-1001", "Han Seoyeon", "T", "3-1");
        member("mec-2001", "Kim Minji", "S", "3-1");
        member("mec-2002", "Lee Junho", "S", "3-1");
        member("mec-3001", "Oh Jisoo", "E", null);
        Group g = new Group();
        g.groupId = "G31"; g.name = "Class 3-1"; g.owner = "mec-1001";
        g.members.add("mec-2001"); g.members.add("mec-2002");
        groups.add(g);
        lesson(101, "Math", "09:00", "09:40");
        lesson(102, "Science", "10:00", "10:40");
    }

    private static void member(String id, String name, String gubun, String classGroup) {
        Member m = new Member();
        m.memberId = id; m.password = "1234"; m.name = name; m.gubun = gubun; m.classGroup = classGroup;
        members.put(id, m);
    }

    private static void lesson(int id, String name, String start, String end) {
        Lesson l = new Lesson();
        l.id = id; l.teacherId = "mec-1001"; l.classGroup = "3-1"; l.className = name; l.start = start; l.end = end;
        lessons.add(l);
    }

    /** The statistics posted so far, as the JSON bodies received plus "member_id". */
    public static synchronized List<JsonObject> statistics() {
        return new ArrayList<>(statistics);
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private static void serve(HttpExchange ex, boolean isApi) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type, out;
        try {
            synchronized (ClassroomServer.class) {
                if (isApi) {
                    type = "application/json; charset=utf-8";
                    out = GSON.toJson(api(ex.getRequestMethod(), path, q, ex.getRequestHeaders().getFirst("token"),
                            body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject()));
                } else {
                    if ("POST".equals(ex.getRequestMethod())) q.putAll(form(body));
                    type = "text/html; charset=utf-8";
                    out = page(path, q);
                    if (out.startsWith("redirect:")) {
                        ex.getResponseHeaders().set("Location", out.substring(9));
                        status = 302;
                        out = "";
                    }
                }
            }
        } catch (RuntimeException e) {
            type = "text/plain";
            out = "bad request: " + e;
            status = 400;
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
        return m;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Encodes as a page script's encodeURIComponent would: a space is %20, never '+'. */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject result(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result_code", code);
        o.addProperty("result_msg", msg);
        return o;
    }

    static String newToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    /** The member the token belongs to, when it is the member named (or any member when memberId is null). */
    static Member authorized(String token, String memberId) {
        String owner = token == null ? null : tokens.get(token);
        if (owner == null || (memberId != null && !memberId.equals(owner))) return null;
        return members.get(owner);
    }

    // ---- REST ------------------------------------------------------------------------------

    static JsonObject api(String method, String path, Map<String, String> q, String token, JsonObject b) {
        if (path.equals("/api/token/login")) {
            Member m = authorized(str(b, "token"), null);
            return m == null ? result("E001", "unknown token") : result("S000", "ok");
        }
        if (path.equals("/api/token/create")) {
            Member m = members.get(str(b, "member_id"));
            if (m == null) return result("E002", "unknown member");
            if (token != null && !m.memberId.equals(tokens.get(token))) return result("E001", "wrong token");
            if (m.token != null) tokens.remove(m.token);
            m.token = newToken();
            m.authKeys = str(b, "auth_keys");
            tokens.put(m.token, m.memberId);
            JsonObject r = result("S000", "token created");
            r.add("member", loginResult(m));
            return r;
        }
        String memberId = b.has("member_id") ? str(b, "member_id") : q.get("member_id");
        if (path.startsWith("/api/statistics/")) memberId = path.substring("/api/statistics/".length());
        String[] seg = path.split("/"); // "", "api", "members", member, "contents", send id, "confirm"
        if (path.startsWith("/api/members/") && seg.length == 7) memberId = seg[3];
        Member me = authorized(token, memberId);
        if (me == null) return result("E001", "unknown or wrong token");
        switch (path) {
            case "/api/contents/check":
                return contentsFor(me, null);
            case "/api/v3/contents/check":
                return contentsFor(me, str(b, "room_id"));
            case "/api/member/onetime-token": {
                if ("S".equals(me.gubun)) return result("E003", "students have no admin page");
                String once = newToken();
                oneTimeTokens.put(once, me.memberId);
                JsonObject r = result("S000", "ok");
                JsonObject m = new JsonObject();
                m.addProperty("member_id", me.memberId);
                m.addProperty("one_time_token", once);
                r.add("member", m);
                return r;
            }
            case "/api/groups": {
                JsonObject r = result("S000", "ok");
                JsonArray list = new JsonArray();
                for (Group g : groups) {
                    if (!g.owner.equals(me.memberId)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("GROUP_ID", g.groupId);
                    o.addProperty("NAME", g.name);
                    JsonArray friends = new JsonArray();
                    for (String id : g.members) {
                        JsonObject f = new JsonObject();
                        f.addProperty("MID", id);
                        f.addProperty("NAME", members.get(id).name);
                        friends.add(f);
                    }
                    o.add("FRIENDS_LIST", friends);
                    list.add(o);
                }
                r.add("GROUP_LIST", list);
                return r;
            }
            case "/api/timetable/now": {
                List<JsonObject> ordered = new ArrayList<>();
                String now = new SimpleDateFormat("HH:mm").format(new Date());
                for (Lesson l : lessonsOf(me)) {
                    // the lesson going on now comes first
                    if (l.start.compareTo(now) <= 0 && now.compareTo(l.end) < 0) ordered.add(0, lessonJson(l));
                    else ordered.add(lessonJson(l));
                }
                JsonArray list = new JsonArray();
                ordered.forEach(list::add);
                JsonObject r = result(list.size() > 0 ? "S000" : "E004", list.size() > 0 ? "ok" : "no lessons");
                r.add("timetable", list);
                return r;
            }
            case "/api/contents/students": {
                Content c = bySendId(str(b, "send_id"));
                if (c == null || !c.teacherId.equals(me.memberId)) return result("E003", "unknown send id");
                JsonArray unread = new JsonArray();
                for (String id : c.to) if (!c.confirmed.contains(id)) unread.add(id);
                JsonObject r = unread.size() == 0 ? result("S000", "all read") : result("S001", unread.size() + " not read");
                r.add("student_list", unread);
                return r;
            }
            default:
                break;
        }
        if (path.startsWith("/api/statistics/")) {
            b.addProperty("member_id", me.memberId);
            statistics.add(b);
            return result("S000", "stored");
        }
        if (path.startsWith("/api/members/") && seg.length == 7 && seg[6].equals("confirm")) {
            Content c = bySendId(seg[5]);
            if (c == null || !c.to.contains(me.memberId)) return result("E003", "not sent to this member");
            c.confirmed.add(me.memberId);
            return result("S000", "confirmed");
        }
        return result("E003", "no such call: " + method + " " + path);
    }

    static List<Lesson> lessonsOf(Member m) {
        List<Lesson> out = new ArrayList<>();
        for (Lesson l : lessons) if (l.teacherId.equals(m.memberId) || (m.classGroup != null && m.classGroup.equals(l.classGroup))) out.add(l);
        return out;
    }

    static JsonObject lessonJson(Lesson l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("member_id", l.teacherId);
        o.addProperty("class_school", "Hanbit School");
        o.addProperty("class_grade", l.classGroup.substring(0, 1));
        o.addProperty("class_group", l.classGroup);
        o.addProperty("class_name", l.className);
        o.addProperty("what_day", "daily");
        o.addProperty("class_start_time", l.start);
        o.addProperty("class_end_time", l.end);
        o.addProperty("repeat_gubun", "D");
        return o;
    }

    static Content bySendId(String sendId) {
        for (Content c : contents) if (String.valueOf(c.sendId).equals(sendId)) return c;
        return null;
    }

    /** The contents sent to the member and not read yet (in the room, when one is named), by kind. */
    static JsonObject contentsFor(Member me, String roomId) {
        Map<String, JsonArray> byKind = new LinkedHashMap<>();
        JsonArray sendIds = new JsonArray();
        int timetableId = 0;
        for (Content c : contents) {
            if (!c.to.contains(me.memberId) || c.confirmed.contains(me.memberId)) continue;
            if (roomId != null && !roomId.equals(c.roomId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("send_id", c.sendId);
            o.addProperty("gubun", c.gubun);
            o.addProperty("title", c.title);
            o.addProperty("contents", c.contents);
            o.addProperty("member_id", c.teacherId);
            o.addProperty("teacher_id", c.teacherId);
            o.addProperty("reg_date", c.regDate);
            o.addProperty("use_yn", "Y");
            if (c.gubun.equals("video")) o.addProperty("url_address", c.contents);
            byKind.computeIfAbsent(c.gubun, k -> new JsonArray()).add(o);
            sendIds.add(c.sendId);
            if (timetableId == 0) timetableId = c.timetableId;
        }
        if (byKind.isEmpty()) return result("E004", "nothing new");
        JsonObject r = result("S000", "ok");
        r.addProperty("timetable_id", timetableId);
        r.addProperty("contents_gubun", String.join("_", byKind.keySet()));
        r.add("contents_send_id", sendIds);
        for (Map.Entry<String, JsonArray> e : byKind.entrySet()) {
            String k = e.getKey();
            JsonObject section = new JsonObject();
            section.addProperty(k + "_result_code", "S000");
            section.addProperty(k + "_result_msg", "ok");
            section.add(k.equals("assignment") ? "assignment_list" : k + "_list", e.getValue());
            r.add(k, section);
        }
        return r;
    }

    static JsonObject loginResult(Member m) {
        JsonObject o = new JsonObject();
        o.addProperty("gubun", m.gubun);
        o.addProperty("name", m.name);
        o.addProperty("school", m.school);
        o.addProperty("school_code", m.schoolCode);
        o.addProperty("member_id", m.memberId);
        o.addProperty("token", m.token);
        return o;
    }

    // ---- pages -----------------------------------------------------------------------------

    static String scheme(String path, JsonObject param) {
        return "redirect:meetusclient://" + path + "?param=" + enc(GSON.toJson(param));
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>\n<h1>"
                + esc(title) + "</h1>\n" + body + "<p><a href=\"meetusclient://close\">Close</a></p>\n</body></html>\n";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">\n";
    }

    static String page(String path, Map<String, String> q) {
        switch (path) {
            case "/login": return loginPage(q);
            case "/join": return joinPage(q);
            case "/notice/teacher": return teacherPage(q, null);
            case "/teacher/archives": return teacherPage(q, q.get("room_id"));
            case "/notice/student": return studentNoticePage(q);
            case "/student/archives": return studentArchivePage(q);
            case "/lms/login": return adminPage(q);
            default: return html("Not found", "<p>No page " + esc(path) + "</p>\n");
        }
    }

    static String loginPage(Map<String, String> q) {
        String error = "";
        if (q.containsKey("member_id")) {
            Member m = members.get(q.get("member_id"));
            if (m != null && m.password.equals(q.get("password"))) {
                if (m.token == null) {
                    m.token = newToken();
                    tokens.put(m.token, m.memberId);
                }
                JsonObject r = loginResult(m);
                r.addProperty("result_code", "S000");
                r.addProperty("result_msg", "ok");
                return scheme("login", r);
            }
            error = "<p class=\"error\">Wrong member id or password.</p>\n";
        }
        return html("School login", error + "<form method=\"post\" action=\"/login\">\n"
                + "<label>Member id <input type=\"text\" name=\"member_id\" value=\"\"></label>\n"
                + "<label>Password <input type=\"password\" name=\"password\" value=\"\"></label>\n"
                + "<button type=\"submit\">Log in</button>\n</form>\n<p><a href=\"/join?os_type=aos\">Join</a></p>\n");
    }

    static String joinPage(Map<String, String> q) {
        String name = q.get("name");
        if (name != null && !name.isEmpty() && q.get("password") != null && !q.get("password").isEmpty()) {
            String gubun = q.getOrDefault("gubun", "S");
            if (!gubun.equals("S") && !gubun.equals("T") && !gubun.equals("E")) gubun = "S";
            Member m = new Member();
            m.memberId = "mec-" + (nextMemberId++);
            m.name = name; m.password = q.get("password"); m.gubun = gubun;
            m.classGroup = gubun.equals("E") ? null : q.getOrDefault("class_group", "3-1");
            members.put(m.memberId, m);
            JsonObject r = result("S000", "joined");
            r.addProperty("member_id", m.memberId);
            return scheme("join", r);
        }
        return html("Join", (name != null ? "<p class=\"error\">Name and password are needed.</p>\n" : "")
                + "<form method=\"post\" action=\"/join\">\n"
                + "<label>Name <input type=\"text\" name=\"name\" value=\"\"></label>\n"
                + "<label>Password <input type=\"password\" name=\"password\" value=\"\"></label>\n"
                + "<label>Role <select name=\"gubun\"><option value=\"S\">Student</option><option value=\"T\">Teacher</option>"
                + "<option value=\"E\">Staff</option></select></label>\n"
                + "<label>Class <input type=\"text\" name=\"class_group\" value=\"3-1\"></label>\n"
                + "<button type=\"submit\">Join</button>\n</form>\n");
    }

    /** The notice form (and, with a room, the contents sent in that room); sending ends in meetusclient://send. */
    static String teacherPage(Map<String, String> q, String roomId) {
        Member me = authorized(q.get("token"), q.get("member_id"));
        if (me == null || "S".equals(me.gubun)) return html("Notice", "<p class=\"error\">Please log in as a teacher.</p>\n");
        if (q.containsKey("title")) {
            String gubun = q.getOrDefault("gubun", "notice");
            Group g = null;
            for (Group x : groups) if (x.groupId.equals(q.get("group_id")) && x.owner.equals(me.memberId)) g = x;
            if (g != null && !q.get("title").isEmpty()
                    && (gubun.equals("notice") || gubun.equals("quiz") || gubun.equals("assignment") || gubun.equals("video"))) {
                Content c = new Content();
                c.sendId = nextSendId++;
                c.id = c.sendId;
                c.gubun = gubun; c.title = q.get("title"); c.contents = q.getOrDefault("contents", "");
                c.teacherId = me.memberId;
                c.roomId = roomId == null || roomId.isEmpty() ? null : roomId;
                c.regDate = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
                List<Lesson> mine = lessonsOf(me);
                c.timetableId = mine.isEmpty() ? 0 : mine.get(0).id;
                c.to.addAll(g.members);
                contents.add(c);
                JsonObject r = result("S000", "sent");
                r.addProperty("send_id", String.valueOf(c.sendId));
                return scheme("send", r);
            }
        }
        StringBuilder sb = new StringBuilder();
        if (roomId != null) {
            sb.append("<h2>Sent in this call</h2>\n<ul>\n");
            for (Content c : contents) {
                if (me.memberId.equals(c.teacherId) && roomId.equals(c.roomId)) {
                    sb.append("<li>").append(esc(c.gubun)).append(": ").append(esc(c.title)).append(" (read by ")
                            .append(c.confirmed.size()).append(" of ").append(c.to.size()).append(")</li>\n");
                }
            }
            sb.append("</ul>\n");
        }
        sb.append("<form method=\"post\" action=\"").append(roomId == null ? "/notice/teacher" : "/teacher/archives").append("\">\n")
                .append(hidden("member_id", me.memberId)).append(hidden("token", q.get("token")));
        if (roomId != null) sb.append(hidden("room_id", roomId));
        sb.append("<label>Kind <select name=\"gubun\"><option value=\"notice\">Notice</option><option value=\"quiz\">Quiz</option>"
                + "<option value=\"assignment\">Assignment</option><option value=\"video\">Video</option></select></label>\n"
                + "<label>To <select name=\"group_id\">");
        for (Group g : groups) {
            if (g.owner.equals(me.memberId)) sb.append("<option value=\"").append(esc(g.groupId)).append("\">").append(esc(g.name)).append("</option>");
        }
        sb.append("</select></label>\n<label>Title <input type=\"text\" name=\"title\" value=\"\"></label>\n"
                + "<label>Text <textarea name=\"contents\"></textarea></label>\n<button type=\"submit\">Send</button>\n</form>\n");
        return html(roomId == null ? "New notice" : "Notices in this call", sb.toString());
    }

    static String studentNoticePage(Map<String, String> q) {
        Member me = authorized(q.get("token"), q.get("member_id"));
        Content c = null;
        for (Content x : contents) if (String.valueOf(x.id).equals(q.get("contents_id")) && x.gubun.equals(q.get("gubun"))) c = x;
        if (me == null || c == null || !c.to.contains(me.memberId)) return html("Notice", "<p class=\"error\">This content is not for you.</p>\n");
        JsonObject r = result("S000", "read");
        r.addProperty("send_id", String.valueOf(c.sendId));
        String confirm = "meetusclient://confirm?param=" + enc(GSON.toJson(r));
        String body = "<p class=\"kind\">" + esc(c.gubun) + "</p>\n<h2>" + esc(c.title) + "</h2>\n<p>" + esc(c.contents) + "</p>\n";
        if (c.gubun.equals("video")) {
            JsonObject open = new JsonObject();
            open.addProperty("open_browser", c.contents);
            body += "<p><a href=\"meetusclient://openbrowser?param=" + enc(GSON.toJson(open)) + "\">Watch</a></p>\n";
        }
        return html("From " + members.get(c.teacherId).name, body + "<p><a href=\"" + confirm + "\">OK</a></p>\n");
    }

    static String studentArchivePage(Map<String, String> q) {
        Member me = authorized(q.get("token"), q.get("student"));
        if (me == null) return html("My notices", "<p class=\"error\">Please log in.</p>\n");
        StringBuilder sb = new StringBuilder("<ul>\n");
        for (Content c : contents) {
            if (!c.to.contains(me.memberId)) continue;
            sb.append("<li><a href=\"/notice/student?os_type=aos&amp;timetable_id=").append(c.timetableId)
                    .append("&amp;member_id=").append(enc(me.memberId)).append("&amp;gubun=").append(enc(c.gubun))
                    .append("&amp;contents_id=").append(c.id).append("&amp;token=").append(enc(q.get("token"))).append("\">")
                    .append(esc(c.title)).append("</a>").append(c.confirmed.contains(me.memberId) ? " (read)" : " (new)").append("</li>\n");
        }
        return html("My notices", sb.append("</ul>\n").toString());
    }

    /** The admin page the browser opens with a one-time token, which it uses up. */
    static String adminPage(Map<String, String> q) {
        String memberId = oneTimeTokens.remove(q.getOrDefault("token", ""));
        Member me = memberId == null ? null : members.get(memberId);
        if (me == null) return html("Class admin", "<p class=\"error\">This link has expired.</p>\n");
        StringBuilder sb = new StringBuilder("<p>" + esc(me.name) + "</p>\n<h2>Timetable</h2>\n<ul>\n");
        for (Lesson l : lessonsOf(me)) sb.append("<li>").append(esc(l.start)).append("-").append(esc(l.end)).append(" ").append(esc(l.className)).append("</li>\n");
        sb.append("</ul>\n<h2>Statistics</h2>\n<ul>\n");
        for (JsonObject s : statistics) sb.append("<li>").append(esc(GSON.toJson(s))).append("</li>\n");
        return html("Class admin", sb.append("</ul>\n").toString());
    }
}
