/*
 * A FrameLayout holding mic, camera, speaker, more-menu and virtual-background buttons. Its wiring
 * happens in onFinishInflate, once the child views exist. setupViews registers listeners on the
 * CameraHandler and AudioDeviceManager singletons, and release() removes them. The mic, camera and
 * speaker clicks send the inverse of the button's selected state to the managers without
 * reselecting the button; only the manager callbacks update it. Camera changes are also forwarded
 * to the StateListener given through setListener.
 */
package com.skt.prod.together.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.group.view.SettingsView;
import com.skt.prod.together.group.view.VirtualBackgroundPickerFragment;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.GroupSessionAudioRouteManager;
import app.audio.AudioDeviceManager;
import app.audio.CameraHandler;
import app.base.activity.BaseFragmentActivity;

public class LayoutBlueDeviceButtons extends FrameLayout {
    private ImageView micButton;
    private ImageView cameraButton;
    private ImageView speakerButton;
    private ImageView moreMenuButton;
    private ImageView bubbleArrow;
    private SettingsView settingsView;

    /**
     * Receives audio flags from AudioDeviceManager; route changes are ignored.
     */
    private final AudioDeviceManager.AudioRouteListener micStateListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioStateChanged(boolean speaker, boolean mic, boolean bluetooth) {
            // 마이크 상태
            micButton.setSelected(speaker);
            speakerButton.setSelected(mic);
        }

        @Override
        public void onAudioRouteChanged(GroupSessionAudioRouteManager.AudioRoute audioOutputList) {

        }
    };

    private final CameraHandler.CameraCallback cameraStateListener = new CameraHandler.CameraCallback() {

        @Override
        public void onStateChanged(boolean enable, boolean mirror, boolean front, boolean useTint) {
            // 카메라 상태가 바뀌는 것을 캐치
            cameraButton.setSelected(enable);
            // Forwards the camera enabled flag to the listener set through setListener.
            stateListener.onStateChanged(enable);
        }
    };
    private StateListener stateListener;

    public LayoutBlueDeviceButtons(Context context, AttributeSet attrs) {
        // No setup here, because child views exist only after inflation; see onFinishInflate.
        super(context, attrs);

    }

    private void setupViews() {
        // Camera State Callback 등록
        CameraHandler.getInstance().addListener(cameraStateListener);
        // 마이크 상태 콜백 등록
        AudioDeviceManager.getInstance().addListener(micStateListener);

        settingsView = findViewById(R.id.layoutSettingsView);
        settingsView.hideAppVersion();

        bubbleArrow = findViewById(R.id.image_bubble_arrow);

        // 마이크 온오프
        micButton = (ImageView) findViewById(R.id.btn_home_mic_on_off);
        // Initial selected states are read from the managers, since the callbacks report only
        // later changes.
        micButton.setSelected(AudioDeviceManager.getInstance().isMicOn());
        micButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMicClicked();
            }
        });

        // 카메라 온오프
        cameraButton = (ImageView) findViewById(R.id.btn_home_camera_on_off);
        cameraButton.setSelected(CameraHandler.getInstance().isCameraOn());
        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClicked();
            }
        });

        // NUGU일때만 Speaker 온오프 표시
        speakerButton = (ImageView) findViewById(R.id.btn_home_speaker_for_nu300);
        speakerButton.setSelected(AudioDeviceManager.getInstance().isSpeakerOn());
        speakerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speaker button is not toggled here; it is reselected when the audio callback
                // fires.
                AudioDeviceManager.getInstance().setSpeakerOn(!speakerButton.isSelected());
            }
        });

        // 설정 메뉴 펼칩
        moreMenuButton = (ImageView) findViewById(R.id.btn_home_more_menus);
        moreMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the menu when the settings view is currently GONE and closes it otherwise.
                toggleMoreMenu(settingsView.getVisibility() == View.GONE);
            }
        });

        // 배경 화면 설정 버튼
        ImageView backgroundBtn = (ImageView) findViewById(R.id.imageViewVirtualBackground);
        backgroundBtn.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                // The picker opens only when the AR manager is running; otherwise a short
                // unsupported-device toast is shown. The cast requires the host to be a
                // FragmentActivity.
                if(EngineFactory.getInstance().getArManager().isRunning()) {
                    BaseFragmentActivity.addStatic((FragmentActivity) getContext(), new VirtualBackgroundPickerFragment());
                } else {
                    AndroidUtils.showShortToastRes(getContext(), R.string.unsupported_devices);
                }

            }
        });

        // On NUGU devices the speaker button replaces the background button; elsewhere the speaker
        // button's visibility is left as the layout declares it.
        if(NuguManager.getInstance().isNuguDevice()) {
            speakerButton.setVisibility(VISIBLE);
            backgroundBtn.setVisibility(GONE);
        }
    }

    private void onCameraClicked() {
        // The selected state stands for the current camera state: a selected button pauses the
        // camera, otherwise the camera is started.
        if(cameraButton.isSelected())
            CameraHandler.getInstance().pauseCamera(true);
        else
            CameraHandler.getInstance().startCamera(true);
    }

    private void onMicClicked() {
        AudioDeviceManager.getInstance().setMicOn(!micButton.isSelected());
    }

    private void toggleMoreMenu(boolean isShow) {
        moreMenuButton.setSelected(isShow);
        settingsView.setVisibility(isShow ? VISIBLE : GONE);
        // When the menu is closed the arrow is INVISIBLE, not GONE, so it keeps its space in the
        // layout.
        bubbleArrow.setVisibility(isShow ? VISIBLE : INVISIBLE);
    }

    /**
     * Must be called by the owner when the view is no longer used, so the singletons stop holding
     * listeners that reference this view.
     */
    public void release() {
        CameraHandler.getInstance().removeListener(cameraStateListener);
        AudioDeviceManager.getInstance().removeListener(micStateListener);

        // settingsView is null if inflation never finished and setupViews never ran.
        if(settingsView != null) {
            settingsView.unregisterListeners();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void setListener(StateListener listener) {
        this.stateListener = listener;
    }

    public interface StateListener {
        void onStateChanged(boolean isStarted);

    }
}
