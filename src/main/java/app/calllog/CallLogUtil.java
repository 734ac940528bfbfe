/*
 * Writes video-call records into the system call log through its content provider. addCallLog
 * first requires that the dialer reports platform support and that WRITE_CALL_LOG is granted. It
 * then sends a single participant to one entry and several participants to one entry per member.
 * Both paths build their ContentValues from duration, result code and end time. insertCallLog then
 * looks up each contact, attaches its sort name and inserts only when a number or nickname is
 * available.
 */
package app.calllog;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.telecom.ZalviTiaCallManager;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.List;

public class CallLogUtil {

    // Maps the call result to a CallLog.Calls type; blocked/rejected need Android N, else missed.
    private static int toCallType(int resultCode) {
        // Codes other than 2 to 5 fall through to an incoming entry, so a resultCode of 1 or 7
        // yields INCOMING_TYPE.
        int type = CallLog.Calls.INCOMING_TYPE;
        final int nVersion = Build.VERSION.SDK_INT;
        switch (resultCode) {
            case 2: {
                type = CallLog.Calls.OUTGOING_TYPE;
            }
            break;
            case 3: {
                type = CallLog.Calls.MISSED_TYPE;
            }
            break;
            case 4: {
                if (nVersion >= Build.VERSION_CODES.N) {
                    type = CallLog.Calls.BLOCKED_TYPE;
                } else {
                    type = CallLog.Calls.MISSED_TYPE;
                }
            }
            break;
            case 5: {
                if (nVersion >= Build.VERSION_CODES.N) {
                    type = CallLog.Calls.REJECTED_TYPE;
                } else {
                    type = CallLog.Calls.MISSED_TYPE;
                }
            }
            break;
        }
        return type;
    }

    /**
     * A null result makes insertCallLog skip the row; only the first number is checked, so a blank
     * first number falls back to the nickname even when later numbers exist.
     */
    private static String getDisplayNumber(ContactEntry contact) {
        if (contact == null) return null;

        if (!contact.isActive()) return null;

        ArrayList<String> numbers = contact.numbers;
        if (numbers != null && !numbers.isEmpty()) {
            String number = numbers.get(0);
            if (number != null && !number.trim().isEmpty()) {
                return number;
            }
        }

        String username = contact.nickname;
        if (username != null && !username.trim().isEmpty()) {
            return username;
        }

        return null;
    }

    public static boolean hasWriteCallLogPermission() {
        // Checks against the application instance rather than a caller context and logs each
        // outcome at debug level.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(TRTCGroupApplication.getInstance2(),
            android.Manifest.permission.WRITE_CALL_LOG)) {
            TrtcLog.debug("CallLogUtil", "hasWriteCallLogPermissions false");
            return false;
        } else {
            TrtcLog.debug("CallLogUtil", "hasWriteCallLogPermissions true");
            return true;
        }
    }

    private static ContentValues createCallValues(long durationMs, int resultCode, long endTime) {
        final ContentValues values = new ContentValues();

        // Stored in whole seconds with truncation, so 65,400 ms becomes 65.
        values.put(CallLog.Calls.DURATION, durationMs / 1000);
        values.put(CallLog.Calls.TYPE, CallLogUtil.toCallType(resultCode));
        // endTime is stored unchanged as the entry's date, so the caller must pass it in the unit
        // the call log expects.
        values.put(CallLog.Calls.DATE, endTime);

        String cName = ZalviTiaCallManager.getInstance().getComponentName();
        values.put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, cName);

        // Every entry written here is flagged as a video call, whatever the result code.
        values.put(CallLog.Calls.FEATURES, CallLog.Calls.FEATURES_VIDEO);

        return values;
    }

    private static void insertCallLog(Context context, String id, ContentValues values) {
        ContactEntry contact = ContactDbManager.getInstance().getContact(id);
        // Group calls reuse one ContentValues for all members, so the previous member's data1 is
        // cleared here; without this, a contact lacking a sortName would inherit the previous
        // contact's.
        values.remove("data1");
        if (contact != null) {
            String userSignUp = contact.sortName;
            if (userSignUp != null) {
                values.put("data1", userSignUp);
            }
        }
        String displayNumber = getDisplayNumber(contact);
        // When neither a number nor a nickname exists, no row is written and the caller is not
        // told.
        if (displayNumber != null) {
            values.put(CallLog.Calls.NUMBER, displayNumber);
            Uri uri = CallLog.Calls.CONTENT_URI;
            context.getContentResolver().insert(uri, values);
        }
    }

    @SuppressLint("MissingPermission")
    private static void insertSingleCall(Context context, String callId, String userId, long timeMs,
        int resultCode, long endTime) {
        ContentValues values = createCallValues(timeMs, resultCode, endTime);
        // Marks the entry as not yet seen.
        values.put(CallLog.Calls.NEW, 1);
        insertCallLog(context, userId, values);
    }

    @SuppressLint("MissingPermission")
    private static void insertGroupCall(Context context, String callId, List<String> userIds,
        long timeMs, int resultCode, long endTime) {
        ContentValues values = createCallValues(timeMs, resultCode, endTime);
        values.put(CallLog.Calls.NEW, 1);
        // Group entries share one id so the dialer can show them together
        values.put("data2", "ZalviTia:" + System.currentTimeMillis());
        values.put("data4", "1");

        // Each member gets its own row from the same values; members without display info are
        // silently skipped.
        for (String id : userIds) {
            insertCallLog(context, id, values);
        }
    }

    public static void addCallLog(Context context, String roomId, List<String> userIds, long timeMs, int resultCode, long endTime) {
        // Runs before the permission check; the support answer is cached after the first query.
        if (!OpenCommunicationPlatformUtil.isOpenPlatformSupported(context)) {
            return;
        }

        if (!hasWriteCallLogPermission()) {
            return;
        }

        // userIds must be non-null; an empty list writes nothing.
        if (userIds.size() == 1) {
            insertSingleCall(context, roomId, userIds.get(0), timeMs, resultCode, endTime);
        } else if (userIds.size() > 0){
            insertGroupCall(context, roomId, userIds, timeMs, resultCode, endTime);
        }
    }
}
