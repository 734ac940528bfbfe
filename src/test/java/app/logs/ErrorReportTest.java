/*
 * The tests run under a plain Application and share the error store through DatabaseManager. One
 * test points together.local at loopback and starts StatlogServer; tearDown restores the earlier
 * property value. Sending and deleting are asynchronous, so the assertions poll with short sleeps
 * before checking.
 */
package app.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.log.AppUtils;
import app.sso.errorlog.DatabaseManager;
import com.skt.tid.common.data.ConvertData;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import stub.server.StatlogServer;

/**
 * The SDK's error reporter: reports are stored, sent in batches to the statlog host and dropped
 * once sent; the store keeps the latest 100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorReportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when each test instance is created, before any test changes it, so tearDown can put it
     * back or clear it if it was unset.
     */
    private final String previousHost = System.getProperty("together.local");

    @After
    public void tearDown() {
        if (previousHost == null) System.clearProperty("together.local");
        else System.setProperty("together.local", previousHost);
    }

    /**
     * Fixed SDK, version, device and login values; only the error code changes between reports.
     */
    private ErrorLogSender.ErrorListBuilder report(String code) {
        return new ErrorLogSender.ErrorListBuilder(app, code, "01")
                .withSdkInfo("meeting-tid-android", "AOS ZalviTia", false, false)
                .withSdkVersion("1.1.50526").withDeviceId("device-1").withLoginId("minji.kim");
    }

    private ConvertData stored(DatabaseManager logs) throws InterruptedException {
        // runBlocking bridges the suspend selectErrorLog into this test; the tests treat null as
        // an empty store.
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> logs.selectErrorLog(cont));
    }

    @Test
    public void reportIsSentToStatlogAndDroppedFromTheStore() throws Exception {
        // Set before the sender is created and before the server starts; tearDown undoes it.
        System.setProperty("together.local", "127.0.0.1");
        StatlogServer.start();
        // Empties what an earlier test left in received().
        StatlogServer.reset();

        new ErrorLogSender(app, "auth.sso.example").sendErrorList(report("1101").withRequestUri("/sso/api/v1/ssologin.do").build());

        // Waits at most 500 × 10 ms, about 5 s, for the asynchronous send to arrive.
        for (int i = 0; i < 500 && StatlogServer.received().isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, StatlogServer.received().size());
        assertEquals("1101", StatlogServer.received().get(0).getAsJsonObject("error").get("errorCode").getAsString());
        DatabaseManager logs = new DatabaseManager(app);
        // The stored report is deleted after the send, on its own schedule, so it is polled the
        // same way.
        for (int i = 0; i < 500 && stored(logs) != null; i++) Thread.sleep(10);
        assertNull(stored(logs));
    }

    @Test
    public void storeKeepsTheLatestHundredReports() throws Exception {
        DatabaseManager logs = new DatabaseManager(app);
        String log = AppUtils.CommonUtils.toJson(report("1302").build());
        // 105 inserts into a store that keeps 100: 105 − 100 = 5 oldest rows go, so in a fresh
        // store the lowest kept id is 6.
        for (int i = 0; i < 105; i++) {
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> logs.insertErrorLog(log, cont));
        }
        ConvertData batch = stored(logs);
        // A single select returns the whole retained batch of 100 ids, oldest first.
        assertEquals(100, batch.getId().size());
        assertEquals(6, (int) batch.getId().get(0));
    }
}
