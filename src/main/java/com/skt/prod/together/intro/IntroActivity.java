/*
 * Routes each entry into the app's start-up flow. Static builders create a launch intent that
 * clears and restarts the task, and two of them add a boolean extra that onCreate reads. If the
 * group-session flag is set and GroupSessionHandler already holds an active session, control goes
 * straight to GroupSessionActivity's auto-answer screen. Otherwise the intent's extras are handed
 * to StartStateManager before it advances the start sequence. The builders use
 * TRTCGroupApplication.getInstance2() as their context, so they need no Activity.
 */
package com.skt.prod.together.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.TrtcLog;

public class IntroActivity extends AppCompatActivity {

    public static Intent createBaseIntent() {
        TrtcLog.debug("IntroActivity", "");
        Context context = TRTCGroupApplication.getInstance2();
        Intent intent = new Intent(context, IntroActivity.class);
        // NEW_TASK is needed because the context is the application and not an Activity. Combined
        // with CLEAR_TASK, any existing task is wiped, so IntroActivity becomes the only activity
        // of a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private static final String KEY_START_AT_HOME_FRAGMENT = "KEY_START_AT_HOME_FRAGMENT";

    public static Intent createHomeIntent() {
        TrtcLog.debug("IntroActivity", "");
        Intent intent = IntroActivity.createBaseIntent();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_START_AT_HOME_FRAGMENT, true);
        intent.putExtras(bundle);
        return intent;
    }

    private static final String KEY_START_AT_GROUPSESSION_ACTIVITY = "KEY_START_AT_GROUPSESSION_ACTIVITY";

    public static Intent createGroupSessionIntent() {
        TrtcLog.debug("IntroActivity", "");
        Intent intent = IntroActivity.createBaseIntent();
        final Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_START_AT_GROUPSESSION_ACTIVITY, true);
        intent.putExtras(bundle);
        return intent;
    }

    public static void startIntroActivity(Intent baseIntent) {
        TrtcLog.debug("IntroActivity", "");
        Context context = TRTCGroupApplication.getInstance2();
        Intent intent = IntroActivity.createBaseIntent();
        // Only the data URI of baseIntent is carried over, and its action, extras and flags are
        // dropped. A null baseIntent gives the bare base intent.
        if (baseIntent != null){
            intent.setData(baseIntent.getData());
        }
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TRTCGroupApplication.debugMode = true;
        final Intent intent = getIntent();
        TrtcLog.debug("IntroActivity", "ver: 1.5.3.19, intent " + intent);
        if (intent != null) {
            final boolean startAtGroupSession = intent.getBooleanExtra(KEY_START_AT_GROUPSESSION_ACTIVITY, false);
            // Both conditions are required. The flag without an active session falls through to
            // the normal start path below.
            if (startAtGroupSession && (GroupSessionHandler.getInstance().getActiveSession() != null)) {
                startActivity(GroupSessionActivity.createAutoAnswerIntent(this));
                finish();
                return ;
            }
            // The saved bundle is null when the intent carries no extras. It is stored before
            // advance runs, so StartStateManager sees it when advancing.
            StartStateManager.getInstance().setSavedBundle(intent.getExtras());
        }

        StartStateManager.getInstance().advance(this);
    }

}
