/*
 * Wraps the Play services SMS Retriever. register stores the activity, registers a receiver for
 * SMS_RETRIEVED_ACTION limited to senders holding SmsRetriever.SEND_PERMISSION, and starts the
 * retriever client. The client's success or failure is only logged. On a success status, the
 * receiver takes the text between the first '[' and the first ']', stores it for getCode, and
 * passes it to the callback if one is set. unregister removes the receiver and clears activity and
 * receiver, which makes isRegistered false.
 */
package com.skt.prod.together.activity.Login.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.skt.trtc.TrtcLog;

public class SmsCodeRetriever {

    /**
     * Non-null from a successful register until unregister, and isRegistered reads exactly this.
     */
    private SmsReceiver receiver = null;
    private Activity activity;
    /**
     * Last parsed code. It is null until one arrives and is not cleared by unregister or register.
     */
    private String code;
    private SmsCodeListener callback;

    public String getCode() {
        TrtcLog.debug("TSmsRetriever", "has code: " + (code != null));
        return code;
    }

    boolean isRegistered() {
        return receiver != null;
    }

    public void unregister() {
        TrtcLog.debug("TSmsRetriever", "");
        if (activity != null && receiver != null) {
            // Unregistering a receiver the system no longer knows throws IllegalArgumentException.
            // That is logged, and both fields are cleared anyway.
            try {
                activity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                TrtcLog.warning("TSmsRetriever", e.toString());
            }
            activity = null;
            receiver = null;
        }
    }

    void setCallback(SmsCodeListener callback) {
        this.callback = callback;
    }

    void register(Activity activity) {
        TrtcLog.debug("TSmsRetriever", "activity: " + activity);
        // With a null activity nothing is registered and the existing state is left untouched.
        if (activity == null) {
            return;
        }
        this.activity = activity;

        // receiver register
        receiver = new SmsReceiver();
        // The permission argument means only broadcasts from holders of SEND_PERMISSION reach the
        // receiver. The null handler runs onReceive on the main thread.
        activity.registerReceiver(receiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null);

        SmsRetrieverClient client = SmsRetriever.getClient(activity);
        // The receiver is already registered at this point, whatever the outcome of this task.
        com.google.android.gms.tasks.Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                TrtcLog.debug("TSmsRetriever", "");
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                TrtcLog.warning("TSmsRetriever", "" + e.toString());
            }
        });
    }

    /**
     * Called from the receiver's onReceive, so on the main thread.
     */
    interface SmsCodeListener {
        void onCodeReceived(String code);
    }

    class SmsReceiver extends BroadcastReceiver {

        // The code is the text between the first '[' and the first ']'
        private void parseCode(String message) {
            TrtcLog.debug("TSmsRetriever", "message received: " + (message != null));

            if (null == message) {
                TrtcLog.error("TSmsRetriever", "message is null");
                return;
            }

            int indexStart, indexEnd;
            String code = null;
            indexStart = message.indexOf('[');
            indexEnd = message.indexOf(']');

            // Both indexes must be above 0, so a '[' at the very start is rejected. For example,
            // "Code [1234] ok" gives 5 and 10, and substring(6, 10) yields "1234". "[1234]" gives
            // indexStart 0 and only logs a parse error.
            if (0 < indexStart && 0 < indexEnd) {
                code = message.substring(indexStart + 1, indexEnd);
                // Empty brackets, such as "x[]", give an empty code and fall through to the error
                // log.
                if (0 < code.length()) {
                    TrtcLog.debug("TSmsRetriever", "OnReceiveCode code received");
                    // Stored before the callback runs, so getCode called inside the callback
                    // already returns the new value.
                    SmsCodeRetriever.this.code = code;
                    if (callback != null) {
                        callback.onCodeReceived(code);
                    }
                    return;
                }
            }

            TrtcLog.error("TSmsRetriever", "Parse Error indexStart: " + indexStart + ", indexEnd: " + indexEnd + ", code: "
                    + code);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TrtcLog.debug("TSmsRetriever", "" + intent.getAction());
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (null == extras) {
                    return;
                }

                // If the extras or the status are missing, the broadcast is ignored.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (null == status) {
                    return;
                }

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        parseCode((String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE));
                        break;
                    // A timeout and every other status are only logged, so the code and the
                    // callback stay unchanged.
                    case CommonStatusCodes.TIMEOUT:
                    default:
                        TrtcLog.error("TSmsRetriever", "" + status.getStatusCode());
                        break;
                }
            }
        }
    }
}
