/*
 * Drives GroupSessionActivity end to end under Robolectric, against stub servers and against phone
 * commands that the stub command classes register into the phone map by name. Each test signs in
 * through signedIn and builds a call with meetingWith, smallGroupsWith or joinedCallOf. It then
 * acts through taps, newly started screens and phone commands, and it waits with await until the
 * stub inboxes, the session, toasts or shown views reflect the result. await idles the paused main
 * looper in small steps while real time passes, so posted tasks and background threads both move
 * on. Tests share process-wide singletons, which signedIn resets or rewires and hangUp releases.
 */
package com.skt.prod.together.group;

import static com.skt.prod.together.service.ServiceJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.audio.AudioDeviceManager;

import com.eldanor.zalvitia.sdk.account.UserLoginActivity;
import com.eldanor.zalvitia.sdk.teacher.TeacherNoticeActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.group.smallgroup.SmallGroupDataManager;
import com.skt.prod.together.group.smallgroup.SmallGroupStartPresenter;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.GroupSession.CallEndReason;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.calllog.OpenCommunicationPlatformUtil;
import stub.phone.SignalServer;
import stub.server.ApiServer;
import stub.server.ClassroomServer;
import stub.server.SpeechServer;

/**
 * The call screen's jobs as the phone's user does them, from the app's own call start with a
 * friend who answers: the host's menu on a member, sharing a PDF, a school teacher's notice, voice
 * input, and a call turned away while the meeting runs; the host lets a knocking member in, joins
 * a small group and comes back; the screen opened again on the call shows its members' tiles; the
 * call stands once in the phone's call log; a member who speaks is named, Mute all mutes the
 * members, a co-host's share is shown full screen, a weak link turns to audio only.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CallScreenJobsTest {
    static {
        // Set in a static block, so it is in place before signedIn or any app code that this class
        // loads runs.
        System.setProperty("together.local", "127.0.0.1");
    }

    /**
     * Filled in signedIn by the stub command classes. A test looks a command up by name, such as
     * "speak" or "knock", and passes an array whose first item repeats that name.
     */
    private final Map<String, Consumer<String[]>> phone = new HashMap<>();
    private Application app;
    /**
     * The screen under test. meetingWith and joinedCallOf set it, a test may replace it by
     * building the screen again, and shown, chat and join read it.
     */
    private GroupSessionActivity call;

    @Before
    public void signedIn() {
        // A phone of today is 64-bit, as the AR effects of a school call need; the app reads it at its start.
        ReflectionHelpers.setStaticField(android.os.Build.class, "SUPPORTED_64_BIT_ABIS", new String[] {"arm64-v8a"});
        app = RuntimeEnvironment.getApplication();
        // Frames come with the clock, as on the phone: a member's tile rings on (its ripple) while his
        // mic and camera are on and no video of his has come.
        ShadowChoreographer.setPaused(true);
        // Each test starts the app again, whose engine makes a new call factory, while the app's call
        // handler, made once a process, joined the sessions of the first one (a phone starts the app
        // once): it joins this factory's sessions as it does that one's.
        GroupSessionHandler handler = GroupSessionHandler.getInstance();
        GroupSessionFactory factory = EngineFactory.getInstance().getGroupSessionFactory();
        // The listener is added only while the factory's private listeners list is empty. A
        // factory that already carries one does not get a second, which would attach the handler's
        // listeners twice.
        if (ReflectionHelpers.<List<?>>getField(factory, "listeners").isEmpty()) {
            factory.addListener(new GroupSessionFactory.GroupSessionFactoryListener() {
                @Override
                public void onStateChanged(GroupSession session, CallEndReason reason) {
                    // When a session's state changes, the handler's two private listeners are
                    // detached from it, read by reflection by their field names.
                    session.removeSessionListener(ReflectionHelpers.getField(handler, "sessionListener"));
                    session.removeParticipantListener(ReflectionHelpers.getField(handler, "groupSessionEventListener"));
                }

                @Override
                public void onSessionCreated(GroupSession session) {
                    // A newly created session gets the same two handler listeners attached, so the
                    // handler follows this factory's calls.
                    session.addSessionListener(ReflectionHelpers.getField(handler, "sessionListener"));
                    session.addParticipantListener(ReflectionHelpers.getField(handler, "groupSessionEventListener"));
                }
            });
        }
        // The app's toast throttle keeps, process-wide, times of the phone's clock, which each test starts again.
        ReflectionHelpers.<Map<?, ?>>getStaticField(com.skt.trtc.utils.CommonUtils.class, "lastKeyTimes").clear();
        ApiServer.start();
        // The stub is started and then reset, so each test starts from the stub's empty state even
        // if an earlier test left it running.
        ApiServer.reset();
        // Nulling the private field drops the service object that an earlier test left in the
        // ApiManager singleton.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
        // Five stub groups add their commands to the phone map before any test looks one up.
        stub.phone.ContactsCommands.register(phone);
        stub.phone.EngineCommands.register(phone);
        stub.phone.GroupCommands.register(phone);
        stub.phone.ShareCommands.register(phone);
        stub.phone.ClassroomCommands.register(phone);
        // One second of real time, with the looper idled in 10 ms steps by await.
        long settle = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settle); // the app's own start-up requests
        // Signs in through the helper shared with ServiceJobsTest, after the start-up requests
        // have settled.
        signIn("01020000004");
        // Granted before any call starts, so the camera, microphone, contacts and call log checks
        // pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CALL_LOG);
    }

    @After
    public void hangUp() {
        // Ends whatever call the test left with a normal clearing reason. The wait then makes sure
        // the next test starts with no active session.
        GroupSessionHandler.getInstance().releaseSession(CallEndReason.NORMAL_CALL_CLEARING, true);
        await(() -> GroupSessionHandler.getInstance().getActiveSession() == null);
        // The school test reconfigures this singleton, so it is reset after every test.
        ZalviTiaClientManager.getInstance().reset();
    }

    /** Waits while the phone's clock moves on (the call screen debounces its updates). */
    private static void await(BooleanSupplier done) {
        // A 15-second real-time deadline. If the condition is still false after it, the test fails
        // with "timed out".
        long end = System.currentTimeMillis() + 15_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each round moves the paused main looper's clock 10 ms and then sleeps 10 ms of real
            // time. Posted tasks and other threads therefore advance at about the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it go on with a shortened wait.
            throw new AssertionError(e);
        }
    }

    /** The user starts a meeting with a friend, who answers at once. */
    private GroupSession meetingWith(String friend) {
        // Created only, not resumed; the activity serves as the context that launches the call.
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        GroupSessionActivity.startCall(home, new ArrayList<>(Arrays.asList(friend)), 0, null);
        // The intent startCall fired is taken from the home activity's shadow and used to build
        // the call screen through its full lifecycle.
        call = Robolectric.buildActivity(GroupSessionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> {
            GroupSession s = GroupSessionHandler.getInstance().getActiveSession();
            // The call counts as under way only when both the session and the friend's participant
            // report connected.
            return s != null && s.isConnected() && s.findParticipant(friend) != null && s.findParticipant(friend).isConnected();
        });
        long settle = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settle); // the engine's negotiation, paced by the phone's clock
        // Read again rather than taken from inside the lambda, so the caller gets the session as
        // it is after the settle time.
        return GroupSessionHandler.getInstance().getActiveSession();
    }

    /** The last shown view with that id or text, the one drawn on top. */
    private static View find(View v, Object key) {
        // An invisible view hides its whole subtree, so only views that can be seen are ever
        // matched.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            // Children are searched from last to first, so the child drawn on top is found first.
            // A parent is tested only after all its children, so a match deeper down wins.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), key);
                if (f != null) return f;
            }
        }
        // An Integer key is compared with the view id. Any other key is compared with a TextView's
        // text; for example, "Mute" matches a button labelled Mute.
        boolean match = key instanceof Integer ? v.getId() == (Integer) key
                : v instanceof TextView && key.equals(((TextView) v).getText().toString());
        return match ? v : null;
    }

    private View shown(Object key) {
        // While the latest dialog is showing, the search covers only that dialog's window, so taps
        // reach its buttons and not the screen behind it.
        View root = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : call.getWindow().getDecorView();
        return find(root, key);
    }

    private void tap(Object key) {
        // A View key needs no wait. For an id or a text, the wait lasts until such a view is
        // shown.
        await(() -> key instanceof View || shown(key) != null);
        View v = key instanceof View ? (View) key : shown(key);
        while (!v.isClickable()) v = (View) v.getParent();
        sleep(250); // a finger's pace: the app drops a second click within 200 ms
        v.performClick();
        // Runs the work the click posted before the next step looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String inbox(GroupSession session, String userId) {
        // The SignalServer room keeps, for each member, an inbox of what was sent to him. Tests
        // search its text for a message key.
        return SignalServer.room(session.getSessionId()).member(userId).inbox.toString();
    }

    private <T extends Activity> T next(Class<T> screen) {
        // A one-item array lets the lambda store the intent it found.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The next screen started must be the expected class before it is built with that intent.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    @Test
    public void hostsMemberMenuMutesMakesCoHostPinsAndRemoves() {
        GroupSession session = meetingWith("100000001");
        // Opens the members list, where the member's more button appears.
        tap(R.id.textViewParticipantCount);

        tap(R.id.imageViewBtnMore);
        // The first "Mute" opens the choice. The second is looked up again after that tap, so it
        // finds the view with that text that is on top then, the dialog's when one is showing.
        tap("Mute");
        tap("Mute");
        // The mute reaches the member as a presentation_mute message in his inbox on the signal
        // server.
        await(() -> inbox(session, "100000001").contains("presentation_mute"));

        appointCoHost(session);

        tap(R.id.imageViewBtnMore);
        tap("Pin");
        // The pin is checked on the session itself, not on the screen.
        await(() -> "100000001".equals(session.getPinnedUserId()));

        // Read before the removal, while findParticipant still finds the member.
        String name = ContactNameResolver.getInstance().getDisplayName(session.findParticipant("100000001"));
        tap(R.id.imageViewBtnMore);
        tap("Remove");
        tap("Remove");
        await(() -> ShadowToast.showedToast(name + " was removed from the meeting."));
        // After the removal, the session lists no disconnected participants.
        assertTrue(session.getDisconnectedParticipants().isEmpty());
    }

    @Test
    public void aMemberIsKeptUnderItsOwnProfileName() {
        meetingWith("100000001");
        // One more second of looper time before the contact table is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reads the ServiceContact row for the member's uid and checks the name stored in its cid
        // column.
        try (android.database.Cursor c = com.skt.prod.together.contact.provider.SeoroContactDB.getInstance().getOpenHelper()
                .getReadableDatabase().query("SELECT cid FROM ServiceContact WHERE uid = ?", new Object[] {"100000001"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Kim Minji", c.getString(0));
        }
    }

    @Test
    public void sharingTellsOfFullScreenAsItStartsAndEnds() {
        meetingWith("100000001");
        tap(R.id.btn_screen_share);
        tap("Whiteboard");
        tap("Start");
        // The start toast must appear once the whiteboard share begins.
        await(() -> ShadowToast.showedToast("Your video is shown full screen to everyone."));
        SignalServer.flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the SignalServer stub is flushed and a second passes, the end toast must still be
        // absent while the share runs.
        assertFalse(ShadowToast.showedToast("Full screen has ended."));

        tap(R.id.btn_control_draw); // drawing off brings the call's controls back
        tap(R.id.btn_screen_share);
        tap("Stop whiteboard sharing");
        tap("Stop");
        SignalServer.flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The end toast must now be the latest toast shown.
        assertEquals("Full screen has ended.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallTellsTheRoomItsStartingMicAndCamera() {
        GroupSession session = meetingWith("100000001");
        String me = session.getLocalParticipant().getUserId();
        // Own member's payload on the signal server must hold camera and mic states of 1 at the
        // call's start.
        await(() -> SignalServer.room(session.getSessionId()).member(me).payloadInfo.contains("\"camera_state\":1,\"mic_state\":1"));
    }

    @Test
    public void fullScreenOfAMemberNamesThatMember() {
        GroupSession session = meetingWith("100000001");
        String name = ContactNameResolver.getInstance().getDisplayName(session.findParticipant("100000001"));
        await(() -> !call.getPresenter().getRenderedViews().isEmpty()); // the tiles come with the screen's next update
        tap(call.getPresenter().getRenderedViews().get(0).getContainer().findViewById(R.id.btnStartFullScreen)); // the member's tile
        tap("Full screen");
        // The toast names the member by the same display name the resolver gives.
        await(() -> ShadowToast.showedToast(name + " is shown full screen."));
    }

    @Test
    public void aSpeakingMemberIsNamedUntilHeFallsSilent() {
        meetingWith("100000001");

        // "speak" with only a user id makes that member speak. The same command with a third item
        // "0" stops him.
        phone.get("speak").accept(new String[] {"speak", "100000001"});
        await(() -> shown(R.id.textViewSpeakingUser) != null);
        phone.get("speak").accept(new String[] {"speak", "100000001", "0"});
        await(() -> shown(R.id.textViewSpeakingUser) == null);
    }

    @Test
    public void aSpeakingMemberIsNamedWhileMyMicIsOffUntilHeMutes() {
        meetingWith("100000001");
        // The local mic is turned off so that naming a speaker is checked while own audio is off.
        AudioDeviceManager.getInstance().setMicOn(false);

        phone.get("speak").accept(new String[] {"speak", "100000001"});
        await(() -> shown(R.id.textViewSpeakingUser) != null && shown(R.id.layoutParticipantSpeakingBorder) != null);
        phone.get("mic").accept(new String[] {"mic", "100000001", "off"});
        // The member's mic going off clears both the speaker's name and his tile border.
        await(() -> shown(R.id.textViewSpeakingUser) == null && shown(R.id.layoutParticipantSpeakingBorder) == null);
        // Turned back on because AudioDeviceManager is a singleton that outlives this test.
        AudioDeviceManager.getInstance().setMicOn(true);
    }

    @Test
    public void muteAllTurnsTheMembersMicOff() {
        Participant member = meetingWith("100000001").findParticipant("100000001");
        // The member must first be heard as unmuted, so the later change is caused by Mute all.
        await(member::isAudioEnabled);
        tap(R.id.textViewParticipantCount);

        tap("Mute all");
        // "Mute" confirms the Mute all choice.
        tap("Mute");
        await(() -> !member.isAudioEnabled());
    }

    @Test
    public void aCoHostsShareIsShownFullScreenUntilItEnds() {
        GroupSession session = meetingWith("100000001");
        tap(R.id.textViewParticipantCount);
        // The member is made co-host before he shares; the test ties the full-screen display to
        // that role.
        appointCoHost(session);
        String name = ContactNameResolver.getInstance().getDisplayName(session.findParticipant("100000001"));

        // The third item "on" or "off" starts or ends the member's share.
        phone.get("share").accept(new String[] {"share", "100000001", "on"});
        await(() -> ShadowToast.showedToast(name + " is shown full screen."));
        phone.get("share").accept(new String[] {"share", "100000001", "off"});
        await(() -> ShadowToast.showedToast("Full screen has ended."));
    }

    @Test
    public void aWeakLinkTurnsToAudioOnlyAndBack() {
        meetingWith("100000001");

        // Without a user id, "network" changes this phone's own link quality.
        phone.get("network").accept(new String[] {"network", "weak"});
        await(() -> shown(R.id.layoutAudioOnlyMode) != null);
        phone.get("network").accept(new String[] {"network", "good"});
        await(() -> shown(R.id.layoutAudioOnlyMode) == null);
        // With a user id, the weak link is the member's own.
        phone.get("network").accept(new String[] {"network", "weak", "100000001"});
        await(() -> shown(R.id.layoutAudioOnlyMode) != null); // on the member's tile
    }

    /** The finger over the shared page, in the page's pixels. */
    private void swipe(int x1, int y1, int x2, int y2) {
        // The "draw" command is given the view's id name and the two points as strings.
        phone.get("draw").accept(new String[] {"draw", "sharing_viewpager", "" + x1, "" + y1, "" + x2, "" + y2});
        // A second of looper time lets the pager settle before its page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void hostsSharedPdfTurnsAPageASwipeAndKeepsAStroke() {
        meetingWith("100000001");
        String pdf = new File(app.getCacheDir(), "lesson.pdf").getPath();
        // The "pdf" command gets the file path and "3", the page count that the pager is later
        // expected to hold.
        phone.get("pdf").accept(new String[] {"pdf", pdf, "3"});
        tap(R.id.btn_screen_share);
        tap("File");
        tap("Start");
        // After Start, "answer" replies "ok" with the same path.
        phone.get("answer").accept(new String[] {"answer", "ok", pdf});

        ViewPager pages = call.findViewById(R.id.sharing_viewpager);
        // Waits for three pages and a finished layout, so the swipes land on laid-out pages.
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 3 && !pages.isLayoutRequested());
        // A 220-pixel swipe from right to left moves one page forward, from page 0 to page 1.
        swipe(250, 100, 30, 100);
        assertEquals(1, pages.getCurrentItem());
        swipe(250, 100, 30, 100);
        // A second swipe the same way moves from page 1 to page 2.
        assertEquals(2, pages.getCurrentItem());
        tap(R.id.btn_control_draw);
        swipe(30, 100, 250, 120);
        // With drawing on, a left-to-right swipe leaves the page at 2 instead of turning back.
        assertEquals(2, pages.getCurrentItem());
        assertTrue(call.getPresenter().isLayoutActive());
    }

    @Test
    public void schoolTeachersNoticeReachesTheStudentsInTheCall() {
        // The classroom stub is started and reset, so the login and notice go to an empty server.
        ClassroomServer.start();
        ClassroomServer.reset();
        ZalviTiaClientManager school = ZalviTiaClientManager.getInstance();
        // The service type is set before the client is built, because initGwangjuClient runs after
        // it.
        school.setServiceType(ZalviTiaClientManager.ServiceType.SCHOOL_GWANGJU);
        // the classroom client as this start of the app makes it
        ReflectionHelpers.setStaticField(zalvitia.client.ZalviTiaClientHolder.class, "instance", null);
        // Clearing the holder and the manager's client makes initGwangjuClient build a new client.
        ReflectionHelpers.setField(school, "gwangjuClient", null);
        school.initGwangjuClient();
        List<Boolean> login = new ArrayList<>();
        school.getGwangjuClient().loginWithActivity(Robolectric.buildActivity(Activity.class).setup().get(),
                (ok, code, message) -> login.add(ok), "key|nonce|state|1");
        next(UserLoginActivity.class);
        // Submits the login form's fields as name=value items.
        phone.get("submit").accept(new String[] {"submit", "member_id=mec-1001", "password=1234"});
        // Waits for the login callback before the call starts.
        await(() -> !login.isEmpty());

        GroupSession session = meetingWith("100000001");
        tap(R.id.btn_b2b_library);
        // The library button must open the teacher notice screen.
        next(TeacherNoticeActivity.class);
        phone.get("submit").accept(new String[] {"submit", "title=Homework", "contents=Read chapter 3"});

        // The notice reaches the member's inbox as a teacherNotice= entry.
        await(() -> inbox(session, "100000001").contains("teacherNotice="));
    }

    @Test
    public void aMembersChatMessageShowsInThePreview() {
        meetingWith("100000001");

        // "say" sends a chat line from the member. The preview is found by its text.
        phone.get("say").accept(new String[] {"say", "100000001", "hello"});
        await(() -> shown("hello") != null);
    }

    @Test
    public void voiceInputShowsTheTranscript() {
        // The speech stub is started before the call, so recognition has a server to use.
        SpeechServer.start();
        meetingWith("100000001");
        // Opens the chat input view, whose field shows the transcript.
        call.getPinTextController().showInputView();
        EditText input = call.findViewById(R.id.chat_msg_input_textfield);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the input takes the focus
        call.findViewById(R.id.imageViewBtnStartVoiceRecognition).performClick();

        // The stub's interim transcript ends with "bytes of audio".
        await(() -> input.getText().toString().endsWith("bytes of audio"));
        sleep(200); // more audio after the interim transcript
        // Kept so the final transcript can be told apart from it.
        String interim = input.getText().toString();

        call.findViewById(R.id.imageViewBtnStartVoiceRecognition).performClick(); // off: the recognizer stops and the final transcript comes
        await(() -> !input.getText().toString().equals(interim));
    }

    @Test
    public void theDebugPanelsBitrateGoesToTheEncoder() {
        GroupSession session = meetingWith("100000001");
        // The local participant's peer connection, read through two private fields.
        org.webrtc.PeerConnection pc = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "localParticipant"), "peerConnection");

        call.getPresenter().setPlaybackVolume(700); // the bitrate bar released at 700 kbps

        // The encoder control must read exactly {0, 700, 0}, with the released value in the
        // middle.
        await(() -> Arrays.equals(new int[] {0, 700, 0}, pc.getVideoEncoderControl()));
    }

    @Test
    public void aCallTurnedAwayDuringACallIsMissedUnderItsOwnCaller() {
        meetingWith("100000001");

        // A video-call push from another caller, with his number and name, arrives while this call
        // runs.
        phone.get("push").accept(new String[] {"push", "100000002", "01020000002", "Lee Junho", "video"});

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The turned-away call shows as a notification titled "Missed call".
        await(() -> Arrays.stream(notifications.getActiveNotifications()).anyMatch(n ->
                "Missed call".equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))));
        // One active notification must carry the caller's name as its text.
        assertTrue(Arrays.stream(notifications.getActiveNotifications()).anyMatch(n ->
                "Lee Junho".equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void aKnockingMemberIsShownAndLetIn() {
        GroupSession session = meetingWith("100000001");

        // A member who is not in the call knocks to be let in.
        phone.get("knock").accept(new String[] {"knock", "100000005"});

        await(() -> shown("Let in") != null);
        // The first pending request's cid is the name the screen must show.
        String cid = session.getRequestCallManager().getPendingRequests().get(0).cid;
        assertEquals(cid, ((TextView) shown(R.id.textViewName)).getText().toString());
        tap("Let in");
        // The knocker is in the call once the session finds him.
        await(() -> session.findParticipant("100000005") != null);
    }

    @Test
    public void hostJoinsASmallGroupAndComesBack() {
        GroupSession session = smallGroupsWith("100000001");

        // chat() joins all messages with commas, oldest first. Joining Group2 leaves "Group2" as
        // the last message.
        join("Group2");
        await(() -> chat().endsWith("Group2"));
        join("Main session");
        // Coming back adds "Main session", so the text ends with "Group2,Main session".
        await(() -> chat().endsWith("Group2,Main session"));
    }

    @Test
    public void theCallScreenOpenedOnAGoingCallShowsItsMembersTiles() {
        meetingWith("100000001");

        // A second screen is built from createIntent while the call is still running.
        call = Robolectric.buildActivity(GroupSessionActivity.class, GroupSessionActivity.createIntent(app)).setup().get();

        // Right after setup, the first rendered tile already belongs to the member.
        assertEquals("100000001", call.getPresenter().getRenderedViews().get(0).getParticipant().getUserId());
        sleep(1000); // the member's video comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The connecting cover must be gone once the member's first frame has come.
        assertNull(shown(R.id.textViewConnecting)); // its first frame took the tile's cover off
    }

    @Test
    public void aMemberInTheMainSessionAsksTheHostForHelp() {
        GroupSession session = joinedCallOf("100000001");
        // "groups split" puts only the other member in Group1, so this user stays in the main
        // session.
        phone.get("groups").accept(new String[] {"groups", "split", "Group1=100000002"});
        await(session::isSmallGroupActive);

        tap(R.id.btn_smallgroup);
        tap("Help");
        // The host's inbox must receive a message with CATEGORY 2.
        await(() -> inbox(session, "100000001").contains("\"CATEGORY\":2"));
    }

    @Test
    public void theHostAskedForHelpGoesToTheMainSession() {
        GroupSession session = smallGroupsWith("100000001");
        // Moves the friend into group index 0 before the host joins Group2.
        session.getSmallGroupManagerInterface().moveMembers(0, new ArrayList<>(Arrays.asList("100000001")), "");
        join("Group2");
        // A non-empty current group id means the host is inside a group.
        await(() -> !session.getSmallGroupManagerInterface().getCurrentGroupId().isEmpty());

        phone.get("askhelp").accept(new String[] {"askhelp", "100000001"});
        // The help request shows a "Go to the group" button.
        tap("Go to the group");
        // An empty current group id means the host is back in the main session.
        await(() -> session.getSmallGroupManagerInterface().getCurrentGroupId().isEmpty());
    }

    @Test
    public void theHostsMuteAllTurnsTheMembersMicOffAndHisUnmuteAsks() {
        joinedCallOf("100000001");
        // The mic is turned on first, so the host's mute has a change to make.
        AudioDeviceManager.getInstance().setMicOn(true);

        phone.get("hostmute").accept(new String[] {"hostmute", "on"});
        await(() -> !AudioDeviceManager.getInstance().isMicOn());
        phone.get("hostmute").accept(new String[] {"hostmute", "off"});
        // After the host's mute is lifted, the mic stays off until the user taps "Turn on mic".
        tap("Turn on mic");
        await(() -> AudioDeviceManager.getInstance().isMicOn());
    }

    /** In the members list, the host makes the one friend of the call co-host. */
    private void appointCoHost(GroupSession session) {
        tap(R.id.imageViewBtnMore);
        tap("Make co-host");
        tap("Appoint");
        // Done when the session's sub-host manager lists the friend.
        await(() -> session.getSubHostManager().isUserSubHost("100000001"));
    }

    /** The host starts a meeting with a friend and divides it into two small groups at random. */
    private GroupSession smallGroupsWith(String friend) {
        GroupSession session = meetingWith(friend);
        SmallGroupDataManager groups = SmallGroupDataManager.getInstance();
        // Starts the data manager afresh and raises the group count twice before the random split.
        groups.init();
        groups.increaseGroupSize();
        groups.increaseGroupSize();
        groups.makeRandomSubGroups();
        // The callback does nothing; the wait below watches the session instead.
        new SmallGroupStartPresenter().createSmallGroups(result -> { });
        // The session must report small groups active and hold at least one sub group.
        await(() -> session.isSmallGroupActive() && !session.getSmallGroupManagerInterface().getSubGroups().isEmpty());
        return session;
    }

    /** The phone's user joins, from Home's "Join", the call that HOST started with him and another member. */
    private GroupSession joinedCallOf(String host) {
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        // The stub builds a room with the host and a second member. Its id, ticket-1 and the host
        // are passed to startReEnter.
        GroupSessionActivity.startReEnter(home, SignalServer.hostRoom(host, "100000002"), "ticket-1", host, null, null, 1);
        call = Robolectric.buildActivity(GroupSessionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        await(() -> {
            GroupSession s = GroupSessionHandler.getInstance().getActiveSession();
            // Both the host and the second member must be connected.
            return s != null && s.isConnected() && Arrays.asList(host, "100000002").stream()
                    .allMatch(m -> s.findParticipant(m) != null && s.findParticipant(m).isConnected());
        });
        long settle = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > settle); // their tiles take their names, as in meetingWith
        return GroupSessionHandler.getInstance().getActiveSession();
    }

    /** The host opens the small groups from the call screen and presses the join button of one. */
    private void join(String group) {
        tap(R.id.btn_smallgroup);
        ListView list = call.findViewById(R.id.smallGroupProgressListView);
        // getView builds a new row view for each index. The join button of every row whose name
        // matches is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (group.equals(((TextView) row.findViewById(R.id.textViewSmallGroupName)).getText().toString())) {
                sleep(250); // a finger's pace
                row.findViewById(R.id.bt_join_smallgroup).performClick();
            }
        }
        // Runs the work the join click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String chat() {
        // Messages are joined in list order, oldest first.
        return call.getPresenter().getChatMessages().stream().map(m -> m.getText()).collect(Collectors.joining(","));
    }

    @Test
    public void aConnectedCallStandsOnceInThePhonesCallLog() {
        // The app asked the dialer at its start, before the phone's providers stood; the call log names a friend by number.
        ReflectionHelpers.setStaticField(OpenCommunicationPlatformUtil.class, "supported", null);
        // Contacts are synced until the friend's entry exists, so the call log can name him.
        ContactDbManager.getInstance().startSync();
        await(() -> ContactDbManager.getInstance().getContact("100000001") != null);
        meetingWith("100000001");
        tap(R.id.btn_call_end);
        // Ends the call, then closes it for all members.
        tap(R.id.btn_close_all);
        await(() -> GroupSessionHandler.getInstance().getActiveSession() == null);

        try (Cursor rows = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            // The ended call must stand in the call log exactly once.
            assertEquals(1, rows.getCount());
        }
    }
}
