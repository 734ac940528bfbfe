/*
 * Gates the start flow on runtime permissions. It lists each permission with an icon and an
 * explanation. Its bottom button advances StartStateManager when everything is granted, and
 * otherwise asks the system for the set. The set is built fresh on each call from four base
 * permissions, plus the call-log write permission when the open platform is supported. The result
 * callback advances once all are granted, or shows the settings dialog when a permission was
 * denied and no rationale may be shown. The static checks use the application instance, so other
 * screens can test the state without this activity, and the back key is ignored here.
 */
package com.skt.prod.together.activity.Permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import app.calllog.OpenCommunicationPlatformUtil;

import com.skt.prod.together.R;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionActivity extends Activity {

    /**
     * Always requested and checked; hasAllPermissions needs every entry here granted.
     */
    private static final String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
    };

    /**
     * Added to the set only when the open platform is supported, so the set holds four or five
     * permissions.
     */
    private static final String[] callLogPermissions = {
            Manifest.permission.WRITE_CALL_LOG,
    };

    /**
     * Copies the caller's intent data onto the new intent; when the caller has no intent, the new
     * one carries no data.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, PermissionActivity.class);
        if (activity.getIntent() != null) {
            intent.setData(activity.getIntent().getData());
        }
        activity.startActivity(intent);
    }

    /**
     * Returns a new list on each call, so callers may change it freely. For example, with the open
     * platform supported it holds CAMERA, READ_PHONE_STATE, RECORD_AUDIO, READ_CONTACTS and
     * WRITE_CALL_LOG; otherwise it holds only the first four.
     */
    private static ArrayList<String> getPermissionsToRequest() {

        TRTCGroupApplication application = TRTCGroupApplication.getInstance2();

        ArrayList<String> permissionsToRequestArrList = new ArrayList<>(Arrays.asList(requiredPermissions));

        if (OpenCommunicationPlatformUtil.isOpenPlatformSupported(application)) {
            permissionsToRequestArrList.addAll(Arrays.asList(callLogPermissions));
        }

        return permissionsToRequestArrList;
    }

    /**
     * Stops at the first permission not granted and returns false, and returns true only when
     * every entry in the set is granted. It checks against the application instance rather than an
     * activity, so static callers can use it.
     */
    public static boolean hasAllPermissions() {

        for (String permission : getPermissionsToRequest()) {
            if (ContextCompat.checkSelfPermission(TRTCGroupApplication.getInstance2(), permission) != PackageManager.PERMISSION_GRANTED) {
                TrtcLog.debug("PermissionActivity", "false");
                return false;
            }
        }

        TrtcLog.debug("PermissionActivity", "true");
        return true;
    }

    private void initViews() {

        TextView tvLoginBottomButton = findViewById(R.id.textViewLoginBottomButton);
        tvLoginBottomButton.setText(R.string.common_dialog_done);

        // The grants are re-checked on every tap, so once the user has granted everything in the
        // settings, a tap advances directly instead of asking again.
        findViewById(R.id.layoutLoginBottomButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (hasAllPermissions()) {
                    proceed();
                } else {
                    requestPermissions();
                }
            }
        });

        TextView tvPermissionTitle = findViewById(R.id.textViewPermissionFragmentTitle2);
        // The title string is parsed as HTML in legacy mode before it is shown.
        tvPermissionTitle.setText(HtmlCompat.fromHtml(getString(R.string.permission_fragment_title2), HtmlCompat.FROM_HTML_MODE_LEGACY));

        setPermissionItem(R.id.layout_permission_address_book, R.drawable.icon_access_contact, getString(R.string.address_book), getString(R.string.permission_activity_explain_address_book));
        setPermissionItem(R.id.layout_permission_camera, R.drawable.icon_access_camera, getString(R.string.camera), getString(R.string.permission_activity_explain_camera));
        setPermissionItem(R.id.layout_permission_mic, R.drawable.icon_access_mic, getString(R.string.mic), getString(R.string.permission_activity_explain_mic));
        setPermissionItem(R.id.layout_permission_call_log, R.drawable.icon_access_call_history, getString(R.string.call_log), getString(R.string.permission_activity_explain_call_log));
        setPermissionItem(R.id.layout_permission_phone, R.drawable.icon_access_call, getString(R.string.phone), getString(R.string.phone_permission_is_required));
        setPermissionItem(R.id.layout_permission_bluetooth, R.drawable.icon_access_bluetooth, getString(R.string.bluetooth), getString(R.string.bluetooth_permission_required));

    }

    /**
     * The inverse of hasAllPermissions, with the same check and logging.
     */
    public static boolean isPermissionMissing() {
        return !hasAllPermissions();
    }

    /**
     * File logging is switched on only in debug mode and only when storage permission is already
     * held; the start state advances either way.
     */
    private void proceed() {
        TrtcLog.debug("PermissionActivity", "");

        if (EngineFactory.debugMode && AndroidUtils.hasStoragePermission()) {
            TrtcLog.getInstance().configureFileLog(true);
        }
        StartStateManager.getInstance().advance(this);
    }

    /**
     * Request code 1 has to match the value onRequestPermissionsResult checks, or the result is
     * ignored.
     */
    private void requestPermissions() {
        TrtcLog.debug("PermissionActivity", "");

        ArrayList<String> permissions = getPermissionsToRequest();
        String[] permissionsArr = new String[permissions.size()];
        permissions.toArray(permissionsArr);
        ActivityCompat.requestPermissions(this, permissionsArr, 1);
    }

    /**
     * Each item layout must contain the icon, bold and normal text views under these ids, because
     * they are looked up inside the given layout. The layout is made visible before it is filled.
     */
    private void setPermissionItem(int layoutResId, int resId, String boldText, String normalText) {
        View layout = findViewById(layoutResId);
        layout.setVisibility(View.VISIBLE);

        ImageView imgIcon = layout.findViewById(R.id.image_view_permission_icon);
        Drawable drawable = ContextCompat.getDrawable(this, resId);
        imgIcon.setImageDrawable(drawable);

        TextView tvBold = layout.findViewById(R.id.text_view_permission_bold);
        tvBold.setText(boldText);

        TextView tvLabel = layout.findViewById(R.id.text_view_permission_normal);
        tvLabel.setText(normalText);
    }


    /**
     * Back is swallowed without calling super, so the back key cannot leave this screen.
     */
    @Override
    public void onBackPressed() {
        TrtcLog.debug("PermissionActivity", "onBackPressed 무시 합니다. ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrtcLog.debug("PermissionActivity", "");

        setContentView(R.layout.permission_activity);
        initViews();
    }

    /**
     * permissions and grantResults are parallel arrays, walked together with index i. If any entry
     * was denied and no rationale may be shown, the settings dialog appears and nothing advances.
     * A denial that can still show a rationale falls through: hasAllPermissions is then false, so
     * the screen stays and the user can tap the button again. An empty result, as from a cancelled
     * request, also ends with nothing done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TrtcLog.debug("PermissionActivity", "requestCode: " + requestCode);
        if (requestCode == 1) {
            int i = 0;
            for (String permission : permissions) {
                // Denied with "don't ask again": the user has to grant it in the settings
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    AndroidUtils.showPermissionDeniedDialog(this);
                    return;
                }
                i++;
            }

            // Re-checks the full set rather than trusting grantResults, so permissions granted
            // earlier are covered too.
            if (hasAllPermissions()) {
                proceed();
            }
        }
    }
}
