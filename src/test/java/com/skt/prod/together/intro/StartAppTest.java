package com.skt.prod.together.intro;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.activity.Permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first start from the launcher: StartApp, IntroActivity, the permission screen, then login. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    @Test
    public void firstStartAsksForPermissionsThenOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(StartApp.class, launch).setup();
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        Robolectric.buildActivity(IntroActivity.class, intro).setup();
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), permission.getComponent().getClassName());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, permission).setup().get();
        screen.findViewById(R.id.layoutLoginBottomButton).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
