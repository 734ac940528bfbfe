package zalvitia.client;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.eldanor.zalvitia.sdk.account.UserLoginActivity;
import com.eldanor.zalvitia.sdk.student.NoticeBoxActivity;
import com.eldanor.zalvitia.sdk.student.StudentNoticeActivity;
import com.eldanor.zalvitia.sdk.teacher.TeacherNoticeActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.api.ApiFacade;
import app.model.group.FriendGroup;
import app.preference.PreferenceStore;
import stub.phone.ClassroomCommands;
import stub.server.ClassroomServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classroom jobs, from ZalviTiaClientHolder.initialize and the client's calls, against the
 * classroom server stand-in; the pages' forms are sent as the phone does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassroomJobsTest {
    /**
     * Page commands by name, filled by ClassroomCommands.register; each receives the whole
     * argument array, name included.
     */
    static final Map<String, Consumer<String[]>> phone = new HashMap<>();
    Application app;
    Activity host;
    ZalviTiaClient client;

    static void reset() throws Exception {
        // Set before every new client is created.
        System.setProperty("together.local", "127.0.0.1");
        // Clearing the holder's static instance keeps the next initialize from finding the
        // previous test's client.
        java.lang.reflect.Field f = ZalviTiaClientHolder.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        ClassroomServer.start();
        ClassroomServer.reset();
        ClassroomCommands.register(phone);
        reset();
        app = RuntimeEnvironment.getApplication();
        client = ZalviTiaClientHolder.initialize(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, idling the main looper between checks,
     * and fails the test when the time runs out.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("timed out");
    }

    static void page(String... args) {
        // args[0] picks the command, and the command gets the full array.
        phone.get(args[0]).accept(args);
    }

    /** Starts the next screen the app asked for. */
    <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        Intent[] i = new Intent[1];
        await(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), i[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, i[0]).setup().get();
    }

    String login(String memberId) throws InterruptedException {
        List<String> result = new ArrayList<>();
        // Each result is recorded as code and id joined by a space, e.g. "S000 mec-2001".
        client.startUserLogin(host, (code, msg, id) -> result.add(code + " " + id), "key|nonce|state|1");
        UserLoginActivity screen = next(UserLoginActivity.class);
        page("submit", "member_id=" + memberId, "password=1234");
        await(() -> !result.isEmpty());
        // The login screen is finishing once the callback has fired.
        assertTrue(screen.isFinishing());
        return result.get(0);
    }

    @Test
    public void schoolLoginSavesTheUserAndLogsInAgainWithItsToken() throws Exception {
        assertEquals("S000 mec-2001", login("mec-2001"));
        assertEquals("mec-2001", client.getMemberId());
        assertEquals("Kim Minji", client.getUserName());
        assertTrue(client.isStudent());
        assertNotNull(client.getUserToken());

        List<String> auto = new ArrayList<>();
        // The token login uses the token the first login saved.
        client.autoUserLogin(app, (code, msg) -> auto.add(code));
        await(() -> !auto.isEmpty());
        assertEquals("S000", auto.get(0));
    }

    @Test
    public void loginWithoutACallbackKeepsTheCreatedToken() throws Exception {
        // With a null callback, completion is seen only by the screen finishing, and the token
        // must still be saved.
        client.startUserLogin(host, null, "key|nonce|state|1");
        UserLoginActivity screen = next(UserLoginActivity.class);
        page("submit", "member_id=mec-2001", "password=1234");
        await(screen::isFinishing);

        List<String> auto = new ArrayList<>();
        client.autoUserLogin(app, (code, msg) -> auto.add(code));
        await(() -> !auto.isEmpty());
        assertEquals("S000", auto.get(0));
    }

    @Test
    public void autoLoginOnANetworkFailureShowsTheDialogThenReportsIt() throws Exception {
        // Nothing is expected to listen on port 9 of the loopback address, so the request fails.
        ServerConfig.apiUrl = "http://127.0.0.1:9/";
        List<String> auto = new ArrayList<>();
        client.autoUserLogin(host, (code, msg) -> auto.add(code));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The callback waits for the dialog: only pressing its left button delivers NETWORK_ERROR.
        assertTrue(auto.isEmpty());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(ResourceIds.left_message_button).performClick();
        assertEquals("NETWORK_ERROR", auto.get(0));
    }

    @Test
    public void teacherNoticeReachesTheStudentWhoReadsIt() throws Exception {
        login("mec-1001");
        List<String> toCall = new ArrayList<>();
        // The consumer collects each message the job hands on for the call.
        client.startNotice(host, false, toCall::add);
        TeacherNoticeActivity teacher = next(TeacherNoticeActivity.class);
        page("submit", "gubun=notice", "title=Bring a ruler", "contents=Math at nine");
        await(() -> !toCall.isEmpty());
        assertTrue(teacher.isFinishing());
        String message = toCall.get(0);
        // The message is teacherNotice= followed by a JSON object; the assertion shows the message
        // when it fails.
        assertTrue(message, message.startsWith("teacherNotice={"));

        // 20 s on, nobody has read it: the notice goes to the call again
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        await(() -> toCall.size() == 2);
        // The resend carries the same text.
        assertEquals(message, toCall.get(1));

        login("mec-2001");
        // After switching to a student, the same message given to putB2bMessage opens the student
        // notice screen for the notice kind.
        client.putB2bMessage(message);
        StudentNoticeActivity notice = next(StudentNoticeActivity.class);
        assertEquals("notice", notice.getIntent().getStringExtra("extra.gubun"));
        String url = shadowOf((android.webkit.WebView) notice.findViewById(ResourceIds.web_view)).getLastLoadedUrl();
        // The page URL carries timetable 101 and the student's id.
        assertTrue(url, url.startsWith("http://127.0.0.1:18704/notice/student?os_type=aos&timetable_id=101&member_id=mec-2001&gubun=notice"));
        // the read receipt: the same check finds nothing new any more
        await(() -> !"S000".equals(apiCheck()));
        // The page's link command with OK closes the screen.
        page("link", "\"OK\"");
        assertTrue(notice.isFinishing());
    }

    /** The v1 contents check for the stored student, straight to the server. */
    String apiCheck() {
        try {
            // Calls the contents check directly with the stored token; an IOException becomes a
            // test failure.
            return ApiFacade.getInstance().checkContents(PreferenceStore.getUserToken(app), member(client.getMemberId())).execute().body().resultCode;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A request body holding only the member id.
     */
    static app.model.MemberRef member(String id) {
        app.model.MemberRef m = new app.model.MemberRef();
        m.memberId = id;
        return m;
    }

    @Test
    public void noticeBoxOpensOnTheLessonOfNow() throws Exception {
        login("mec-2001");
        client.startNoticeBox(host, true);
        NoticeBoxActivity box = next(NoticeBoxActivity.class);
        String lesson = box.getIntent().getStringExtra("extra.timetable.id");
        // The current lesson depends on the time of the run, so either id is accepted and the URL
        // is checked only up to timetable_id=10.
        assertTrue(lesson, lesson.equals("101") || lesson.equals("102"));
        String url = shadowOf((android.webkit.WebView) box.findViewById(ResourceIds.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18704/student/archives?os_type=aos&student=mec-2001&timetable_id=10"));
        assertTrue(box.getIntent().getBooleanExtra("extra.ignore.finish.all", false));
    }

    @Test
    public void noticeBoxOpensWithoutALessonWhenThereIsNone() throws Exception {
        login("mec-3001");
        client.startNoticeBox(host, false);
        // A member with no lesson gets timetable id 0.
        assertEquals("0", next(NoticeBoxActivity.class).getIntent().getStringExtra("extra.timetable.id"));
    }

    @Test
    public void groupsAndTheAdminPage() throws Exception {
        login("mec-1001");
        List<List<FriendGroup>> lists = new ArrayList<>();
        client.requestGroupList((code, msg, list) -> lists.add(list));
        await(() -> !lists.isEmpty());
        // The teacher's first group is G31, with mec-2002 as its second member.
        FriendGroup g = lists.get(0).get(0);
        assertEquals("G31", g.getGroupId());
        assertEquals("mec-2002", g.getFriendsList().get(1).getMemberId());

        // The admin page opens as an ACTION_VIEW intent on /lms/login, and fetching that URL
        // returns a page naming the class subject.
        client.startTeacherAdmin(host);
        Intent[] browser = new Intent[1];
        await(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        Uri admin = browser[0].getData();
        assertEquals("/lms/login", admin.getPath());
        try (InputStream in = new URL(admin.toString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Math"));
        }
    }

    @Test
    public void studentGetsNoGroupList() throws Exception {
        login("mec-2002");
        List<String> codes = new ArrayList<>();
        List<List<FriendGroup>> lists = new ArrayList<>();
        client.requestGroupList((code, msg, list) -> {
            codes.add(code);
            lists.add(list);
        });
        await(() -> !codes.isEmpty());
        assertEquals("S000", codes.get(0));
        // For a student the call succeeds but the list is null.
        assertNull(lists.get(0));
    }

    @Test
    public void statisticsOfTheClassArePosted() throws Exception {
        login("mec-2001");
        // The record's fields come from these calls: the content check's room, then the start,
        // then the end with face score 6 and code 2.
        client.startContentCheck("room-7");
        client.startStatistics();
        client.endStatistics("6", "2");
        await(() -> !ClassroomServer.statistics().isEmpty());
        JsonObject s = ClassroomServer.statistics().get(0);
        assertEquals("mec-2001", s.get("member_id").getAsString());
        assertEquals("6", s.get("face_score").getAsString());
        assertEquals("2", s.get("code").getAsString());
        assertEquals("aos", s.get("os_type").getAsString());
        assertFalse(s.get("start_time").getAsString().isEmpty());
        // The lesson id must be a real one above 100, not 0.
        assertTrue(s.get("timetable_id").getAsInt() > 100);
    }
}
