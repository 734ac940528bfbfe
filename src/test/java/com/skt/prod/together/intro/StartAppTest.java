/*
 * Starts the app under Robolectric with lazy application loading, so the application comes into
 * being when the setup first asks for it. Each test builds StartApp from the package's launch
 * intent and reads the next started activity from the application's shadow. One test then builds
 * IntroActivity and idles the main looper to see the permission screen started.
 */
package com.skt.prod.together.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.skt.prod.together.activity.Permission.PermissionActivity;
import com.skt.prod.together.application.TRTCGroupApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as the phone starts it: the Application of the manifest, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAppTest {

    private Application app;

    @Before
    public void startTheApp() {
        // Set, and the API stub started, before getApplication, because with lazy loading that
        // call creates the application.
        System.setProperty("together.local", "127.0.0.1");
        stub.server.ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        // Registers the shell commands into a fresh map that the test keeps no hold of.
        stub.phone.ShellCommands.register(new java.util.HashMap<>());
    }

    @Test
    public void launchFromRecentTasksHandsOnToIntroAndCloses() {
        // With FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, create alone is enough for StartApp to start
        // the intro screen and finish itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        StartApp start = Robolectric.buildActivity(StartApp.class, launch).create().get();
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void launcherHandsOnToIntroAndAsksForPermissions() {
        // The application created is the app's own class, not a plain Application.
        assertEquals(TRTCGroupApplication.class, app.getClass());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartApp.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(StartApp.class, launch).setup();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        // The intro screen starts the permission screen only from work posted to the main looper,
        // so the looper is idled first.
        ShadowLooper.idleMainLooper();
        assertEquals(PermissionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
