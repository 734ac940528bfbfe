package stub.phone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A plain stand-in for the group signalling server that the native PeerGroupConnector talks to
 * (engine part). It keeps the rooms, their members, sub groups, sub hosts, join requests and
 * room config, and answers every request through the connector observer's matching onRecv*
 * callback, on its own thread, as a network client would. The phone's user is the one who
 * registered, or who sets up, enters, requests or is presented a call (a phone that gets its
 * calls by push never registers); every other member is simulated here: invitees answer at once, `leave USER` makes
 * one leave, and messages sent to them land in their inbox (a host's mute turns their mic off); each
 * tells the room his state (camera and mic on) as he joins, and the phone's commands change it
 * (memberState); a small group's message it relays is printed.
 *
 * How the engine reads the acks (GroupSessionManagerImpl.handleEnterAck): the setup, enter and
 * present acks carry the media server's address in subId, its port in result, the SSRCs (JSON)
 * in userData, and the setup ack the room id in its safeguard argument. Room rosters go out with
 * onRecvNotifyMediaInfo (mediaMode = the sub-host option), sub-group lists with
 * onRecvNotifySubGroupEvent.
 */
public final class SignalServer {
    public static final String MEDIA_SERVER_IP = "127.0.0.1";

    /** One member of a room. */
    public static final class Member {
        public final String userId;
        public String cid;
        public String status = "Add";
        public String payload;
        public final String ssrc;
        public String subGroupId;
        public String payloadInfo = "";
        public int reason;
        public float speakerLevel;
        public final List<String> inbox = new ArrayList<>();

        Member(String userId, String cid) {
            this.userId = userId;
            this.cid = cid;
            this.ssrc = newSsrc();
        }
    }

    /** A sub group of a room. */
    public static final class SubGroup {
        public final String id;
        public String name;
        public String info = "";

        SubGroup(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A room, under the app's session id (rid) and the server's own room id. */
    public static final class Room {
        public final String rid;
        public String roomId;
        public String master;
        public final int port;
        public final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        public final LinkedHashMap<String, SubGroup> subGroups = new LinkedHashMap<>();
        public final List<String> subHosts = new ArrayList<>();
        public final List<Member> requests = new ArrayList<>();
        public int subHostDetail;
        public int subGroupOption;
        public boolean smallGrouped;
        public String commonInfo = "";
        public String roomConfig = "[]";
        public boolean audioOnly;

        Room(String rid, String roomId, int port) {
            this.rid = rid;
            this.roomId = roomId;
            this.port = port;
        }

        public Member member(String userId) {
            return members.get(userId);
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static ExecutorService net = newNet();
    private static PeerGroupConnector.Observer observer;
    private static PeerGroupConnector.RegisterManagerObserver registerObserver;
    private static String localUserId;
    private static String config;
    private static int nextPort = 50000;
    private static int nextRoom = 1;
    private static final LinkedHashMap<String, Room> rooms = new LinkedHashMap<>();
    /** The caller's CID of a call pushed to the phone, by room id, as the caller's client gave it. */
    private static final Map<String, String[]> pushedCallers = new java.util.HashMap<>();

    private SignalServer() {
    }

    private static ExecutorService newNet() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signal-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Forgets every room and registration (between tests). */
    public static synchronized void reset() {
        net.shutdownNow();
        net = newNet();
        observer = null;
        registerObserver = null;
        localUserId = null;
        config = null;
        rooms.clear();
        pushedCallers.clear();
        nextRoom = 1;
    }

    /** Waits until every answer sent so far has been delivered. */
    public static void flush() {
        Future<?> f;
        synchronized (SignalServer.class) {
            f = net.submit(() -> { });
        }
        try {
            f.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("signal server stuck", e);
        }
    }

    private static void send(Runnable r) {
        net.execute(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.out.println("signal-server: " + e);
            }
        });
    }

    static String newSsrc() {
        try {
            JSONObject o = new JSONObject();
            for (String k : new String[] {"AUDIO", "VIDEO", "VIDEO_RTX", "AUDIO_RR", "VIDEO_RR"}) {
                o.put(k, 1 + (random.nextLong() & 0x7ffffffeL));
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a simulated member's client offers: SDES key and its codecs. */
    static String simulatedPayload(String cid) {
        byte[] key = new byte[30];
        random.nextBytes(key);
        try {
            JSONObject o = new JSONObject();
            o.put("crypto", "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + Base64.getEncoder().encodeToString(key));
            o.put("cid", cid);
            o.put("proto", 3);
            o.put("codecs", new JSONArray().put("H264").put("H264HP").put("VP9"));
            o.put("audiocodecs", new JSONArray().put("OPUS").put("OPUSFB"));
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- queries for the phone commands and the tests ----

    public static synchronized Room room(String rid) {
        return rooms.get(rid);
    }

    public static synchronized List<Room> rooms() {
        return new ArrayList<>(rooms.values());
    }

    public static synchronized String getLocalUserId() {
        return localUserId;
    }

    public static synchronized String getConfig() {
        return config;
    }

    // ---- the connector's requests ----

    static synchronized void setObserver(PeerGroupConnector.Observer o) {
        observer = o;
    }

    static synchronized String register(String userId, PeerGroupConnector.RegisterManagerObserver o) {
        localUserId = userId;
        registerObserver = o;
        if (o != null) {
            send(() -> o.onRegistered(userId));
        }
        return "reg-" + userId;
    }

    static synchronized void unregister(String userId) {
        PeerGroupConnector.RegisterManagerObserver o = registerObserver;
        registerObserver = null;
        if (o != null) {
            send(() -> o.onRecvUnregisterAck(userId));
        }
    }

    static synchronized boolean setConfig(String settingData) {
        try {
            new JSONObject(settingData).getJSONObject("signaling");
        } catch (JSONException e) {
            return false;
        }
        config = settingData;
        return true;
    }

    /** The connector's own user, as each request names it. */
    private static void client(String userId) {
        if (userId != null && !userId.isEmpty()) {
            localUserId = userId;
        }
    }

    private static Room newRoom(String rid, String roomId) {
        Room room = new Room(rid, roomId != null && !roomId.isEmpty() ? roomId : "room-" + (nextRoom++), nextPort++);
        rooms.put(rid, room);
        return room;
    }

    /** The room some session already knows under the server's room id (a call in progress). */
    private static Room findByRoomId(String roomId) {
        for (Room r : rooms.values()) {
            if (r.roomId.equals(roomId)) {
                return r;
            }
        }
        return null;
    }

    private static Member joinLocal(Room room, String userId, String cid, String payload) {
        Member me = room.members.get(userId);
        if (me == null) {
            me = new Member(userId, cid);
            room.members.put(userId, me);
        }
        me.cid = cid;
        me.payload = payload;
        me.status = "Join";
        return me;
    }

    /** The profile name a member's own client sends as its CID (its user id if unknown). */
    static String ownCid(String userId) {
        String cid = stub.server.ApiServer.cid(userId);
        return cid != null ? cid : userId;
    }

    private static Member addSimulated(Room room, String userId, String cid, boolean joined) {
        Member m = room.members.get(userId);
        if (m == null) {
            m = new Member(userId, cid != null ? cid : ownCid(userId));
            room.members.put(userId, m);
        }
        m.payload = simulatedPayload(m.cid);
        m.status = joined ? "Join" : "Add";
        if (joined) {
            stub.server.ApiServer.roomJoined(room.roomId, userId);
        }
        return m;
    }

    static synchronized void setup(String rid, String localUser, String[] memberIds, String sessionDescription, String cid,
                                   int mode) {
        client(localUser);
        Room room = newRoom(rid, null);
        room.master = localUser;
        Member me = joinLocal(room, localUser, cid, sessionDescription);
        final String ssrc = me.ssrc;
        final String roomId = room.roomId;
        stub.server.ApiServer.roomOpened(roomId, localUser, rid, "", 0, memberIds == null ? null : java.util.Arrays.asList(memberIds));
        send(() -> observer.onRecvSetupAck(rid, MEDIA_SERVER_IP, room.port, ssrc, roomId, mode));
        // The invitees' phones ring and they answer.
        if (memberIds != null) {
            for (String id : memberIds) {
                if (!id.equals(localUser)) {
                    addSimulated(room, id, null, true);
                }
            }
        }
        sendRoster(room);
    }

    static synchronized void enter(String rid, String localUser, String roomId, String sessionDescription, String cid) {
        client(localUser);
        Room known = findByRoomId(roomId);
        Room room = newRoom(rid, roomId);
        if (known != null) {
            for (Member m : known.members.values()) {
                if (!m.userId.equals(localUser)) {
                    room.members.put(m.userId, m);
                }
            }
            room.master = known.master;
        }
        Member me = joinLocal(room, localUser, cid, sessionDescription);
        final String ssrc = me.ssrc;
        stub.server.ApiServer.roomJoined(room.roomId, localUser);
        send(() -> observer.onRecvEnterAck(rid, MEDIA_SERVER_IP, room.port, ssrc, null));
        sendRoster(room);
    }

    /** A call pushed to the phone: its caller's client named itself CID. */
    public static synchronized void pushed(String roomId, String callerId, String cid) {
        pushedCallers.put(roomId, new String[] {callerId, cid});
    }

    /** An incoming call: the caller and the others named are in the room already. */
    static synchronized void present(String rid, String localUser, String[] memberIds, String roomId, String pcid,
                                     String cid) {
        client(localUser);
        Room room = newRoom(rid, roomId);
        String[] caller = pushedCallers.get(roomId);
        if (memberIds != null) {
            for (String id : memberIds) {
                if (!id.equals(localUser)) {
                    addSimulated(room, id, caller != null && caller[0].equals(id) ? caller[1] : null, true);
                    if (room.master == null) {
                        room.master = id;
                    }
                }
            }
        }
        Member me = room.members.get(localUser);
        if (me == null) {
            me = new Member(localUser, cid);
            room.members.put(localUser, me);
        }
        me.status = "Add";
        final String ssrc = me.ssrc;
        send(() -> observer.onRecvPresentAck(rid, MEDIA_SERVER_IP, room.port, ssrc, 0, pcid));
    }

    static synchronized void answer(String rid, String sessionDescription) {
        Room room = rooms.get(rid);
        if (room == null) {
            return;
        }
        Member me = room.members.get(localUserId);
        if (me != null) {
            me.payload = sessionDescription;
            me.status = "Join";
            stub.server.ApiServer.roomJoined(room.roomId, localUserId);
        }
        send(() -> observer.onRecvAnswerAck(rid));
        sendRoster(room);
    }

    /**
     * The room stays (for a later enter under its room id) while simulated members are in it;
     * a forced release (the host's "end for all") ends it for every member.
     */
    static synchronized void release(String rid, int reason, boolean force) {
        Room room = rooms.get(rid);
        if (room != null) {
            Member me = room.members.get(localUserId);
            if (me != null) {
                me.status = "Leave";
                me.reason = reason;
            }
            if (force) {
                for (Member m : room.members.values()) {
                    if (m.status.equals("Join")) {
                        m.status = "Leave";
                        m.reason = reason;
                        stub.server.ApiServer.roomLeft(room.roomId, m.userId);
                    }
                }
            }
            stub.server.ApiServer.roomLeft(room.roomId, localUserId);
            if (closeIfEmpty(room)) {
                rooms.values().removeIf(r -> r.roomId.equals(room.roomId));
            }
        }
        send(() -> {
            observer.onBeforeReleaseAck(rid);
            observer.onRelease(rid, reason, "", 0, "");
        });
    }

    static synchronized void invite(String rid, String inviteUserJson) {
        Room room = rooms.get(rid);
        if (room == null) {
            send(() -> observer.onRecvInviteAck(rid, 31, inviteUserJson));
            return;
        }
        List<String> invited = new ArrayList<>();
        try {
            JSONArray list = new JSONArray(inviteUserJson);
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String id = o.getString("USER_ID");
                addSimulated(room, id, null, false);
                invited.add(id);
            }
        } catch (JSONException e) {
            send(() -> observer.onRecvInviteAck(rid, 96, inviteUserJson));
            return;
        }
        send(() -> observer.onRecvInviteAck(rid, 0, inviteUserJson));
        // The invitees answer.
        for (String id : invited) {
            room.members.get(id).status = "Join";
            stub.server.ApiServer.roomJoined(room.roomId, id);
        }
        sendRoster(room);
    }

    /**
     * A message to some members of the room (null or empty: everyone else). The phone's user
     * gets it through onRecvInformation; simulated members keep it in their inbox.
     */
    public static synchronized void information(String rid, String from, String[] to, String value) {
        Room room = rooms.get(rid);
        if (room == null) {
            return;
        }
        if (value.contains("\"type\":\"subgroup\"")) {
            System.out.println("signal: group message from " + from + " to " + (to == null ? "all" : String.join(",", to)) + ": " + value);
        }
        List<Member> targets = new ArrayList<>();
        if (to == null || to.length == 0) {
            for (Member m : room.members.values()) {
                if (!m.userId.equals(from) && m.status.equals("Join")) {
                    targets.add(m);
                }
            }
        } else {
            for (String id : to) {
                Member m = room.members.get(id);
                if (m != null) {
                    targets.add(m);
                }
            }
        }
        // The receivers see the addressees of a message sent to some members (a whisper); a
        // message to the room lists none.
        JSONArray targetList = new JSONArray();
        if (to != null && to.length > 0) {
            for (Member m : targets) {
                targetList.put(userEntry(m.userId));
            }
        }
        for (Member m : targets) {
            if (m.userId.equals(localUserId)) {
                final String list = targetList.toString();
                send(() -> observer.onRecvInformation(rid, from, value, list));
            } else {
                m.inbox.add(value);
                obey(m, value);
            }
        }
    }

    /** A simulated member hangs up. */
    public static synchronized boolean leave(String rid, String userId) {
        Room room = rooms.get(rid);
        Member m = room == null ? null : room.members.get(userId);
        if (m == null || userId.equals(localUserId)) {
            return false;
        }
        m.status = "Leave";
        m.reason = 16;
        stub.server.ApiServer.roomLeft(room.roomId, userId);
        send(() -> observer.onRecvLeave(rid, userId, 16));
        sendRoster(room);
        closeIfEmpty(room);
        return true;
    }

    /**
     * The API server forgets a room nobody has joined any more (its open-room list). Every
     * session under the server's room id (the host's, a joiner's waiting one) is that one room.
     */
    private static boolean closeIfEmpty(Room room) {
        for (Room r : rooms.values()) {
            if (r.roomId.equals(room.roomId)) {
                for (Member m : r.members.values()) {
                    if (m.status.equals("Join")) {
                        return false;
                    }
                }
            }
        }
        stub.server.ApiServer.roomClosed(room.roomId);
        return true;
    }

    static synchronized void requestCall(String rid, String roomId, String localUser, String cid) {
        client(localUser);
        Room known = findByRoomId(roomId);
        Room room = newRoom(rid, roomId);
        if (known != null) {
            room.master = known.master;
            known.requests.add(new Member(localUser, cid));
        }
        // The room's host is simulated here: it accepts the request.
        if (known != null && known.master != null && !known.master.equals(localUser)) {
            send(() -> observer.onRecvAcceptCallEvent(rid));
        }
    }

    static synchronized void requestCallCancel(String rid) {
        Room room = rooms.remove(rid);
        if (room != null) {
            Room known = findByRoomId(room.roomId);
            if (known != null) {
                known.requests.removeIf(m -> m.userId.equals(localUserId));
                sendRequestList(known);
            }
        }
    }

    /** A simulated member hosts a call (the others named have joined it); returns the server's room id. */
    public static synchronized String hostRoom(String masterUserId, String... memberIds) {
        Room room = newRoom("host-" + masterUserId + "-" + nextPort, null);
        room.master = masterUserId;
        addSimulated(room, masterUserId, null, true);
        for (String id : memberIds) {
            addSimulated(room, id, null, true);
        }
        return room.roomId;
    }

    /**
     * A simulated user asks to join the local user's room: with the room config AUTO_ACCEPT on,
     * the server lets them in; otherwise the request waits for the host.
     */
    public static synchronized boolean addRequest(String rid, String userId) {
        Room room = rooms.get(rid);
        if (room == null) {
            return false;
        }
        if (autoAccept(room)) {
            addSimulated(room, userId, null, true);
            sendRoster(room);
            return true;
        }
        room.requests.add(new Member(userId, ownCid(userId)));
        sendRequestList(room);
        return true;
    }

    /**
     * The room config's AUTO_ACCEPT ([{FUNC_NAME, FUNC_VALUE}]): "0" off; "2" (members) and "1"
     * (guests too) both let a knocking member in.
     */
    private static boolean autoAccept(Room room) {
        try {
            JSONArray configs = new JSONArray(room.roomConfig);
            for (int i = 0; i < configs.length(); i++) {
                JSONObject c = configs.getJSONObject(i);
                if ("AUTO_ACCEPT".equals(c.optString("FUNC_NAME"))) {
                    return !"0".equals(c.optString("FUNC_VALUE", "0"));
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    static synchronized void acceptCall(String rid, String acceptJson) {
        Room room = rooms.get(rid);
        if (room == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray(acceptJson);
            for (int i = 0; i < list.length(); i++) {
                String id = list.getJSONObject(i).getString("USER_ID");
                room.requests.removeIf(m -> m.userId.equals(id));
                addSimulated(room, id, null, true);
            }
        } catch (JSONException e) {
            return;
        }
        sendRequestList(room);
        sendRoster(room);
    }

    static synchronized void rejectCall(String rid, String userId) {
        Room room = rooms.get(rid);
        if (room != null && room.requests.removeIf(m -> m.userId.equals(userId))) {
            sendRequestList(room);
        }
    }

    /**
     * Removes the listed users ([{USER_ID}]) from the room and from its join requests: each leaves
     * with the kick-out reason (119, CallEndReason.KICK_OUT), and the member list goes out without them.
     */
    static synchronized void kickOut(String rid, String usersJson) {
        Room room = rooms.get(rid);
        if (room == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray(usersJson);
            for (int i = 0; i < list.length(); i++) {
                String userId = list.getJSONObject(i).getString("USER_ID");
                room.requests.removeIf(m -> m.userId.equals(userId));
                Member m = room.members.get(userId);
                if (m != null && !m.status.equals("Leave")) {
                    m.status = "Leave";
                    m.reason = 119;
                    room.members.remove(userId);
                    stub.server.ApiServer.roomLeft(room.roomId, userId);
                    send(() -> observer.onRecvLeave(rid, userId, 119));
                }
            }
        } catch (JSONException e) {
            return;
        }
        sendRequestList(room);
        sendRoster(room);
    }

    private static void sendRequestList(Room room) {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            for (Member m : room.requests) {
                list.put(new JSONObject().put("USER_ID", m.userId).put("CID", m.cid).put("TIMESTAMP", now));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String json = list.toString();
        send(() -> observer.onRecvRequestCallList(room.rid, json));
    }

    // ---- sub hosts ----

    static synchronized void setSubHost(String rid, String json) {
        Room room = rooms.get(rid);
        if (room == null) {
            send(() -> observer.onRecvSetSubHostAck(rid, 31));
            return;
        }
        try {
            JSONArray list = new JSONArray(json);
            // Set (0) gives the whole new list; Delegate (2) adds one; Release (1) and
            // Withdraw (3) remove one.
            if (list.length() == 0 || list.getJSONObject(0).getInt("OPT_TYPE") == 0) {
                room.subHosts.clear();
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                String id = o.getString("USER_ID");
                int option = o.getInt("OPT_TYPE");
                room.subHosts.remove(id);
                if (option == 0 || option == 2) {
                    room.subHosts.add(id);
                }
            }
        } catch (JSONException e) {
            send(() -> observer.onRecvSetSubHostAck(rid, 96));
            return;
        }
        send(() -> observer.onRecvSetSubHostAck(rid, 0));
        sendRoster(room);
    }

    static synchronized void setSubHostDetail(String rid, int option) {
        Room room = rooms.get(rid);
        if (room != null) {
            room.subHostDetail = option;
            sendRoster(room);
        }
    }

    // ---- small groups ----

    static synchronized void split(String rid, String groupListJson, int option) {
        Room room = rooms.get(rid);
        if (room == null) {
            send(() -> observer.onRecvSplitAck(rid, groupListJson, 31));
            return;
        }
        try {
            JSONArray groups = new JSONArray(groupListJson);
            if (!room.smallGrouped) { // while groups run, a split adds its groups (the host's Add group)
                room.subGroups.clear();
                for (Member m : room.members.values()) {
                    m.subGroupId = null;
                }
            }
            for (int i = 0, n = 1; i < groups.length(); i++) {
                JSONObject g = groups.getJSONObject(i);
                while (room.subGroups.containsKey("SG" + n)) n++;
                SubGroup sg = new SubGroup("SG" + n, g.getString("GROUP_NAME"));
                room.subGroups.put(sg.id, sg);
                JSONArray members = g.optJSONArray("MEMBER_LIST");
                if (members != null) {
                    for (int j = 0; j < members.length(); j++) {
                        Member m = room.members.get(members.getJSONObject(j).getString("USER_ID"));
                        if (m != null) {
                            m.subGroupId = sg.id;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            send(() -> observer.onRecvSplitAck(rid, groupListJson, 96));
            return;
        }
        room.subGroupOption = option;
        room.smallGrouped = true;
        final String list = subGroupList(room);
        send(() -> observer.onRecvSplitAck(rid, list, 0));
        sendSubGroups(room);
        sendRoster(room);
        speakerPublish(rid, Float.NaN);
    }

    static synchronized void merge(String rid, String groupId) {
        Room room = rooms.get(rid);
        if (room == null) {
            send(() -> observer.onRecvMergeAck(rid, 31));
            return;
        }
        for (Member m : room.members.values()) {
            if (groupId.isEmpty() || groupId.equals(m.subGroupId)) {
                m.subGroupId = null;
            }
        }
        if (groupId.isEmpty()) {
            room.subGroups.clear();
        } else {
            room.subGroups.remove(groupId);
        }
        room.smallGrouped = !room.subGroups.isEmpty();
        send(() -> observer.onRecvMergeAck(rid, 0));
        sendSubGroups(room);
        sendRoster(room);
        speakerPublish(rid, Float.NaN);
    }

    /**
     * Moves users into the sub group the app names (empty: the main room), whether the host moves
     * them or a member moves itself (the request's target mode).
     */
    static synchronized void move(String rid, String usersJson, String subGroupId) {
        Room room = rooms.get(rid);
        if (room == null) {
            send(() -> observer.onRecvMoveAck(rid, 31));
            return;
        }
        String target = subGroupId == null || subGroupId.isEmpty() ? null : subGroupId;
        if (target != null && !room.subGroups.containsKey(target)) {
            send(() -> observer.onRecvMoveAck(rid, 96));
            return;
        }
        try {
            JSONArray list = new JSONArray(usersJson);
            for (int i = 0; i < list.length(); i++) {
                Member m = room.members.get(list.getJSONObject(i).getString("USER_ID"));
                if (m != null) {
                    m.subGroupId = target;
                }
            }
        } catch (JSONException e) {
            send(() -> observer.onRecvMoveAck(rid, 96));
            return;
        }
        send(() -> observer.onRecvMoveAck(rid, 0));
        sendSubGroups(room);
        sendRoster(room);
        speakerPublish(rid, Float.NaN);
    }

    static synchronized void setSubGroupName(String rid, String groupId, String name) {
        Room room = rooms.get(rid);
        SubGroup sg = room == null ? null : room.subGroups.get(groupId);
        if (sg == null) {
            send(() -> observer.onRecvSetSubGroupNameAck(rid, 31, name));
            return;
        }
        sg.name = name;
        send(() -> observer.onRecvSetSubGroupNameAck(rid, 0, name));
        sendSubGroups(room);
    }

    static synchronized void setSubGroupInfo(String rid, String groupId, String info) {
        Room room = rooms.get(rid);
        SubGroup sg = room == null ? null : room.subGroups.get(groupId);
        if (sg != null) {
            sg.info = info;
            send(() -> observer.onRecvSetSubGroupInfoAck(rid, groupId));
            sendSubGroups(room);
        }
    }

    static synchronized void setSubGroupOption(String rid, int option) {
        Room room = rooms.get(rid);
        if (room != null) {
            room.subGroupOption = option;
            send(() -> observer.onRecvSetSubGroupOptionAck(rid));
        }
    }

    static synchronized void setSmallGrouped(String rid, boolean smallGrouped) {
        Room room = rooms.get(rid);
        if (room != null) {
            room.smallGrouped = smallGrouped;
        }
    }

    private static String subGroupList(Room room) {
        JSONArray groups = new JSONArray();
        try {
            for (SubGroup sg : room.subGroups.values()) {
                JSONArray members = new JSONArray();
                for (Member m : room.members.values()) {
                    if (sg.id.equals(m.subGroupId) && !m.status.equals("Leave")) {
                        members.put(userEntry(m.userId).put("STATUS", m.status));
                    }
                }
                groups.put(new JSONObject().put("SUB_GROUP_ID", sg.id).put("SUB_GROUP_NAME", sg.name)
                        .put("SUB_GROUP_INFO", sg.info).put("SUB_GROUP_MEMBER_LIST", members));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return groups.toString();
    }

    /** With no sub group left (everyone brought back) the list is empty, which ends small-group mode. */
    private static void sendSubGroups(Room room) {
        final String list = room.subGroups.isEmpty() ? "" : subGroupList(room);
        final int option = room.subGroupOption;
        send(() -> observer.onRecvNotifySubGroupEvent(room.rid, option, list));
    }

    // ---- room state ----

    private static JSONObject userEntry(String userId) {
        try {
            return new JSONObject().put("USER_ID", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The room's member list, as every member's client receives it. */
    static String roster(Room room) {
        JSONArray list = new JSONArray();
        try {
            for (Member m : room.members.values()) {
                JSONObject o = new JSONObject();
                o.put("USER_ID", m.userId);
                o.put("STATUS", m.status);
                o.put("CID", m.cid);
                o.put("USER_TYPE", 0);
                o.put("CHANNEL", new JSONObject().put("SSRC", m.ssrc));
                if (m.payload != null) {
                    o.put("PAYLOAD", m.payload);
                }
                o.put("DEVICE", new JSONObject().put("TYPE", "MOBILE"));
                o.put("IS_MASTER", m.userId.equals(room.master) ? 1 : room.subHosts.contains(m.userId) ? 2 : 0);
                if (m.reason != 0) {
                    o.put("REASON", m.reason);
                }
                if (m.subGroupId != null) {
                    o.put("SUB_GROUP_ID", m.subGroupId);
                    o.put("SUB_GROUP_NAME", room.subGroups.get(m.subGroupId).name);
                }
                list.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }

    private static void sendRoster(Room room) {
        final String list = roster(room);
        final int detail = room.subHostDetail;
        send(() -> observer.onRecvNotifyMediaInfo(room.rid, detail, list));
        // A member's app tells its state once it has joined.
        boolean told = false;
        for (Member m : room.members.values()) {
            if (m.status.equals("Join") && m.payloadInfo.isEmpty() && !m.userId.equals(localUserId)) {
                m.payloadInfo = JOINED_STATE;
                told = true;
            }
        }
        if (told) {
            sendRoomInfo(room);
        }
    }

    /**
     * A member's state (payload) and, when it changes it, the room's common info. Only a change of
     * the common info goes out to the room (onRecvNotifyRoomInfo, with every member's state): the
     * engine applies each common info it gets as the whole shared state.
     */
    static synchronized void setUserInfo(String rid, String payload, String commonInfo) {
        Room room = rooms.get(rid);
        if (room == null) {
            return;
        }
        Member me = room.members.get(localUserId);
        if (me != null && payload != null) {
            me.payloadInfo = payload;
        }
        if (commonInfo == null) {
            return;
        }
        room.commonInfo = commonInfo;
        sendRoomInfo(room);
    }

    /** The room's common info with every joined member's state. */
    private static void sendRoomInfo(Room room) {
        JSONArray list = new JSONArray();
        try {
            for (Member m : room.members.values()) {
                if (m.status.equals("Join")) {
                    list.put(userEntry(m.userId).put("PAYLOAD_INFO", m.payloadInfo));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String common = room.commonInfo;
        final String users = list.toString();
        final String master = room.master;
        send(() -> observer.onRecvNotifyRoomInfo(room.rid, common, users, master));
    }

    // ---- what a simulated member's app does ----

    /** A member's state as his app tells it on joining: camera and mic on. */
    private static final String JOINED_STATE = "{\"camera_state\":1,\"mic_state\":1,\"audio_only_mode\":0,\"screen_share_state\":0}";

    /**
     * A simulated member's app sets one field of its state (camera_state, mic_state,
     * audio_only_mode, screen_share_state) and tells each call of the phone's user he is in. As he
     * starts sharing, a host's or co-host's app puts him full screen if no one is; as he stops, his
     * app ends the full screen. Returns how many calls were told.
     */
    public static synchronized int memberState(String userId, String key, int value) {
        int told = 0;
        for (Room room : rooms.values()) {
            Member m = room.members.get(userId);
            Member me = room.members.get(localUserId);
            if (m == null || me == null || !m.status.equals("Join") || !me.status.equals("Join") || m == me) {
                continue;
            }
            try {
                m.payloadInfo = new JSONObject(m.payloadInfo.isEmpty() ? JOINED_STATE : m.payloadInfo).put(key, value).toString();
                JSONObject common = new JSONObject(room.commonInfo.isEmpty() ? "{}" : room.commonInfo);
                String full = common.optString("full_screen_userid");
                if (key.equals("screen_share_state") && (value == 0 ? !full.isEmpty()
                        : full.isEmpty() && (userId.equals(room.master) || room.subHosts.contains(userId)))) {
                    room.commonInfo = common.put("full_screen_userid", value == 0 ? "" : userId).toString();
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            sendRoomInfo(room);
            told++;
        }
        return told;
    }

    /** A member's app obeys the host's mute (presentation_mute, mode 0: its mic goes off); an unmute (1) only asks its user. */
    private static void obey(Member m, String message) {
        try {
            JSONObject o = new JSONObject(message);
            if (o.optString("type").equals("presentation_mute") && o.optInt("mode") == 0) {
                memberState(m.userId, "mic_state", 0);
            }
        } catch (JSONException e) {
            // not a message his app acts on
        }
    }

    static synchronized void setRoomConfig(String rid, String data) {
        Room room = rooms.get(rid);
        if (room != null) {
            room.roomConfig = data;
        }
    }

    static synchronized void getRoomConfig(String rid) {
        Room room = rooms.get(rid);
        final String data = room == null ? "" : room.roomConfig;
        final int result = room == null ? 31 : 0;
        send(() -> observer.onRecvGetRoomConfigAck(rid, result, data));
    }

    static synchronized void setAudioMode(String rid, boolean audioOnly) {
        Room room = rooms.get(rid);
        if (room != null) {
            room.audioOnly = audioOnly;
        }
    }

    /**
     * The local speaker level (NaN: unchanged): the server ranks the joined members of the local
     * user's own room (his sub group; none = the main session) by level, loudest first.
     */
    static synchronized void speakerPublish(String rid, float level) {
        Room room = rooms.get(rid);
        Member me = room == null ? null : room.members.get(localUserId);
        if (me == null) {
            return;
        }
        if (!Float.isNaN(level)) {
            me.speakerLevel = level;
        }
        List<Member> joined = new ArrayList<>();
        for (Member m : room.members.values()) {
            if (m.status.equals("Join") && java.util.Objects.equals(m.subGroupId, me.subGroupId)) {
                joined.add(m);
            }
        }
        joined.sort((a, b) -> Float.compare(b.speakerLevel, a.speakerLevel));
        JSONArray list = new JSONArray();
        try {
            for (Member m : joined) {
                list.put(userEntry(m.userId).put("VOLUME", (double) m.speakerLevel));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String json = list.toString();
        send(() -> observer.onRecvSpeakerNotify(rid, json));
    }

    /** Sets a simulated member's speaker level (used by the next ranking). */
    public static synchronized void setSpeakerLevel(String rid, String userId, float level) {
        Room room = rooms.get(rid);
        Member m = room == null ? null : room.members.get(userId);
        if (m != null) {
            m.speakerLevel = level;
        }
    }

    static Map<String, Room> roomsView() {
        return rooms;
    }
}
