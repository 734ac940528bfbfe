/*
 * A trampoline activity that never stays open: onCreate picks how to open IntroActivity from the
 * launch flags, login state and task size, then finishes. Four cases are checked in order. A
 * launch from history starts IntroActivity with an empty intent. A logged-in user gets the
 * incoming intent itself, retargeted to IntroActivity. A logged-out user whose task holds only
 * this activity gets a new intent carrying just the data URI. In any other case nothing is
 * started.
 */
package com.skt.prod.together.intro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.skt.prod.together.service.AuthManager;
import com.skt.trtc.TrtcLog;

import java.util.List;

public class StartApp extends AppCompatActivity {

    /**
     * Reads the activity count of the top running task. It returns true for any count other than
     * 1, that is, when activities other than this one share the task.
     */
    private boolean hasOtherActivity() {
        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // get the info from the currently running task
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);

        int numActivities = taskInfo.get(0).numActivities;
        TrtcLog.debug("StartApp", "hasActivity numActivities " + numActivities);
        return (numActivities != 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flags = getIntent().getFlags();
        // This is the bit the log names LAUNCHED_FROM_HISTORY. This branch opens IntroActivity
        // with a fresh intent, calls finish() and returns.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            TrtcLog.debug("StartApp", "LAUNCHED_FROM_HISTORY");
            Intent intent = new Intent();
            intent.setPackage("com.skt.prod.together");
            intent.setClassName("com.skt.prod.together", "com.skt.prod.together.intro.IntroActivity");
            startActivity(intent);
            finish();
            return;
        } else if (AuthManager.getInstance().isLoggedIn()){
            // Reusing getIntent() keeps the incoming action, data, extras and flags; only the
            // target component changes.
            Intent intent = getIntent();
            intent.setPackage("com.skt.prod.together");
            intent.setClassName("com.skt.prod.together", "com.skt.prod.together.intro.IntroActivity");
            startActivity(intent);
        } else if (!hasOtherActivity()) {
            TrtcLog.debug("StartApp", "hasActivity false");
            Intent intent = new Intent();
            intent.setPackage("com.skt.prod.together");
            intent.setClassName("com.skt.prod.together", "com.skt.prod.together.intro.IntroActivity");
            intent.setData(getIntent().getData());
            startActivity(intent);
        } else{
            // This branch starts nothing. After setIntent(null), getIntent() returns null until
            // finish() below.
            onNewIntent(null);
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }
}
