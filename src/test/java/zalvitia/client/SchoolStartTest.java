/*
 * Drives a school login end to end through the client manager against the stub classroom server:
 * the manager's client opens a login page, the test submits credentials on it and waits for the
 * login callback. It then runs the login work item on the same host activity and expects it to
 * finish with success.
 */
package zalvitia.client;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.eldanor.zalvitia.sdk.account.UserLoginActivity;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.service.ZalviTiaClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import stub.server.ClassroomServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The school login as the app runs it (GwangjuClientManager), then the app's next start: the phone
 * can't start the app a second time in one process, so the start's login step is called here as
 * StartStateManager calls it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SchoolStartTest {

    @Test
    public void nextStartLogsInWithTheStoredToken() throws Exception {
        ClassroomJobsTest.reset();
        ClassroomServer.start();
        ClassroomServer.reset();
        stub.phone.ClassroomCommands.register(ClassroomJobsTest.phone);
        Application app = RuntimeEnvironment.getApplication();
        ZalviTiaClientManager manager = ZalviTiaClientManager.getInstance();
        manager.setServiceType(ZalviTiaClientManager.ServiceType.SCHOOL_GWANGJU);
        manager.initGwangjuClient();
        // A real activity built through setup hosts both the login call and the work item.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        List<String> results = new ArrayList<>();
        manager.getGwangjuClient().loginWithActivity(host, (ok, code, msg) -> results.add(ok + " " + code), "key|nonce|state|1");
        // A one-element array, so the lambda below can store the intent it takes.
        Intent[] page = new Intent[1];
        ClassroomJobsTest.await(() -> (page[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The page is built from the captured intent, so it gets the extras the login call put on
        // it.
        Robolectric.buildActivity(UserLoginActivity.class, page[0]).setup();
        ClassroomJobsTest.page("submit", "member_id=mec-2001", "password=1234");
        ClassroomJobsTest.await(() -> !results.isEmpty());
        // The callback's ok flag and code are joined by a space.
        assertEquals("true S000", results.get(0));

        LoginActivity.startWorkItem(host, new LoginActivity.WorkItemCallback() {
            @Override
            public void onSkipped() {
                results.add("skipped");
            }

            @Override
            public void onFinished(boolean succeed) {
                results.add("next start " + succeed);
            }
        });
        // results already holds the login result, so a size of two means one work-item callback
        // ran; the assert then requires onFinished(true) rather than onSkipped.
        ClassroomJobsTest.await(() -> results.size() == 2);
        assertEquals("next start true", results.get(1));
    }
}
