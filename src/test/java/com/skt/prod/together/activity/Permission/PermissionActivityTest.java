/*
 * Drives the permission screen under Robolectric. Its bottom button is clicked, the permission
 * request it makes is read from the shadow activity, and onRequestPermissionsResult is called by
 * hand with all granted or all denied. Full grant must start the login activity. Full denial must
 * show a dialog and start no login.
 */
package com.skt.prod.together.activity.Permission;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.LoginActivity;
import com.skt.prod.together.application.StartStateManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permission screen asks for what is missing and goes on to login once all is granted. */
@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The request made by the button must include at least these four. containsAll lets it ask for
     * more.
     */
    private static final String[] NEEDED = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};

    /** The start state lives in a singleton for the whole process; the next test starts afresh. */
    @After
    public void restartState() {
        StartStateManager.getInstance().setState(StartStateManager.StartState.STATE_PERMISSION);
    }

    @Test
    public void grantingWhatWasAskedForOpensLogin() {
        Application app = RuntimeEnvironment.getApplication();
        com.skt.prod.together.service.AuthManager.getInstance().clearAuthData(); // no login kept by an earlier test
        // setup takes the activity through create, start and resume, so its views exist before the
        // click.
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        screen.findViewById(R.id.layoutLoginBottomButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).containsAll(java.util.Arrays.asList(NEEDED)));

        // The shadow application is told the permissions are granted, so checks made after the
        // callback see them as held.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission is
        // reported granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Started intents without a component are skipped until one names an activity class.
        android.content.Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(app).getNextStartedActivity(); // the system's permission dialog
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusalForGoodLeavesTheScreenWithTheSettingsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        screen.findViewById(R.id.layoutLoginBottomButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // Every result is PERMISSION_DENIED, unlike the zero-filled array in the grant test.
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        assertNotNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(app).getNextStartedActivity();
        // The test passes if nothing was started or if what was started is not login. An intent
        // with no component counts as not login.
        assertTrue(next == null || !LoginActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
    }
}
