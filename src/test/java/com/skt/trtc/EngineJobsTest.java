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
        assertEquals(EngineFactory.InitResult.SUCCESS,
                EngineFactory.getInstance().initialize2(RuntimeEnvironment.getApplication()));
        factory = EngineFactory.getInstance().getArContentsManager();
        final List<String> registered = new ArrayList<>();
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

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            SignalServer.flush();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private GroupSession startCall(String sessionId, String... invitees) {
        GroupSession session = factory.setupCall(sessionId, "me", Arrays.asList(invitees), "cid-me", "call-1",
                "Family", "group", "key", false, false, true, "pcid", 0);
        waitFor(() -> session.getSessionStateValue() == GroupSession.CallSessionState.CONNECTED);
        return session;
    }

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
        assertEquals("me", SignalServer.room("s1").master);
        Participant bob = connected(session, "bob");
        assertTrue(bob.isRemoteUser());
        waitFor(() -> session.getLocalParticipant().getState() == Participant.ParticipantState.CONNECTED);
    }
}
