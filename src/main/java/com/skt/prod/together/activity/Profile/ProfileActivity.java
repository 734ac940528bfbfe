/*
 * Hosts the profile fragment on an empty layout and acts as its NextStep, handing control to
 * StartStateManager when the fragment calls next(). The fragment is added only when
 * isAlreadyCreated() returns false.
 */
package com.skt.prod.together.activity.Profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.application.NextStep;
import com.skt.prod.together.application.StartStateManager;
import com.skt.trtc.TrtcLog;

public class ProfileActivity extends BaseFragmentActivity implements NextStep {

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void next() {
        StartStateManager.getInstance().advance(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.skt.prod.together.R.layout.empty_activity);

        if (!isAlreadyCreated()) {
            add(new ProfileFragment(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * With one fragment or none on the back stack the back key is ignored, so the first profile
     * screen cannot be left; deeper entries pop normally.
     */
    @Override
    public void onBackPressed() {
        int backStackSize = getBackStackCount();

        if (backStackSize > 1) {
            super.onBackPressed();
        } else {
            TrtcLog.debug("ProfileActivity", "onBackPressed 무시 합니다. backStackSize "+ backStackSize);
        }
    }
}
