/*
 * Runs the group call screen: builds and wires every view in onCreate, then reads the launch
 * intent and either starts an outgoing call, re-enters a room, shows the ringing screen or
 * restores a session that is already connected. GroupSessionPresenter does the session work, and
 * this activity moves and shows views in response. The fields isSplitMode, splitPositionY,
 * screenOrientation and functionButtonsShowing are shared layout state: onLayoutChanged,
 * onConfigurationChanged and setFunctionButtonsVisible change them, then call updateLayouts, which
 * recomputes margins and visibility from them. Listeners on the CameraHandler, AudioDeviceManager,
 * VersionChecker and presenter singletons are added in onCreate and removed in onDestroy. The
 * static start helpers write the intent extras that handleIntent and enterRoom read back.
 */
package com.skt.prod.together.group;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.Permission.PermissionActivity;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivityForRestart;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.activity.view.TopToast;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.chat.ChatListView;
import com.skt.prod.together.chat.ChatMessage;
import com.skt.prod.together.chat.ChatRow;
import com.skt.prod.together.chat.MessageAdapter;
import com.skt.prod.together.chat.ReceivedMessageRow;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.group.smallgroup.SmallGroupProgressView;
import com.skt.prod.together.group.view.CloseGroupSessionView;
import com.skt.prod.together.group.view.GroupSessionParticipantListFragment;
import com.skt.prod.together.group.view.LayoutAudioOnlyMode;
import com.skt.prod.together.group.view.LayoutGroupSessionActivityMore;
import com.skt.prod.together.group.view.LayoutGroupSessionLoading;
import com.skt.prod.together.group.view.LayoutMicOffWarningNotification;
import com.skt.prod.together.group.view.LayoutParticipantCount;
import com.skt.prod.together.group.view.LayoutParticipantSpeakingBorder;
import com.skt.prod.together.group.view.LayoutRequestCallPopup;
import com.skt.prod.together.group.view.LayoutSmallGroupHelpPopup;
import com.skt.prod.together.group.view.LayoutSpeakingUserTextNotification;
import com.skt.prod.together.group.view.SettingsView;
import com.skt.prod.together.group.view.UserInfoLayout;
import com.skt.prod.together.nugu.NuguDeviceActionListenerImpl;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.screensharing.PaintControlView;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.prod.together.widget.InComingDragWidget;
import com.skt.prod.together.widget.VoipCallEndButton;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.GroupSessionAudioRouteManager.AudioRoute;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.NetworkUtils;
import com.skt.trtc.utils.ThreadUtils2;
import com.skt.trtc.view.TextureViewRenderer;

import app.base.activity.BaseFragmentActivity;
import app.groupcall.view.GroupChatFragment;
import app.audio.AudioDeviceManager;
import app.audio.CameraHandler;
import app.contact.list.FriendFragment;
import app.contact.list.FriendFragmentPresenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.webrtc.RendererCommon;

/**
 * Implements LayoutChangeListener so the base activity can report split-screen changes to
 * onLayoutChanged; the listener is registered in onAttachedToWindow and removed in
 * onDetachedFromWindow.
 */
@SuppressWarnings("FieldCanBeLocal")
public class GroupSessionActivity extends BaseFragmentActivity implements BaseFragmentActivity.LayoutChangeListener {
    private static final String TAG = "GroupSessionActivity";

    /**
     * Result of startCall and its wrappers. SUCCEED only means the activity was launched, not that
     * the call connected. FAILED is returned for a null activity, NETWORK_FAILED when
     * isCallAllowedOnNetwork rejects, and ALREADY_OPENED when GroupSessionHandler already has an
     * active session.
     */
    public enum StartResult {
        SUCCEED,
        FAILED,
        NETWORK_FAILED,
        ALREADY_OPENED,
    }
    /**
     * Private extra keys. startCall, createAutoAnswerIntent and startReEnter write them, and
     * handleIntent and onNewIntent read them; each read supplies its own default when the extra is
     * absent.
     */
    private static final String IS_OUTGOING_CALL = "isOutgoingCall";
    private static final String IS_AUTO_ANSWER = "isAutoAnswer";
    private static final String IS_REENTER = "isReEnter";
    /**
     * Key in the prefs file; the guide shows while it reads true (the default) and stops once the
     * close button stores false.
     */
    private static final String PREFKEY_SHOW_ZOOM_GUIDE = "KEY_SHOW_ZOOM_GUIDE";
    private static final String KEY_START_FROM = "startFrom";
    public static final String KEY_APP_LINK_TRANSACTION_ID = "appLinkTransactionId";
    /**
     * KEY_ROOM_ID through KEY_ENTER_TYPE are written together by startReEnter and read back by
     * enterRoom; KEY_ENTER_TYPE must be non-zero or enterRoom's assertion fails.
     */
    public static final String KEY_ROOM_ID = "roomId";
    public static final String KEY_CALL_TICKET = "callTicket";
    public static final String KEY_SERVER_URL = "serverUrl";
    public static final String KEY_MASTER_USER_ID = "masterUserId";
    public static final String KEY_PCID = "pcid";
    public static final String KEY_ENTER_TYPE = "enterType";

    // data model/presenter
    private final GroupSessionPresenter presenter = new GroupSessionPresenter(this);
    /**
     * Owns the pinned-text input; isAnyPanelShown and hideMenus treat its input as one of the
     * panels.
     */
    private final PinTextController pinTextController = new PinTextController(this);

    // flags
    private boolean outgoingCall;
    /**
     * Mirrors the last value passed to setSmallGroupMode; while true the small participant strip
     * stays hidden and ending the call may ask for confirmation.
     */
    private boolean inSmallGroup;
    /**
     * Tracks whether the top and bottom menus are visible; starts true and only
     * setFunctionButtonsVisible changes it. updateSmallParticipantListVisibility and
     * updateChatListMargin read it.
     */
    private boolean functionButtonsShowing = true;
    /**
     * Holds a Configuration orientation value; 0 until onCreate reads the real one, after which
     * onConfigurationChanged keeps it current. isPortrait compares against it.
     */
    private int screenOrientation = 0;

    // UI layouts
    private View topMenuLayout;
    private View bottomMenuLayout;
    private LayoutGroupSessionActivityMore moreLayout;
    private SettingsView settingsView;
    private LinearLayout networkDisconnectionLayout;
    /**
     * Inflated from its stub on the first showSmallGroupHelp call; null until then, so every user
     * null-checks it.
     */
    private LayoutSmallGroupHelpPopup smallGroupHelpPopup;
    // notifications
    private LayoutSpeakingUserTextNotification speakingUserNotification;
    private LayoutParticipantSpeakingBorder speakingBorderLayout;
    private LayoutMicOffWarningNotification micOffWarning;
    /**
     * Inflated lazily by showLoading; hideLoading tolerates null.
     */
    private LayoutGroupSessionLoading loadingLayout;
    /**
     * Inflated by initRequestCallPopup once the call connects; paused while the participant list
     * fragment is open and resumed from onFragmentResult.
     */
    private LayoutRequestCallPopup requestCallPopup;
    /**
     * Assigned only in updateSmallGroupVisibility, so it stays null until the small group screen
     * is first toggled; removeSmallGroupView needs it non-null, hence the callers' checks.
     */
    private FrameLayout smallGroupContainer;
    /**
     * Non-null only while a progress view is attached to smallGroupContainer; removeSmallGroupView
     * clears it so the next show builds a new one.
     */
    private SmallGroupProgressView smallGroupView;
    private CloseGroupSessionView closeSessionView;
    /**
     * Kept while its countdown runs; a non-null value stops checkSmallGroupRelease from opening a
     * second dialog, and onTick or the enter button sets it back to null.
     */
    private SplitAlertDialog smallGroupReleaseDialog;
    /**
     * Each of these dialog fields keeps the last dialog so the next request can dismiss it before
     * making a new one.
     */
    private SplitAlertDialog movedSmallGroupDialog;
    private SplitAlertDialog muteAlertDialog;
    private SplitAlertDialog endCallDialog;

    // cid text
    private TextView topTitleText;
    /**
     * Shows the caller name or room text during the ringing and invite states; showCallState sets
     * it and updateCidTextMargin positions it.
     */
    private TextView cidText;
    private TextView sessionStateText;
    private View inviteContactLayout;

    // zoom in, zoom out guide
    private View zoomGuideLayout;
    /**
     * Shown while setAudioOnlyMode is given true; initViews seeds it from
     * GroupSessionHandler.isRecording().
     */
    private LayoutAudioOnlyMode audioOnlyModeLayout;
    /**
     * Inflated from its stub the first time the session is connected; layoutSmallParticipantList
     * reads its width, so it is null-checked there.
     */
    private LayoutParticipantCount participantCountLayout;

    // button
    private ImageView micButton;
    /**
     * Duplicate of the mic button inside the incoming drag layout; callStateListener sets the
     * selection on both so they never disagree.
     */
    private ImageView micDragButton;
    private ImageView screenShareButton;
    /**
     * Assigned only when the user is logged in and ZalviTiaClientManager.isSchool() is true;
     * updateCallUi touches it only under that same check.
     */
    private ImageView b2bLibraryButton;
    private ImageView optionButton;
    private ImageView cameraButton;
    private ImageView cameraDragButton;
    /**
     * Assigned and shown only when isNuguDevice() is true; callStateListener null-checks it.
     */
    private ImageView speakerButton;
    private ImageView switchCameraButton;
    private ImageView settingsButton;
    /**
     * Visible only in small group mode while the session's groupingTime extra is empty; clicking
     * it opens the small group screen.
     */
    private ImageView smallGroupButton;
    private ImageView chatButton;
    /**
     * Shows the unread count computed by updateChatBadge, or is hidden at zero.
     */
    private TextView chatBadge;

    // videos handling
    private View cameraOffLayout;
    /**
     * Overlay assigned in onCreate after initViews; visible while the presenter's layout is
     * locked, and its touch listener consumes every touch.
     */
    private View screenProjectionLayout;

    // view pager
    private ParticipantViewLayout participantViewLayout = null;
    /**
     * Strip of small participant tiles laid out by a FlexboxLayoutManager; updateParticipantLayout
     * repositions it for split and non-split modes.
     */
    private RecyclerView smallParticipantList;
    private RemoteParticipantSmallListAdapter smallParticipantAdapter;
    /**
     * Removed from its inflated parent and given to participantViewLayout, which decides where it
     * shows.
     */
    private CameraTextureViewContainer cameraContainer;
    /**
     * Added to CameraHandler in initCameraView and removed again in releaseCameraRenderer during
     * onDestroy.
     */
    private TextureViewRenderer cameraRenderer;

    // chat
    private ChatListView chatListView;
    /**
     * Holds only received messages; updateChatList replaces its whole item list on each update.
     */
    private MessageAdapter chatAdapter;

    // initial call screen
    private VoipCallEndButton callEndButton;
    /**
     * Visible while the user has not answered an incoming call; several methods check its
     * visibility to avoid showing menus over it.
     */
    private View incomingDragLayout;
    private InComingDragWidget incomingDragWidget;

    // debug panel
    private View debugLayout;
    private TextView dimensionTitle;
    private TextView bitrateTitle;

    /**
     * Shared by onTouchEvent and the screen projection overlay's touch listener; created in
     * initViews with gestureListener and doubleTapListener.
     */
    private GestureDetector gestureDetector;
    /**
     * Preferences file opened in onCreate; only the zoom guide flag is read or written here.
     */
    private SharedPreferences prefs;

    /**
     * Request 1003 is forwarded to the presenter with any result code, while request 1004 reaches
     * handleNewIntent only on RESULT_OK. Any non-OK result is logged, whatever the request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1003) {
            presenter.handleActivityResult(resultCode, data);
        } else if (requestCode == 1004) {
            if (resultCode == RESULT_OK) {
                presenter.handleNewIntent(data);
            }
        }

        if (resultCode != RESULT_OK) {
            TrtcLog.debug(TAG, "resultCode != RESULT_OK : " + resultCode);
        }
    }

    /**
     * Registers this activity with the base class's layout listeners so split changes reach
     * onLayoutChanged; onDetachedFromWindow removes it again, keeping registration tied to window
     * attachment.
     */
    @Override
    public void onAttachedToWindow() {
        addLayoutListener(this);

        super.onAttachedToWindow();
    }

    /**
     * Closes open panels first. With an empty back stack it also removes the small group view, if
     * its container was ever created; otherwise the top fragment may claim the press. Either way
     * popFragment runs unless the fragment intercepted.
     */
    @Override
    public void onBackPressed() {
        hideMenus();

        if (getBackStackCount() == 0) {
            if (smallGroupContainer != null) {
                removeSmallGroupView();
            }
        } else {
            // The cast requires every fragment on the back stack to be a BaseFragment.
            BaseFragment fragment = (BaseFragment) getTopFragment();

            if (fragment.shouldInterceptBack()) {
                return;
            }
        }

        super.popFragment(0, false);
    }

