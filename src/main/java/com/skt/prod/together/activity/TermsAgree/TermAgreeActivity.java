/*
 * Decides at start-up whether the user must agree to service terms, and hosts the agreement
 * screen. checkAndStart asks TermsManager asynchronously: a success result of 0 goes straight to
 * ProfileActivity, any other success result opens this activity, and in both cases the calling
 * activity is finished. onCreate puts a single TermAgreeFragment into an empty frame. Back presses
 * are ignored while only that first page is on the back stack.
 */
package com.skt.prod.together.activity.TermsAgree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.Profile.ProfileActivity;
import com.skt.prod.together.service.TermsManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

public class TermAgreeActivity extends BaseFragmentActivity {
    public static void checkAndStart(final Activity activity) {
        TermsManager.getInstance().checkServiceTerms(new TermsManager.TermsCallback() {
            @Override
            public void onResult(boolean success, int result) {
                if (success) {
                    if(result == 0){
                        ProfileActivity.launch(activity);
                    } else{
                        launch(activity);
                    }
                    activity.finish();
                } else {
                    // On failure the caller stays open. Result 1 shows the network error through
                    // showFatalError bound to the activity; 2 and every other code only show a
                    // message.
                    if (result == 1) {
                        AndroidUtils.showFatalError(activity, R.string.check_network_status);
                    } else if (result == 2) {
                        AndroidUtils.showFatalErrorMessage(R.string.need_more_data);
                    } else {
                        AndroidUtils.showFatalErrorMessage(R.string.unknown_failed);
                    }
                }
            }
        });
    }
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, TermAgreeActivity.class);
        activity.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_frame_layout_activity);

        // Skips adding when isAlreadyCreated reports true, so re-creation does not place a second
        // fragment in the frame.
        if (isAlreadyCreated()) {
            return;
        }

        add(new TermAgreeFragment());
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrtcLog.debug("TermAgreeActivity", "onResume()");
    }

    @Override
    public void onBackPressed() {
        int size = getBackStackCount();
        // With a count of 0 or 1 nothing is popped, so the user cannot leave the agreement page.
        // Only a fragment added on top, giving a count of at least 2, is popped normally.
        if( size > 1 ) {
            super.onBackPressed();
        } else {
            TrtcLog.debug("TermAgreeActivity", "onBackPressed ignored. backStackSize " + size);
        }
    }
}
