/*
 * Drives the local user's sharing in a group call: a file or whiteboard presentation drawn into a
 * view pager and streamed from a capture view, or whole-screen projection through a media
 * projection service. Menu and dialog clicks lead to showSharePresenterLayout. It stops any
 * running screen capture when switching away from projection, then starts the chosen kind.
 * stopSharing takes down the views, presentation and capture together. The current kind lives in
 * sharedContentType, and each change to it goes through updateSharedContentType, which also
 * updates the session's share and camera flags and may switch full-screen mode. attachViews must
 * run first, since the activity and all views stay null until then.
 */
package com.skt.prod.together.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.SplitAlertDialog;
import com.skt.prod.together.activity.view.SplitListDialog;
import com.skt.prod.together.activity.view.ListDialog;
import com.skt.prod.together.screensharing.PageSource;
import com.skt.prod.together.screensharing.PaintControlView;
import com.skt.prod.together.screensharing.SharingPresenterFactory;
import com.skt.prod.together.screensharing.SharingViewPager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import app.audio.CameraHandler;
import app.base.activity.BaseFragmentActivity;

public class GroupSessionScreenSharePresenter implements BaseFragmentActivity.LayoutChangeListener {

    private static final String TAG = "GroupSessionScreenSharePresenter";
    /**
     * Set by attachViews and read directly by ShareTypeClickListener to build strings and dialogs.
     */
    GroupSessionActivity activity;
    private View sharingView;
    private View captureView;
    private SharingViewPager sharingViewPager;
    private PaintControlView paintControlView;
    /**
     * The running file or whiteboard page source, or null. It is replaced only after a new one has
     * started, and cleared through stopPresentation.
     */
    private PageSource presentation;
    /**
     * True while screen projection capture runs. It is set when the capture result arrives or when
     * attachViews finds the projection service already started, and cleared by stopScreenCapture.
     */
    private boolean sharingActive = false;
    /**
     * Package-visible because ShareTypeClickListener compares it with its own kind to choose
     * between the stop, start and switch dialogs.
     */
    SharedContentType sharedContentType = SharedContentType.NONE;

    GroupSessionScreenSharePresenter() {
        // The field already holds NONE, so this call returns at the equality check in
        // updateSharedContentType and sends no session state.
        setSharedContentType(sharedContentType);
    }

    private void startScreenProjection() {
        // Projection streams the whole screen, so the in-app sharing view is hidden and its layout
        // listener removed instead of shown.
        hideSharingView();
        setSharedContentType(SharedContentType.SCREEN_PROJECTION);
    }

    private void startWhiteboard() {
        showSharingView();
        // Unlike file sharing, the view is shown before startPresentation runs, and the pager gets
        // a null uri, leaving SharingPresenterFactory to decide what a null uri produces.
        startPresentation(captureView, sharingViewPager, null);
        setSharedContentType(GroupSessionScreenSharePresenter.SharedContentType.WHITEBOARD);
    }

    private void showSharingView() {
        sharingView.setVisibility(View.VISIBLE);
        // Applies the current tabletop state and height at once instead of waiting for a layout
        // callback. The listener registered next is removed again in hideSharingView.
        onLayoutChanged(activity.isTabletopMode(), activity.getContentHeight());
        activity.addLayoutListener(this);
    }

