/*
 * Builds a settings panel that inflates its own layout once XML inflation finishes. It wires the
 * camera facing, speaker, Bluetooth, wide-angle and inverse buttons to the CameraHandler and
 * AudioDeviceManager singletons, and keeps each button's selected state in step through callbacks
 * those singletons send back. Layout params are recomputed when the view is attached, when
 * orientation flips and when an extra top margin is set. They depend on whether the host is a
 * GroupSessionActivity, a Nugu device, landscape or a tablet. Listeners added during setup stay
 * registered until unregisterListeners is called.
 */
package com.skt.prod.together.group.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.TLifecycleBluetoothObserver;
import com.skt.trtc.GroupSessionAudioRouteManager.AudioRoute;

import app.audio.AudioDeviceManager;
import app.audio.CameraHandler;
import app.base.activity.BaseFragmentActivity;

public class SettingsView extends LinearLayout {
    private final Context context;

    private TextView switchCameraButton;
    private TextView speakerButton;
    private TextView bluetoothButton;
    private TextView wideAngleButton;
    private TextView cameraReverseButton;
    private TextView appVersionText;
    private View versionDivider;
    /**
     * Set once in setupViews from the host context; it moves the panel to Gravity.END and adds the
     * group-session top margin in updateLayoutParams.
     */
    private boolean inGroupSession;
    /**
     * Pixels added on top of the group-session margin; only the non-Nugu or group-session branch
     * of updateLayoutParams applies it.
     */
    private int additionalTopMargin;

    /**
     * Set true on attach when the display is rotated 90 or 270 degrees, then kept in step by
     * onConfigurationChanged.
     */
    private boolean isLandscape = false;

    /**
     * Registered with the Bluetooth observer only when the host is a MainActivity; it mirrors the
     * headset connection onto the Bluetooth button.
     */
    private TLifecycleBluetoothObserver.BluetoothStateListener bluetoothObserver = new TLifecycleBluetoothObserver.BluetoothStateListener() {
        @Override
        public boolean onHeadsetStateChanged(boolean connected) {
            if (bluetoothButton != null) {
                bluetoothButton.setSelected(connected);
            }
            return true;
        }
    };

    /**
     * The wide-angle button is touched only on devices with a wide-angle camera, otherwise it
     * stays GONE; its enabled state follows whether the current facing supports wide angle.
     */
    private final CameraHandler.CameraCallback cameraStateCallback = new CameraHandler.CameraCallback() {
        @Override
        public void onStateChanged(boolean hasCamera, boolean isFrontCamera, boolean isWideAngle, boolean isInverse) {
            switchCameraButton.setSelected(isFrontCamera);
            cameraReverseButton.setSelected(isInverse);

            if (CameraHandler.getInstance().hasWideAngleCamera()) {
                wideAngleButton.setEnabled(CameraHandler.getInstance().isWideAngleSupported(isFrontCamera));
                wideAngleButton.setSelected(isWideAngle);
            }
        }
    };

