/*
 * Builds a PeerConnection on EngineFactory's shared factory, wraps the two in
 * GroupSessionAudioRouteManager, and posts route changes on the "GroupSessionThread" looper. The
 * tests then read the factory's AGC2, software AEC and dynamic output state, along with
 * WebRtcAudioManager's current route. Whether the voice call has been started decides whether a
 * change takes effect. setUp acquires the shared factory and tearDown stops the voice call and
 * releases it, so every test runs between one acquire and one release.
 */
package com.skt.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;

import com.skt.trtc.utils.ThreadUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.voiceengine.WebRtcAudioManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.phone.SignalServer;

/** GroupSessionAudioRouteManager: what a route change applies to the audio engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRoutesTest {
    private EngineFactory.SharedPeerConnectionFactory holder;
    private PeerConnectionFactory factory;
    private GroupSessionAudioRouteManager routes;

    @Before
    public void setUp() {
        SignalServer.reset();
        EngineFactory engine = EngineFactory.getInstance();
        engine.initialize(RuntimeEnvironment.getApplication());
        // The holder is kept so the route manager and the factory use the same acquired instance
        // that tearDown releases.
        holder = engine.acquireSharedFactory(true);
        factory = holder.getFactory();
        // Forcing AGC2 off here gives the assertFalse checks a known starting value.
        factory.enableAgc2InRuntime(false); // the shared factory may outlive an earlier test's call (the camera holds it)
        PeerConnection pc = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>()), new MediaConstraints(),
                new EngineJobsTest.NoOpObserver());
        routes = new GroupSessionAudioRouteManager(holder, pc);
        // Dynamic device IO control is static state. Resetting it to off here keeps the last
        // test's setting from reaching the next test.
        WebRtcAudioManager.setDynamicAudioDeviceIOControl(false);
    }

    @After
    public void tearDown() {
        // The call is stopped before the factory is released, so a voice call started by a test
        // does not outlive it.
        EngineFactory.getInstance().getAudioManager().getVoiceCall().stop();
        EngineFactory.getInstance().releaseSharedFactory();
    }

    /**
     * Posts the change on the real "GroupSessionThread" looper and blocks on a latch for up to 5
     * seconds, so the assertions after this call see the change applied. A timeout fails through
     * assertTrue.
     */
    private void change(GroupSessionAudioRouteManager.AudioRoute route) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread")).post(() -> {
            routes.notifyAudioRouteChange(route);
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void speakerTurnsAgc2OnAndSoftwareAecOffAndEarpieceTheReverse() throws Exception {
        EngineFactory.getInstance().getAudioManager().getVoiceCall().start(false);

        change(GroupSessionAudioRouteManager.AudioRoute.SPEAKER);
        assertTrue(factory.isAgc2Enabled());
        assertFalse(factory.isSwAecEnabled());

        change(GroupSessionAudioRouteManager.AudioRoute.EARPIECE);
        assertFalse(factory.isAgc2Enabled());
        assertTrue(factory.isSwAecEnabled());
        // toWebRtcAudioRoute maps this manager's route enum onto WebRtcAudioManager's enum.
        assertEquals(WebRtcAudioManager.AudioRoute.EARPIECE, routes.toWebRtcAudioRoute(GroupSessionAudioRouteManager.AudioRoute.EARPIECE));
    }

    @Test
    public void routeChangesWaitUntilAVoiceCallIsUp() throws Exception {
        change(GroupSessionAudioRouteManager.AudioRoute.SPEAKER);
        // No voice call has started yet, so this SPEAKER change leaves AGC2 off.
        assertFalse(factory.isAgc2Enabled());

        EngineFactory.getInstance().getAudioManager().getVoiceCall().start(false);
        // The same SPEAKER change is sent again after the call starts, and only this second one is
        // asserted to turn AGC2 on.
        change(GroupSessionAudioRouteManager.AudioRoute.SPEAKER);
        assertTrue(factory.isAgc2Enabled());
    }

    @Test
    public void aCallStartedMutedLeavesTheMicrophoneOnWhenItEnds() {
        android.media.AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class);
        EngineFactory.getInstance().getAudioManager().getVoiceCall().start(true);
        // Starting the call with true mutes the system microphone, which is read back through
        // AudioManager.
        assertTrue(audio.isMicrophoneMute());

        EngineFactory.getInstance().getAudioManager().getVoiceCall().stop();

        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void dynamicDeviceControlHandsTheRoutesDevicesToTheEngine() throws Exception {
        WebRtcAudioManager.setDynamicAudioDeviceIOControl(true);
        // The SPEAKER route's output is set to SECONDARY before the call. After the SPEAKER
        // change, the factory must report SECONDARY as its dynamic output.
        WebRtcAudioManager.setAudioOutput(WebRtcAudioManager.AudioRoute.SPEAKER, WebRtcAudioManager.DeviceRoute.SECONDARY);
        EngineFactory.getInstance().getAudioManager().getVoiceCall().start(false);

        change(GroupSessionAudioRouteManager.AudioRoute.SPEAKER);

        assertEquals(WebRtcAudioManager.AudioRoute.SPEAKER, WebRtcAudioManager.getCurrentAudioRoute());
        assertEquals(WebRtcAudioManager.DeviceRoute.SECONDARY, factory.getDynamicOutput());
    }
}
