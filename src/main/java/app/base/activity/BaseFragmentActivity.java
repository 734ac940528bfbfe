/*
 * Serves as a shared base for activities that host fragments: it stacks BaseFragment screens in
 * one container, routes back presses and fragment results, and tracks foldable posture.
 * androidx.window callbacks, configuration changes and onResume all feed handleLayoutInfo. It
 * records orientation, posture and fold top, and tells registered LayoutChangeListeners when
 * tabletop mode flips. Display changes push the current rotation to the webrtc
 * ScreenOrientationListener, while onResume and onPause acquire and release the shared
 * ScreenOrientationManager. On API 29 and up, window callbacks are registered when the window
 * attaches and removed when it detaches.
 */
package app.base.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.window.DeviceState;
import androidx.window.DisplayFeature;
import androidx.window.WindowLayoutInfo;
import androidx.window.WindowManager;

import app.audio.AudioDeviceManager;
import app.meldanix.MeldaNixRequestingFragment;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.fragment.InactiveAccountFragment;
import com.skt.prod.together.activity.Login.fragment.LoginUsedNumberForTidFragment;
import com.skt.prod.together.activity.Permission.PermissionActivity;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.WebViewFragment;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.TRTCGroupSessionService;
import com.skt.prod.together.intro.IntroActivity;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.webrtc.ScreenOrientationListener;

public abstract class BaseFragmentActivity extends FragmentActivity {
    private static final String TAG = "BaseFragmentActivity";
    /**
     * Written as true in onSaveInstanceState and read back by restoreState, so alreadyCreated is
     * true only for an instance rebuilt from saved state.
     */
    private static final String SAVE_INSTANCE_KEY_ALREADY_CREATED = "SAVE_INSTANCE_KEY_ALREADY_CREATED";
    private boolean alreadyCreated = false;

    public interface LayoutChangeListener {
        void onLayoutChanged(boolean tabletopMode, int featureTop);
    }

    private ProgressDialog progressDialog;

    /**
     * ADD pushes onto the back stack; ADD_AND_CLEAR empties the container without adding a
     * back-stack entry.
     */
    protected enum AddMode {
        ADD,
        ADD_AND_CLEAR,
    }

    CameraManager cameraManager;