    /**
     * Cancel only dismisses the dialog; the listener runs only for the start button.
     */
    final void showStartDialog(int contentTextRes, View.OnClickListener listener) {
        SplitAlertDialog dialog = new SplitAlertDialog(activity);
        dialog.setMessageRes(contentTextRes);
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.common_dialog_start, listener);
        dialog.show();
    }

    /**
     * The chosen document returns to the activity's result callback under request code 1003.
     * onActivityResultHandled accepts such a result Intent and starts file sharing from its uri.
     */
    final void openFilePicker() {
        TrtcLog.debug(TAG, "");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The broad type together with EXTRA_MIME_TYPES lets the picker narrow the choice to the
        // listed types, here only PDF.
        intent.setType("*/*");
        String[] mimeTypes = {
                "application/pdf"
                ,
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.group_call_share_choose_file));
        activity.startActivityForResult(chooser, 1003);
    }

    /**
     * Returns false without starting anything when there is no connected session or the content is
     * unsupported. Any previous presentation is stopped only after the new one has started. If
     * creation or start fails the new one is stopped again, so presentation is never left
     * half-started and the previous one keeps running. A null pager
     * skips the presentation and only starts sharing the capture view.
     */
    private boolean startPresentation(View captureView, SharingViewPager pager, Uri uri) {
        GroupSessionHandler sessionHandler = GroupSessionHandler.getInstance();
        GroupSession groupSession = sessionHandler.getActiveSession();
        if (groupSession == null || !groupSession.isConnected()) {
            TrtcLog.debug(TAG, "There is no session available.");
            return false;
        }

        if (pager != null) {
            if (!SharingPresenterFactory.isSupported(activity, uri)) {
                return false;
            }
            PageSource started = SharingPresenterFactory.create(activity, uri, pager);
            if ((started == null) || !started.start()) {
                if (started != null) {
                    started.stop();
                }
                TrtcLog.debug(TAG, "presentation start failed.");
                return false;
            }
            stopPresentation();
            presentation = started;
        }

        groupSession.startViewCapturer(captureView);
        return true;
    }

    /**
     * With no active session the capturer step is skipped, but the projection service is still
     * stopped and sharingActive still cleared.
     */
    private void stopScreenCapture() {

        GroupSessionHandler sessionHandler = GroupSessionHandler.getInstance();
        GroupSession groupSession = sessionHandler.getActiveSession();
        if (groupSession != null) {
            groupSession.stopScreenCapturer();
        }
        MediaProjectionServiceManager.stopMediaProjectionService();
        sharingActive = false;
    }

    /**
     * The type is reset first, so session flags and full-screen state change before anything is
     * torn down. A false updateScreenMode leaves full-screen mode alone, as when the stop comes
     * from a full-screen change. After that, bitmaps are cleared, the view is hidden, the
     * presentation and capture are stopped, and the activity relayouts.
     */
    private void stopSharing(boolean updateScreenMode) {
        TrtcLog.debug(TAG, "");
        updateSharedContentType(SharedContentType.NONE, updateScreenMode);

        sharingViewPager.clearBitmaps();
        hideSharingView();
        stopPresentation();
        stopScreenCapture();

        activity.updateScreenShareLayout();
    }

    /**
     * Disabled rows are dimmed and only show a toast. An enabled row matching the active kind
     * switches its label to startStrId in the cancel colour, so while a file is shared its row
     * shows group_call_share_menu_file_stop. A click then reaches ShareTypeClickListener, which
     * offers stop, start or switch.
     */
    private void addShareMenuItem(ListDialog dialog, SharedContentType contentType,
                                  int strId, int startStrId, int msgId, boolean disabled) {
        int resId = strId;
        if (disabled) {
            dialog.addItem(resId, R.color.common_start_txt_dimmed_color, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    Context context = activity.getApplicationContext();
                    AndroidUtils.showLongToast(context, context.getResources().getString(R.string.unsupported_features));
                }
            });
        } else {
            int color;
            if (sharedContentType == contentType) {
                resId = startStrId;
                color = R.color.list_item_cancel;
            } else {
                color = R.color.list_item_normal;
            }
            dialog.addItem(resId, color, new ShareTypeClickListener(this, contentType, msgId));
        }
    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    private void stopPresentation() {
        if (presentation != null) {
            presentation.stop();
            presentation = null;
        }
    }

    /**
     * Joins the menu label, a space and the share string for the switch dialog. NONE has no title:
     * it is logged as an error and yields an empty string.
     */
    final String getShareTitle(SharedContentType type) {
        switch (type) {
            case SCREEN_PROJECTION:
                return activity.getString(R.string.group_call_share_menu_my_screen) + " " + activity.getString(R.string.share);
            case FILE:
                return activity.getString(R.string.group_call_share_menu_file) + " " + activity.getString(R.string.share);
            case WHITEBOARD:
                return activity.getString(R.string.group_call_share_menu_whiteboard) + " " + activity.getString(R.string.share);
            default:
                TrtcLog.error(TAG, "Check here");
                return "";
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space in the layout. Removing the listener pairs
     * with showSharingView.
     */
    private void hideSharingView() {
        sharingView.setVisibility(View.INVISIBLE);
        activity.removeLayoutListener(this);
    }

    /**
     * Without the system service nothing happens. Otherwise the system consent screen opens and
     * its result returns to the activity under request code 1004.
     */
    final void requestScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null) {
            activity.startActivityForResult(manager.createScreenCaptureIntent(), 1004);
        }
    }

    /**
     * Always allows updateSharedContentType to adjust full-screen mode.
     */
    private void setSharedContentType(SharedContentType type) {
        updateSharedContentType(type, true);
    }

    /**
     * Does nothing when the type is unchanged, so session flags are sent only on real transitions.
     * The camera-and-screen state is true while sharing or while the camera is on, with mode 1 for
     * any share and 0 for NONE.
     */
    private void updateSharedContentType(SharedContentType type, boolean updateScreenMode) {
        if (sharedContentType == type) {
            return;
        }
        TrtcLog.debug(TAG, "type: " + type + ", previousType: " + sharedContentType);
        GroupSessionHandler sessionHandler = GroupSessionHandler.getInstance();
        GroupSession groupSession = sessionHandler.getActiveSession();
        if (groupSession != null) {
            groupSession.setScreenShareOn(type != SharedContentType.NONE);
            boolean isScreenShare = type != SharedContentType.NONE || CameraHandler.getInstance().isCameraOn();
            groupSession.setCameraAndScreenState(isScreenShare, type == SharedContentType.NONE ? 0 : 1);
            boolean isOtherSharing = groupSession.isFullScreenMode() && groupSession.getFullScreenParticipant() != null;
            // Full-screen mode changes only when the caller allows it and either the local user
            // can control the presentation or another participant is already full screen.
            if (updateScreenMode && (groupSession.canControlPresentation() || isOtherSharing)) {
                // These checks read the old sharedContentType, which is why the field is assigned
                // only afterwards. Going from NONE to a share turns full screen on for the local
                // user if it is off. Going from a share to NONE turns it off if it is on.
                // Switching between two share kinds changes neither.
                if (sharedContentType == SharedContentType.NONE &&
                        type != SharedContentType.NONE &&
                        !groupSession.isFullScreenMode()) {
                    TrtcLog.info(TAG, "Force set full screen mode by starting share of host");
                    FullScreenUtil.updateFullScreenState(true, AuthManager.getInstance().getUserId());
                } else if (sharedContentType != SharedContentType.NONE &&
                        type == SharedContentType.NONE &&
                        groupSession.isFullScreenMode()) {
                    TrtcLog.info(TAG, "Set full screen mode OFF by stopping share of host");
                    FullScreenUtil.updateFullScreenState(false, AuthManager.getInstance().getUserId());
                }
            }
        }

        // Assigned even without a session, so local state follows the request.
        sharedContentType = type;
        // Function buttons are hidden for any share; nothing here shows them again on NONE.
        if (type != SharedContentType.NONE) {
            activity.setFunctionButtonsVisible(false);
        }
    }

    /**
     * The view is shown only after the presentation has started. On failure the type stays
     * unchanged and a dialog is shown.
     */
    private void startFileShare(Uri uri) {
        if (startPresentation(captureView, sharingViewPager, uri)) {
            showSharingView();
            setSharedContentType(SharedContentType.FILE);
        } else {
            SplitAlertDialog dialog = new SplitAlertDialog(activity);
            dialog.setMessageRes(R.string.sharring_file_is_not_support_pdf_with_password);
            dialog.addButtonByResId(R.string.common_dialog_done, null);
            dialog.show();
        }
    }

    /**
     * contentUri is used only for FILE. NONE is not a valid kind and fails the assertion.
     */
    final void showSharePresenterLayout(SharedContentType sharedContentType, Uri contentUri) {
        TrtcLog.debug(TAG, "showScreenSharePresenterLayout() " + sharedContentType + ", uri: " + contentUri);
        // Leaving projection for a file or whiteboard stops the running capture and service first;
        // staying on projection keeps them.
        if (sharedContentType != SharedContentType.SCREEN_PROJECTION && isScreenCapturing()) {
            stopScreenCapture();
        }

        if (sharedContentType == SharedContentType.FILE) {
            startFileShare(contentUri);
        } else if (sharedContentType == SharedContentType.WHITEBOARD) {
            startWhiteboard();
        } else if (sharedContentType == SharedContentType.SCREEN_PROJECTION) {
            startScreenProjection();
        } else {
            CommonUtils.assertCondition(false);
        }

        activity.updateScreenShareLayout();
    }

    /**
     * Without a connected session the consent result is dropped. Otherwise the capture is marked
     * active and the projection layout and type are set. Any file or whiteboard presentation is
     * stopped, and only then is the projection service started with the consent data.
     */
    void onScreenCaptureResult(Intent data) {
        GroupSessionHandler sessionHandler = GroupSessionHandler.getInstance();
        GroupSession groupSession = sessionHandler.getActiveSession();
        if (groupSession == null || !groupSession.isConnected()) {
            TrtcLog.debug(TAG, "There is no session available.");
            return;
        }
        sharingActive = true;
        showSharePresenterLayout(SharedContentType.SCREEN_PROJECTION, null);
        stopPresentation();
        MediaProjectionServiceManager.startMediaProjectionService(data);
    }

    void stopSharingFromDialog() {
        stopSharing(true);
    }

    @Override
    public void onLayoutChanged(boolean isTabletop, int height) {

        // In tabletop mode the view gets a fixed height: a content height of 1200 with a status
        // bar of 80 becomes 1120, with no bottom spacing under the paint controls. Otherwise it
        // fills its parent and keeps the bottom spacing.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) sharingView.getLayoutParams();

        if (isTabletop) {
            // Tabletop 모드에서 StatusBar 높이 차감
            int heightStatusBar = AndroidUtils.getStatusBarHeight(sharingView.getContext());
            height -= heightStatusBar;

            layoutParams.height = height;
            sharingView.setLayoutParams(layoutParams);

            paintControlView.setBottomSpacing(false);
        } else {
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            sharingView.setLayoutParams(layoutParams);

            paintControlView.setBottomSpacing(true);
        }

    }

    /**
     * Only RESULT_OK results carrying a uri with a non-empty path go further; others are dropped
     * with a log line. The request code is not read here, so the caller must route only
     * file-picker results. Unsupported types get a dialog, and supported ones start FILE sharing.
     */
    void onActivityResultHandled(int resultCode, Intent data) {
        TrtcLog.debug(TAG, "resultCode: " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri contentUri = data.getData();

        if (contentUri == null) {
            TrtcLog.debug(TAG, "content uri is null.");
            return;
        }

        if (TextUtils.isEmpty(contentUri.getPath())) {
            TrtcLog.debug(TAG, "content path is empty.");
            return;
        }

        TrtcLog.debug(TAG, "Loaded content uri:" + contentUri.toString());

        // 공유 가능한 파일 형식인지 검사
        if (!SharingPresenterFactory.isSupported(activity, contentUri)) {
            SplitAlertDialog dialog = new SplitAlertDialog(activity);
            dialog.setMessageText("지원할수 없는 파일 형식 입니다.");
            dialog.addButtonWithText("확인", null);
            dialog.show();
            return;
        }

        showSharePresenterLayout(SharedContentType.FILE, contentUri);
    }

    /**
     * Acts only when a session exists that is in full-screen mode or whose full screen is owned
     * locally, and only while something is shared.
     */
    void onFullScreenChanged(Participant target, boolean fullScreenType) {
        GroupSessionHandler sessionHandler = GroupSessionHandler.getInstance();
        GroupSession groupSession = sessionHandler.getActiveSession();
        if (groupSession == null ||
                (!groupSession.isFullScreenMode() && !groupSession.isFullScreenOwnerLocal())) {
            return;
        }

        TrtcLog.debug(TAG, "isFullScreenOn: " + fullScreenType + ", " +
                "isScreenSharing: " + isSharing() + ", participant: " + target);

        if (!isSharing()) {
            return;
        }

        // && binds tighter than ||, so sharing stops in two cases: the target is screen sharing
        // and full screen was switched off, or the target is the host and full screen was switched
        // on. false keeps stopSharing from changing full-screen state inside this callback.
        if (target != null && target.isScreenSharing() && !fullScreenType ||
                target != null && target.isHostParticipant() && fullScreenType) {
            stopSharing(false);
        }
    }

    /**
     * Must run before any other method. If the projection service is already running, the
     * presenter adopts SCREEN_PROJECTION directly, bypassing updateSharedContentType, so no
     * session flags or full-screen state are sent.
     */
    void attachViews(GroupSessionActivity activity, GestureDetector.OnDoubleTapListener listener, PaintControlView.OnClosePaintControlListener closeListener) {
        this.activity = activity;
        sharingView = activity.findViewById(R.id.sharing_view);
        captureView = activity.findViewById(R.id.capture_view);
        sharingViewPager = activity.findViewById(R.id.sharing_viewpager);
        sharingViewPager.setOnDoubleTapListener(listener);
        paintControlView = activity.findViewById(R.id.paint_control_view);
        paintControlView.setOnClosePaintControlListener(closeListener);
        paintControlView.setSharingViewPager(sharingViewPager);

        if (MediaProjectionServiceManager.isStarted()) {
            sharedContentType = SharedContentType.SCREEN_PROJECTION;
            sharingActive = true;
        }
    }

    /**
     * Reports only the projection capture flag, while isSharing is true for any kind.
     */
    boolean isScreenCapturing() {
        return sharingActive;
    }

    boolean isSharing() {
        return sharedContentType != SharedContentType.NONE;
    }

    void onClickScreenShare() {

        TrtcLog.debug(TAG, "onClickScreenShare mSharedContentType: " + sharedContentType);

        Runtime.getRuntime().gc();
        Runtime info = Runtime.getRuntime();

        // Dividing by 1048576 (2^20) gives heap figures in whole MiB, truncated.
        long maxHeap = info.maxMemory() / 1048576L;
        long totalHeap = info.totalMemory() / 1048576L;
        long freeHeap = info.freeMemory() / 1048576L;
        TrtcLog.debug(TAG, "onClickScreenShare totalHeapSize: " + totalHeap + ", maxHeapSize: " + maxHeap + ", freeHeapSize: " + freeHeap);

        // Uses the shorter screen side. needHeapSize estimates one square bitmap of that side at 4
        // bytes per pixel: for 1080 that is 1080*1080*4 = 4665600 bytes, which integer division
        // makes 4 MiB.
        int widthPx = Math.min(AndroidUtils.getScreenWidth(activity.getApplicationContext()),
                AndroidUtils.getScreenHeight(activity.getApplicationContext(), false) );
        TrtcLog.debug(TAG, "onClickScreenShare width: " + widthPx);

        // Use 4 depth bitmaps
        long needHeapSize = widthPx * widthPx * 4 / 1048576L;
        TrtcLog.debug(TAG, "onClickScreenShare needSize: " + needHeapSize);

        // 메모리가 현저하게 부족한 경우
        boolean disabledPresentation =
                (maxHeap < 190 && freeHeap < needHeapSize * 2) ? true : false;

        // File and whiteboard rows are disabled only when the heap limit is under 190 MiB and free
        // heap is under twice the estimate, e.g. under 8 MiB for width 1080. Screen projection
        // stays enabled.
        SplitListDialog mDialog = new SplitListDialog(activity);
        mDialog.setTitle(R.string.group_call_share_menu_title);
        mDialog.setMessageAction(R.string.common_dialog_cancel, null);

        addShareMenuItem(mDialog, SharedContentType.SCREEN_PROJECTION, R.string.group_call_share_menu_my_screen, R.string.stop_sharing_my_screen, R.string.group_call_share_dlg_msg_start_my_screen, false);
        addShareMenuItem(mDialog, SharedContentType.FILE, R.string.group_call_share_menu_file, R.string.group_call_share_menu_file_stop, R.string.group_call_share_dlg_msg_start_file, disabledPresentation);
        addShareMenuItem(mDialog, SharedContentType.WHITEBOARD, R.string.group_call_share_menu_whiteboard, R.string.group_call_share_menu_whiteboard_stop, R.string.group_call_share_dlg_msg_start_whiteboard, disabledPresentation);

        mDialog.show();
    }

    /**
     * For NONE no message is set. Confirming stops sharing with full-screen updates allowed.
     */
    void onClickStopScreenShare() {
        TrtcLog.debug(TAG, "onClickStopScreenShare");
        SplitAlertDialog dialog = new SplitAlertDialog(activity);
        if (sharedContentType == SharedContentType.WHITEBOARD) {
            dialog.setMessageRes(R.string.group_call_share_dlg_msg_stop_whiteboard);
        } else if (sharedContentType == SharedContentType.FILE) {
            dialog.setMessageRes(R.string.group_call_share_dlg_msg_stop_file_share);
        } else if (sharedContentType == SharedContentType.SCREEN_PROJECTION) {
            dialog.setMessageRes(R.string.group_call_share_dlg_msg_stop_my_screen);
        }
        dialog.addButtonByResId(R.string.group_call_share_dlg_stop_cancel, null);
        dialog.addButtonByResId(R.string.group_call_share_dlg_stop_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSharingFromDialog();
            }
        });
        dialog.show();
    }

    /**
     * Frees pager memory only; the shared kind and the presentation are left as they are.
     */
    public void resetSharingViewPager() {
        sharingViewPager.releaseLowMemory();
    }

    /**
     * Ignored in tabletop mode because onLayoutChanged keeps bottom spacing off there.
     */
    void updatePaintControl(boolean enable) {
        if (activity.isTabletopMode()) {
            return;
        }
        paintControlView.setBottomSpacing(enable);
    }

    enum SharedContentType {
        NONE, FILE, WHITEBOARD, SCREEN_PROJECTION
    }
}
