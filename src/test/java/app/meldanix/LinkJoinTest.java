/*
 * Drives the join-by-link flow end to end under Robolectric against the local API server. The test
 * signs in, registers a host's PCID with an encrypted entry password and an opened room, then adds
 * the password fragment to a bare activity. Server answers arrive asynchronously, so each step
 * waits through await until a condition holds. Singletons such as GroupSessionHandler and
 * ApiManager carry state from step to step, so the order matters: the waiting session must exist
 * before the call screen is built, and the active session is released before both activities are
 * destroyed.
 */
package app.meldanix;

import static com.skt.prod.together.service.ServiceJobsTest.await;
import static com.skt.prod.together.service.ServiceJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.MediaProjectionServiceManager;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.PcidManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.view.ScreenCapturer;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import app.base.activity.BaseFragmentActivity;
import stub.phone.ContactsCommands;
import stub.phone.ShareCommands;
import stub.phone.SignalServer;
import stub.server.ApiServer;

/**
 * Join by link: a member hosts a meeting under its PCID with an entry password; a wrong password
 * keeps the password screen open and marks it, the right one opens the waiting screen, whose entry
 * request the host accepts; entering then reaches the host's call, where the own screen is shared.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkJoinTest {
    static {
        // Set in a static block so the property is already in place before any test method or app
        // code in this class reads it.
        System.setProperty("together.local", "127.0.0.1");
    }

    /**
     * Minimal activity whose only job is to hold the fragments the test adds through its base
     * class, with the empty layout as its content view.
     */
    public static class Host extends BaseFragmentActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.empty_activity);
        }
    }



    /**
     * Types the password into the input field, then calls the right-button handler directly with a
     * null view; the fragment's view must already exist, so this is only called after the looper
     * has committed the fragment.
     */
    private static void enter(MeldaNixPasswordFragment screen, String password) {
        ((EditText) screen.getView().findViewById(R.id.input_edit_text)).setText(password);
        screen.onRightClick(null);
    }

    @Test
    public void rightPasswordLeadsToTheWaitingScreenAndTheHostLetsUsIn() {
        ApiServer.start();
        ApiServer.reset();
        // Clears the cached service field so that the next API call finds no service that was
        // built before this server was started and reset.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
        // A fixed one-second wall-clock wait before signing in, measured from this moment.
        long settle = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settle); // the app's own start-up requests
        signIn("01020000004");

        String host = "100000001";
        // The first call, with a null password, yields the PCID; the second stores the password
        // encrypted with that PCID, so the PCID has to be known before encrypting.
        String pcid = ApiServer.pcid(host, null);
        ApiServer.pcid(host, PcidManager.getInstance().encrypt("abc123", pcid));
        // Registers an opened room for the host at the loopback address, so the join has a live
        // call to reach.
        ApiServer.roomOpened(SignalServer.hostRoom(host), host, "ticket-1", "127.0.0.1", 18707, null);

        ActivityController<Host> screen = Robolectric.buildActivity(Host.class).setup();
        Host activity = screen.get();
        MeldaNixPasswordFragment password = new MeldaNixPasswordFragment();
        password.setMode(MeldaNixPasswordFragment.PasswordMode.JOIN);
        password.setPcidToJoin(pcid);
        activity.add(password);
        // Idling the main looper commits the fragment transaction, so getView is non-null when
        // enter runs.
        shadowOf(Looper.getMainLooper()).idle();

        // A wrong password must leave this fragment in place and make the invalid-password marker
        // visible; the check runs asynchronously, which is why the test waits instead of asserting
        // at once.
        enter(password, "wrong1");
        View invalid = password.getView().findViewById(R.id.textViewInvalidPassword);
        await(() -> invalid.getVisibility() == View.VISIBLE);

        enter(password, "abc123");
        // The right password creates a waiting session; the loop then picks the requesting
        // fragment out of the activity's fragments, and if several match, the last one wins.
        await(() -> GroupSessionHandler.getInstance().getWaitingSession() != null);
        MeldaNixRequestingFragment waiting = null;
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeldaNixRequestingFragment) waiting = (MeldaNixRequestingFragment) f;
        }
        View waitingPanel = waiting.getView().findViewById(R.id.layoutWaitingToAccept);
        // The waiting-to-accept panel turning GONE marks the host's acceptance.
        await(() -> waitingPanel.getVisibility() == View.GONE);
        assertEquals(pcid, GroupSessionHandler.getInstance().getWaitingSession().getPcid());

        // Enter: the waiting session is released and the call entered again, with its host in it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the call's tones
        ContactsCommands.register(new HashMap<>()); // the phone book the call screen reads
        // The tap starts the call activity; its intent is taken from the host activity's started
        // list and built into a real GroupSessionActivity.
        waiting.getView().findViewById(R.id.textViewBottomButton).performClick();
        ActivityController<GroupSessionActivity> callScreen =
                Robolectric.buildActivity(GroupSessionActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Keeps waiting while there is no active session or the host is not yet a participant; it
        // is done only once the host's state is CONNECTED.
        await(() -> {
            GroupSession call = GroupSessionHandler.getInstance().getActiveSession();
            Participant master = call == null ? null : call.findParticipant(host);
            return master != null && master.getState() == Participant.ParticipantState.CONNECTED;
        });

        // In the call, the own screen shared after the consent: the bound capture service starts the capture.
        MediaProjectionServiceManager.startMediaProjectionService(new Intent().putExtras(ShareCommands.grantedProjection()));
        // Reads the local renderer out of the engine factory's shared factory by reflection, so
        // its capture source can be checked directly.
        ScreenCapturer video = ReflectionHelpers.getField(ReflectionHelpers.getField(EngineFactory.getInstance(), "sharedFactory"), "localRenderer");
        await(() -> video.getSource() == ScreenCapturer.Source.SCREEN);
        // The session is released and the test waits until it is gone, so the handler holds no
        // active session when the activities are torn down.
        GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NO_REASON, false);
        await(() -> GroupSessionHandler.getInstance().getActiveSession() == null);
        callScreen.pause().stop().destroy();
        screen.pause().stop().destroy();
    }
}