    WindowManager windowManager = null;
    /**
     * Holds -1 until the first posture reading arrives, so that first reading always counts as a
     * change.
     */
    private int devicePosture = -1;
    private boolean tabletopMode = false;
    /**
     * Top edge, in window coordinates, of the last display feature applied; 0 is treated as no
     * fold, so tabletop mode needs a nonzero value.
     */
    private int featureTop = 0;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs camera and window callbacks on the main thread by posting to mainHandler, so they read
     * and write the fields above on that one thread.
     */
    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy; only display changes matter, and each
     * one re-sends the current rotation.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int i) {
            // Do nothing
        }

        @Override
        public void onDisplayChanged(int i) {
            updateScreenOrientation();
        }

        @Override
        public void onDisplayRemoved(int i) {
            // Do nothing
        }
    };

    /**
     * Stores any changed value, then recomputes tabletop mode from posture and fold top. Listeners
     * hear only when the tabletop flag flips: with posture 2, a fold top moving from 0 to 1200
     * turns it on and notifies; a later move from 1200 to 1300 updates featureTop silently, since
     * the flag stays true.
     */
    private void updateFoldState(int newOrientation, int newDevicePosture, int newFeatureTop) {
        boolean isChanged = false;
        if (orientation != newOrientation) {
            orientation = newOrientation;
            isChanged = true;
        }

        if (devicePosture != newDevicePosture) {
            devicePosture = newDevicePosture;
            isChanged = true;
        }

        if (featureTop != newFeatureTop) {
            featureTop = newFeatureTop;
            isChanged = true;
        }

        if (isChanged) {
            // posture 2: half opened
            boolean isNewTableTop = featureTop != 0 && devicePosture == 2;
            if (tabletopMode != isNewTableTop) {
                tabletopMode = isNewTableTop;

                // Listeners are called in registration order on the calling thread, which is the
                // main thread for every caller in this class.
                for (LayoutChangeListener listener : layoutChangeListeners) {
                    listener.onLayoutChanged(tabletopMode, featureTop);
                }
            }
        }
    }

    /**
     * With no display features nothing is updated, so the previous orientation, posture and fold
     * top remain; with several features, each is applied in turn and the last one's top wins.
     */
    private void handleLayoutInfo(int newOrientation, int newDevicePosture, WindowLayoutInfo layoutInfo) {
        if (layoutInfo == null) {
            TrtcLog.debug(TAG, "windowLayoutInfo is null " );
            return;
        }

        List<DisplayFeature> displayFeatureList = layoutInfo.getDisplayFeatures();
        TrtcLog.debug(TAG, "DisplayFeature size " + displayFeatureList.size());

        for (DisplayFeature displayFeature : displayFeatureList) {
            TrtcLog.debug(TAG, "DisplayFeature getType " + displayFeature.getType());
            TrtcLog.debug(TAG, "DisplayFeature getBounds " + displayFeature.getBounds().left + " " + displayFeature.getBounds().top + " " + displayFeature.getBounds().right + " " + displayFeature.getBounds().bottom);
            updateFoldState(newOrientation, newDevicePosture, displayFeature.getBounds().top);
        }
    }

    /**
     * A result goes to the fragment that was on top when this one was committed; with no such
     * parent it falls back to onFragmentResult.
     */
    private void notifyParentResult(BaseFragment baseFragment, Object fragmentResult) {
        BaseFragment parentBaseFragment = baseFragment.getParentBaseFragment();
        TrtcLog.debug(TAG, "baseFragment: " + baseFragment + ", parentBaseFragment: " + parentBaseFragment + ", fragmentResult: " + fragmentResult);
        if (parentBaseFragment != null) {
            parentBaseFragment.onHostResult(fragmentResult);
        } else {
            onFragmentResult(fragmentResult);
        }
    }

    /**
     * Empty hook for results from fragments that have no parent; subclasses override it.
     */
    public void onFragmentResult(Object fragmentResult) {
    }

    /**
     * Called from onAttachedToWindow; it reads the current posture and layout once, so state is
     * set before the first callback fires.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void registerWindowCallbacks() {
        TrtcLog.debug(TAG, "");
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        cameraManager.registerAvailabilityCallback(mainExecutor, cameraAvailabilityCallback);

        windowManager = new WindowManager(this, null);
        if (windowManager != null) {
            windowManager.registerDeviceStateChangeCallback(mainExecutor, deviceStateCallback);
            windowManager.registerLayoutChangeCallback(mainExecutor, layoutInfoCallback);
            handleLayoutInfo(orientation, windowManager.getDeviceState().getPosture(), windowManager.getWindowLayoutInfo());
        }
    }

    /**
     * Mirror of registerWindowCallbacks, run from onDetachedFromWindow so the callbacks stop along
     * with the window.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private void unregisterWindowCallbacks() {
        TrtcLog.debug(TAG, "");
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        cameraManager.unregisterAvailabilityCallback(cameraAvailabilityCallback);

        if (windowManager != null) {
            windowManager.unregisterDeviceStateChangeCallback(deviceStateCallback);
            windowManager.unregisterLayoutChangeCallback(layoutInfoCallback);
        }
    }

    /**
     * Pairs the new posture with the layout info windowManager currently holds and with the last
     * stored orientation.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private final Consumer<DeviceState> deviceStateCallback = new Consumer<DeviceState>() {
        @Override
        public void accept(DeviceState newDeviceState) {
            handleLayoutInfo(orientation, newDeviceState.getPosture(), windowManager.getWindowLayoutInfo());
        }
    };

    /**
     * Pairs the new layout info with the posture windowManager currently reports.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private final Consumer<WindowLayoutInfo> layoutInfoCallback = new Consumer<WindowLayoutInfo>() {
        @Override
        @SuppressLint("WrongConstant")
        public void accept(WindowLayoutInfo newLayoutInfo) {
            handleLayoutInfo(orientation, windowManager.getDeviceState().getPosture(), newLayoutInfo);
        }
    };

    /**
     * Only logs camera availability changes; no state is touched.
     */
    CameraManager.AvailabilityCallback cameraAvailabilityCallback = new CameraManager.AvailabilityCallback() {
        @Override
        public void onCameraAccessPrioritiesChanged() {
            TrtcLog.debug(TAG, "");
        }

        @Override
        public void onCameraAvailable(String cameraId) {
            TrtcLog.debug(TAG, "cameraId " + cameraId);
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            TrtcLog.debug(TAG, "cameraId " + cameraId);
        }
    };

    /**
     * Kept free of duplicates by addLayoutListener; entries stay until removeLayoutListener is
     * called.
     */
    List<LayoutChangeListener> layoutChangeListeners = new ArrayList<>();

    /**
     * A null activity is ignored; one that is not a BaseFragmentActivity makes the cast throw
     * ClassCastException.
     */
    public static void addAndClearStatic(FragmentActivity activity, BaseFragment baseFragment) {
        if (activity == null) {
            return;
        }

        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity)activity;
        baseFragmentActivity.addAndClear(baseFragment);
    }

    public static void addStatic(FragmentActivity activity, BaseFragment baseFragment) {
        if (activity == null) {
            return;
        }

        BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity)activity;
        baseFragmentActivity.add(baseFragment);
    }

    protected void addAndClear(BaseFragment baseFragment) {
        commitFragment(baseFragment, AddMode.ADD_AND_CLEAR, 0, 0);
    }

    public void add(BaseFragment baseFragment) {
        commitFragment(baseFragment, AddMode.ADD, 0, 0);
    }

    /**
     * Must run on the main thread, as ThreadUtils2.checkMainThread is called first. The current
     * top fragment becomes the new fragment's parent for result routing, and this link is set
     * before the commit.
     */
    protected void commitFragment(BaseFragment baseFragment, AddMode addMode, int enterAnimResId, int exitAnimResId) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug(TAG, "fragment: " + baseFragment + ", addType: " + addMode);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment topFragment = getTopFragment();
        if (topFragment instanceof BaseFragment) {
            baseFragment.setParentBaseFragment((BaseFragment) topFragment);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();

        // Animations apply only when both ids are positive; add and addAndClear pass 0, so they
        // never animate.
        if (enterAnimResId > 0 && exitAnimResId > 0) {
            ft.setCustomAnimations(enterAnimResId, exitAnimResId, enterAnimResId, exitAnimResId);
        }

        if (addMode == AddMode.ADD) {
            ft.add(R.id.base_stack, baseFragment);
            ft.addToBackStack(null);
        } else if (addMode == AddMode.ADD_AND_CLEAR) {
            // Every fragment the manager lists is removed in the same transaction, so after it
            // runs only the new fragment remains in the manager.
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment f : fragmentList) {
                ft.remove(f);
            }
            ft.replace(R.id.base_stack, baseFragment);
        } else {
            // Reached only for a null addMode, since the enum has just these two values.
            CommonUtils.assertCondition(false);
        }

        // commit is asynchronous, so getTopFragment does not see the new fragment until the
        // transaction executes.
        ft.commit();
    }

    public void addLayoutListener(LayoutChangeListener listener) {
        TrtcLog.debug(TAG, "");
        // Duplicate registrations are skipped, so each listener is notified once per flip.
        if (layoutChangeListeners.contains(listener) == false) {
            layoutChangeListeners.add(listener);
            CommonUtils.checkListLeak(layoutChangeListeners);
        }
    }

    /**
     * An active session whose media is not paused takes precedence: the service resumes and
     * GroupSessionActivity opens, and any pending MeldaNix request is left untouched.
     */
    protected void handleGroupSession() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getGroupSession();
        if (groupSession != null && groupSession.isMediaPaused() == false) {
            TRTCGroupSessionService.getInstance().resume();
            GroupSessionActivity.start(this);

            return;
        }

        if (GroupSessionHandler.getInstance().getMeldaNixRequest() != null) {
            Fragment top = getTopFragment();
            // Avoids stacking a second MeldaNixRequestingFragment when one is already on top.
            if (top instanceof MeldaNixRequestingFragment == false) {
                add(new MeldaNixRequestingFragment());
            }
        }
    }

    /**
     * Does nothing once the activity is destroyed. Nulling the dialog makes the next showProgress
     * build a new one.
     */
    public void dismissProgress() {
        if (isDestroyed()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    public int getFeatureTop() {
        return featureTop;
    }

    /**
     * Treats the last fragment in the manager's list as the top; returns null when there are none.
     */
    protected Fragment getTopFragment() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        int fragmentCount = fragmentList.size();

        return fragmentCount > 0 ? fragmentList.get(fragmentCount - 1) : null;
    }

    protected boolean isAlreadyCreated() {
        return alreadyCreated;
    }

    public boolean isTabletopMode() {
        return tabletopMode;
    }

    /**
     * ignoreFragment is how many fragments to leave alone: with 2, and two fragments present, the
     * top is not consulted and only the super call can run. Otherwise the top fragment consumes
     * the press, and super.onBackPressed runs only when the top is not a BaseFragment or the count
     * is at or below ignoreFragment.
     */
    protected void popFragment(int ignoreFragment, boolean doSuperOnBackPressed) {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        int fragmentCount = fragmentList.size();

        if (fragmentCount > ignoreFragment) {
            Fragment top = fragmentList.get(fragmentCount - 1);
            // These screens swallow the back press entirely, even when doSuperOnBackPressed is
            // true.
            if (top instanceof MeldaNixRequestingFragment
                    || top instanceof InactiveAccountFragment
            || top instanceof LoginUsedNumberForTidFragment) {
                return;
            }

            if (top instanceof WebViewFragment) {
                WebViewFragment webViewFragment = (WebViewFragment) top;
                webViewFragment.shouldInterceptBack();
                return;
            } else if (top instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) top;
                baseFragment.notifyActivity();
                return;
            }
        }

        // Execution reaches this point only when no fragment took the press.
        if (doSuperOnBackPressed) {
            super.onBackPressed();
        }
    }

    /**
     * popBackStack only enqueues the pop, so the parent is notified before the fragment actually
     * leaves.
     */
    public void popFragmentWithResult(BaseFragment baseFragment, Object fragmentResult) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack();
        notifyParentResult(baseFragment, fragmentResult);
    }

    /**
     * Allowing state loss lets removal go through even after state is saved; the parent then gets
     * a null result.
     */
    public void removeFragment(BaseFragment baseFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(baseFragment);
        ft.commitAllowingStateLoss();

        notifyParentResult(baseFragment, null);
    }

    public void removeLayoutListener(LayoutChangeListener listener) {
        layoutChangeListeners.remove(listener);
    }

    /**
     * Called from onCreate only with a non-null bundle.
     */
    protected void restoreState(Bundle savedInstanceState) {
        alreadyCreated = savedInstanceState.getBoolean(SAVE_INSTANCE_KEY_ALREADY_CREATED, false);
        TrtcLog.debug(TAG, SAVE_INSTANCE_KEY_ALREADY_CREATED + " isCreated " + alreadyCreated);
    }

    /**
     * Reuses one indeterminate, non-cancelable dialog until dismissProgress clears it.
     */
    public void showProgress() {
        TrtcLog.debug(TAG, "");
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.common_dialog_waiting_msg));
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    protected void startPermissionActivity() {
        PermissionActivity.launch(this);
    }

    /**
     * The dialog can be closed only through its single button, which ends the group session with
     * PERMISSION_ERROR, finishes this activity and starts IntroActivity.
     */
    protected void showPermissionDialog() {
        AlertDialogHelper helper = new AlertDialogHelper(this);
        helper.setMessageText(getString(R.string.permission_required_for_service));
        helper.setCanceledOnTouchOutside(false);
        helper.setCancelable(false);

        helper.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.PERMISSION_ERROR, false);

                finish();
                IntroActivity.startIntroActivity(null);
            }
        });

        helper.show();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        TrtcLog.debug(TAG, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            registerWindowCallbacks();
        }
    }

    @Override
    public void onBackPressed() {
        popFragment(0, true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TrtcLog.debug(TAG, "onConfigurationChanged(), newConfig:" + newConfig);

        // windowManager is set only on API 29 and up after the window attaches; the new
        // orientation is paired with the stored posture.
        if (windowManager != null) {
            TrtcLog.debug(TAG, "");
            handleLayoutInfo(newConfig.orientation, devicePosture, windowManager.getWindowLayoutInfo());
        }

        // Lets the shared orientation manager start or stop when desktop mode changes.
        ScreenOrientationManager.getInstance().refreshTabletMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrtcLog.debug(TAG, "savedInstanceState: " + savedInstanceState);

        // For a fresh start, alreadyCreated keeps its default of false.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        Configuration configuration = getResources().getConfiguration();
        orientation = configuration.orientation;

        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager != null) {
            // new Handler() binds to the calling thread's looper, the main thread here, so display
            // callbacks arrive there.
            displayManager.registerDisplayListener(displayListener, new Handler());
        }
        // On these devices the window stays on, turns the screen on and shows over the lock
        // screen.
        if (NuguManager.getInstance().isNuguDevice()) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrtcLog.debug(TAG, "this: " + this);

        DisplayManager displayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        TrtcLog.debug(TAG, "");
        super.onDetachedFromWindow();

        // Uses the same API gate as onAttachedToWindow, so an unregister only follows a
        // registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterWindowCallbacks();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        TrtcLog.debug(TAG, "");

    }

    @Override
    protected void onPause() {
        super.onPause();
        TrtcLog.debug(TAG, "");
        TrtcLog.debug(TAG, "onStop()");

        // Pairs with acquire in onResume; the manager is shared, so its count balances across all
        // activities.
        ScreenOrientationManager.getInstance().release();
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().unregisterTouchDetector();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int size;
        TrtcLog.debug(TAG, "requestCode: " + requestCode);
        // Only request code 1 is handled; other codes are ignored.
        switch (requestCode) {
            case 1 :

                size = permissions.length;
                for (int i = 0; i < size; i++) {
                    // Any granted permission turns Bluetooth audio on; the first denial whose
                    // rationale is not to be shown opens app settings.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        AudioDeviceManager.getInstance().setBluetoothOn(true);
                    } else {
                        boolean authority = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (!authority) {
                            AndroidUtils.openAppSettings(this);
                            // This break leaves only the loop; the break below then leaves the
                            // switch.
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrtcLog.debug(TAG, "this: " + this);

        if (windowManager != null) {
            TrtcLog.debug(TAG, "");
            // Re-reads posture and layout 1 ms later rather than inline, so changes made while
            // paused are picked up.
            ThreadUtils2.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    handleLayoutInfo(orientation, windowManager.getDeviceState().getPosture(), windowManager.getWindowLayoutInfo());
                }
            }, 1L);
        }
        // Rotation may have changed while paused, so it is pushed again here.
        updateScreenOrientation();

        ScreenOrientationManager.getInstance().acquire();
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().startTouchDetector();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVE_INSTANCE_KEY_ALREADY_CREATED, true);
        TrtcLog.debug(TAG, SAVE_INSTANCE_KEY_ALREADY_CREATED + " true ");
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrtcLog.debug(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        TrtcLog.debug(TAG, "isTopResumedActivity " + isTopResumedActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus changes go only to the top fragment, and only when it is a BaseFragment.
        Fragment top = getTopFragment();
        if (top instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) top;
            baseFragment.onWindowFocusChanged(hasFocus);
        } else {
            TrtcLog.debug(TAG, "onWindowFocusChanged fragmentList. Fragment: " + top);
        }
    }

    /**
     * The subclass layout is inflated into base_activity_layout inside the base layout, rather
     * than becoming the content view itself.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.base_fragment_activity);
        FrameLayout baseActivityLayout = (FrameLayout) findViewById(R.id.base_activity_layout);
        LayoutInflater layoutInflater = getLayoutInflater();
        layoutInflater.inflate(layoutResID, baseActivityLayout);

        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().attachTouchLayer(this);
            NuguManager.getInstance().startTouchDetector();
        }
    }

    /**
     * getRotation returns a quarter-turn index from 0 to 3, so multiplying by 90 gives degrees;
     * for example, ROTATION_270 (value 3) becomes 270.
     */
    private void updateScreenOrientation() {
        android.view.WindowManager windowManager = (android.view.WindowManager) getSystemService(WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        ScreenOrientationListener.setScreenOrientationManually(rotation * 90);
    }

}
