/*
 * Provides a base fragment with a shared header above a content container. The header holds a
 * title, a left text button or back image, and a right text or image button. The fragment also
 * offers two progress dialogs, parent-fragment tracking and camera renderer helpers. onCreateView
 * restores saved state, inflates layoutId and stops touches from passing through. A subclass then
 * calls setContentViewLayout or setContentViewView, which put content into view_container and run
 * initView. initView finds the header views and calls the FragmentViewHandler hooks, so the header
 * setters work only after that call.
 */
package com.skt.prod.together.activity.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.CameraHandler;
import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.group.smallgroup.SmallGroupProgressDialog;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.view.TextureViewRenderer;

import java.util.List;

public abstract class BaseFragment extends Fragment implements FragmentViewHandler {
    private static final String TAG = "BaseFragment";
    /** 부모 프래그먼트 */
    private BaseFragment parentBaseFragment;
    /** 루트 뷰 */
    protected View rootView;
    /** 컨텐츠 컨테이너 */
    private FrameLayout contentContainer;
    /** 헤더 레이아웃 */
    private FrameLayout headerLayout;
    /** 타이틀 */
    protected TextView titleView;
    /** 블루투스 버튼 */
    private LayoutBlueDeviceButtons blueDeviceButtons;
    /** 좌 문자 버튼 */
    private TextView leftButton;
    /** 우 문자 */
    protected TextView rightButton;
    /** 우 이미지 */
    protected ImageView rightImageButton;
    /** 진행상태 다이얼로그 */
    private ProgressDialog progressDialog;
    /** 진행 다이얼로그 */
    private SmallGroupProgressDialog customDialog;
    /**
     * 레이아웃 아이디
     */
    protected int layoutId = R.layout.activity_fragment_base;
    /** 저장 상태 */
    private boolean alreadyCreated = false;