    /**
     * Only a change of orientation reruns updateLayouts, because the margins it computes depend on
     * isPortrait; other configuration changes are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        TrtcLog.debug(TAG, "onConfigurationChanged(), newConfig:" + newConfig);

        if (screenOrientation != newConfig.orientation) {
            TrtcLog.debug(TAG, "onConfigurationChanged(), orientation:" + newConfig.orientation);
            screenOrientation = newConfig.orientation;
            updateLayouts();
        }
    }

    /**
     * Order matters: the views must be created before presenter.onViewInitialized and attachView
     * so the presenter finds them. When permissions are missing, the method returns after showing
     * the permission dialog, skipping intent handling, the version check, layout updates and the
     * small group checks. The camera and audio listeners are added before that return, so the
     * removals in onDestroy still match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrtcLog.debug(TAG, "onCreate() " + this + ", savedInstanceState: " + savedInstanceState);

        AndroidUtils.doNothing(this);

        AndroidUtils.setStatusBarColor(getWindow(), getResources().getColor(R.color.call_bg_color));

        // Window flags for showing over the lock screen are set before setContentView.
        initLockScreenFlags();

        setContentView(R.layout.group_session_activity);
        TLifecycleObserver.getInstance().markStarted();
        ContactDbManager.getInstance().startSync();

        // The zoom guide flag lives in this preferences file under PREFKEY_SHOW_ZOOM_GUIDE.
        prefs = getSharedPreferences("GroupSessionScreenSharePresenter", Context.MODE_PRIVATE);

        initViews(savedInstanceState);
        initCameraView();
        initParticipantLayout();

        presenter.onViewInitialized(this);
        presenter.attachView(this, doubleTapListener, onClosePaintControlListener);

        presenter.addChatListener(chatListListener);

        screenProjectionLayout = findViewById(R.id.layout_screen_projection);
        // The overlay starts visible only when the presenter's layout is both active and locked.
        screenProjectionLayout.setVisibility(presenter.isLayoutActive() && presenter.isLayoutLocked() ? View.VISIBLE : View.GONE);
        // Feeds touches to the shared gesture detector and returns true, so the overlay consumes
        // every touch and nothing below it receives one; exceptions from the detector are dropped.
        screenProjectionLayout.setOnTouchListener((v, event) -> {
            try {
                gestureDetector.onTouchEvent(event);
            } catch (Exception ignored) {
            }
            return true;
        });
        // Seeding the orientation here means onConfigurationChanged reacts only to a real change
        // from the starting orientation.
        screenOrientation = this.getResources().getConfiguration().orientation;

        CameraHandler.getInstance().addListener(this.callUiListener);
        AudioDeviceManager.getInstance().addListener(this.callStateListener);

        // While this screen exists, a busy-call event shows a top toast with the caller name and
        // message; onDestroy sets the listener back to null.
        GroupSessionHandler.getInstance().setBusyCallListener((callerName, message) -> TopToast.showTopToast(GroupSessionActivity.this, message, callerName, 1));

        // Without every permission only the dialog shows; none of the setup below runs for this
        // instance.
        if (!PermissionActivity.hasAllPermissions()) {
            showPermissionDialog();
            return;
        }

        handleIntent();
        VersionChecker.getInstance().addListener(this.permissionListener);
        VersionChecker.getInstance().checkForUpdate();
        // Handling the current state right away shows a mandatory update dialog at once;
        // permissionListener covers later state changes.
        handlePermissionState(VersionChecker.getInstance().getState());

        updateLayouts();

        // Nugu
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().startNuguService();
            NuguManager.getInstance().setActionListener(new NuguDeviceActionListenerImpl(this));
        }

        // The small group release check runs before the session name is pushed to the presenter.
        checkSmallGroupState();
        refreshSessionName();
    }

    /**
     * Undoes onCreate and later setup. It clears the outgoing-call reservation that startCall set,
     * stops the presenter and removes its chat listener, releases the camera renderer and removes
     * the singleton listeners. Lazily inflated views are null-checked, but smallParticipantAdapter
     * is not, because initViews always creates it.
     */
    @Override
    protected void onDestroy() {
        TrtcLog.debug(TAG, "onDestroy() " + this);

        GroupSessionHandler.getInstance().setOutgoingCallReserved(false);
        GroupSessionHandler.getInstance().setBusyCallListener(null);
        this.presenter.destroy();
        this.presenter.removeChatListener(this.chatListListener);
        releaseCameraRenderer();

        CameraHandler.getInstance().removeListener(this.callUiListener);
        AudioDeviceManager.getInstance().removeListener(this.callStateListener);
        VersionChecker.getInstance().removeListener(this.permissionListener);

        // Stops the background work that updateCallUi starts for school clients.
        if (ZalviTiaClientManager.getInstance().isSchool()) {
            ZalviTiaClientManager.getInstance().getGwangjuClient().stopWorking();
        }

        smallParticipantAdapter.unregisterListener();

        if (requestCallPopup != null) requestCallPopup.unregister();

        if (participantCountLayout != null) participantCountLayout.unregisterListener();

        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().clearActionListener();
        }

        if (speakingBorderLayout != null) speakingBorderLayout.unregister();
        if (speakingUserNotification != null) {
            speakingUserNotification.unregister();
        }
        if (micOffWarning != null) micOffWarning.unregisterListeners();
        if (settingsView != null) settingsView.unregisterListeners();