    /**
     * Route changes are ignored; only the speaker and Bluetooth flags are mirrored onto the
     * buttons.
     */
    private final AudioDeviceManager.AudioRouteListener speakerCallback = new AudioDeviceManager.AudioRouteListener() {

        @Override
        public void onAudioRouteChanged(AudioRoute audioRoute) {
        }

        @Override
        public void onAudioStateChanged(boolean isMicOn, boolean isSpeakerOn, boolean isBluetoothOn) {
            speakerButton.setSelected(isSpeakerOn);
            bluetoothButton.setSelected(isBluetoothOn);
        }
    };

    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @SuppressLint("SetTextI18n")
    private void setupViews() {
        inGroupSession = context instanceof GroupSessionActivity;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added, so the layout's root becomes the single child
        // of this LinearLayout.
        View view = inflater.inflate(R.layout.layout_settings_view, this, false);
        this.addView(view);

        versionDivider = findViewById(R.id.viewSimpleAlphaWhiteLine);
        appVersionText = view.findViewById(R.id.textViewAppVersion);
        // Shows the string resource followed by " v" and the app version.
        appVersionText.setText(context.getString(R.string.service_app_version) + " v" + AndroidUtils.getAppVersion());

        switchCameraButton = findViewById(R.id.btn_switch_camera_on_menu);
        setupCameraSwitch(switchCameraButton);

        speakerButton = findViewById(R.id.btn_speaker_on_off_on_menu);
        speakerButton.setSelected(AudioDeviceManager.getInstance().isSpeakerOn());
        // The click only tells the manager; the button's selected state changes when
        // speakerCallback reports the new audio state.
        speakerButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                boolean speakerOn = !AudioDeviceManager.getInstance().isSpeakerOn();
                AudioDeviceManager.getInstance().setSpeakerOn(speakerOn);
            }
        });


        bluetoothButton = findViewById(R.id.btn_menu_bluetooth_on_menu);
        bluetoothButton.setSelected(AudioDeviceManager.getInstance().isBluetoothOn());
        bluetoothButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                toggleBluetooth();
            }
        });

        wideAngleButton = findViewById(R.id.btn_wide_angle_camera_on_menu);
        boolean hasWideAngleCamera = CameraHandler.getInstance().hasWideAngleCamera();
        if (hasWideAngleCamera) {
            wideAngleButton.setVisibility(VISIBLE);
            wideAngleButton.setSelected(CameraHandler.getInstance().isWideAngle());
            wideAngleButton.setEnabled(CameraHandler.getInstance().isWideAngleSupported(CameraHandler.getInstance().isFrontCamera()));

            wideAngleButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    CameraHandler.getInstance().updateCameraFacing(CameraHandler.getInstance().isFrontCamera(), !wideAngleButton.isSelected());
                }
            });
        } else {
            wideAngleButton.setVisibility(GONE);
        }

        cameraReverseButton = findViewById(R.id.textViewCameraReverse);
        cameraReverseButton.setSelected(CameraHandler.getInstance().isInverse());
        cameraReverseButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                CameraHandler.getInstance().setInverse(!cameraReverseButton.isSelected());
            }
        });

        // On Nugu devices the four audio and camera buttons are hidden, while the inverse button
        // and version line stay.
        if (NuguManager.getInstance().isNuguDevice()) {
            speakerButton.setVisibility(GONE);
            switchCameraButton.setVisibility(GONE);
            bluetoothButton.setVisibility(GONE);
            wideAngleButton.setVisibility(GONE);

        }

        // Both callbacks stay registered on the singletons until unregisterListeners removes them.
        CameraHandler.getInstance().addListener(cameraStateCallback);
        AudioDeviceManager.getInstance().addListener(speakerCallback);

        if (getContext() instanceof MainActivity) {
            TLifecycleBluetoothObserver.getInstance().setStateListener(bluetoothObserver);
        }


    }

    private void toggleBluetooth() {
        // While no Bluetooth device is connected, only the connect permission is requested.
        if (!AudioDeviceManager.getInstance().isBluetoothConnected()) {
            requestBluetoothPermission();

        } else {
            // The button flips before the manager is told, so it shows the requested state even
            // before speakerCallback reports back.
            bluetoothButton.setSelected(!bluetoothButton.isSelected());
            AudioDeviceManager.getInstance().setBluetoothOn(bluetoothButton.isSelected());

        }

    }

    private void updateLayoutParams() {
        // The cast requires the parent to be a FrameLayout, so this must run only once layout
        // params of that type are set.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        boolean isNugu = NuguManager.getInstance().isNuguDevice();

        // In a group session the top margin is the menu container height plus 4dp, for example a
        // 56dp container gives 60dp; outside a session it is 0.
        int groupSessionTopMargin = inGroupSession ? (int) getResources().getDimension(R.dimen.group_session_top_menu_container_height) + AndroidUtils.dpToPx(context, 4) : 0;
        params.width = isNugu ? FrameLayout.LayoutParams.WRAP_CONTENT : FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = inGroupSession ? Gravity.END : Gravity.CENTER_HORIZONTAL;

        // Nugu outside a group session only sets an 85dp left margin and keeps the other margins,
        // ignoring additionalTopMargin.
        if (isNugu && !inGroupSession) {
            params.setMargins(AndroidUtils.dpToPx(context, 85), params.topMargin, params.rightMargin, params.bottomMargin);

        } else {
            // Landscape or tablet adds 16dp on both sides; portrait phones keep their existing
            // side margins and only the top changes.
            if (isLandscape || AndroidUtils.isTablet()) {
                int horizontalMargin = AndroidUtils.dpToPx(context, 16);
                params.setMargins(horizontalMargin, groupSessionTopMargin + additionalTopMargin, horizontalMargin, params.bottomMargin);

            } else {
                params.setMargins(params.leftMargin, groupSessionTopMargin + additionalTopMargin, params.rightMargin, params.bottomMargin);
            }
        }
        setLayoutParams(params);

        if (isNugu) {
            // Nugu padding is 20dp in a group session and 32dp elsewhere, on the left and right
            // only.
            int nuguContainerPadding = AndroidUtils.dpToPx(inGroupSession ? 20 : 32);
            setPadding(nuguContainerPadding, 0, nuguContainerPadding, 0);
        }

    }

    private void requestBluetoothPermission() {
        // BLUETOOTH_CONNECT exists only from Android 12 (S), so below it nothing is requested; the
        // cast needs a BaseFragmentActivity host and uses request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ActivityCompat.requestPermissions(
                    (BaseFragmentActivity) getContext(),
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    1);
    }

    /**
     * On Chrome OS the switch is hidden. Elsewhere a click flips the facing while keeping the
     * wide-angle flag, and the selected state is updated through cameraStateCallback.
     */
    public void setupCameraSwitch(View view) {
        if (AndroidUtils.isChromeOs()) {
            view.setVisibility(GONE);

        } else {
            view.setSelected(CameraHandler.getInstance().isFrontCamera());
            view.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    boolean isFrontCamera = !CameraHandler.getInstance().isFrontCamera();
                    CameraHandler.getInstance().updateCameraFacing(isFrontCamera, CameraHandler.getInstance().isWideAngle());
                }
            });
        }
    }

    public void hideAppVersion() {
        // Does nothing if setupViews has not yet found both views.
        if (appVersionText != null && versionDivider != null) {
            appVersionText.setVisibility(GONE);
            versionDivider.setVisibility(GONE);
        }
    }

    public void unregisterListeners() {
        // The observer's listener is cleared here whatever the host activity is.
        TLifecycleBluetoothObserver.getInstance().setStateListener(null);
        CameraHandler.getInstance().removeListener(cameraStateCallback);
        AudioDeviceManager.getInstance().removeListener(speakerCallback);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        int rotation = getDisplay().getRotation();
        // Rotation is measured from the display's natural orientation, so 90 and 270 count as
        // landscape.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandscape = true;
        }

        updateLayoutParams();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Holds whether the new configuration is landscape; layout is redone only when that
        // differs from the stored value.
        boolean isOrientationChanged = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape != isOrientationChanged) {
            isLandscape = isOrientationChanged;
            updateLayoutParams();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children can be added only after the XML inflation of this view has finished.
        setupViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the width at 344dp.
        int maxWidth = AndroidUtils.dpToPx(344);
        // For example, at density 3 the cap is 1032px, so a 1440px width spec becomes 1032px with
        // the same mode; narrower specs pass through.
        if (maxWidth > 0) {
            if (maxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAdditionalTopMargin(int topMargin) {
        // Takes effect at once through updateLayoutParams, so the FrameLayout params must already
        // be set.
        additionalTopMargin = topMargin;
        updateLayoutParams();
    }
}