    /**
     * 좌 문자 클릭시 호출되는 콜백
     */
    private final View.OnClickListener leftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every left click, from the text button or the back image, goes through onClick2,
            // which calls four hooks in turn.
            onClick2(view);
        }
    };

    /**
     * 우 문자/이미지 클릭시 호출되는 콜백
     */
    private final View.OnClickListener rightClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The right text button and the right image button share this listener, so the clicked
            // view is passed on to tell them apart.
            BaseFragment.this.onRightClick(v);
        }
    };

    /**
     * 루트 뷰 뒤로 터치 이벤트가 전파되지 않도록 처리 함
     */
    private final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Children that handle a touch still get it first. Only touches that fall through to
            // the root are consumed here.
            return true;
        }
    };

    /**
     * 화면 초기화 시작 시 호출됨
     */
    private void onPreInitView() {
    }

    /**
     * 진행 다이얼로그 종료
     */
    public void dismissProgressDialog() {
        Activity activity = getActivity();
        // Returns early when the fragment is detached or the host is destroyed, and the field
        // stays set.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes the next showProgressDialog build a new dialog. A dialog
            // that exists but is not showing is kept and reused.
            progressDialog = null;
        }
    }

    /**
     * 커스텀 다이얼로그 종료
     */
    public void dismissCustomDialog() {
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (customDialog != null && customDialog.isShowing()) {
            customDialog.dismiss();
            customDialog = null;
        }
    }

    /**
     * 뷰를 찾음
     * @param id 뷰 아이디
     */
    public final <T extends View> T findViewById(int id) {
        // Returns null before onCreateView has set rootView, or when the id is not in the tree.
        T view = null;
        if (rootView != null) {
            view = rootView.findViewById(id);
        }
        return view;
    }

    /**
     * 레이아웃 인플레이트 후 호출 됨
     */
    protected void onInitView() {
    }

    /**
     * 화면 초기화
     */
    protected void initView() {
        // Order matters: headerLayout, titleView and the header's buttons are found before
        // initViews, so subclasses can use them there. The layout must contain btn_left,
        // btn_right and btn_image_right.
        TrtcLog.debug(TAG, "" + "initView ");
        //화면 초기화 시작 시 호출됨
        onPreInitView();
        //헤더 레이아웃 찾음
        headerLayout = rootView.findViewById(R.id.layout_base_header);
        //타이틀 찾음
        titleView = rootView.findViewById(R.id.title);
        leftButton = rootView.findViewById(R.id.btn_left);
        rightButton = rootView.findViewById(R.id.btn_right);
        rightImageButton = rootView.findViewById(R.id.btn_image_right);
        // The image button starts hidden, so the text button is shown until setRightImage is
        // called.
        rightImageButton.setVisibility(View.GONE);
        //뷰 초기화 콜백
        initViews();
        //좌 문자 버튼 클릭 콜백 등록
        leftButton.setOnClickListener(leftClickListener);
        //리스너 설정
        setupListeners();
        //우 문자 버튼 클릭 콜백 등록
        rightButton.setOnClickListener(rightClickListener);
        //우 이미지 버튼 클릭 콜백 등록
        rightImageButton.setOnClickListener(rightClickListener);
        //뷰를 추가하며 난 후 호출 됨
        onInitView();
    }

    /**
     * 초기화 상태 Getter
     * @return 초기화 상태
     */
    protected boolean isAlreadyCreated() {
        // This is true only when restoreState has read a bundle. onSaveInstanceState always stores
        // true, so the flag tells a recreated fragment from a new one.
        return alreadyCreated;
    }

    /**
     * 우측 버튼이 켜져있는지 확인
     * @return 켜진 상태
     */
    public boolean hasEnabledButton() {
        // Returns false only when both right buttons are disabled. setButtonsEnabled always
        // changes the two together.
        return rightButton.isEnabled() || rightImageButton.isEnabled();
    }

    /**
     * 뒤로 버튼을 막을 것인지 확인 함
     * @return true:막음 false:막지 않음
     */
    public boolean shouldInterceptBack() {
        // Defaults to false, so back is not intercepted unless handleBackPressed is overridden.
        return handleBackPressed();
    }

    /**
     * 결과 데이터를 받음
     * @param data 데이터
     */
    public void onHostResult(Object data) {
        onUpdate(data);
    }

    /**
     * 우측 버튼(이미지) 클릭 콜백
     * @param view 우측 버튼(이미지)
     */
    protected void onRightClick(View view) {
        onRightButtonClick(view);
    }

    // The screens name the FragmentViewHandler hooks in several ways; each default hands on to
    // the other names, so a screen overrides the one it uses.
    @Override
    public void initViews() {
        initTitle();
        applyTitle();
        onTitleRequested();
    }

    @Override
    public void onClick2(View view) {
        // All four hooks run in this order on each left click. A screen that overrides more than
        // one of them gets each one called.
        onLeftClick(view);
        onBackClick(view);
        onViewClick(view);
        showTerminateDialog(view);
    }

    @Override
    public void setupListeners() {
        // Runs after initViews and before the right click listeners are attached, in the order set
        // by initView.
        initBackButton();
        applyLeftIcon();
        setupBackImage();
        initRightButton();
    }

    public void initTitle() {
    }

    public void applyTitle() {
    }

    public void onTitleRequested() {
    }

    public void onLeftClick(View view) {
    }

    public void onBackClick(View view) {
    }

    public void onViewClick(View view) {
    }

    public void showTerminateDialog(View view) {
    }

    public void initBackButton() {
    }

    public void applyLeftIcon() {
    }

    public void setupBackImage() {
    }

    public void initRightButton() {
    }

    public void onRightButtonClick(View view) {
    }

    public boolean handleBackPressed() {
        // False means the back press is not intercepted.
        return false;
    }

    public void onUpdate(Object data) {
    }

    public void onResume2() {
    }

    public void onPause2() {
    }

    /**
     * 현재 액티비티에 있는 프래그먼트에 포커스가 변경될때 호출 됨
     * @param hasFocus true: has focus, false: not has focus
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        TrtcLog.debug(TAG, "" + "onWindowFocusChanged hasFocus " + hasFocus);
    }

    /**
     * 액티비티에서 프래그먼트 삭제
     */
    public void unregisterFromActivity() {
        // Expects the host to be a BaseFragmentActivity, because the cast applies to any attached
        // activity.
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.removeFragment(this);
    }

    /**
     * 데이터 롤백
     * @param savedInstanceState 데이터
     */
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys read as false and null, so a bundle from elsewhere leaves the fragment
            // marked as new with no parent.
            alreadyCreated = savedInstanceState.getBoolean("SAVE_INSTANCE_KEY_ALREADY_CREATED", false);
            String className = savedInstanceState.getString("SAVE_INSTANCE_KEY_PARENT_FRAGMENT");
            TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_PARENT_FRAGMENT className " + className);
            if (className == null) {
                parentBaseFragment = null;
            } else {
                // Matches the parent by its simple class name among the fragment manager's
                // fragments. If several match, the last one wins. If none match, the field keeps
                // its value, which is null on a fresh instance.
                List<Fragment> fragments = getFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_PARENT_FRAGMENT fragment " + fragment.getClass().getSimpleName());
                    if (fragment.getClass().getSimpleName().equals(className)) {
                        // Any fragment whose name matches is cast, so the matching fragment must
                        // be a BaseFragment.
                        parentBaseFragment = (BaseFragment) fragment;
                    }
                }
            }
            TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_ALREADY_CREATED isCreated " + alreadyCreated);
        }
    }

    protected void setContentViewLayout(int layoutId) {
        TrtcLog.debug(TAG, "" + "setContentView layoutId ");
        contentContainer = rootView.findViewById(R.id.view_container);
        // The container provides layout params, but attachToRoot is false, so the view is added on
        // the next line exactly once.
        View view = getLayoutInflater().inflate(layoutId, contentContainer, false);
        contentContainer.addView(view);
        // initView runs after the content is added, so the header and the content views can both
        // be found in the hooks.
        initView();
    }

    protected void setContentViewView(View view) {
        TrtcLog.debug(TAG, "" + "setContentView View ");
        contentContainer = rootView.findViewById(R.id.view_container);
        // A null view still runs initView, so the header works even with no content.
        if (view != null) {
            contentContainer.addView(view);
        }
        initView();
    }

    public void setButtonsEnabled(boolean buttonsEnabled) {
        // Requires initView to have run, because both buttons are found there.
        this.rightButton.setEnabled(buttonsEnabled);
        this.rightImageButton.setEnabled(buttonsEnabled);
    }

    /**
     * 헤더 색 설정
     * @param color 색
     */
    protected void setHeaderColor(int color) {
        headerLayout.setBackgroundColor(color);
    }

    /**
     * 좌측 버튼 보임 설정
     * @param visibility VISIBLE, INVISIBLE, GONE
     */
    public void setBackVisibility(int visibility) {
        // Affects only the text button. The back image shown by setBackImage keeps its own
        // visibility.
        leftButton.setVisibility(visibility);
    }

    public void setDisplayHomeAsUpEnabled(int visibility) {
        // Takes a visibility constant such as View.GONE, not a boolean, and passes it on
        // unchanged.
        setBackVisibility(visibility);
    }

    public void setParentBaseFragment(BaseFragment parentFragment) {
        this.parentBaseFragment = parentFragment;
        if (parentFragment == null) {
            TrtcLog.debug(TAG, "" + "setParentBaseFragment parentFragment null ");
        } else {
            TrtcLog.debug(TAG, "" + "setParentBaseFragment parentFragment " + parentFragment.getClass().getSimpleName());
        }
    }

    /**
     * 좌측 버튼 이미지 설정
     * @param resId 버튼 이미지 자원 아이디
     */
    public void setBackImage(int resId) {
        try {
            ImageView backImage = rootView.findViewById(R.id.btn_left_back_image);
            // The back image uses the same left listener as the text button, so both reach
            // onClick2.
            backImage.setOnClickListener(leftClickListener);
            backImage.setImageResource(resId);
            backImage.setVisibility(View.VISIBLE);
            // The text is cleared and the button hidden, so only the image shows on the left.
            leftButton.setText("");
            leftButton.setVisibility(View.GONE);
        } catch (Resources.NotFoundException exception) {
            // If the image resource cannot be found, the header falls back to the visible cancel
            // text button.
            leftButton.setText(R.string.base_activity_title_cancel);
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 좌측 문자열 설정
     * @param text 문자열
     */
    public void setLeftText(String text) {
        // A null text leaves the header unchanged. setRightText, by contrast, hides its button on
        // null.
        if (text == null) {
            TrtcLog.debug(TAG, "String : null");
            return;
        }
        leftButton.setText(text);
        leftButton.setVisibility(View.VISIBLE);
        ImageView backImage = rootView.findViewById(R.id.btn_left_back_image);
        backImage.setVisibility(View.GONE);
    }

    /**
     * 우측 버튼 이미지 설정
     * @param resId 버튼 이미지 자원 아이디
     */
    public void setRightImage(int resId) {
        // A resId of 0 hides only the image and leaves the right text button as it was.
        if (resId == 0) {
            rightImageButton.setVisibility(View.GONE);
            return;
        }
        try {
            // The text button is hidden first, so only one right button shows at a time.
            rightButton.setVisibility(View.GONE);
            Drawable img = getResources().getDrawable(resId);
            rightImageButton.setImageDrawable(img);
            rightImageButton.setVisibility(View.VISIBLE);
        } catch (Resources.NotFoundException exception) {
            // If the drawable is not found, the text button is shown again instead of the image.
            rightButton.setVisibility(View.VISIBLE);
            rightImageButton.setVisibility(View.GONE);
        }
    }

    /**
     * 우측 문자열 설정
     * @param text 문자열
     */
    public void setRightText(String text) {
        if (text == null) {
            TrtcLog.debug(TAG, "String : null");
            // Null hides the text button. The image button's visibility is not touched.
            rightButton.setVisibility(View.GONE);
            return;
        }
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
        rightImageButton.setVisibility(View.GONE);
    }

    /**
     * 제목 설정
     * @param text 문자열
     */
    public void setTitleText(String text) {
        if (text == null) {
            TrtcLog.debug(TAG, "String : null");
            return;
        }
        // Needs initView to have run, because titleView is found there.
        titleView.setText(text);
    }

    /**
     * 헤더 보여주기/감추기 설정
     * @param visibility VISIBLE, INVISIBLE, GONE
     */
    public void setHeaderVisibility(int visibility) {
        // The null check lets this be called before initView has found the header.
        if (headerLayout != null) {
            headerLayout.setVisibility(visibility);
        }
    }

    /**
     * 처리 중 다이얼로그 보여주기
     */
    public void showProgressDialog() {
        TrtcLog.debug(TAG, "");
        // The dialog is built once and reused until dismissProgressDialog clears it. It cannot be
        // cancelled, so only dismissProgressDialog closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.common_dialog_waiting_msg));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * 커스텀 다이얼로그 표시
     * @param stringId 문자열 아이디
     */
    public void showCustomDialog(int stringId) {
        TrtcLog.debug(TAG, "");
        // The message is set only when the dialog is built. For example, after showCustomDialog(a)
        // then showCustomDialog(b), message a still shows until dismissCustomDialog clears the
        // field.
        if (customDialog == null) {
            customDialog = new SmallGroupProgressDialog(getContext());
            customDialog.setMessage(stringId);
            customDialog.setCancelable(false);
        }
        customDialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrtcLog.debug(TAG, "" + "onCreate ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrtcLog.debug(TAG, "" + "onCreateView ");
        // State is restored before inflation, so parentBaseFragment and alreadyCreated are set
        // before any view code runs.
        if (savedInstanceState != null) {
            //데이터 롤백
            restoreState(savedInstanceState);
        }
        //루트 뷰 생성
        rootView = inflater.inflate(layoutId, container, false);
        //터치 리스너 설정(뒤쪽 뷰로 터치 이벤트가 전달되지 않도록 함)
        rootView.setOnTouchListener(touchBlocker);
        // The content container is still empty here. A subclass fills it with one of the
        // setContentView methods.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TrtcLog.debug(TAG, "" + "onDestroy " + this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TrtcLog.debug(TAG, "" + "onDestroyView " + this);
        // The view is released and the field cleared, so a later view's stub can be inflated again
        // by initBlueDeviceButtons.
        if (blueDeviceButtons != null) {
            blueDeviceButtons.release();
            blueDeviceButtons = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TrtcLog.debug(TAG, "" + "onDetach " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TrtcLog.debug(TAG, "" + "onPause " + this);
        // Subclass pause work runs after the framework's onPause.
        onPause2();
    }

    @Override
    public void onResume() {
        TrtcLog.debug(TAG, "" + "onResume " + this);
        super.onResume();
        // Subclass resume work runs after the framework's onResume.
        onResume2();
    }

    public void notifyActivity() {
        // Pops this fragment with no result data.
        notifyActivityWith(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always true, so any instance restored from this bundle reports isAlreadyCreated true.
        outState.putBoolean("SAVE_INSTANCE_KEY_ALREADY_CREATED", true);
        if (parentBaseFragment == null) {
            // A null name makes restoreState clear the parent on recreation.
            outState.putString("SAVE_INSTANCE_KEY_PARENT_FRAGMENT", null);
            TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_PARENT_FRAGMENT parentFragment null ");
        } else {
            // Only the simple class name is saved. restoreState finds the parent again by that
            // name.
            outState.putString("SAVE_INSTANCE_KEY_PARENT_FRAGMENT", parentBaseFragment.getClass().getSimpleName());
            TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_PARENT_FRAGMENT parentFragment " + parentBaseFragment.getClass().getSimpleName());
        }
        TrtcLog.debug(TAG, "" + "SAVE_INSTANCE_KEY_ALREADY_CREATED true ");
    }

    public void notifyActivityWith(Object data) {
        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Hands this fragment and the data to the host activity's popFragmentWithResult. Nothing
        // happens when the fragment is detached.
        activity.popFragmentWithResult(this, data);
    }

    /**
     * 부모 프래그먼트 Getter
     */
    public BaseFragment getParentBaseFragment() {
        return parentBaseFragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        TrtcLog.debug(TAG, "" + "onStop " + this);
    }

    /**
     * 블루투스 버튼 설정
     */
    protected void initBlueDeviceButtons() {
        // The stub is inflated only once. An inflated ViewStub leaves the view tree, so the field
        // keeps the inflated view for later calls.
        if (blueDeviceButtons == null) {
            ViewStub viewStub = findViewById(R.id.viewStubBlueDeviceButtons);
            if (viewStub != null) {
                blueDeviceButtons = (LayoutBlueDeviceButtons) viewStub.inflate();
            }
        }
        //카메라 보이지 않음 레이아웃
        View layoutCameraOff = findViewById(R.id.layout_camera_off);
        if (layoutCameraOff != null) {
            // The camera-off layout is shown only while the camera is off, at the moment this
            // runs.
            layoutCameraOff.setVisibility(CameraHandler.getInstance().isCameraOn() ? View.GONE : View.VISIBLE);
        }
        blueDeviceButtons.setVisibility(View.VISIBLE);
        blueDeviceButtons.setListener(new LayoutBlueDeviceButtons.StateListener() {
            @Override
            public void onStateChanged(boolean visible) {
                // After that, the buttons' state changes drive the layout. A visible state hides
                // the camera-off layout, and a hidden state shows it.
                layoutCameraOff.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * 랜더러 초기화 및 준비
     * @param renderer 랜더러
     */
    protected void setupRenderer(final TextureViewRenderer renderer) {
        if (renderer != null) {
            // The renderer is set up with the engine's shared root EGL context and then registered
            // right away, so it gets frames even if its surface is already available.
            renderer.init(EngineFactory.getInstance().getRootEglContext(), null);
            CameraHandler.getInstance().addRenderer(renderer);
            renderer.setSurfaceTextureListener(new TextureViewRenderer.SurfaceListener() {
                @Override
                public void onSurfaceAvailable() {
                    // It registers again whenever a surface becomes available and is removed when
                    // the surface is destroyed, so frames reach it only while it has a surface.
                    CameraHandler.getInstance().addRenderer(renderer);
                }

                @Override
                public void onSurfaceDestroyed() {
                    CameraHandler.getInstance().removeRenderer(renderer);
                }
            });
        }
    }

    /**
     * 랜더러 해제
     * @param renderer 랜더러
     */
    protected void releaseRenderer(TextureViewRenderer renderer) {
        if (renderer != null) {
            // The renderer is removed from CameraHandler before release, so it is not fed frames
            // after release.
            CameraHandler.getInstance().removeRenderer(renderer);
            renderer.release();
        }
    }
}
