/*
 * Initializes EngineFactory, registers the user "me" with the signalling server in setUp, then
 * drives group calls through GroupSessionFactory. Results are checked both on the session and its
 * participants and on the rooms and members that SignalServer records. waitFor is the one
 * synchronization point: each poll delivers queued server messages, advances the main looper's
 * clock and yields to the engine's threads. SignalServer.reset runs before every test, so session
 * ids such as "s7" and "s8" can repeat across tests. NoOpObserver is also used by AudioRoutesTest
 * for its peer connection.
 */
package com.skt.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.PeerGroupConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.phone.SignalServer;

/** The engine's call jobs, end to end through GroupSessionManagerImpl and the signalling stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineJobsTest {
    private GroupSessionFactory factory;

    @Before
    public void setUp() {
        SignalServer.reset();
        // Initialization must return SUCCESS, or every later call on the factory would be
        // meaningless.
        assertEquals(EngineFactory.InitResult.SUCCESS,
                EngineFactory.getInstance().initialize(RuntimeEnvironment.getApplication()));
        factory = EngineFactory.getInstance().getGroupSessionFactory();
        final List<String> registered = new ArrayList<>();
        // The observer records only onRegistered user ids; a registration failure is ignored and
        // surfaces as waitFor's 10-second timeout. setUp returns only once "me" is registered, so
        // every test starts from a registered user.
        factory.register("me", "token", "127.0.0.1", "01012345678", "device", false, false,
                new PeerGroupConnector.RegisterManagerObserver() {
                    @Override public void onRegisterFailed(String userId, int errorCode) {}
                    @Override public void onRegistered(String userId) { registered.add(userId); }
                    @Override public void onRecvUnregister(String userId, String token) {}
                    @Override public void onRecvUnregisterAck(String userId) {}
                    @Override public void onRecvPush(String userId, String push) {}
                });
        waitFor(() -> registered.contains("me"));
    }

    /**
     * Polls for up to 10 seconds, in three steps per round. SignalServer.flush delivers queued
     * server messages. idleFor moves the paused main looper's clock 10 ms ahead so delayed posts
     * come due. A 5 ms real sleep lets background threads run. An interrupt is rethrown as
     * AssertionError, so callers need no throws clause.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SignalServer.flush();
            // Delayed work on the engine's threads needs the clock to move.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private GroupSession startCall(String sessionId, String... invitees) {
        // Returns only once the session is CONNECTED. That state does not cover the invitees, so
        // tests that need a member also call connected.
        GroupSession session = factory.setupCall(sessionId, "me", Arrays.asList(invitees), "cid-me", "call-1",
                "Family", "group", "key", true, false, true, "pcid", 0);
        waitFor(() -> session.getSessionStateValue() == GroupSession.CallSessionState.CONNECTED);
        return session;
    }

    /**
     * findParticipant returns null until the member appears, so the poll checks for null before
     * checking the state. The member is looked up again after the wait.
     */
    private static Participant connected(GroupSession session, String userId) {
        waitFor(() -> {
            Participant p = session.findParticipant(userId);
            return p != null && p.getState() == Participant.ParticipantState.CONNECTED;
        });
        return session.findParticipant(userId);
    }

    @Test
    public void startCallReachesConnectedWithTheInvitee() {
        GroupSession session = startCall("s1", "bob");

        assertTrue(session.isOutgoing());
        // The server records the caller as the room's master.
        assertEquals("me", SignalServer.room("s1").master);
        Participant bob = connected(session, "bob");
        assertTrue(bob.isRemoteUser());
        waitFor(() -> session.getLocalParticipant().getState() == Participant.ParticipantState.CONNECTED);
    }

    @Test
    public void incomingCallIsAnsweredAndConnects() {
        GroupSession session = factory.presentIncoming("s2", "me", Collections.singletonList("alice"), "cid-me",
                "Alice", "Family", "room-7", "ticket", "key", true, 2, true, "pcid", "alice", 0);
        // The call is answered only after the session reaches RECV_PRESENT_ACK.
        waitFor(() -> session.getSessionStateValue() == GroupSession.CallSessionState.RECV_PRESENT_ACK);
        assertTrue(session.isIncoming());

        session.callAnswer();

        // The server's member record turns to "Join" once the answer has reached it. Only then is
        // alice awaited as connected.
        waitFor(() -> "Join".equals(SignalServer.room("s2").member("me").status));
        connected(session, "alice");
    }

    @Test
    public void invitedUserJoinsTheCall() {
        GroupSession session = startCall("s3", "bob");

        session.inviteUsers("call-1", Collections.singletonList(new GroupSession.ParticipantInfo("carol", "cid-carol", "010")));

        assertEquals("carol", connected(session, "carol").getUserId());
        assertEquals("Join", SignalServer.room("s3").member("carol").status);
    }

    @Test
    public void membersJoinPastAnUnknownStatusOrCodecName() {
        // hostRoom returns only an id, so the Room object is found by matching roomId among
        // rooms().
        String roomId = SignalServer.hostRoom("alice", "bob", "carol");
        SignalServer.Room room = SignalServer.rooms().stream().filter(r -> roomId.equals(r.roomId)).findFirst().get();
        // Bob's payload gets an extra codec name after "VP9", and carol's status is set to "Wait".
        // The test asserts only that bob and alice still connect; carol is not checked.
        room.member("bob").payload = room.member("bob").payload.replace("\"VP9\"", "\"VP9\",\"AV1\"");
        room.member("carol").status = "Wait";

        // enterSession joins the existing room by its id, with alice named in the call.
        GroupSession session = factory.enterSession("s9", "me", "cid-me", "Me", "info", roomId, "ticket", "key",
                true, "alice", "pcid", 0, 0);

        connected(session, "bob");
        connected(session, "alice");
    }

    @Test
    public void chatMessageGoesToTheMemberAndTheAnswerComesBack() throws Exception {
        GroupSession session = startCall("s4", "bob");
        Participant bob = connected(session, "bob");
        final List<String> received = new ArrayList<>();
        // Each chat arriving from bob is recorded as "userId:flag:text", using the second and
        // third callback arguments.
        bob.addListener(new ParticipantListenerAdapter() {
            @Override
            public void onTrackInfoChanged(Participant participant, boolean isPrivate, String text, String groupId) {
                received.add(participant.getUserId() + ":" + isPrivate + ":" + text);
            }
        });

        session.sendChatMessage(bob, "hello bob");
        // The outgoing message is checked in bob's inbox on the server, not on the local session.
        waitFor(() -> !SignalServer.room("s4").member("bob").inbox.isEmpty());
        assertTrue(SignalServer.room("s4").member("bob").inbox.get(0).contains("hello bob"));

        // bob sends {"type":"chat","text":"hi me"} to the recipient list ["me"]. The expected
        // record is "bob:true:hi me".
        SignalServer.information("s4", "bob", new String[] {"me"},
                new org.json.JSONObject().put("type", "chat").put("text", "hi me").toString());
        waitFor(() -> !received.isEmpty());
        assertEquals("bob:true:hi me", received.get(0));
    }

    @Test
    public void splitPutsTheMembersIntoSmallGroups() {
        GroupSession session = startCall("s5", "bob", "carol");
        connected(session, "carol");
        SmallGroupManager groups = session.getSmallGroupManagerInterface();
        SmallGroupManager.SplitGroup first = new SmallGroupManager.SplitGroup();
        first.name = "A";
        first.userIds = new ArrayList<>(Arrays.asList("me", "bob"));
        SmallGroupManager.SplitGroup second = new SmallGroupManager.SplitGroup();
        second.name = "B";
        second.userIds = new ArrayList<>(Collections.singletonList("carol"));
        final List<Integer> results = new ArrayList<>();

        // results::add collects the split's result codes, and 0 is the code expected.
        groups.split(new ArrayList<>(Arrays.asList(first, second)), results::add);

        // Three conditions are awaited together: a result, two sub groups, and "SG1" as the
        // current group. "me" is in group A, the first group listed.
        waitFor(() -> !results.isEmpty() && groups.getSubGroups().size() == 2 && "SG1".equals(groups.getCurrentGroupId()));
        assertEquals(Integer.valueOf(0), results.get(0));
        assertTrue(session.isSmallGroupActive());
        // userIds drops the local participant, so the current sub group's members reduce to
        // ["bob"] even though "me" is in group A.
        assertEquals(Collections.singletonList("bob"), userIds(groups.getCurrentSubGroupMembers()));
    }

    @Test
    public void movedMemberStandsInTheGroupNamed() {
        GroupSession session = startCall("s7", "bob", "carol");
        connected(session, "carol");
        SmallGroupManager groups = session.getSmallGroupManagerInterface();
        SmallGroupManager.SplitGroup first = new SmallGroupManager.SplitGroup();
        first.name = "A";
        first.userIds = new ArrayList<>(Arrays.asList("bob", "carol"));
        SmallGroupManager.SplitGroup second = new SmallGroupManager.SplitGroup();
        second.name = "B";
        second.userIds = new ArrayList<>();
        // Group B starts empty, and the split result is ignored. Only the two sub groups are
        // awaited.
        groups.split(new ArrayList<>(Arrays.asList(first, second)), result -> { });
        waitFor(() -> groups.getSubGroups().size() == 2);

        // The host moves bob into the second group, as the app's small-group screen asks.
        groups.moveMembers(0, new ArrayList<>(Collections.singletonList("bob")), "SG2");

        // The move is checked twice, first on the server's record of bob and then in the local
        // sub-group list.
        waitFor(() -> "SG2".equals(SignalServer.room("s7").member("bob").subGroupId));
        waitFor(() -> groups.getSubGroups().stream()
                .anyMatch(g -> g.id.equals("SG2") && userIds(g.members).contains("bob")));
    }

    @Test
    public void knockingMemberIsLetInOnlyWithAutoAcceptOn() throws Exception {
        GroupSession session = startCall("s8", "bob");
        connected(session, "bob");
        // The config is sent as the JSON array [{"FUNC_NAME":"AUTO_ACCEPT","FUNC_VALUE":"2"}].
        // With the value "2", dave's request connects him with no further call.
        session.setRoomConfig(new org.json.JSONArray().put(new org.json.JSONObject()
                .put("FUNC_NAME", "AUTO_ACCEPT").put("FUNC_VALUE", "2")).toString());
        waitFor(() -> SignalServer.room("s8").roomConfig.contains("AUTO_ACCEPT"));
        SignalServer.addRequest("s8", "dave");
        connected(session, "dave");

        session.setRoomConfig(new org.json.JSONArray().put(new org.json.JSONObject()
                .put("FUNC_NAME", "AUTO_ACCEPT").put("FUNC_VALUE", "0")).toString());
        // The wait looks for "\"0\"" and not "AUTO_ACCEPT", because that name is already in the
        // room config from the first setting.
        waitFor(() -> SignalServer.room("s8").roomConfig.contains("\"0\""));
        SignalServer.addRequest("s8", "erin");
        // With auto accept at "0", erin's request stays pending and she never becomes a
        // participant.
        waitFor(() -> !session.getRequestCallManager().getPendingRequests().isEmpty());
        assertEquals("erin", session.getRequestCallManager().getPendingRequests().get(0).userId);
        assertEquals(null, session.findParticipant("erin"));
    }

    @Test
    public void rankingRendersTheLoudestWithinTheWindowLeftBesideTheLocalUser() {
        GroupSession session = startCall("s6", "bob", "carol", "dave");
        for (String id : new String[] {"bob", "carol", "dave"}) {
            connected(session, id);
        }
        // Two slots are rendered. carol is at 500, dave at 300 and bob is left unset, and the
        // local level published next is 1.0.
        session.setRenderingCount(2);
        SignalServer.setSpeakerLevel("s6", "carol", 500);
        SignalServer.setSpeakerLevel("s6", "dave", 300);

        // The local user ranks third: its own slot is taken out of the two rendered ones.
        ((GroupSessionImpl) session).speakerPublish(1.0f);

        Participant carol = session.findParticipant("carol");
        Participant dave = session.findParticipant("dave");
        Participant bob = session.findParticipant("bob");
        waitFor(() -> carol.isInRank() && !dave.isInRank() && !bob.isInRank());

        // Every remote level drops to 0 while the local level rises to 1000. Only the number of
        // remote members in rank is checked, which must be exactly one.
        SignalServer.setSpeakerLevel("s6", "carol", 0);
        SignalServer.setSpeakerLevel("s6", "dave", 0);
        SignalServer.setSpeakerLevel("s6", "bob", 0);
        ((GroupSessionImpl) session).speakerPublish(1000.0f);

        // Loudest now: one remote slot next to the local user, given to the first of the rest.
        waitFor(() -> session.getRemoteParticipantsSnapshot().size() == 3
                && (bob.isInRank() ? 1 : 0) + (carol.isInRank() ? 1 : 0) + (dave.isInRank() ? 1 : 0) == 1);
    }

    @Test
    public void aMemberJoiningAndLeavingIsTold() {
        // setupCall is used here instead of startCall, which returns only after CONNECTED. This
        // way the listener is attached before bob can join, and the JOINED event is not missed.
        GroupSession session = factory.setupCall("s7", "me", Collections.singletonList("bob"), "cid-me", "call-1",
                "Family", "group", "key", true, false, true, "pcid", 0);
        final List<String> events = new ArrayList<>();
        // A reflection proxy implements the listener, so no other method needs a body. Every call
        // returns null, and only onParticipantEvent is recorded, as "userId:third argument".
        session.addParticipantListener((GroupSession.GroupSessionEventListener) java.lang.reflect.Proxy.newProxyInstance(
                GroupSession.class.getClassLoader(), new Class<?>[] {GroupSession.GroupSessionEventListener.class}, (p, m, a) -> {
                    if (m.getName().equals("onParticipantEvent")) {
                        events.add(((Participant) a[1]).getUserId() + ":" + a[2]);
                    }
                    return null;
                }));
        connected(session, "bob");

        SignalServer.leave("s7", "bob");

        // Exactly two events are awaited and must come in order: join, then leave.
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("bob:JOINED", "bob:LEFT"), events);
    }

    @Test
    public void turningThePageRendersTheNextMembers() {
        GroupSession session = startCall("s8", "bob", "carol", "dave");
        for (String id : new String[] {"bob", "carol", "dave"}) {
            connected(session, id);
        }
        // Same setup as the ranking test, but with the local level at 1000. On page 0 the local
        // user and carol take the two slots.
        session.setRenderingCount(2);
        SignalServer.setSpeakerLevel("s8", "carol", 500);
        SignalServer.setSpeakerLevel("s8", "dave", 300);
        ((GroupSessionImpl) session).speakerPublish(1000.0f);
        Participant bob = session.findParticipant("bob");
        Participant carol = session.findParticipant("carol");
        Participant dave = session.findParticipant("dave");
        waitFor(() -> carol.isInRank() && !dave.isInRank() && !bob.isInRank());

        // Page 1 drops carol and renders dave and bob, two remote members where page 0 showed only
        // one beside the local user.
        session.setCurrentPage(1);

        waitFor(() -> !carol.isInRank() && dave.isInRank() && bob.isInRank());
    }

    @Test
    public void contentsWithoutALayoutAreTakenWithoutACall() throws Exception {
        // A temporary directory holds a Scene.tcb whose JSON has empty "myitems" and "peeritems"
        // and a "screenframe" of "none". hasModel must accept this directory before start is
        // called.
        java.io.File dir = java.nio.file.Files.createTempDirectory("scene").toFile();
        java.nio.file.Files.write(new java.io.File(dir, "Scene.tcb").toPath(),
                "{\"mode\":\"sendrecv\",\"screenframe\":\"none\",\"myitems\":[],\"peeritems\":[]}".getBytes());
        ArContentsImpl contents = new ArContentsImpl(null);
        assertTrue(contents.hasModel(dir.getPath()));
        // The list is synchronized because the result callback may add to it on another thread
        // while waitFor reads it.
        final List<ResultListener.ResultCode> results = Collections.synchronizedList(new ArrayList<>());

        // No session is set up, so a SUCCEED result shows that these contents start without a
        // call.
        EngineFactory.getInstance().getArManager().start(contents, results::add);

        waitFor(() -> !results.isEmpty());
        assertEquals(ResultListener.ResultCode.SUCCEED, results.get(0));
    }

    /**
     * Keeps only remote participants, in their given order. An empty input gives an empty list.
     */
    private static List<String> userIds(List<Participant> participants) {
        List<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            if (p.isRemoteUser()) {
                ids.add(p.getUserId());
            }
        }
        return ids;
    }

    /** Listens to one participant; only what a test overrides is looked at. */
    static class ParticipantListenerAdapter implements Participant.ParticipantListener {
        @Override public void onStateChanged(Participant participant, Participant.ParticipantState state) {}
        @Override public void onTrackInfoChanged(Participant participant, boolean active, String kind, String streamId) {}
        @Override public void onVideoPausedChanged(Participant participant, boolean isPaused) {}
        @Override public void onCameraChanged(Participant participant, boolean isCameraOn) {}
        @Override public void onAudioEnabledChanged(Participant participant, boolean enabled) {}
        @Override public void onAudioOnlyModeChanged(Participant participant, boolean isAudioOnlyMode) {}
        @Override public void onScreenShareStateChanged(Participant participant, int screenShareState) {}
        @Override public void onSpeakingChanged(Participant participant, boolean isSpeaking) {}
        @Override public void onLoudChanged(Participant participant, boolean isLoud) {}
        @Override public void onSubVideoReady(Participant participant) {}
        @Override public void onPeerVideoReady(Participant participant) {}
    }

    /** A peer connection observer that ignores everything. */
    static class NoOpObserver implements org.webrtc.PeerConnection.Observer {
        @Override public void onSignalingChange(org.webrtc.PeerConnection.SignalingState newState) {}
        @Override public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState newState) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState newState) {}
        @Override public void onIceCandidate(org.webrtc.IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] candidates) {}
        @Override public void onAddStream(org.webrtc.MediaStream stream) {}
        @Override public void onRemoveStream(org.webrtc.MediaStream stream) {}
        @Override public void onDataChannel(org.webrtc.DataChannel dataChannel) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(org.webrtc.RtpReceiver receiver, org.webrtc.MediaStream[] mediaStreams) {}
        @Override public void onIceConnected(long connectedTime) {}
        @Override public void onIceFeedback(long datachannelid, float networktype) {}
        @Override public void onNetworkStatus(int networkStatus) {}
    }
}