        // Stops the countdown so its onTick no longer updates a dialog belonging to a destroyed
        // activity.
        if (smallGroupReleaseDialog != null) smallGroupReleaseDialog.stopCountdown();
        if (smallGroupHelpPopup != null) smallGroupHelpPopup.release();

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeLayoutListener(this);
    }

    /**
     * Stops any screen sharing when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        presenter.stopSharing();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. Here only the auto-answer extra is
     * acted on: it enables auto answer and runs the terms check. Other extras are read only by
     * handleIntent, which runs from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        TrtcLog.info(TAG, "onNewIntent(), intent:" + intent + ", mPresenter: " + presenter);

        if (intent.getBooleanExtra(IS_AUTO_ANSWER, false)) {
            presenter.enableAutoAnswer();
            checkTermsAndResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        TrtcLog.debug(TAG, "onPause()");
        // FLAG_SECURE keeps the window content out of screenshots and the recent-apps thumbnail
        // while paused; onResume clears it again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        hideMenus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrtcLog.debug(TAG, "onResume()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Cancels the request notification whenever the screen returns to the foreground.
        TRTCGroupSessionService.getInstance().cancelRequestNotification();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // micOffWarning writes its state into the bundle, and initViews passes the same bundle to
        // restoreState.
        if (micOffWarning != null) micOffWarning.saveState(outState);
    }

    /**
     * Called on API 29 and later. Regaining top-resumed status restarts the camera with
     * startCamera(false); losing it does nothing here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onTopResumedActivityChanged(boolean isTopResumed) {
        super.onTopResumedActivityChanged(isTopResumed);

        TrtcLog.debug(TAG, "isTopResumedActivity " + isTopResumed);
        if (isTopResumed) {
            CameraHandler.getInstance().startCamera(false);
        }
    }

    /**
     * Touches not taken by a child go to the shared gesture detector; returning true consumes them
     * even when the detector throws.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            gestureDetector.onTouchEvent(event);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Returns false when the active network type is TYPE_DUMMY, or when it is mobile and airplane
     * mode is on, and true otherwise. For example, wifi gives true with the log text
     * "activeType(wifi)". The StringBuilder only builds the log text.
     */
    private static boolean isCallAllowedOnNetwork(Context context) {
        StringBuilder sb = new StringBuilder();

        boolean can = true;
        int activeType = NetworkUtils.getActiveNetworkType(context);

        if (activeType == ConnectivityManager.TYPE_DUMMY) {
            can = false;
        }
        // Labels wifi and mobile by name; any other type is logged as its number.
        sb.append(String.format("%s(%s)", "activeType", activeType == ConnectivityManager.TYPE_WIFI? "wifi" : (activeType == ConnectivityManager.TYPE_MOBILE? "mobile" : activeType)));

        if (activeType == ConnectivityManager.TYPE_MOBILE && NetworkUtils.isAirplaneModeOn(context)) {
            sb.append(",AirplaneModeOn");
            can = false;
        }

        TrtcLog.info(TAG, String.format("%s:%s = %s", "canCall4TFreeRoaming()", can, sb.toString()));
        return can;
    }

    /**
     * Pauses or starts the camera from CameraHandler's current state; the buttons' selected state
     * changes later, in callUiListener, not here.
     */
    private void toggleCamera() {
        if (CameraHandler.getInstance().isCameraOn()) {
            CameraHandler.getInstance().pauseCamera(true);
        } else {
            CameraHandler.getInstance().startCamera(true);
        }
    }

    /**
     * Acts only while the incoming drag layout is visible. Entering split mode saves the original
     * height once (0 means nothing is saved) and sets height to splitPositionY minus the
     * navigation bar. For example, 1800 px saved, split at 1000 px with a 120 px bar gives 880 px.
     * Leaving split mode restores 1800 px and resets the saved value to 0. The widget itself is
     * 175 dp tall in portrait and 128 dp in landscape.
     */
    private void updateIncomingDragLayout() {
        if ( incomingDragLayout.getVisibility() != View.VISIBLE ) {
            return;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) incomingDragLayout.getLayoutParams();
        LinearLayout.LayoutParams lpDrag = (LinearLayout.LayoutParams) incomingDragWidget.getLayoutParams();

        if ( isSplitMode ) {
            if ( savedDragHeight == 0 ) {
                savedDragHeight = lp.height;
            }
            lp.height = splitPositionY - AndroidUtils.getNavigationBarHeight(this);

        }
        else if ( savedDragHeight != 0 ) {
            lp.height = savedDragHeight;
            savedDragHeight = 0;
        }
        lpDrag.height = AndroidUtils.dpToPx(isPortrait() ? 175f : 128f);

        incomingDragWidget.setLayoutParams(lpDrag);
        incomingDragLayout.setLayoutParams(lp);
    }

    /**
     * In split mode the disconnection banner starts at the split line; otherwise it sits at the
     * top, with its height from resources in both cases.
     */
    private void updateNetworkNotificationLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) networkDisconnectionLayout.getLayoutParams();
        lp.topMargin = isSplitMode ? splitPositionY : 0;
        lp.height = (int) getResources().getDimension(R.dimen.network_disconnection_notification_height);
        networkDisconnectionLayout.setLayoutParams(lp);
    }

    /**
     * In split mode the overlay covers only the area above the split, which is splitPositionY
     * minus the status bar height; otherwise it fills the parent.
     */
    private void updateScreenProjectionHeight() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) screenProjectionLayout.getLayoutParams();
        lp.height = isSplitMode ? splitPositionY - AndroidUtils.getStatusBarHeight(this) : FrameLayout.LayoutParams.MATCH_PARENT;
        screenProjectionLayout.setLayoutParams(lp);
    }

    /**
     * Decides how this screen starts. An active session that is connected, or outgoing and active,
     * is restored through handleSession. Otherwise an outgoing call is started, directly or after
     * a confirm dialog. A re-entry goes to enterRoom, and any other launch joins with the intent's
     * auto-answer flag, then shows the ringing state.
     */
    private void handleIntent() {
        Intent intent = getIntent();

        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();

        int startFrom = intent.getIntExtra(KEY_START_FROM, 0);
        boolean isAutoAnswer = intent.getBooleanExtra(IS_AUTO_ANSWER, false);
        boolean isReEnter = intent.getBooleanExtra(IS_REENTER, false);
        String transactionId = intent.getStringExtra(KEY_APP_LINK_TRANSACTION_ID);

        // The IS_OUTGOING_CALL extra counts only when there is no session; an existing session's
        // own isOutgoing flag wins.
        if (groupSession == null) {
            outgoingCall = intent.getBooleanExtra(IS_OUTGOING_CALL, false);
        } else {
            outgoingCall = groupSession.isOutgoing();

            // && binds tighter than ||, so this reads as connected, or both outgoing and active.
            if (groupSession.isConnected() || groupSession.isOutgoing() && groupSession.isSessionActive()) {
                handleSession(groupSession);
                return;
            }
        }

        TrtcLog.debug(TAG, "isOutgoingCall: " + outgoingCall + ", isAutoAnswer: " + isAutoAnswer);

        if (outgoingCall) {
            // startWithUsers and startCallWithLink pass 0 and start at once; any other startFrom
            // value asks first, and Cancel finishes the activity.
            if (startFrom == 0) {
                startOutgoingCall(intent, isAutoAnswer, transactionId);
            } else {
                SplitAlertDialog dialog = new SplitAlertDialog(this);
                // Outside touches do not dismiss the dialog, so the user must pick Cancel or
                // Start.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessageText(this.getString(R.string.do_start_outgoing));
                dialog.addButtonByResId(R.string.common_dialog_cancel, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        GroupSessionActivity.this.finish();
                    }
                });
                dialog.addButtonByResId(R.string.common_dialog_start, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        startOutgoingCall(intent, isAutoAnswer, transactionId);
                    }
                });
                dialog.show();
            }
            return;
        }

        if (isReEnter) {
            enterRoom();
        } else {
            applyAnswerMode(isAutoAnswer);
            showRingingState();
            resumeCallView();
        }
    }

    // 스몰그룹 임시화면 크기 조정
    private void updateSmallGroupContainerHeight() {
        // Resets the height to MATCH_PARENT first so leaving split mode undoes the shorter split
        // height.
        if (smallGroupContainer != null) {
            ViewGroup.LayoutParams lp = smallGroupContainer.getLayoutParams();

            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            if (isSplitMode) {
                lp.height = splitPositionY - AndroidUtils.getStatusBarHeight(this);
            }
            smallGroupContainer.setLayoutParams(lp);
        }
    }

    /**
     * Shows the loading view before the request. The user list comes from the "userIDList" extra
     * that startCall writes. On success the session is joined with the caller's auto-answer flag;
     * on failure the activity finishes.
     */
    private void startOutgoingCall(Intent intent, boolean isAutoAnswer, String transactionId) {
        showLoading();
        ArrayList<String> userIds = intent.getStringArrayListExtra("userIDList");

        GroupSessionHandler.getInstance().prepareAndStartCall(transactionId, userIds, (success, totalUserCount, remoteUserCount) -> {
            if (success) {
                applyAnswerMode(isAutoAnswer);
            } else {
                finish();
            }
        });
    }

    /**
     * Reads the extras startReEnter wrote. A missing enter type reads as 0 and fails the
     * assertion. A successful re-entry joins with auto answer set to true, and a failure finishes
     * the activity.
     */
    private void enterRoom() {
        Intent intent = getIntent();
        String roomId = intent.getStringExtra(KEY_ROOM_ID);
        String callTicket = intent.getStringExtra(KEY_CALL_TICKET);
        String serverUrl = intent.getStringExtra(KEY_SERVER_URL);
        String masterUserId = intent.getStringExtra(KEY_MASTER_USER_ID);
        String pcid = intent.getStringExtra(KEY_PCID);
        int enterType = intent.getIntExtra(KEY_ENTER_TYPE, 0);
        CommonUtils.assertCondition(enterType != 0);

        GroupSessionHandler.getInstance().reEnterCall(roomId, callTicket, masterUserId, serverUrl, pcid, enterType, (success, totalUserCount, remoteUserCount) -> {
            if (success) {
                applyAnswerMode(true);
            } else {
                finish();
            }
        });
    }

    /**
     * In split mode the top menu starts just below the split line, with 38 dp of top padding;
     * otherwise its top margin and top padding are both 0.
     */
    private void updateTopMenuLayout() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topMenuLayout.getLayoutParams();
        lp.topMargin = isSplitMode ? splitPositionY - AndroidUtils.getStatusBarHeight(this) : 0;
        topMenuLayout.setLayoutParams(lp);

        topMenuLayout.setPadding(topMenuLayout.getPaddingLeft(), isSplitMode ? AndroidUtils.dpToPx(38f) : 0, topMenuLayout.getPaddingRight(), topMenuLayout.getPaddingBottom());
    }

    /**
     * Detaches the renderer from CameraHandler and then releases it; the user info refresh runs
     * even when no renderer was set.
     */
    private void releaseCameraRenderer() {
        if (cameraRenderer != null) {
            CameraHandler.getInstance().removeRenderer(cameraRenderer);
            cameraRenderer.release();
        }

        cameraContainer.refreshUserInfo();
    }

    /**
     * Detaches the progress view's listeners and drops the reference, so showSmallGroupView builds
     * a new one next time. The container is hidden in every case, so it must already be assigned.
     */
    private void removeSmallGroupView() {
        if (smallGroupView != null) {
            smallGroupContainer.removeView(smallGroupView);
            smallGroupView.detachListeners();
            smallGroupView = null;
        }

        smallGroupContainer.setVisibility(View.GONE);
    }

    /**
     * The share button is enabled only while the active session is connected; with no session it
     * keeps its current state.
     */
    private void updateScreenShareButton() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }

        screenShareButton.setEnabled(groupSession.isConnected());
    }

    /**
     * The parameters shadow the fields of the same name. With the menus showing and no split, the
     * bottom margin clears the bottom menu. Otherwise it is the bottom inset minus the base margin
     * plus the split margin; for example an inset of 48 px, base 16 px and split 24 px give 56 px.
     */
    private void updateChatListMargin(boolean isFunctionBtnShowing, boolean isSplitMode) {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) chatListView.getLayoutParams();

        if ( isFunctionBtnShowing && !isSplitMode ) {
            lp.bottomMargin = (int) getResources().getDimension(R.dimen.group_session_chatlistview_bottom_margin_bottom_menu);
        } else {
            lp.bottomMargin = AndroidUtils.getBottomInset(this) - (int) getResources().getDimension(R.dimen.group_session_chatlistview_bottom_margin)
                                + (int) getResources().getDimension(R.dimen.group_session_chatlistview_bottom_margin_split);
        }

        chatListView.setLayoutParams(lp);
    }

    /**
     * Does nothing while the cid text is hidden. The top margin is 168 dp or 64 dp in portrait,
     * and 112 dp or 48 dp in landscape, the larger value being for outgoing calls.
     */
    private void updateCidTextMargin() {
        if (cidText.getVisibility() != View.VISIBLE) {
            return;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cidText.getLayoutParams();

        if (isPortrait()) {
            lp.topMargin = AndroidUtils.dpToPx(outgoingCall ? 168f : 64f);
        } else {
            lp.topMargin = AndroidUtils.dpToPx(outgoingCall ? 112f : 48f);
        }

        cidText.setLayoutParams(lp);
    }

    // closeView 마진 처리
    private void updateCloseViewMargin(int splitPositionY) {
        if (closeSessionView != null) {
            if (isSplitMode) {
                closeSessionView.setTopMargin(splitPositionY - AndroidUtils.getStatusBarHeight(this) + AndroidUtils.dpToPx(8f));
            } else {
                closeSessionView.setTopMargin(0);
            }
        }
    }

    /**
     * In split mode the more panel gets splitPositionY minus 10 dp of extra top margin; otherwise
     * none.
     */
    private void updateMoreLayoutMargin() {
        if (isSplitMode) {
            moreLayout.setAdditionalTopMargin(splitPositionY - AndroidUtils.dpToPx(10f));
        } else {
            moreLayout.setAdditionalTopMargin(0);
        }
    }

    /**
     * Inflates the count view the first time the session is connected and wires its click to the
     * participant list. After inflation the stub is no longer in the hierarchy, so the cached
     * field is what later calls reuse. While disconnected it is hidden when it exists.
     */
    private void updateParticipantCountView(GroupSession groupSession) {
        if (groupSession.isConnected()) {
            if (participantCountLayout == null) {
                ViewStub viewStub = findViewById(R.id.viewStubParticipantCount);

                if (viewStub != null) {
                    participantCountLayout = (LayoutParticipantCount) viewStub.inflate();
                    participantCountLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            openParticipantList();
                        }
                    });
                }
            }
            participantCountLayout.setVisibility(View.VISIBLE);
        } else {
            if (participantCountLayout == null) {
                return;
            }
            participantCountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Asks every non-null grid page to refresh its layout; does nothing before the participant
     * layout or its page list exists.
     */
    private void refreshParticipantViews() {
        if (participantViewLayout == null) {
            return;
        }

        List<RemoteParticipantGridLayout> layoutList = participantViewLayout.getPageList();
        if (layoutList == null) {
            return;
        }

        for (RemoteParticipantGridLayout layout : layoutList) {
            if (layout != null) {
                layout.refreshLayout();
            }
        }
    }

    /**
     * On API 27 and later the activity methods show it over the lock screen and turn the screen
     * on, and keyguard dismissal is requested when a KeyguardManager is available; the older path
     * uses the window flags. The screen is kept on in every branch.
     */
    private void initLockScreenFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Places the strip outside split mode. In portrait it sits below the top menu height with no
     * side margins. In landscape it is 13 dp from the top, its left margin clears the invite and
     * count views, and its right margin is 120 dp. For example, widths of 200 and 150 px with 20
     * dp at 60 px give 410 px. isNuguDevice() adds 15 dp.
     */
    private void layoutSmallParticipantList(FrameLayout.LayoutParams lp) {
        lp.topMargin = isPortrait()
                ? (int) getResources().getDimension(R.dimen.group_session_top_menu_container_height)
                : AndroidUtils.dpToPx(13f);

        lp.leftMargin = isPortrait()
                ? 0
                : (AndroidUtils.dpToPx(20f)
                    + (inviteContactLayout == null ? 0 : inviteContactLayout.getWidth())
                    + (participantCountLayout == null ? 0 : participantCountLayout.getWidth()));

        if (NuguManager.getInstance().isNuguDevice()) {
            lp.leftMargin += AndroidUtils.dpToPx(15f);
        }

        lp.rightMargin = isPortrait()
                ? 0
                : AndroidUtils.dpToPx(120f);
        lp.height = (int) getResources().getDimension(R.dimen.group_session_remote_participant_small_list_recycler_view_height);
        smallParticipantList.setLayoutParams(lp);
    }

    /**
     * Returns early while the strip is hidden. In split mode the strip goes below the split line,
     * the top menu and 54 dp, with 32 dp side margins. Its height is splitPositionY less the
     * navigation bar, both menu heights, 16 dp, the notification height and half the indicator
     * gap. Outside split mode the placement is done by layoutSmallParticipantList.
     */
    private void updateParticipantLayout( int splitPositionY ) {
        TrtcLog.debug(TAG, "isSplitMode: " + this.isSplitMode +", positionY: " + splitPositionY + ", mScreenOrientation: " + screenOrientation);
        
        if ( smallParticipantList.getVisibility() != View.VISIBLE ) {
            return;
        }

        // lp is the same LayoutParams object the list holds; it is final so the layout listener
        // below can capture it.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) smallParticipantList.getLayoutParams();

        if ( this.isSplitMode ) {
            lp.topMargin = splitPositionY - AndroidUtils.getStatusBarHeight(this)
                    + (int) getResources().getDimension(R.dimen.group_session_top_menu_container_height)
                    + AndroidUtils.dpToPx(this, 54f);
            lp.leftMargin = AndroidUtils.dpToPx(this, 32f);
            lp.rightMargin = AndroidUtils.dpToPx(this, 32f);
            lp.height = splitPositionY
                    - AndroidUtils.getNavigationBarHeight(this)
                    - (int) getResources().getDimension(R.dimen.group_session_top_menu_container_height)
                    - (int) getResources().getDimension(R.dimen.bottom_menu_layouts_container_height)
                    - AndroidUtils.dpToPx(this, 16f)
                    - (int) getResources().getDimension(R.dimen.group_session_full_screen_notification_height)
                    - (int) getResources().getDimension(R.dimen.group_session_gap_between_page_indicator_and_speaking_view) / 2;
            smallParticipantList.setLayoutParams(lp);
        } else {
            if (participantCountLayout != null) {
                // The count view's width is read in layoutSmallParticipantList, so the placement
                // waits for the next layout pass. The listener removes itself first, so it runs
                // once per call.
                participantCountLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        participantCountLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        layoutSmallParticipantList(lp);
                    }
                });
            } else {
                layoutSmallParticipantList(lp);
            }

            // The strip gets the call background colour in portrait and a transparent background
            // (0) in landscape.
            smallParticipantList.setBackgroundColor(isPortrait() ? getResources().getColor(R.color.call_bg_color) : 0);
        }
        // Scrolling is stopped before the flex direction changes; direction 0 is used in split
        // mode and 2 otherwise, with justify content 0 in both.
        smallParticipantList.stopScroll();
        final FlexboxLayoutManager flexboxLayoutManager = (FlexboxLayoutManager) smallParticipantList.getLayoutManager();
        if (flexboxLayoutManager != null) {
            flexboxLayoutManager.setFlexDirection(isSplitMode ? 0 : 2);
            flexboxLayoutManager.setJustifyContent(0);
        }
    }

    /**
     * Goes on to the release countdown only when a session exists and its groupingTime extra is
     * not blank.
     */
    private void checkSmallGroupState() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }

        String groupingTime = String.valueOf(groupSession.getExtras().getOrDefault("groupingTime", ""));
        if (groupingTime == null || groupingTime.trim().isEmpty()) {
            return;
        }

        checkSmallGroupRelease();
    }

    /**
     * Pushes the current subgroup name to the presenter; does nothing without an active session.
     */
    private void refreshSessionName() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }
        String sessionName = groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName();
        presenter.setSessionName(sessionName);
    }

    /**
     * Shows the cid text and the state line. Outgoing calls use 16 sp and 12 sp, and incoming
     * calls 30 sp and 16 sp; the margin update must follow because updateCidTextMargin returns
     * early while the text is hidden.
     */
    private void showCallState(String targetText, int resId) {
        TrtcLog.debug(TAG, "");

        cidText.setText(targetText);
        cidText.setTextSize(TypedValue.COMPLEX_UNIT_SP, outgoingCall ? 16f : 30f);
        cidText.setVisibility(View.VISIBLE);

        sessionStateText.setText(resId);
        sessionStateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, outgoingCall ? 12f : 16f);
        sessionStateText.setVisibility(View.VISIBLE);

        updateCidTextMargin();
    }

    /**
     * Does nothing if the popup was never inflated; otherwise hides it and sends an empty custom
     * message through the presenter.
     */
    private void hideSmallGroupHelp() {
        if (smallGroupHelpPopup == null) {
            return;
        }
        smallGroupHelpPopup.setVisibility(View.GONE);
        presenter.sendCustomMessage("");
    }

    /**
     * Used when an outgoing call is connected but no other participant has joined.
     */
    private void showInviteState() {
        showCallState(getString(R.string.meeting_room_opened), R.string.do_invite_people);
    }

    /**
     * Builds the progress view only if none exists, adds it to the container and wires its close
     * action to removeSmallGroupView. smallGroupContainer must already be assigned, which
     * updateSmallGroupVisibility does.
     */
    private void showSmallGroupView() {
        if (smallGroupView == null) {
            smallGroupView = new SmallGroupProgressView(this);
            smallGroupContainer.addView(smallGroupView);
            smallGroupView.setOnCloseViewListener(new SmallGroupProgressView.OnCloseViewListener() {
                @Override
                public void onClose() {
                    removeSmallGroupView();
                }
            });

            updateSmallGroupContainerHeight();
        }
    }

    private void showRingingState() {
        // Shows the caller's display name with the ringing label.
        showCallState(GroupSessionHandler.getInstance().getCallerDisplayName(), R.string.ringing_state);
    }

    /**
     * Returns true if the panel was inflated now or earlier, and false if its stub is missing. The
     * resolution bar's maximum is the resolution count minus one and it starts there; for example
     * four resolutions give 0 to 3, starting at 3. Labels change only for user drags, and the
     * choice is applied when the touch is released.
     */
    private boolean initDebugPanel() {
        if (debugLayout != null) {
            return true;
        }

        ViewStub viewStub = findViewById(R.id.debug_layout_stub);

        if (viewStub != null) {
            debugLayout = viewStub.inflate();

            dimensionTitle = debugLayout.findViewById(R.id.dimension_title);

            SeekBar dimensionSeekBar = debugLayout.findViewById(R.id.dimension_seekbar);
            dimensionSeekBar.setMax(presenter.getResolutionCount() - 1);
            dimensionSeekBar.setProgress(presenter.getResolutionCount() - 1);
            dimensionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        dimensionTitle.setText(presenter.getResolutionLabel(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    presenter.selectResolution(seekBar.getProgress());
                }
            });

            bitrateTitle = debugLayout.findViewById(R.id.bitrate_title);

            SeekBar bitrateSeekBar = debugLayout.findViewById(R.id.bitrate_seekbar);
            // The second bar runs from 0 to kiloUnit minus bitrateScale and starts at its maximum;
            // its label is formatted by the presenter while the user drags, and the value goes to
            // the presenter when the touch is released.
            bitrateSeekBar.setMax(GroupSessionPresenter.kiloUnit - GroupSessionPresenter.bitrateScale);
            bitrateSeekBar.setProgress(GroupSessionPresenter.kiloUnit - GroupSessionPresenter.bitrateScale);
            bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        bitrateTitle.setText(presenter.formatBitrate(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    presenter.setPlaybackVolume(seekBar.getProgress());
                }
            });

            return true;
        }

        return false;
    }

    /**
     * The panel appears only when the session component is available and the panel could be
     * inflated; the presenter's traffic monitor starts before it is shown.
     */
    private void showDebugPanel() {
        if (TRTCGroupApplication.getInstance2().getSessionComponent().isAvailable() && initDebugPanel() ) {
            presenter.startTrafficMonitor();
            debugLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an empty string with no session or no local participant. With the camera off it
     * gives the resolved display name, and with the camera on the cid from ProfileManager.
     */
    private String getSessionTitle(GroupSession groupSession) {
        if (groupSession == null) {
            return "";
        }
        Participant localParticipant = groupSession.getLocalParticipant();
        if (localParticipant == null) {
            return "";
        }
        if (!localParticipant.isCameraOn()) {
            return ContactNameResolver.getInstance().getDisplayName(localParticipant);
        } else {
            return ProfileManager.getInstance().getCid();
        }
    }

    /**
     * Any fragment result resumes the request popup, which openParticipantList paused.
     */
    @Override
    public void onFragmentResult(Object result) {
        if (requestCallPopup != null) {
            requestCallPopup.resume();
        }
    }

    /**
     * Sets small group mode without toasts, then shows or removes the small group screen to match.
     */
    public void onSmallGroupToggled(boolean groupCalling) {
        setSmallGroupMode(groupCalling, false);
        updateSmallGroupVisibility(groupCalling);
    }

    public GroupSessionPresenter getPresenter() {
        return this.presenter;
    }

    /**
     * Menus close and the request popup pauses before the participant list fragment is added.
     */
    public void openParticipantList() {
        hideMenus();

        if (requestCallPopup != null) {
            requestCallPopup.pause();
        }

        add(new GroupSessionParticipantListFragment());
    }

    /**
     * Dismisses any previous dialog first. A new one opens only when isGroupCall() is false;
     * Cancel just closes it, and the end button calls endCall(false).
     */
    public void showEndCallConfirm() {
        if (this.endCallDialog != null) {
            this.endCallDialog.dismiss();
            this.endCallDialog = null;
        }
        if (!GroupSessionHandler.getInstance().isGroupCall()) {
            endCallDialog = new SplitAlertDialog(this);
            endCallDialog.setMessageRes(R.string.grouping_release_call);
            endCallDialog.addButtonByResId(R.string.common_dialog_cancel, null);
            endCallDialog.addButtonByResId(R.string.end_call, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    presenter.endCall(false);
                }
            });
            endCallDialog.show();
        }
    }

    @Override
    public void finish() {
        AndroidUtils.hideKeyboard(this);
        super.finish();
    }

    public PinTextController getPinTextController() {
        return this.pinTextController;
    }

    /**
     * Stores the old split flag so the navigation bar colour is saved only when split mode starts;
     * later split callbacks would otherwise save the split colour over the original. Entering
     * split mode shows the menus unless the incoming drag layout is visible, and clears the menu
     * and strip backgrounds. Leaving it restores the saved colour and the call background.
     */
    @Override
    public void onLayoutChanged(boolean isSplitMode, int splitPositionY) {
        boolean wasSplitMode = this.isSplitMode;
        this.isSplitMode = isSplitMode;
        if ( isSplitMode ) {
            TrtcLog.debug(TAG, " ScreenHeight " + AndroidUtils.getScreenHeight(this, true) + ", positionY " + splitPositionY
                    + ", StatusBarHeight " + AndroidUtils.getStatusBarHeight(this)
                    + ", NavigationBarHeight " + AndroidUtils.getNavigationBarHeight(this));

            if ( !wasSplitMode ) {
                savedNavigationBarColor = getWindow().getNavigationBarColor();
            }
            getWindow().setNavigationBarColor(Color.parseColor("#101218"));

            if ( incomingDragLayout.getVisibility() == View.GONE ) {
                setFunctionButtonsVisible(true);
            }

            topMenuLayout.setBackgroundColor(0x00000000);
            smallParticipantList.setBackgroundColor(0x00000000);
        } else {
            getWindow().setNavigationBarColor(savedNavigationBarColor);
            topMenuLayout.setBackgroundColor(getResources().getColor(R.color.call_bg_color));
            smallParticipantList.setBackgroundColor(getResources().getColor(R.color.call_bg_color));
        }

        if (participantViewLayout != null) {
            // The pages are resized with the new splitPositionY parameter, because the field is
            // still the old value at this point.
            participantViewLayout.resizePages(isSplitMode, isSplitMode ? AndroidUtils.getScreenWidth(this) : 0,
                    isSplitMode ? splitPositionY - AndroidUtils.getStatusBarHeight(this) : 0);
        }

        updateChatListMargin(functionButtonsShowing, this.isSplitMode);

        // The field is stored here because the steps below read it rather than the parameter.
        this.splitPositionY = splitPositionY;
        updateTopMenuLayout();
        if (participantViewLayout != null) {
            participantViewLayout.setSplitLayout(this.isSplitMode, this.splitPositionY - AndroidUtils.getStatusBarHeight(this));
        }
        updateLayouts();
        updateScreenProjectionHeight();
        updateNetworkNotificationLayout();
        updateSmallGroupContainerHeight();
    }

    /**
     * Enables chat, options and sharing according to the connection state. Once connected, it
     * shows the invite state if an outgoing call has no one else yet and hides the loading view.
     * It then binds the local user info, registers the speaking border for this user and sets up
     * the request popup. Last it sets the call timer, dismisses the drag widget and shows the
     * menus.
     */
    public void updateCallUi(GroupSession groupSession) {
        TrtcLog.debug(TAG, "groupSession: " + groupSession);

        updateScreenShareButton();
        chatButton.setEnabled(groupSession.isConnected());
        optionButton.setEnabled(groupSession.isConnected());
        // Same condition as in initViews, which is when b2bLibraryButton was assigned.
        boolean isZalviTia = AuthManager.getInstance().isLoggedIn() && ZalviTiaClientManager.getInstance().isSchool();
        if ( isZalviTia ) {
            b2bLibraryButton.setEnabled(groupSession.isConnected());
        }

        if (groupSession.isConnected()) {
            // An outgoing call with no other participants shows the invite state.
            if ( groupSession.isOutgoing() && groupSession.getOtherParticipants().size() == 0 ) {
                showInviteState();
            }

            hideLoading();
            UserInfoLayout userInfoLayout = cameraContainer.getUserInfoLayout();
            userInfoLayout.setVisibility(View.VISIBLE);
            userInfoLayout.registerParticipantListener();
            userInfoLayout.bind(groupSession.getLocalParticipant(), ProfileManager.getInstance().getCid());
            speakingBorderLayout.register(AuthManager.getInstance().getUserId());

            initRequestCallPopup();

            if (isZalviTia) {
                ZalviTiaClientManager.getInstance().getGwangjuClient().startBackgroundWork(groupSession.getRoomId());
            }

            callEndButton.setCallStartTime(GroupSessionHandler.getInstance().getConnectTime());

            incomingDragLayout.setVisibility(View.GONE);
            incomingDragWidget.deactivate();

            setFunctionButtonsVisible(true);
        }
    }

    /**
     * Replaces any earlier notice; a new one with the group name opens only when isGroupCall() is
     * false.
     */
    public void showMovedToSmallGroup(String groupName) {
        if (this.movedSmallGroupDialog != null) {
            this.movedSmallGroupDialog.dismiss();
            this.movedSmallGroupDialog = null;
        }
        if (!GroupSessionHandler.getInstance().isGroupCall()) {
            movedSmallGroupDialog = new SplitAlertDialog(this);
            movedSmallGroupDialog.setMessageText(getString(R.string.grouping_moved_smallgrooup_popup_message, groupName));
            movedSmallGroupDialog.addButtonByResId(R.string.common_dialog_done, null);
            movedSmallGroupDialog.show();
        }
    }

    /**
     * Strip visibility is set first because updateParticipantLayout, updateSettingsMargin and the
     * speaking notification all read it. The other steps reposition views from the current split,
     * orientation and menu state.
     */
    void updateLayouts() {
        updateSmallParticipantListVisibility();
        updateParticipantLayout(splitPositionY);
        updateSettingsMargin();
        updateMoreLayoutMargin();
        speakingUserNotification.updateTopMargin(isSplitMode, splitPositionY - AndroidUtils.getStatusBarHeight(this),
                isPortrait(), topMenuLayout.getVisibility() == View.VISIBLE, smallParticipantList);
        refreshParticipantViews();
        updateCloseViewMargin(splitPositionY);
        updateCidTextMargin();
        updateIncomingDragLayout();
        pinTextController.updateNotificationLayout(isPortrait(), topMenuLayout, smallParticipantList, isTabletopMode());
    }

    /**
     * In split mode the settings panel sits below the split line minus 10 dp. Outside split mode
     * it gets no extra margin when the strip is hidden, and in portrait with the strip visible it
     * clears the strip's height.
     */
    private void updateSettingsMargin() {
        if (isSplitMode) {
            settingsView.setAdditionalTopMargin(splitPositionY - AndroidUtils.dpToPx(10f));
        } else if (smallParticipantList.getVisibility() != View.VISIBLE) {
            settingsView.setAdditionalTopMargin(0);
        } else {
            settingsView.setAdditionalTopMargin(isPortrait()
                    ? (int) getResources().getDimension(R.dimen.group_session_remote_participant_small_list_recycler_view_height)
                    : 0);
        }
    }

    /**
     * Showing always applies. Hiding is ignored in tabletop mode unless the incoming drag layout
     * is visible; otherwise panels close and both menus hide. The presenter's controls follow only
     * while its layout is active, and updateLayouts always runs because strip visibility depends
     * on functionButtonsShowing.
     */
    void setFunctionButtonsVisible(boolean show) {
        TrtcLog.debug(TAG, "show " + show);

        if ( show ) {
            topMenuLayout.setVisibility(View.VISIBLE);
            bottomMenuLayout.setVisibility(View.VISIBLE);
            functionButtonsShowing = true;
            updateChatListMargin(functionButtonsShowing, isSplitMode);
        } else {
            if ( isTabletopMode() && (incomingDragLayout.getVisibility() == View.GONE) ) {
                // 테이블탑 모드에서는 숨기지 않음.
                TrtcLog.debug(TAG, "setFunctionButtonShowingState 숨김을 무시 합니다.");
            } else {
                hideMenus();
                topMenuLayout.setVisibility(View.GONE);
                bottomMenuLayout.setVisibility(View.GONE);
                functionButtonsShowing = false;
                updateChatListMargin(functionButtonsShowing, isSplitMode);
            }
        }

        if (presenter.isLayoutActive()) {
            presenter.setControlsVisible(functionButtonsShowing);
        }

        updateLayouts();
    }

    public void setAudioOnlyMode(boolean audioOnlyMode) {
        if (audioOnlyModeLayout != null) {
            audioOnlyModeLayout.setVisibility(audioOnlyMode ? View.VISIBLE : View.GONE);
        }

        // The share button is refreshed whenever the audio-only state changes.
        updateScreenShareButton();
    }

    /**
     * Every view gets the double-tap listener even when the participant layout is missing. Pages
     * are resized only in split mode, while the split layout is set on every call, with
     * splitPositionY minus the status bar height.
     */
    public void applyRemoteParticipants(List<RemoteParticipantView> participantList) {
        TrtcLog.debug(TAG, "applyBigRemoteParticipantView() addedList : " + participantList);

        for (RemoteParticipantView view : participantList) {
            view.setDoubleTapListener(doubleTapListener);
        }

        if (participantViewLayout == null) {
            return;
        }

        participantViewLayout.setParticipantPages(participantList);

        if ( isSplitMode ) {
            participantViewLayout.resizePages(isSplitMode, isSplitMode ? AndroidUtils.getScreenWidth(this) : 0,
                    isSplitMode ? splitPositionY - AndroidUtils.getStatusBarHeight(this) : 0);
        }

        participantViewLayout.setSplitLayout(this.isSplitMode, this.splitPositionY - AndroidUtils.getStatusBarHeight(this));

        participantViewLayout.invalidate();
    }

    /**
     * Refreshes the adapter, then the layouts, because strip visibility depends on the item count.
     */
    public void refreshList() {
        smallParticipantAdapter.refresh();
        updateLayouts();
    }

    /**
     * The strip shows only when the menus are visible, the call is connected, there is at least
     * one tile, the user is not in a small group and the user is logged in.
     */
    void updateSmallParticipantListVisibility() {
        TrtcLog.debug(TAG, "itemCount: " + smallParticipantAdapter.getItemCount());

        if ( functionButtonsShowing
                && GroupSessionHandler.getInstance().isConnected()
                && smallParticipantAdapter.getItemCount() > 0
                && !inSmallGroup
                && AuthManager.getInstance().isLoggedIn() ) {
            smallParticipantList.setVisibility(View.VISIBLE);
        } else {
            smallParticipantList.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when TermAgreeActivityForRestart.isNotConnected() is true. It launches the terms
     * screen, and on completion the presenter ends the call for the new terms.
     */
    void checkTermsAndResume() {
        if (TermAgreeActivityForRestart.isNotConnected()) {
            TermAgreeActivityForRestart.startForRestart(GroupSessionActivity.this, new TermAgreeActivityForRestart.OnCompleteListener() {
                @Override
                public void onComplete() {
                    presenter.endCallForNewTerms();
                }
            });
        }
    }

    /**
     * Refreshes the terms state under the same condition as checkTermsAndResume; called after a
     * call is rejected.
     */
    void clearRestartTerms() {
        if (TermAgreeActivityForRestart.isNotConnected()) {
            TermAgreeActivityForRestart.refreshTermsState();
        }
    }

    void showNormalLayout() {
        TrtcLog.debug(TAG, "showNormalLayout");
        // Restores the share layout and counts, and hides the zoom guide if it was ever inflated.
        updateScreenShareLayout();
        updateParticipantCountAndLayouts();

        if (zoomGuideLayout != null) {
            zoomGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Full screen applies only with a non-null participant and the flag set: it shows the first
     * page, hides the menus and may show the zoom guide. Otherwise the normal layout returns. In
     * both cases every rendered view is rebound and reapplied, the page is refreshed when leaving
     * full screen, and the matching toast follows.
     */
    void applyFullScreenMode(GroupSession groupSession, Participant fullScreenParticipant, boolean isFullScreenMode) {
        TrtcLog.debug(TAG, "isFullScreenMode: " + isFullScreenMode + ", fullScreenParticipant: " + fullScreenParticipant + ", groupSession: " + groupSession);

        // The full-screen member's name is read before the layout changes below; the toast shows it.
        String fullScreenUserName = ContactNameResolver.getInstance().getDisplayName(fullScreenParticipant);

        if (fullScreenParticipant != null && isFullScreenMode) {
            if (participantViewLayout != null) {
                participantViewLayout.setCurrentItem(0);
            }
            showFullScreenParticipant(fullScreenParticipant);
        } else {
            showNormalLayout();
        }

        List<RemoteParticipantView> renderedViews = this.presenter.getRenderedViews();
        for ( RemoteParticipantView view : renderedViews ) {
            view.bindParticipant(view.getParticipant());
        }
        applyRemoteParticipants(renderedViews);

        if (!isFullScreenMode && participantViewLayout != null) {
            participantViewLayout.refreshPage();
        }

        showFullScreenToast(groupSession, isFullScreenMode, fullScreenUserName);
    }

    /**
     * groupingTime is read as epoch milliseconds, and a release dialog appears only within 10 s of
     * it. For example, a value 3500 ms in the past gives 6500 ms left, which becomes 6 s after the
     * int cast; the seconds are capped at 10. The small group button, the view and the help popup
     * are cleared even when the window has passed. Expects an active session.
     */
    public void checkSmallGroupRelease() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        String groupingTime = String.valueOf(groupSession.getExtras().getOrDefault("groupingTime", ""));
        if (groupingTime.trim().isEmpty()) {
            return;
        }

        long currentTime = new Date().getTime();
        // groupingTime must be a decimal number string, or Long.parseLong throws
        // NumberFormatException.
        long currentMillis = Long.parseLong(groupingTime);

        if (smallGroupButton != null) {
            smallGroupButton.setVisibility(View.GONE);
        }
        if (smallGroupContainer != null) {
             removeSmallGroupView();
        }

        hideSmallGroupHelp();

        long limitMillis = currentMillis + (1000 * 10);
        if (currentTime < limitMillis) {
            int limitSec = (int) (limitMillis - currentTime) / 1000;
            if (limitSec > 10) {
                limitSec = 10;
            }
            // Opens only if no countdown dialog exists and isGroupCall() is false; it cannot be
            // dismissed by back.
            if (this.smallGroupReleaseDialog == null && !GroupSessionHandler.getInstance().isGroupCall()) {
                smallGroupReleaseDialog = new SplitAlertDialog(this);
                smallGroupReleaseDialog.setMessageText(getString(R.string.grouping_release_smallgroup_popup_message, limitSec));
                smallGroupReleaseDialog.setCancelable(false);
                smallGroupReleaseDialog.startCountdown(limitSec, new SplitAlertDialog.CountdownListener() {
                    @Override
                    public void onTick(int secondsLeft) {
                        // Each tick rewrites the message with the seconds left; at 0 the dialog
                        // closes and the field is cleared so a later check can open a new one.
                        smallGroupReleaseDialog.setMessageText(getString(R.string.grouping_release_smallgroup_popup_message, secondsLeft));

                        if (secondsLeft == 0) {
                            smallGroupReleaseDialog.dismiss();
                            smallGroupReleaseDialog = null;
                        }
                    }
                });

                smallGroupReleaseDialog.addButtonByResId(R.string.directly_enter, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Entering early stops the countdown and moves this user with mode 0 and
                        // an empty target group.
                        smallGroupReleaseDialog.stopCountdown();
                        smallGroupReleaseDialog = null;

                        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
                        if (groupSession == null) {
                            return;
                        }
                        ArrayList<String> list = new ArrayList<>();
                        list.add(AuthManager.getInstance().getUserId());
                        groupSession.getSmallGroupManagerInterface().moveMembers(0, list, "");
                    }
                });

                smallGroupReleaseDialog.show();
            }
        }
    }

    /**
     * Stores the mode and refreshes the share button. The small group button shows only in a small
     * group while groupingTime is empty, and leaving a small group removes the small group screen.
     * Expects an active session, since its extras are read without a null check.
     */
    public void setSmallGroupMode(boolean isSmallGroup, boolean needNotify) {
        inSmallGroup = isSmallGroup;
        updateScreenShareButton();
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        smallGroupButton.setVisibility(isSmallGroup && String.valueOf(groupSession.getExtras().getOrDefault("groupingTime", "")).equals("") ? View.VISIBLE : View.GONE);

        if ( !isSmallGroup ) {
            updateSmallGroupVisibility(isSmallGroup);
        }

        // Entering gives a short toast naming the subgroup, or the main session label if the name
        // is empty, but only in a group call or when a name exists. Leaving gives a long toast
        // only in a group call.
        if (needNotify) {
            if (isSmallGroup) {
                if (GroupSessionHandler.getInstance().isGroupCall() || !groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName().isEmpty()) {
                    String name = groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName();
                    AndroidUtils.showShortToast(this, getString(R.string.grouping_moved_smallgroup, name.isEmpty() ? getString(R.string.grouping_mainsession) : name));
                }
            } else {
                if (GroupSessionHandler.getInstance().isGroupCall()) {
                    AndroidUtils.showLongToast(this, getString(R.string.grouping_released_smallgroup));
                }
            }
        }
    }

    void hideSessionInfo() {
        TrtcLog.debug(TAG, "");
        // Hides both call-state lines; used while sharing is active.
        cidText.setVisibility(View.GONE);
        sessionStateText.setVisibility(View.GONE);
    }

    /**
     * The popup is inflated before the checks, so it exists even when nothing is shown. Outside a
     * group call or without a session nothing appears. When the request comes from another group,
     * the help button moves this user there with mode 1 and the target group id; in the current
     * group it only closes the popup.
     */
    public void showSmallGroupHelp(String groupName, String targetGroupId, String callerName, String callerId) {
        initSmallGroupHelp();

        if (!GroupSessionHandler.getInstance().isGroupCall()) {
            return;
        }

        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }
        String currentGroupId = groupSession.getSmallGroupManagerInterface().getCurrentGroupId();

        smallGroupHelpPopup.setMemberName(callerName);
        if (!currentGroupId.equals(targetGroupId)) {
            smallGroupHelpPopup.setGroupName(groupName);
            smallGroupHelpPopup.setOnClickMoveToHelpListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
                    if (groupSession == null) {
                        return;
                    }

                    ArrayList<String> list = new ArrayList<>();
                    list.add(AuthManager.getInstance().getUserId());

                    groupSession.getSmallGroupManagerInterface().moveMembers(1, list, targetGroupId);

                    hideSmallGroupHelp();
                }
            });
        } else {
            smallGroupHelpPopup.setOnClickMoveToHelpListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    hideSmallGroupHelp();
                }
            });
        }
        smallGroupHelpPopup.setOnClickCloseListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                hideSmallGroupHelp();
            }
        });

        smallGroupHelpPopup.setVisibility(View.VISIBLE);
    }

    public void showChat() {
        TrtcLog.debug(TAG, "showChat()");
        // Menus close before the chat fragment is added.
        hideMenus();
        add(new GroupChatFragment());
    }

    /**
     * Only received messages become preview rows; sent ones are left out, and the adapter's whole
     * list is replaced.
     */
    public void updateChatList(List<ChatMessage> chatMessages) {
        LayoutInflater inflater = getLayoutInflater();
        ArrayList<ChatRow> chatRowList = new ArrayList<>();

        for(ChatMessage message : chatMessages) {
            if ( message.isReceived() ) {
                chatRowList.add(new ReceivedMessageRow(inflater, message));
            }
        }

        chatAdapter.setItems(chatRowList);
    }

    /**
     * The work goes through ThreadUtils2.postDebounced under a fixed key, with a 100 ms delay on
     * the main looper. The total count adds the local user to the connected remotes; for example
     * two remotes show "3".
     */
    void updateParticipantCountAndLayouts() {
        ThreadUtils2.postDebounced("updateParticipantCountAndLayouts", Looper.getMainLooper(), 100L, () -> {
            GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
            if (groupSession == null) {
                return;
            }
            int connectedRemoteParticipantCount = groupSession.getConnectedParticipants().size();
            TrtcLog.debug(TAG, "updateParticipantCountAndLayouts" + " connectedRemoteParticipantCount: " + connectedRemoteParticipantCount
                    + ", isCallConnected: " + GroupSessionHandler.getInstance().isConnected());

            int totalParticipantCount = 1 + connectedRemoteParticipantCount;
            String totalParticipantCountString = "" + totalParticipantCount;

            topTitleText.setVisibility(View.GONE);
            inviteContactLayout.setVisibility(View.GONE);

            // A named subgroup shows its name in the title. An unnamed subgroup or the main
            // session shows the invite entry instead, and only to logged-in users.
            if (groupSession.isSmallGroupActive()) {
                String groupName = groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName();

                if (!TextUtils.isEmpty(groupName)) {
                    topTitleText.setText(groupName);
                    topTitleText.setVisibility(View.VISIBLE);
                } else {
                    topTitleText.setVisibility(View.GONE);
                    inviteContactLayout.setVisibility( AuthManager.getInstance().isLoggedIn()
                            ? View.VISIBLE : View.GONE );
                }
            } else {
                // 로그인 상태면 초대를 보여 줌.
                inviteContactLayout.setVisibility( AuthManager.getInstance().isLoggedIn()
                        ? View.VISIBLE : View.GONE );
            }

            updateParticipantCountView(groupSession);

            if (participantCountLayout != null) {
                participantCountLayout.setParticipantCountText(totalParticipantCountString);
            }

            // Alone in the call, the local camera fills the view at scale 1.0; with others it fits
            // inside the view at scale 1.4.
            if (totalParticipantCount == 1) {
                cameraRenderer.setScalingTypeToRenderer(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                cameraRenderer.setDefaultScaleFactor(1.0f);
            }
            else
            {
                cameraRenderer.setScalingTypeToRenderer(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                cameraRenderer.setDefaultScaleFactor(1.4f);
            }

            updateLayouts();
        });
    }

    /**
     * MUTE turns the mic off with a toast, but only if it was on. UNMUTE asks before turning the
     * mic on, but only if it is off. Any other mode does nothing.
     */
    public void onScreenShareMuteAlert(String presenterName, GroupSession.ParticipantOption mode) {
        TrtcLog.debug(TAG, "onScreenShareMuteAlert, presenterName:" + presenterName + ", mode:" + mode);

        if (mode == GroupSession.ParticipantOption.MUTE) {
            if (AudioDeviceManager.getInstance().isMicOn()) {
                AudioDeviceManager.getInstance().setMicOn(false);
                AndroidUtils.showShortToast(GroupSessionActivity.this, getString(R.string.group_call_share_presenter_mute_all_toast, presenterName));
            }
        } else if (mode == GroupSession.ParticipantOption.UNMUTE) {
            if (!AudioDeviceManager.getInstance().isMicOn()) {
                if (this.muteAlertDialog != null) {
                    this.muteAlertDialog.dismiss();
                    this.muteAlertDialog = null;
                }

                // The dialog is hosted by the school client's activity when it returns one, and
                // otherwise by this screen.
                final Activity zalviTiaActivity = ZalviTiaClientManager.getInstance().isSchool() ? ZalviTiaClientManager.getInstance().getGwangjuClient().getActivity(): null;

                if (zalviTiaActivity == null) {
                    muteAlertDialog = new SplitAlertDialog(this);
                } else {
                    muteAlertDialog = new SplitAlertDialog(zalviTiaActivity);
                }

                muteAlertDialog.setMessageText(getString(R.string.group_call_share_dlg_mute_alert, presenterName));
                muteAlertDialog.addButtonByResId(R.string.group_call_share_dlg_mute_alert_cancel, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Declining only shows a toast; the mic stays off.
                        AndroidUtils.showShortToast(GroupSessionActivity.this, getString(R.string.group_call_share_keep_muted_toast));
                    }
                });
                muteAlertDialog.addButtonByResId(R.string.group_call_share_dlg_mute_alert_confirm, new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        AudioDeviceManager.getInstance().setMicOn(true);
                        AndroidUtils.showShortToast(GroupSessionActivity.this, getString(R.string.group_call_share_unmuted_toast));
                    }
                });

                if (!muteAlertDialog.isShowing()) {
                    muteAlertDialog.show();
                }
            }
        }
    }

    /**
     * Does nothing until the debug panel is inflated; the text views are looked up again on each
     * call.
     */
    @SuppressLint("SetTextI18n")
    public void updateDebugInfo(long rxSpeedValue, long txSpeedValue, long rxTotalValue, long txTotalValue, int temperature, String duration) {
        if (debugLayout != null) {
            TextView rxSpeedText = findViewById(R.id.rx_kbps);
            rxSpeedText.setText("Receive(kbps) : " + rxSpeedValue);
            TextView txSpeedText = findViewById(R.id.tx_kbps);
            txSpeedText.setText("Transfer(kbps) : " + txSpeedValue);
            TextView rxTotalText = findViewById(R.id.total_rx_kb);
            rxTotalText.setText("Total Receive(kb) : " + rxTotalValue);
            TextView txTotalText = findViewById(R.id.total_tx_kb);
            txTotalText.setText("Total Transfer(kb) : " + txTotalValue);
            TextView temperatureText = findViewById(R.id.temperature);
            temperatureText.setText("Temperature : " + temperature);
            TextView durationText = findViewById(R.id.duration);
            durationText.setText("Duration : " + duration);
        }
    }

    /**
     * The projection overlay follows the presenter's locked state. The chat preview hides while
     * the layout is active, which also hides the session info, or in full screen mode, and shows
     * again otherwise.
     */
    void updateScreenShareLayout() {
        GroupSession groupSessionData = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSessionData == null) {
            return;
        }

        boolean isScreenSharing = presenter.isLayoutActive();
        boolean isFullScreenMode = groupSessionData.isFullScreenMode();

        TrtcLog.debug(TAG, "isScreenSharing: " + isScreenSharing + ", isFullScreenMode: " + isFullScreenMode
                + ", amIFullScreenUser: " + groupSessionData.isFullScreenOwnerLocal()
                + ", isScreenProjectionRunning: " + presenter.isLayoutLocked());

        screenProjectionLayout.setVisibility(presenter.isLayoutLocked() ? View.VISIBLE : View.GONE);

        if (isScreenSharing) {
            hideSessionInfo();
            chatListView.setVisibility(View.GONE);
        } else if (isFullScreenMode) {
            chatListView.setVisibility(View.GONE);
        } else {
            chatListView.setVisibility(View.VISIBLE);
        }
    }

    private void showFullScreenParticipant(Participant fullScreenParticipant) {
        TrtcLog.debug(TAG, "fullScreenParticipant:" + fullScreenParticipant);
        // May not hide the menus in tabletop mode; the zoom guide shows only until the user closes
        // it once.
        setFunctionButtonsVisible(false);
        updateScreenShareLayout();

        showZoomGuide();
    }

    private boolean isPortrait() {
        return screenOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. The other two flags turn off
     * the transition animation and the user-leave hint.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, GroupSessionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static Intent createAutoAnswerIntent(Context context) {
        TrtcLog.debug(TAG, "");
        Intent intent = createIntent(context);
        // The auto-answer extra makes onNewIntent enable auto answer when this screen is already
        // running.
        intent.putExtra(IS_AUTO_ANSWER, true);
        return intent;
    }

    /**
     * With auto answer the call proceeds and the menus show. Otherwise the mic is turned off, the
     * drag widget is shown and activated, and the menus hide until the user answers.
     */
    private void resumeCallView() {
        TrtcLog.debug(TAG, "");
        if ( presenter.isAutoAnswer() ) {
            presenter.enableAutoAnswer();
            checkTermsAndResume();

            setFunctionButtonsVisible(true);
        } else {
            AudioDeviceManager.getInstance().setMicOn(false);
            incomingDragLayout.setVisibility(View.VISIBLE);
            incomingDragWidget.activate();

            setFunctionButtonsVisible(false);
        }
    }

    /**
     * Does nothing without a session. In a multi-party call with connected participants the panel
     * offers two actions, calling endCall with true or with false. Otherwise a single tap asks for
     * confirmation from a non-master user in a small group, or ends the call with the multi-party
     * flag. Each action hides the panel.
     */
    private void onEndCallClicked() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if ( groupSession == null ) return;

        hideMenus();

        // Read once and captured by the click listeners below.
        final boolean isMultiParty = GroupSessionHandler.getInstance().isMultiPartyActive();

        if (isMultiParty && groupSession.getConnectedParticipants().size() > 0) {
            closeSessionView.setActionListeners(
                    new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            presenter.endCall(true);
                            closeSessionView.setVisibility(View.GONE);
                        }
                    },
                    new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            presenter.endCall(false);
                            closeSessionView.setVisibility(View.GONE);
                        }
                    }
            );
        }
        else {
            closeSessionView.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    if (!groupSession.isMasterUser() && inSmallGroup) {
                        showEndCallConfirm();
                    } else {
                        presenter.endCall(isMultiParty);
                    }

                    closeSessionView.setVisibility(View.GONE);
                }
            });
        }

        closeSessionView.setVisibility(View.VISIBLE);
    }

    private void onScreenShareClicked() {
        hideMenus();
        // Closes panels, then pauses sharing through the presenter.
        presenter.pauseSharing();
    }

    /**
     * Does nothing without an active session; the items are rebuilt each time the menu opens.
     */
    private void showOptionMenu() {
        if (GroupSessionHandler.getInstance().getActiveSession() == null) {
            return;
        }

        hideMenus();
        moreLayout.populateItems();
        moreLayout.setVisibility(View.VISIBLE);
    }

    private void handlePermissionState(VersionChecker.UpdateState state) {
        TrtcLog.info(TAG, "" + state);
        // Only the MANDATORY state shows a dialog; other states are only logged.
        if (state == VersionChecker.UpdateState.MANDATORY) {
            VersionChecker.getInstance().showRequiredUpdateDialog(this);
        }
    }

    private final VersionChecker.StateListener permissionListener = new VersionChecker.StateListener() {
        @Override
        public void onStateChanged(VersionChecker.UpdateState state) {
            handlePermissionState(state);
        }
    };

    /**
     * Tapping settings again while it is shown closes it along with the other panels.
     */
    private void onSettingsClicked() {
        if (settingsView.isShown()) {
            hideMenus();
        } else {
            showSettings();
        }
    }

    /**
     * hideMenus first closes any other panel, then settings opens with its button selected and,
     * where possible, the debug panel.
     */
    private void showSettings() {
        hideMenus();
        settingsButton.setSelected(true);
        settingsView.setVisibility(View.VISIBLE);
        showDebugPanel();
    }

    /**
     * Passes the current participant ids so the friend list can use them while inviting.
     */
    private void inviteContacts() {
        hideMenus();

        FriendFragment fragment = new FriendFragment();
        fragment.setMode(FriendFragmentPresenter.Mode.INVITE);
        fragment.setContactIds(presenter.getParticipantIds());
        add(fragment);
    }

    /**
     * Inflates the loading view on first use; the stub must exist, since show() is called without
     * a null check.
     */
    private void showLoading() {
        if (loadingLayout == null) {
            ViewStub viewStub = findViewById(R.id.viewStubLoading);
            if (viewStub != null) {
                loadingLayout = (LayoutGroupSessionLoading) viewStub.inflate();
            }
        }

        loadingLayout.show();
    }

    private void hideLoading() {
        // Must run on the main thread, as checkMainThread enforces.
        ThreadUtils2.checkMainThread();
        if (loadingLayout != null) {
            loadingLayout.hide();
        }
    }

    /**
     * When full screen starts, the local owner gets the host toast only if the session already
     * reports full screen mode, and anyone else gets a toast with the owner's name. When it stops,
     * everyone gets the stop toast.
     */
    private void showFullScreenToast(GroupSession groupSession, boolean isFullScreenMode, String fullScreenUserName) {
        boolean amIFullScreenUser = groupSession.isFullScreenOwnerLocal();
        boolean isFullScreenInitialized = groupSession.isFullScreenMode();
        String toastMessage = null;

        if (isFullScreenMode) {
            if (amIFullScreenUser) {
                if (isFullScreenInitialized) {
                    toastMessage = getString(R.string.full_screen_start_toast_for_host);
                }
            } else {
                toastMessage = getString(R.string.full_screen_start_toast_for_participant, fullScreenUserName);
            }
        } else {
            toastMessage = getString(R.string.full_screen_stop_toast);
        }

        if (toastMessage != null) {
            AndroidUtils.showShortToast(GroupSessionActivity.this, toastMessage);
        }
    }

    /**
     * Tells of a member joining or leaving the call, as the screen's other notices do.
     */
    public void showParticipantEvent(String name, GroupSession.ParticipantEvent event) {
        // JOINED uses the joined message; any other event uses the call-ended message.
        int message = event == GroupSession.ParticipantEvent.JOINED ? R.string.participant_joined : R.string.participant_call_has_ended;
        AndroidUtils.showShortToast(this, getString(message, name));
    }

    /**
     * Restores the presenter, the chat badge and the call UI. An outgoing call whose session is
     * still active stops there. Otherwise each rendered view has its overlay reset and is rebound,
     * then the strip, timer and share layout are refreshed, small group mode is applied with
     * toasts if active, and pinned text and counts are loaded.
     */
    private void handleSession(GroupSession groupSession) {
        TrtcLog.info(TAG, "groupSession: " + groupSession);

        presenter.restoreSession();
        updateChatBadge(presenter.getChatMessages());
        updateCallUi(groupSession);

        if (outgoingCall && groupSession.isSessionActive()) {
            return;
        }

        ArrayList<RemoteParticipantView> renderedViews = presenter.getRenderedViews();
        for ( RemoteParticipantView view : renderedViews ) {
            view.resetOverlay();
            view.bindParticipant(view.getParticipant());
        }

        applyRemoteParticipants(renderedViews);

        smallParticipantAdapter.refresh();

        callEndButton.setCallStartTime(GroupSessionHandler.getInstance().getConnectTime());

        updateScreenShareLayout();
      
        if (groupSession.isSmallGroupActive()) {
            setSmallGroupMode(true, true);
        }

        pinTextController.loadPinText();
        updateParticipantCountAndLayouts();
    }

    private void initRequestCallPopup() {
        // Inflates at most once and keeps the popup hidden until it is needed.
        if (requestCallPopup != null) return;

        ViewStub viewStub = findViewById(R.id.viewStubRequestCallPopup);
        if (viewStub != null) {
            requestCallPopup = (LayoutRequestCallPopup) viewStub.inflate();
            requestCallPopup.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only while the preference is true. The stub is gone after its first inflation, so
     * later calls in the same activity find null and do nothing. Closing the guide stores false,
     * so it never shows again.
     */
    private void showZoomGuide() {
        if (prefs.getBoolean(PREFKEY_SHOW_ZOOM_GUIDE, true)) {
            ViewStub viewStub = findViewById(R.id.layoutZoomInOutGuide);
            if (viewStub != null) {
                zoomGuideLayout = viewStub.inflate();
                View closeButton = zoomGuideLayout.findViewById(R.id.buttonCloseZoomGuide);
                closeButton.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View view) {
                        prefs.edit().putBoolean(PREFKEY_SHOW_ZOOM_GUIDE, false).apply();
                        zoomGuideLayout.setVisibility(View.GONE);
                    }
                });
                zoomGuideLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing without an active session. It shows the menus, assigns the container and then
     * shows or removes the small group screen.
     */
    private void updateSmallGroupVisibility(boolean show) {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }

        setFunctionButtonsVisible(true);

        smallGroupContainer = findViewById(R.id.smallgroup_container);

        if (show) {
            showSmallGroupView();
            smallGroupContainer.setVisibility(View.VISIBLE);
        } else {
            removeSmallGroupView();
        }
    }

    /**
     * Counts from the newest message back to the first one marked done. For example [done, done,
     * new, new] gives 2, and an empty list gives 0, which hides the badge. Counts above 99 show as
     * "99+".
     */
    public void updateChatBadge(ArrayList<ChatMessage> messageList) {
        int unreadCount = 0;

        for(int i = messageList.size() - 1; i >= 0; i--) {
            if ( messageList.get(i).isDone() ) {
                break;
            }
            ++unreadCount;
        }

        if ( unreadCount == 0 ) {
            chatBadge.setVisibility(View.GONE);
        } else {
            chatBadge.setVisibility(View.VISIBLE);
            chatBadge.setText(unreadCount > 99 ? "99+" : "" + unreadCount);
        }
    }

    /**
     * Joins the session with the given flag, then refreshes the badge from the presenter's
     * messages.
     */
    private void applyAnswerMode(boolean isAutoAnswer) {
        presenter.joinSession(isAutoAnswer);
        updateChatBadge(presenter.getChatMessages());
    }

    private void initSmallGroupHelp() {
        // Inflates at most once and keeps the popup hidden until showSmallGroupHelp shows it.
        if (smallGroupHelpPopup != null) return;

        ViewStub viewStub = findViewById(R.id.viewStubSmallGroupRequestHelpPopup);
        if (viewStub != null) {
            smallGroupHelpPopup = (LayoutSmallGroupHelpPopup) viewStub.inflate();
            smallGroupHelpPopup.setVisibility(View.GONE);
        }
    }

    /**
     * Added in onCreate and removed in onDestroy; each update recounts the badge.
     */
    GroupSessionPresenter.ChatListener chatListListener = new GroupSessionPresenter.ChatListener() {
        @Override
        public void onChatMessagesUpdated(ArrayList<ChatMessage> messageList) {
            updateChatBadge(messageList);
        }
    };

    /**
     * A null activity is ignored. No extras are added, so handleIntent sees its defaults: not
     * outgoing, no auto answer, no re-entry.
     */
    public static void start(Activity activity) {
        if (activity == null) {
            return;
        }
        TrtcLog.debug(TAG, "");
        activity.startActivity(createIntent(activity));
    }

    /**
     * Keeps both mic buttons and the optional speaker button in step with the audio state. On a
     * Nugu device, turning the mic on closes an open unmute prompt.
     */
    private final AudioDeviceManager.AudioRouteListener callStateListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioStateChanged(boolean isMicOn, boolean isSpeakerOn, boolean isSpeakerBluetoothOn) {
            micButton.setSelected(isMicOn);
            micDragButton.setSelected(isMicOn);

            if (speakerButton != null) {
                speakerButton.setSelected(isSpeakerOn);
            }

            if (NuguManager.getInstance().isNuguDevice() && isMicOn && (muteAlertDialog != null) && muteAlertDialog.isShowing()) {
                muteAlertDialog.dismiss();
            }
        }

        @Override
        public void onAudioRouteChanged(AudioRoute audioRoute) {
        }
    };

    public static void startWithoutAutoAnswer(Context context) {
        TrtcLog.debug(TAG, "");
        // Unlike createAutoAnswerIntent, the extra is set to false.
        Intent intent = createIntent(context);
        intent.putExtra(IS_AUTO_ANSWER, false);
        context.startActivity(intent);
    }

    /**
     * Height of this screen's content area; dialogs and the sharing view size themselves by it in
     * tabletop mode.
     */
    public int getContentHeight() {
        // Returns 0 before the first layout pass, as View.getHeight does.
        return findViewById(android.R.id.content).getHeight();
    }

    public static StartResult startWithUsers(Activity activity, ArrayList<String> userIds) {
        // Starts without the confirm dialog and without an app-link transaction id.
        return startCall(activity, userIds, 0, null);
    }

    /**
     * Drag mode 1 enables auto answer and runs the terms check, and mode 2 rejects the call and
     * refreshes the terms state. The drag layout hides after any trigger. Cancelling stops the
     * ringtone, or on a Nugu device mutes the speaker instead.
     */
    private void initIncomingDragWidget() {
        incomingDragLayout = findViewById(R.id.layout_incoming_drag_widget);
        incomingDragWidget = findViewById(R.id.incoming_drag_widget);
        incomingDragWidget.setOnTriggerListener(new InComingDragWidget.OnTriggerListener() {
            @Override
            public void onTrigger(int dragMode) {
                if (dragMode == 1) {
                    presenter.enableAutoAnswer();
                    checkTermsAndResume();
                } else if (dragMode == 2) {
                    presenter.rejectCall();
                    clearRestartTerms();
                }

                incomingDragLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                if (!NuguManager.getInstance().isNuguDevice()) {
                    GroupSessionHandler.getInstance().stopRingtone();
                } else {
                    GroupSessionHandler.getInstance().muteSpeaker();
                }
            }
        });
    }

    /**
     * Checks run in order: null activity, network, existing session. Only when all pass is the
     * outgoing call reserved and the activity launched, so SUCCEED does not mean the call
     * connected.
     */
    public static StartResult startCall(Activity activity, ArrayList<String> userIds, int startFrom, String transactionId) {
        if (activity == null) {
            return StartResult.FAILED;
        }

        if (!isCallAllowedOnNetwork(activity)) {
            AndroidUtils.showShortToastRes(activity, R.string.group_call_network_error);
            return StartResult.NETWORK_FAILED;
        }

        if (GroupSessionHandler.getInstance().getActiveSession() != null) {
            TrtcLog.warning(TAG, "ActiveSession already exist");
            return StartResult.ALREADY_OPENED;
        }

        TrtcLog.debug(TAG, "");
        // Reserved before launch; onDestroy clears it again.
        GroupSessionHandler.getInstance().setOutgoingCallReserved(true);

        Intent intent = createIntent(activity);
        intent.putExtra(KEY_START_FROM, startFrom);
        intent.putExtra(IS_OUTGOING_CALL, true);
        intent.putExtra("userIDList", userIds);
        intent.putExtra(KEY_APP_LINK_TRANSACTION_ID, transactionId);

        activity.startActivity(intent);
        return StartResult.SUCCEED;
    }

    /**
     * A view can have only one parent, so the camera container is removed from its inflated parent
     * before participantViewLayout takes it. Must run after initCameraView, which assigns
     * cameraContainer.
     */
    private void initParticipantLayout() {
        participantViewLayout = findViewById(R.id.participant_layout);
        ViewGroup layoutCameraContainer = findViewById(R.id.layout_participant_view_container);
        layoutCameraContainer.removeView(cameraContainer);
        participantViewLayout.initViews(cameraContainer, gestureListener, doubleTapListener);
    }

    /**
     * The renderer is initialised on the engine's root EGL context before CameraHandler is given
     * it.
     */
    private void initCameraView() {
        cameraRenderer = findViewById(R.id.camera_view);
        cameraContainer = findViewById(R.id.camera_view_container);
        cameraContainer.initParticipantInfoLayout();
        cameraRenderer.init(EngineFactory.getInstance().getRootEglContext(), null);
        CameraHandler.getInstance().addRenderer(cameraRenderer);
    }

    public static StartResult startCallWithLink(Activity activity, ArrayList<String> userIds, String transactionId) {
        // Same as startWithUsers but carries the app-link transaction id.
        return startCall(activity, userIds, 0, transactionId);
    }

    /**
     * A null activity or a blocked network stops here. Unlike startCall, it neither checks for an
     * active session nor reserves an outgoing call.
     */
    public static void startReEnter(Activity activity, String roomId, String callTicket, String masterUserId, String serverUrl, String pcid, int enterType) {
        if (activity == null) {
            return;
        }
        TrtcLog.debug(TAG, KEY_ROOM_ID + ": " + roomId + ", " + KEY_ENTER_TYPE + ": " + enterType);

        if (!isCallAllowedOnNetwork(activity)) {
            AndroidUtils.showShortToastRes(activity, R.string.group_call_network_error);
            return;
        }

        Intent intent = createIntent(activity);
        intent.putExtra(IS_REENTER, true);
        intent.putExtra(KEY_ROOM_ID, roomId);
        intent.putExtra(KEY_CALL_TICKET, callTicket);
        intent.putExtra(KEY_MASTER_USER_ID, masterUserId);
        intent.putExtra(KEY_SERVER_URL, serverUrl);
        intent.putExtra(KEY_PCID, pcid);
        intent.putExtra(KEY_ENTER_TYPE, enterType);

        activity.startActivity(intent);
    }

    /**
     * Finds and wires every view the rest of the activity expects to be non-null, apart from the
     * lazily inflated stubs. Listener fields used here are initialised with the object, so they
     * are ready. The saved state bundle is used only for the mic-off warning.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void initViews(Bundle savedInstanceState) {
        topMenuLayout = findViewById(R.id.top_menu_layouts_container);
        // The top menu starts with top padding equal to AndroidUtils.getBottomInset.
        topMenuLayout.setPadding(0, AndroidUtils.getBottomInset(this), 0 , 0);

        bottomMenuLayout = findViewById(R.id.bottom_menu_layouts_container);
        // Nugu devices get a 60 dp bottom menu with centred content and extra side padding.
        if (NuguManager.getInstance().isNuguDevice()) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bottomMenuLayout.getLayoutParams();
            lp.height = AndroidUtils.dpToPx(60f);
            bottomMenuLayout.setLayoutParams(lp);

            FrameLayout bottomContent = findViewById(R.id.bottom_menu_layouts_content);
            lp = (FrameLayout.LayoutParams) bottomContent.getLayoutParams();
            lp.gravity = Gravity.CENTER;
            bottomContent.setLayoutParams(lp);

            findViewById(R.id.top_menu_layouts_container_inner).setPadding(AndroidUtils.dpToPx(15f), 0, AndroidUtils.dpToPx(15f), 0);
            bottomMenuLayout.setPadding(0, 0, AndroidUtils.dpToPx(30f), 0);
        }

        moreLayout = (LayoutGroupSessionActivityMore) findViewById(R.id.layoutGroupSessionActivityMore);

        cameraOffLayout = findViewById(R.id.layout_camera_off);
        // The camera-off overlay starts in step with the current camera state; callUiListener
        // keeps it current.
        cameraOffLayout.setVisibility(CameraHandler.getInstance().isCameraOn() ? View.GONE : View.VISIBLE);

        settingsView = findViewById(R.id.settings_root);
        closeSessionView = findViewById(R.id.panel_close_group_session);

        initIncomingDragWidget();

        callEndButton = findViewById(R.id.btn_call_end);
        callEndButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                onEndCallClicked();
            }
        });

        smallParticipantList = findViewById(R.id.remote_participant_small_list_recycler_view);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        // Tabletop mode starts the strip with flex direction 0, other modes with 2;
        // updateParticipantLayout later sets it again from split mode.
        if (isTabletopMode()) {
            flexboxLayoutManager.setFlexDirection(0);
        } else {
            flexboxLayoutManager.setFlexDirection(2);
        }
        flexboxLayoutManager.setJustifyContent(0);
        smallParticipantList.setLayoutManager(flexboxLayoutManager);
        smallParticipantAdapter = new RemoteParticipantSmallListAdapter(this);
        smallParticipantList.setAdapter(smallParticipantAdapter);

        chatListView = findViewById(R.id.chat_preview_list);
        chatAdapter = new MessageAdapter();
        chatListView.setAdapter(chatAdapter);
        // The chat preview does not take touches, so taps pass to the views behind it.
        chatListView.setEnableTouch(false);

        cidText = findViewById(R.id.cid_text);
        sessionStateText = findViewById(R.id.session_state_text);

        speakingUserNotification = findViewById(R.id.layoutSpeakingUserTextNotification);
        micOffWarning = findViewById(R.id.layoutMicOffWarningNotification);

        // Restores what onSaveInstanceState wrote; a null bundle is passed on as is.
        micOffWarning.restoreState(savedInstanceState);

        inviteContactLayout = findViewById(R.id.layoutInviteContact);
        inviteContactLayout.setVisibility(AuthManager.getInstance().isLoggedIn() ? View.VISIBLE : View.GONE);
        inviteContactLayout.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                inviteContacts();
            }
        });

        topTitleText = findViewById(R.id.smallgroup_top_title);

        micButton = findViewById(R.id.btn_mic_on_bottom);
        micButton.setSelected(AudioDeviceManager.getInstance().isMicOn());
        // Both mic buttons share one listener, which toggles from the bottom button's selection.
        micButton.setOnClickListener(this.micToggleListener);

        micDragButton = findViewById(R.id.btn_incoming_drag_widget_mic_on_off);
        micDragButton.setSelected(AudioDeviceManager.getInstance().isMicOn());
        micDragButton.setOnClickListener(this.micToggleListener);

        screenShareButton = findViewById(R.id.btn_screen_share);
        screenShareButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                onScreenShareClicked();
            }
        });

        audioOnlyModeLayout = findViewById(R.id.layoutAudioOnlyMode);
        setAudioOnlyMode(GroupSessionHandler.getInstance().isRecording());

        speakingBorderLayout = findViewById(R.id.layoutParticipantSpeakingBorder);

        boolean isZalviTia = AuthManager.getInstance().isLoggedIn() && ZalviTiaClientManager.getInstance().isSchool();

        if ( isZalviTia ) {
            b2bLibraryButton = findViewById(R.id.btn_b2b_library);
            // The library button is hidden when the school client reports hidden, and shown
            // otherwise.
            if (ZalviTiaClientManager.getInstance().getGwangjuClient().isHidden()) {
                b2bLibraryButton.setVisibility(View.GONE);
            } else {
                b2bLibraryButton.setVisibility(View.VISIBLE);
            }
            b2bLibraryButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    // Messages the client returns are sent through the presenter.
                    ZalviTiaClientManager.getInstance().getGwangjuClient().requestMessage(GroupSessionActivity.this, new ZalviTiaClientManager.MessageCallback() {
                        @Override
                        public void onMessage(String message) {
                            if (presenter != null) {
                                presenter.sendB2BMessage(message);
                            }
                        }
                    });
                }
            });
            b2bLibraryButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Test purpose
                    if (presenter != null) {
                        presenter.sendB2BMessage("B2B Message Test");
                    }
                    // Returning false leaves the long press unconsumed, so Android may still
                    // deliver the normal click when the finger lifts.
                    return false;
                }
            });
        }

        optionButton = findViewById(R.id.btn_option);
        optionButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                showOptionMenu();
            }
        });
        
        cameraButton = findViewById(R.id.btn_camera_on_bottom);
        cameraButton.setSelected(CameraHandler.getInstance().isCameraOn());
        cameraButton.setOnClickListener(this.cameraToggleListener);

        cameraDragButton = findViewById(R.id.btn_incoming_drag_widget_camera_on_off);
        cameraDragButton.setSelected(CameraHandler.getInstance().isCameraOn());
        cameraDragButton.setOnClickListener(this.cameraToggleListener);

        switchCameraButton = findViewById(R.id.btn_incoming_drag_widget_switch_camera);
        // The settings view wires the switch-camera button.
        settingsView.setupCameraSwitch(switchCameraButton);

        findViewById(R.id.btnStopScreenProjection).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                presenter.resumeSharing();
            }
        });

        settingsButton = findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                onSettingsClicked();
            }
        });

        chatButton = findViewById(R.id.btn_chat);
        // This session lookup also sets the small group button's starting state further down;
        // without a session the chat button starts disabled.
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession != null) {
            chatButton.setEnabled(groupSession.isConnected());
        } else {
            chatButton.setEnabled(false);
        }
        chatButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                showChat();
            }
        });
        chatBadge = findViewById(R.id.textViewChatBadge);

        // Taps go to doubleTapListener; gestureListener itself handles nothing.
        gestureDetector = new GestureDetector(this, gestureListener);
        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        // nugu 대응
        if (NuguManager.getInstance().isNuguDevice()) {
            switchCameraButton.setVisibility(View.GONE);
            screenShareButton.setVisibility(View.GONE);

            ConstraintLayout dragLayout = findViewById(R.id.linearlayout_incoming_drag_widget);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dragLayout.getLayoutParams();
            lp.width = AndroidUtils.dpToPx(400f);
            dragLayout.setLayoutParams(lp);

            FrameLayout bottomMenuContent = findViewById(R.id.bottom_menu_layouts_content);
            bottomMenuContent.setPadding(AndroidUtils.dpToPx(16f), AndroidUtils.dpToPx(6f), AndroidUtils.dpToPx(6f), 0);

            speakerButton = findViewById(R.id.btn_speaker_on_bottom);
            speakerButton.setVisibility(View.VISIBLE);
            speakerButton.setSelected(AudioDeviceManager.getInstance().isSpeakerOn());
            speakerButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    AudioDeviceManager.getInstance().setSpeakerOn(!AudioDeviceManager.getInstance().isSpeakerOn());
                }
            });

            FrameLayout.LayoutParams lpOption = (FrameLayout.LayoutParams)optionButton.getLayoutParams();
            lpOption.gravity = Gravity.START;
            lpOption.setMarginStart(AndroidUtils.dpToPx(24f));
            optionButton.setLayoutParams(lpOption);

            FrameLayout chatButtonLayout = findViewById(R.id.layoutChatButton);
            FrameLayout.LayoutParams lpChat = (FrameLayout.LayoutParams)chatButtonLayout.getLayoutParams();
            lpChat.gravity = Gravity.START;
            lpChat.setMarginStart(AndroidUtils.dpToPx(80f));
            chatButtonLayout.setLayoutParams(lpChat);
        }

        networkDisconnectionLayout = findViewById(R.id.layoutNetworkDisconnectionTextNotification);

        smallGroupButton = findViewById(R.id.btn_smallgroup);
        smallGroupButton.setVisibility(View.GONE);
        if (groupSession != null) {
            // The small group button starts visible only in an active small group with an empty
            // groupingTime.
            smallGroupButton.setVisibility(groupSession.isSmallGroupActive() && String.valueOf(groupSession.getExtras().getOrDefault("groupingTime", "")).equals("") ? View.VISIBLE : View.GONE);
        }
        smallGroupButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                onSmallGroupToggled(true);
            }
        });
    }

    /**
     * Uses the bottom mic button's selection as the current state; the drag button shares this
     * listener, and both are updated when callStateListener reports the change.
     */
    private final OnClickNoDuplicateListener micToggleListener = new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
            AudioDeviceManager.getInstance().setMicOn(!micButton.isSelected());
        }
    };

    private final OnClickNoDuplicateListener cameraToggleListener = new OnClickNoDuplicateListener() {
        @Override
        public void onSingleClick(View v) {
            toggleCamera();
        }
    };

    /**
     * Keeps the camera-off overlay, both camera buttons and the switch button in step with the
     * camera state.
     */
    private final CameraHandler.CameraCallback callUiListener = new CameraHandler.CameraCallback() {
        @Override
        public void onStateChanged(boolean isCameraOn, boolean isFrontCamera, boolean isUltraWideCamera, boolean isCameraInverted) {
            cameraOffLayout.setVisibility(isCameraOn ? View.GONE : View.VISIBLE);

            cameraButton.setSelected(isCameraOn);
            cameraDragButton.setSelected(isCameraOn);
            switchCameraButton.setSelected(isFrontCamera);
        }
    };

    /**
     * Every callback declines the event; GestureDetector needs a listener here, and the actual tap
     * handling lives in doubleTapListener.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Only a confirmed single tap acts, through onScreenTapped; double taps are ignored.
     */
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            TrtcLog.debug(TAG, "onSingleTapConfirmed() : " + motionEvent);
            onScreenTapped();
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    };

    /**
     * Does nothing without a session. A tap closes any open panel. While the session is REQUESTING
     * or ACCEPTED it hides the menus; otherwise it toggles them, but never shows them over the
     * incoming drag widget.
     */
    private void onScreenTapped() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }

        if (isAnyPanelShown()) {
            hideMenus();
        } else {
            GroupSession.CallSessionState state = groupSession.getSessionStateValue();
            TrtcLog.debug(TAG, "mIsFunctionBtnShowing " + functionButtonsShowing + ", state: " + state);

            if (state == GroupSession.CallSessionState.REQUESTING
                    || state == GroupSession.CallSessionState.ACCEPTED) {
                setFunctionButtonsVisible(false);
            } else {
                setFunctionButtonsVisible(!functionButtonsShowing && incomingDragLayout.getVisibility() != View.VISIBLE);
            }
        }
    }

    /**
     * Closing the paint controls brings the menus back.
     */
    private final PaintControlView.OnClosePaintControlListener onClosePaintControlListener =
            new PaintControlView.OnClosePaintControlListener() {
                @Override
                public void onClose() {
                    setFunctionButtonsVisible(true);
                }
            };

    /**
     * View.isShown is false if any ancestor is hidden, so settings counts as shown only when it is
     * actually on screen.
     */
    private boolean isAnyPanelShown() {
        return settingsView.isShown()
                || pinTextController.isInputVisible()
                || moreLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns early when nothing is open, so the settings button's selection is reset only when a
     * panel was shown.
     */
    void hideMenus() {
        if (!isAnyPanelShown()) {
            return;
        }

        settingsButton.setSelected(false);
        settingsView.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);
        pinTextController.setInputVisible(false);
    }

    /**
     * Height of the incoming drag layout before split mode; 0 means nothing is saved.
     */
    private int savedDragHeight = 0;
    /**
     * Last split line reported by onLayoutChanged; 0 until the first report, and layout maths
     * subtract bar heights from it.
     */
    private int splitPositionY = 0;
    /**
     * Navigation bar colour saved when split mode starts and restored when it ends.
     */
    private int savedNavigationBarColor = 0;
    /**
     * Whether the window is split; set only in onLayoutChanged and read throughout the layout
     * methods.
     */
    private boolean isSplitMode = false;
}
