/*
 * Delivers intents from outside the way the system would. The manifest's filters resolve the
 * target, StartApp is built with the intent, and follow walks the chain of started activities up
 * to a named screen. Setup starts and resets the API and sign-in stubs, drops the cached API
 * proxy, empties the key-time throttle, grants the permissions and waits out the app's start-up
 * requests. Teardown puts back the client manager and the start state. The tests check the user
 * ids handed to the call screen, the meeting id asked for by the password screen, and a corporate
 * call link through log-out, web sign-in, terms and call.
 */
package com.skt.prod.together.intro;

import static com.skt.prod.together.service.ServiceJobsTest.await;
import static com.skt.prod.together.service.ServiceJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.ZalviTiaClientManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.meldanix.MeldaNixPasswordFragment;
import stub.server.ApiServer;
import stub.server.OidcServer;

/**
 * The app started by others, with the intent the system delivers through the manifest's filters:
 * the dialer's video call, a meeting link, and a corporate app's call link (for another login the
 * logout dialog; after the log-out the link's own corporate login, then its call).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartFromOutsideTest {
    static {
        // Set when the class loads, before the lazily created application exists.
        System.setProperty("together.local", "127.0.0.1");
    }

    private Application app;

    @Before
    public void servers() {
        app = RuntimeEnvironment.getApplication();
        ApiServer.start();
        ApiServer.reset();
        OidcServer.start();
        OidcServer.reset();
        // Clears the API proxy that ApiManager holds, as the setup of ServiceJobsTest does.
        ReflectionHelpers.setField(ApiManager.getInstance(), "apiService", null);
        // The app's throttle (a process's) kept earlier tests' times, of another run of the phone's clock.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(com.skt.trtc.utils.CommonUtils.class, "lastKeyTimes").clear();
        stub.phone.ShellCommands.register(new java.util.HashMap<>());
        // Granted up front, so no test stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        pause(1000); // the app's own start-up requests
    }

    /**
     * Waits through await rather than sleeping, so the main looper keeps running posted work while
     * the time passes.
     */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    @After
    public void putBack() {
        // Resets the client manager and puts the start state back to the permission step, so each
        // test starts from the same point.
        ZalviTiaClientManager.getInstance().reset();
        StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_PERMISSION);
    }

    /** A phone-number login, as LoginActivity's normal login ends. */
    private static void signedIn() {
        // Signs in through the SMS code against the stub, then selects the ZALVITIA service type.
        signIn("01020000003");
        ZalviTiaClientManager.getInstance().setServiceType(ZalviTiaClientManager.ServiceType.ZALVITIA);
    }

    /** As the system delivers it: the activity whose filter takes the intent, in a new task. */
    private void deliver(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only filters with the default category, which an implicit start
        // needs.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no filter takes " + intent, target);
        // The intent is made explicit for the resolved activity and given a new task. StartApp is
        // then built with it.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Robolectric.buildActivity(StartApp.class, intent).setup();
    }

    /** Opens the screens the app starts, up to the one named; returns what started it. */
    @SuppressWarnings("unchecked")
    private Intent follow(Class<? extends Activity> until) throws Exception {
        while (true) {
            // A one-element array, so the lambda can hand back the intent it took.
            Intent[] next = new Intent[1];
            // await idles the main looper until some start is queued. If none comes within its
            // limit, the test fails with a time-out.
            await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            if (next[0].getComponent() == null) continue; // another app's
            if (next[0].getComponent().getClassName().equals(until.getName())) return next[0];
            // Each screen on the way is created and set up so that it runs its own start logic,
            // which queues the next start. The loop ends only on the named class.
            Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup();
        }
    }

    private Activity open(Class<? extends Activity> screen) throws Exception {
        // Follows the chain to the screen, then builds and sets it up with the intent that started
        // it.
        return Robolectric.buildActivity(screen, follow(screen)).setup().get();
    }

    @Test
    public void dialersVideoCallsStartTheCall() throws Exception {
        signedIn();
        deliver(new Intent("com.skt.prod.together.START_VIDEO_CALL", Uri.parse("tel:01020000001")));
        // The stub maps the number 01020000001 to user id 100000001, and the call screen gets that
        // id in userIDList.
        assertEquals(Arrays.asList("100000001"), follow(GroupSessionActivity.class).getStringArrayListExtra("userIDList"));

        deliver(new Intent("com.skt.prod.together.START_GROUP_VIDEO_CALL")
                .putStringArrayListExtra("members", new ArrayList<>(Arrays.asList("01020000001", "01020000002"))));
        assertEquals(Arrays.asList("100000001", "100000002"), follow(GroupSessionActivity.class).getStringArrayListExtra("userIDList"));
    }

    @Test
    public void meetingLinkOpensItsPasswordScreen() throws Exception {
        signedIn();
        // A meeting id from the stub for user 100000001. The link carries it as the last path
        // segment.
        String pcid = ApiServer.pcid("100000001", null);
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("meetusapp://meeting.example/room/" + pcid)));
        assertEquals(pcid, askedPassword(open(MainActivity.class)));
    }

    @Test
    public void meetingLinkWhileLoggedOutOpensItsPasswordScreenAtLogin() throws Exception {
        com.skt.prod.together.service.AuthManager.getInstance().clearAuthData(); // another test's login
        String pcid = ApiServer.pcid("100000001", null);
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("meetusapp://meeting.example/room/" + pcid)));
        // When logged out, the password screen for the link is shown at the login screen instead
        // of the main screen.
        assertEquals(pcid, askedPassword(open(com.skt.prod.together.activity.Login.LoginActivity.class)));
    }

    /** The meeting id that the shown password screen asks for. */
    private static String askedPassword(Activity screen) {
        String asked = null;
        // If several password fragments are attached, the last one's pcidToJoin wins. The result
        // is null when none is attached.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager().getFragments())
            if (f instanceof MeldaNixPasswordFragment) asked = ReflectionHelpers.getField(f, "pcidToJoin");
        return asked;
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order. It returns
     * the first TextView whose text equals the given text exactly, or null.
     */
    private static View text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // The instanceof test runs on every pass, so a view that is not a group skips the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = text(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static View shown(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is searched, and only while it is showing. Otherwise the result
        // is null, so press keeps waiting.
        return d == null || !d.isShowing() ? null : text(d.getWindow().getDecorView(), text);
    }

    /**
     * Waits until the view exists and is enabled, then climbs to the nearest clickable ancestor. A
     * label inside a clickable layout thus presses its layout.
     */
    private static void press(Supplier<View> view) throws InterruptedException {
        await(() -> view.get() != null && view.get().isEnabled());
        View v = view.get();
        while (!v.isClickable()) v = (View) v.getParent();
        Thread.sleep(250); // a finger's pace: the app drops a second click within 200 ms
        v.performClick();
    }

    @Test
    public void callLinkOfAnotherLoginLogsOutThenCallsTheColleague() throws Exception {
        signedIn(); // not hana.choi's corporate login
        // The link's payload is JSON: a transaction id, a scheme to answer to, the login id it was
        // made for and one callee.
        String payload = "{\"transactionId\":\"tx-1\",\"scheme\":\"com.example.groupware://groupware/answer/\",\"auth\":{\"login_id\":\"hana.choi\"},"
                + "\"content\":{\"loginId\":\"hana.choi\",\"callee\":[{\"groupId\":\"G100\",\"loginId\":\"woojin.yoon\",\"loginName\":\"Yoon Woojin\"}]}}";
        // URL-safe Base64 without padding or wrapping, so the payload fits into one path segment.
        Uri link = Uri.parse("meetusapp://meeting.example/call/"
                + Base64.encodeToString(payload.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));

        deliver(new Intent(Intent.ACTION_VIEW, link));
        // The main screen finds that the link's login id differs from the one signed in and shows
        // the log-out dialog.
        open(MainActivity.class);
        pause(2000); // the user reads the dialog while the main screen's requests end
        press(() -> shown(app.getString(R.string.common_dialog_done))); // "Log out to join with a company account."
        Activity login = open(com.skt.prod.together.activity.Login.LoginActivity.class);
        await(() -> login.findViewById(R.id.webview) != null && shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadedUrl() != null);
        WebView page = login.findViewById(R.id.webview);
        // The web view's URL is fetched directly, with redirects off. The redirect's Location is
        // then handed to onPageFinished, as if the web view had loaded it.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false); // the sign-in page of the link's login id
        shadowOf(page).getWebViewClient().onPageFinished(page, signIn.getHeaderField("Location"));
        Activity terms = open(com.skt.prod.together.activity.TermsAgree.TermAgreeActivity.class);
        // Agree to all the terms, then the bottom button.
        press(() -> terms.findViewById(R.id.check_btn_agreeAll));
        press(() -> terms.findViewById(R.id.layoutLoginBottomButton));
        open(MainActivity.class);
        // After the sign-in the main screen goes on to the call. The toast, the callee's user id,
        // the link's transaction id and the corporate login id all come from the link.
        Intent call = follow(GroupSessionActivity.class);
        assertEquals(app.getString(R.string.continue_scheduled_meeting), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("100000011"), call.getStringArrayListExtra("userIDList"));
        assertEquals("tx-1", call.getStringExtra(GroupSessionActivity.KEY_APP_LINK_TRANSACTION_ID));
        assertEquals("hana.choi", ZalviTiaClientManager.getInstance().getCorporateClient().getLoginId());
    }
}
