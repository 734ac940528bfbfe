/*
 * Runs the client's classroom rules under Robolectric against a local HTTP server that records
 * each request's path and body in asked and answers every request with the current answer string.
 * setUp resets shared state, initializes the client and points the API address at that server, so
 * every request the client makes in a test lands there. The scheme test drives the web view client
 * directly, and the role test stores a login result and reads the client's role checks. The
 * content test sends notices and room starts through check, which clears asked, waits for traffic
 * and returns the screens started, in start order.
 */
package zalvitia.client;

import android.app.Application;
import android.content.Intent;

import com.eldanor.zalvitia.sdk.web.ZalviTiaClientWebViewClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.login.LoginResult;
import app.preference.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the classroom jobs rest on: the pages' scheme addresses, the role checks and the
 * branches of the content check that follows a teacher's notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassroomRulesTest {
    Application app;
    ZalviTiaClient client;
    HttpServer api;
    /**
     * Filled on the server thread and read on the test thread, so every access locks on the list
     * itself.
     */
    final List<String> asked = new ArrayList<>();
    /**
     * Volatile because the test thread swaps it between calls while the server thread reads it for
     * each reply.
     */
    volatile String answer = "{}";

    @Before
    public void setUp() throws Exception {
        ClassroomJobsTest.reset();
        app = RuntimeEnvironment.getApplication();
        client = ZalviTiaClientHolder.initialize(app);
        // Port 0 lets the system pick a free port; the API address set below reads the real port
        // back after start.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            synchronized (asked) {
                asked.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            // The length must be sent before the body, and it is the byte count rather than the
            // character count, so non-ASCII answers still fit.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        api.start();
        ServerConfig.apiUrl = "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        api.stop(0);
    }

    @Test
    public void schemeAddressesArePathAndDecodedParams() {
        List<String> seen = new ArrayList<>();
        ZalviTiaClientWebViewClient c = new ZalviTiaClientWebViewClient();
        c.setSchemeInterface((path, params) -> seen.add(path + " " + params));
        // a '+' the page sent stays a '+', %20 is a space, '=' inside the value stays
        assertTrue(c.shouldOverrideUrlLoading(null,
                "meetusclient://login?param=%7B%22name%22%3A%22Kim%20Minji%22%2C%22code%22%3A%221+1%3D2%22%7D"));
        assertTrue(c.shouldOverrideUrlLoading(null, "meetusclient://close"));
        assertFalse(c.shouldOverrideUrlLoading(null, "http://127.0.0.1:18704/login"));
        // The query's param value comes back decoded as one map entry, a scheme address with no
        // query gives null params, and the http address never reaches the interface.
        assertEquals(List.of("login {param={\"name\":\"Kim Minji\",\"code\":\"1+1=2\"}}", "close null"), seen);
    }

    void role(String gubun) {
        LoginResult r = new LoginResult();
        r.memberId = "mec-2001";
        r.token = "t";
        r.gubun = gubun;
        PreferenceStore.saveUserInfo(app, r);
    }

    @Test
    public void rolesComeFromTheStoredGubun() {
        String[][] cases = {{"S", "student"}, {"s", "student"}, {"T", "teacher"}, {"t", "teacher"}, {"E", "staff"}, {"X", ""}, {null, ""}};
        for (String[] c : cases) {
            role(c[0]);
            // Each expected string holds one word, so exactly one check may be true per code: "S"
            // needs isStudent alone, "E" needs isLoggedIn alone, and "X" or null need none.
            String who = (client.isStudent() ? "student" : "") + (client.isTeacher() ? "teacher" : "") + (client.isLoggedIn() ? "staff" : "");
            assertEquals(c[0], c[1], who);
        }
    }

    /**
     * Clears asked first so the caller reads only the requests this call caused.
     */
    List<String> check(Runnable call) throws InterruptedException {
        synchronized (asked) {
            asked.clear();
        }
        call.run();
        // up to 3 s for a request to come, then 0.3 s for its answer to be handled
        for (int i = 0, left = 30; i < 300 && left > 0; i++) {
            Thread.sleep(10);
            // Runs the main-thread work queued so far, so replies posted back to the main looper
            // are handled between sleeps.
            ShadowLooper.idleMainLooper();
            synchronized (asked) {
                if (!asked.isEmpty() || i >= 150) left--;
            }
        }
        List<String> started = new ArrayList<>();
        // Robolectric hands back the most recent start first, so inserting at the front restores
        // start order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, i.getStringExtra("extra.gubun") + ":" + i.getStringExtra("extra.contents.id") + ":" + i.getStringExtra("extra.timetable.id"));
        }
        return started;
    }

    static final String SENT = "teacherNotice={\"result_code\":\"S000\",\"send_id\":\"4\"}";

    @Test
    public void contentCheckAfterATeachersNotice() throws Exception {
        role("S");
        // contents_gubun names four kinds but the answer has sections only for notice and quiz,
        // and each item takes the top-level timetable_id 101.
        answer = "{\"result_code\":\"S000\",\"timetable_id\":101,\"contents_gubun\":\"NOTICE_quiz_poll_video\","
                + "\"notice\":{\"notice_list\":[{\"id\":1,\"send_id\":4,\"gubun\":\"notice\"},{\"id\":2,\"send_id\":5,\"gubun\":\"notice\"}]},"
                + "\"quiz\":{\"quiz_list\":[{\"id\":3,\"send_id\":6,\"gubun\":\"quiz\"}]}}";

        // only a sent notice (S000) starts a check
        assertEquals(List.of(), check(() -> client.putB2bMessage("hello")));
        assertEquals(List.of(), check(() -> client.putB2bMessage("teacherNotice={\"result_code\":\"E001\"}")));
        // asked was cleared by the last check, so this shows the E001 notice sent no request.
        assertTrue(asked.isEmpty());

        // no room: the first check; kinds in any case, an unknown kind and a missing section skipped
        assertEquals(List.of("notice:1:101", "notice:2:101", "quiz:3:101"), check(() -> client.putB2bMessage(SENT)));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0), asked.get(0).startsWith("/api/contents/check {\"member_id\":\"mec-2001\"}"));

        // in a room: the V3 check with the room, at once for a student; nothing opens without S000
        answer = "{\"result_code\":\"E004\",\"contents_gubun\":\"notice\",\"notice\":{\"notice_list\":[{\"id\":1}]}}";
        assertEquals(List.of(), check(() -> client.startContentCheck("room-1")));
        // asked holds exactly this one request, made without the notice that the first check
        // needed.
        assertEquals(List.of("/api/v3/contents/check {\"member_id\":\"mec-2001\",\"room_id\":\"room-1\"}"), asked);

        // a teacher stores the room but runs no check
        role("T");
        assertEquals(List.of(), check(() -> client.startContentCheck("room-2")));
        assertTrue(asked.isEmpty());
    }
}
