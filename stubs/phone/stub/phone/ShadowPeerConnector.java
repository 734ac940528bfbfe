/*
 * Keeps the one observer given to nativeCreatePeerConnectorObserver and answers setup, answer and
 * release through it on a single daemon thread, so callbacks arrive after the call has returned;
 * session ids count up as 1to1-1, 1to1-2, and so on.
 */
package stub.phone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.PeerConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain stand-in for the native 1:1 signalling client (engine part): a Robolectric shadow of
 * PeerConnector's native methods. A setup is answered by the simulated callee with the offer
 * turned round; answers, releases and information are acknowledged through the observer.
 * Information sent to a user is kept in sentInformation.
 */
@Implements(PeerConnector.class)
public class ShadowPeerConnector {
    public static final List<String[]> sentInformation = new ArrayList<>();
    private static final ExecutorService net = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "signal-server-1to1");
        t.setDaemon(true);
        return t;
    });
    private static PeerConnector.Observer observer;
    private static int nextSession = 1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static synchronized String newSessionId() {
        return "1to1-" + (nextSession++);
    }

    @Implementation
    protected String getVersion() {
        return "signal-stand-in-1.0";
    }

    @Implementation
    protected String present(String from, String to, String headers, String presentHeaders, int mediaType,
                             int mediaOptions, String extraInfo) {
        return newSessionId();
    }

    @Implementation
    protected String setup(String from, String to, String headers, String sdp, int mediaType, int mediaOptions) {
        final String sessionId = newSessionId();
        final PeerConnector.Observer o = observer;
        if (o != null && sdp != null) {
            final String answer = sdp.replace("a=sendonly", "a=recvonly").replace("a=sendrecv", "a=sendrecv");
            net.execute(() -> o.onRecvAnswer(sessionId, "call-" + sessionId, answer));
        }
        return sessionId;
    }

    @Implementation
    protected void answer(String sessionId, String sdp) {
        final PeerConnector.Observer o = observer;
        if (o != null) {
            net.execute(() -> o.onRecvAnswerAck(sessionId));
        }
    }

    @Implementation
    protected void release(String sessionId, int reason) {
        final PeerConnector.Observer o = observer;
        if (o != null) {
            net.execute(() -> {
                o.onBeforeReleaseAck(sessionId);
                o.onRelease(sessionId, reason, 0, "", 0, "");
            });
        }
    }

    @Implementation
    protected void setReleaseStats(String sessionId, String stats) {
    }

    @Implementation
    protected void information(String userId, String payload) {
        synchronized (sentInformation) {
            sentInformation.add(new String[] {userId, payload});
        }
    }

    @Implementation
    protected static void freePeerConnectorObserver(long nativeObserver) {
        observer = null;
    }

    @Implementation
    protected static long nativeCreatePeerConnectorObserver(PeerConnector.Observer o) {
        observer = o;
        return 1;
    }

    @Implementation
    protected void nativeSetObserver(long nativeObserver) {
    }
}
