/*
 * Runs a camera session as a small state machine (IDLE, STARTED, PAUSED) whose commands all
 * execute in order on one Handler looper. Public methods such as startCapture, pauseCapture,
 * updateVideoQuality and switchCamera only check their input and queue a CameraCommand with
 * positional arguments. handleMessage dispatches each command to a handleX method, which calls the
 * shared factory's capturer and then blocks on a one-shot CountDownLatch until onCameraStarted,
 * onCameraClosed, onCameraSwitchDone or onCameraError releases it. The shared factory is acquired
 * on start and released on stop, and the current owner's renderers are attached to or detached
 * from its camera video track as the state changes. Captured frames pass through the optional
 * CameraPostProcessor and VideoFrameListener before reaching the local renderer, and most listener
 * notifications are posted to the main thread.
 */
package com.skt.trtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CameraVideoCapturer.VideoFrameResults;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRenderer.Callbacks;
import org.webrtc.VideoTrack;

import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.view.ScreenCapturer;

public class CameraManager implements CameraCapturer {
    /**
     * Taken from EngineFactory, so the same monitor is held here and wherever else that lock is
     * used. Here it guards each read of sharedContext together with its camera video track, and
     * the mirror updates made from onCameraOpened.
     */
    private final Object sharedLock = EngineFactory.getInstance().getLock();
    /**
     * A copy-on-write list, so main-thread loops over it iterate a snapshot and are not disturbed
     * by registerListener adding to it at the same time.
     */
    private final CopyOnWriteArrayList<CameraStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;
    /**
     * Every preview renderer ever added and not yet removed, for all owners. Entries stay in the
     * list across pause and stop, so attachRenderers can reattach the matching owner's entries on
     * the next start.
     */
    private final ArrayList<RendererEntry> renderers = new ArrayList<>();
    private final CameraHandler handler;
    private final Handler mainHandler;
    private final MediaConfig config;
    /**
     * Non-null only between a successful acquireSharedFactory in handleStart or handleUpdate and
     * the end of handleStop. Most handlers treat null as "nothing is running".
     */
    private EngineFactory.SharedPeerConnectionFactory sharedContext;
    /**
     * Each holds the releaser of the latch that a blocked handler is waiting on, and stays null
     * when no handler is waiting. They are set by the createXLatch methods and cleared by the
     * releaser itself when it runs.
     */
    private Runnable closeCallback;
    private Runnable startCallback;
    private Runnable switchCallback;
    /**
     * Written and cleared only inside runnables on the shared factory's surface handler, and read
     * by the frame callbacks to decide whether frames go to the hooker.
     */
    private VideoFrameListener videoFrameHooker;
    private CameraState state = CameraState.IDLE;
    /**
     * Owner of the current or most recent session. It starts as "none", which startCapture and
     * pauseCapture therefore refuse. handleStop does not reset it, so it still names the previous
     * owner while IDLE.
     */
    private String ownerName = "none";
    /**
     * Zero until the first start from IDLE loads them from config. Afterwards they hold the last
     * size and fps that capture was started with, or the size stored by handleUpdate while paused.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int previewMaxFps = 0;
    private int frameRate;
    /**
     * Updated in onCameraOpened from the capturer. Together with mirrorPreview it decides
     * shouldMirror, and it is also passed to the hooker with every frame.
     */
    private boolean frontFacing = false;
    private boolean mirrorPreview;
    /**
     * Set by onCameraError before it releases whichever latch is pending, so that the blocked
     * handler can tell an error from a normal completion. handleError clears it.
     */
    private boolean internalError = false;
    private CameraPostProcessor postProcessor = null;
    private boolean postProcessEnabled = true;
    /**
     * Set by the switch handlers. The next frame that goes through the post processor calls
     * glFinish once and clears it.
     */
    private boolean needGlFinish = false;

    /**
     * frameRate starts at the configured preview max fps, which handleStart applies after every
     * start until adjustFrameRate changes it. The application context is kept rather than the
     * context passed in.
     */
    CameraManager(Context applicationContext, MediaConfig config, Looper handlerLooper) {

        this.context = applicationContext.getApplicationContext();
        this.config = config;
        this.handler = new CameraHandler(handlerLooper);
        this.mainHandler = new Handler(Looper.getMainLooper());

        MediaConfig.VideoQualityVariables videoQualityVariables = config.getVideoQualityVariablesForPreview(
                config.getStaticVariables().getCameraStartVideoQuality());
        frameRate = videoQualityVariables.getPreviewMaxFps();
    }

    /**
     * Prefers a front-facing camera and falls back to any other, returning the first capturer the
     * enumerator actually creates, or null. enable2ndMode selects the camera2 enumerator;
     * captureToTexture is used only by the camera1 enumerator, and camera2HardwareLevel only by
     * the camera2 one.
     */
    public static CameraVideoCapturer createCameraCapturer(Context context, boolean enable2ndMode, boolean captureToTexture, int camera2HardwareLevel,
                                                      boolean useGroupOfPictures, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        CameraEnumerator enumerator;
        if (enable2ndMode) {
            TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Creating capturer using camera2 API.");
            enumerator = new Camera2Enumerator(context, useGroupOfPictures, camera2HardwareLevel);
        } else {
            TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Creating capturer using camera1 API. (captureToTexture: " + captureToTexture + ")");
            enumerator = new Camera1Enumerator(captureToTexture, useGroupOfPictures);
        }
        final String[] deviceNames = enumerator.getDeviceNames();

        TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Looking for front facing cameras.");
        // A front camera whose createCapturer returns null is skipped, and the loop tries the next
        // front camera before any back camera is considered.
        for (String deviceName : deviceNames) {
            if (true == enumerator.isFrontFacing(deviceName)) {
                TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Creating front facing camera capturer.");
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Looking for other cameras.");
        // Reached only if no front-facing camera produced a capturer. It takes the first other
        // device that does.
        for (String deviceName : deviceNames) {
            if (true != enumerator.isFrontFacing(deviceName)) {
                TrtcLog.info("CameraManager", "EF:SC:createCameraCapturer() - Creating other camera capturer.");
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // No devices, or every createCapturer returned null.
        return null;
    }

    /**
     * The same CameraHandler object serves as the command queue, the capturer's event sink and the
     * switch result handler. Capturer events therefore reach the latches and flags that the queued
     * handlers wait on.
     */
    public CameraVideoCapturer.CameraEventsHandler getCameraEventsHandler() {
        return this.handler;
    }

    /**
     * handleMessage runs on the constructor's looper. The CameraEventsHandler and
     * CameraSwitchHandler callbacks run on whatever thread the capturer invokes them from, which
     * is why they mostly set flags, release latches or queue further commands.
     */
    private class CameraHandler extends Handler implements CameraVideoCapturer.CameraEventsHandler, CameraVideoCapturer.CameraSwitchHandler {
        private CameraHandler(Looper looper) {
            super(looper);
        }


        /**
         * Maps a texture id into a negative form before it is written into results: 0 becomes -2
         * and 5 becomes -7, while null stays null. The local renderer path reads the value back
         * through VideoRenderer.decode2DTextureId.
         */
        private Integer encodeTextureId(Integer textureId) {
            if (textureId == null) {
                return null;
            } else {
                return (Integer) (-(textureId.intValue() + 2));
            }
        }

        /**
         * Every command uses message what 0 and carries the CameraCommand as obj, so commands run
         * strictly in the order they were sent.
         */
        private void sendCommand(CameraCommand command) {
            this.sendMessage(this.obtainMessage(0, command));
        }

        private void postCommand(CommandType commandType) {
            this.sendCommand(new CameraCommand(commandType));
        }

        /**
         * Arguments are read by position, so each case depends on the order in which the matching
         * public method added them. A cast fails if a command has too few arguments of the
         * expected type.
         */
        @Override
        public void handleMessage(Message msg) {
            CameraCommand command = (CameraCommand) msg.obj;
            String commandType = CommandType.class.getSimpleName() + "." + command.type.name();
            TrtcLog.info("CameraManager", ">>>>>>>>>>>> CAM:J:" + commandType + " - thread= " + (Thread.currentThread().toString()) + " <<<<<<<<<<<<");
            switch (command.type) {
                // handleStart reads up to four arguments: owner, hooker, preferWideAngle and an
                // optional preferFrontCamera.
                case START: {
                    handleStart(command);
                    break;
                }
                case PAUSE: {
                    String ownerName = (String) command.getArguments().get(0);
                    handlePause(ownerName, true);
                    break;
                }
                case STOP: {
                    String ownerName = (String) command.getArguments().get(0);
                    handleStop(ownerName, false);
                    break;
                }
                // A CHANGE with arguments uses the preferred facing and wide-angle mode; one with
                // no arguments takes the plain switch path. A second argument that is missing
                // defaults to no wide angle.
                case CHANGE: {
                    if (command.getArgumentCount() > 0) {
                        boolean frontFacing = (boolean) command.getArguments().get(0);
                        boolean wideAngle = false;
                        if (command.getArgumentCount() > 1) {
                            wideAngle = (Boolean) command.getArguments().get(1);
                        }
                        handleSwitchCameraWithPreference(frontFacing, wideAngle);
                    } else {
                        handleSwitchCamera();
                    }
                    break;
                }
                // An ADJUST_FRAMERATE without an argument is dropped without any notification.
                case ADJUST_FRAMERATE: {
                    if (command.getArgumentCount() > 0) {
                        int targetRate = (int) command.getArguments().get(0);
                        handleAdjustFrameRate(targetRate);
                    }
                    break;
                }
                case UPDATE: {
                    handleUpdate(command);
                    break;
                }
                case ERROR: {
                    String errorDescription = (String) command.getArguments().get(0);
                    handleError(errorDescription);
                    break;
                }
                case DISCONNECTED: {
                    handleDisconnected();
                    break;
                }
                case ADD_PREVIEW_RENDERER: {
                    String ownerName = (String) command.getArguments().get(0);
                    Callbacks callbacks = (Callbacks) command.getArguments().get(1);
                    handleAddPreviewRenderer(ownerName, callbacks);
                    break;
                }
                case REMOVE_PREVIEW_RENDERER: {
                    Callbacks callbacks = (Callbacks) command.getArguments().get(0);
                    handleRemovePreviewRenderer(callbacks);
                    break;
                }
            }
        }

        /**
         * Runs all three latch releasers because the capturer can fail during a start, a stop, a
         * pause or a switch. Whichever handler is blocked wakes at once instead of waiting out its
         * 60 second timeout.
         */
        @Override
        public void onCameraError(String s) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraError @ " + Thread.currentThread().toString() + " - errorDesc= " + s);
            // Must be set before the releasers run; otherwise the woken handler could read false
            // and go on as if the camera had started or closed normally.
            internalError = true;
            if (startCallback != null) {
                startCallback.run();
            }
            if (closeCallback != null) {
                closeCallback.run();
            }
            if (switchCallback != null) {
                switchCallback.run();
            }
            // 비동기로 전달
            CameraCommand command = new CameraCommand(CommandType.ERROR);
            // ERROR is queued behind the command that is currently blocked. handleError therefore
            // runs only after that handler has returned, and it clears the flag for the next
            // command.
            command.addArgument(s);
            handler.sendCommand(command);
        }

        /**
         * The paused state is applied later on the handler thread, after any command already
         * queued.
         */
        @Override
        public void onCameraDisconnected() {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraDisconnected @ " + (Thread.currentThread().toString()));
            // 비동기로 전달
            CameraManager.this.handler.postCommand(CommandType.DISCONNECTED);
        }

        @Override
        public void onCameraFreezed(String s) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraFreezed @ " + (Thread.currentThread().toString()) + " - errorDesc= " + s);
        }

        @Override
        public void onCameraOpening(String s) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraOpening @ " + Thread.currentThread().toString() + " - cameraName= " + s);

        }

        /**
         * Reads facing from the shared factory's capturer under sharedLock and re-applies
         * shouldMirror to the entries that currently have an attached renderer. Entries without
         * one get their mirror set in attachRenderers instead.
         */
        @Override
        public void onCameraOpened(String s) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraOpened @ " + Thread.currentThread().toString() + " - cameraName= " + s);
            synchronized (sharedLock) {
                // Counts as not front-facing when there is no shared factory or it is not in use.
                frontFacing = (sharedContext != null && sharedContext.isInUse() && sharedContext.getCameraCapturer().isFrontFacing());

                for (RendererEntry renderer : renderers) {
                    if (renderer.getRenderer() != null) {
                        renderer.getCallbacks().setMirror(shouldMirror());
                    }
                }
            }
        }

        /**
         * Releases the close latch waited on by handleStop or handlePause. When nothing is
         * waiting, closeCallback is null and the call only logs.
         */
        @Override
        public void onCameraClosed() {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraClosed @ " + (Thread.currentThread().toString()));
            if (closeCallback != null) {
                closeCallback.run();
            }
        }

        @Override
        public void onFirstFrameAvailable() {
            TrtcLog.info("CameraManager", "CAM:IL:onFirstFrameAvailable @ " + (Thread.currentThread().toString()));

        }

        @Override
        public void onSurfaceTextureStopped() {
            TrtcLog.info("CameraManager", "CAM:IL:onSurfaceTextureStopped @ " + (Thread.currentThread().toString()));
        }

        /**
         * results is written for the capturer's caller: it receives the encoded output texture id,
         * or null, and a timestamp. The local renderer gets either the raw OES frame or the
         * hooker's or post processor's 2D output.
         */
        @Override
        public void onTextureFrameCaptured(
                int oesTextureId,
                float[] matrix,
                int rotatedWidth,
                int rotatedHeight,
                int rotation,
                int corruption,
                int transformMatrixType,
                long timestampNs,
                VideoFrameResults results) {

            // Dereferences sharedContext without a null check, so frames are expected only while a
            // shared factory is held.
            ScreenCapturer localRenderer = sharedContext.getLocalRenderer();

            // Without a hooker, null output and the capture timestamp are written, and the raw OES
            // texture goes straight to the local renderer.
            if (videoFrameHooker == null) {
                results.textureId = null;
                results.timestamp = timestampNs;
                if (localRenderer != null) {
                    localRenderer.onTextureFrame(oesTextureId, true, matrix, rotatedWidth, rotatedHeight, rotation, corruption, transformMatrixType, timestampNs);
                }
            } else {
                // With an active post processor the hooker receives the processed 2D texture with
                // isOes false, never the camera's OES texture.
                if (postProcessor != null && postProcessEnabled) {

                    postProcessor.processTexture(oesTextureId, rotatedWidth, rotatedHeight);

                    // needGlFinish is set by a camera switch, so this glFinish runs once, on the
                    // first processed frame after a switch request.
                    if (needGlFinish) {
                        GLES20.glFinish();
                        needGlFinish = false;
                    }

                    int processedTextureId = postProcessor.getOutputBuffer().getTextureId();
                    videoFrameHooker.onVideoFrameCapturedAsTextureId(processedTextureId, false, rotatedWidth, rotatedHeight, corruption, frontFacing, timestampNs, results);

                    // When the hooker writes no texture, its input (the processed texture) becomes
                    // the output with the capture timestamp. When it does write one, that id is
                    // kept, encoded, and the hooker's own timestamp in results is left as is.
                    if (results.textureId == null) {
                        results.textureId = encodeTextureId(processedTextureId);
                        results.timestamp = timestampNs;
                    } else {
                        results.textureId = encodeTextureId(results.textureId);
                    }
                } else {
                    // The hooker gets the OES texture with isOes true; whatever id it writes is
                    // encoded, and a null result stays null.
                    videoFrameHooker.onVideoFrameCapturedAsTextureId(oesTextureId, true, rotatedWidth, rotatedHeight, corruption, frontFacing, timestampNs, results);
                    results.textureId = encodeTextureId(results.textureId);
                }

                // A null output means the local renderer draws the OES frame; otherwise it draws
                // the decoded 2D texture. Either way it uses results.timestamp.
                if (localRenderer != null) {
                    if (results.textureId == null) {
                        localRenderer.onTextureFrame(oesTextureId, true, matrix, rotatedWidth, rotatedHeight, rotation, corruption, transformMatrixType, results.timestamp);
                    } else {
                        localRenderer.onTextureFrame(VideoRenderer.decode2DTextureId(results.textureId), false, matrix, rotatedWidth, rotatedHeight, rotation, corruption, transformMatrixType, results.timestamp);
                    }
                }
            }
        }

        /**
         * Follows the same rules as the texture path, but there is no local renderer here. Without
         * a post processor the hooker gets the raw bytes through onVideoFrameCapturedAsByteBuffer.
         */
        @Override
        public void onByteBufferFrameCaptured(byte[] frame, int width, int height, int rotation, int corruption, int transformMatrixType, long timestampNs, VideoFrameResults results) {
            if (videoFrameHooker == null) {
                results.textureId = null;
                results.timestamp = timestampNs;
            } else {

                if (postProcessor != null && postProcessEnabled) {

                    // The post processor turns the byte frame into a texture, so with it enabled
                    // the hooker again receives a 2D texture id rather than bytes.
                    postProcessor.processFrame(frame, width, height);

                    if (needGlFinish) {
                        GLES20.glFinish();
                        needGlFinish = false;
                    }

                    int processedTextureId = postProcessor.getOutputBuffer().getTextureId();
                    videoFrameHooker.onVideoFrameCapturedAsTextureId(processedTextureId, false, width, height, corruption, frontFacing, timestampNs, results);
                    if (results.textureId == null) {
                        results.textureId = encodeTextureId(processedTextureId);
                        results.timestamp = timestampNs;
                    } else {
                        results.textureId = encodeTextureId(results.textureId);
                    }

                } else {
                    videoFrameHooker.onVideoFrameCapturedAsByteBuffer(frame, width, height, corruption, frontFacing, timestampNs, results);
                    results.textureId = encodeTextureId(results.textureId);
                }
            }
        }

        /**
         * Releases the start latch of handleStart or handleUpdate. Both methods still check
         * internalError afterwards, because onCameraError releases the same latch.
         */
        @Override
        public void onCameraStarted(String cameraId) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraStarted @ " + (Thread.currentThread().toString()) + " - cameraName= " + cameraId);
            if (startCallback != null) {
                startCallback.run();
            }
        }

        /**
         * Releases the switch latch first, so the handler's switch method returns true, and then
         * reports CHANGE_FAIL to listeners on the main thread.
         */
        @Override
        public void onCameraSwitchError(String s) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraSwitchDone() - errorDescription= " + s);
            if (switchCallback != null) {
                switchCallback.run();
            }
            CameraManager.this.notifyError(CameraError.CHANGE_FAIL, s);
        }

        /**
         * The latch is released before the listeners are told. The runnable reads the ownerName
         * field when it runs on the main thread, not when the switch finished.
         */
        @Override
        public void onCameraSwitchDone(boolean front, boolean wideAngle) {
            TrtcLog.info("CameraManager", "CAM:IL:onCameraSwitchDone() - isFrontCamera= " + front + ", isWideAngle= " + wideAngle);
            if (switchCallback != null) {
                switchCallback.run();
            }
            // 이벤트를 위임한다.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.info("CameraManager", "CAM:L:onCameraChanged() - ownerName= " + ownerName);
                    for (CameraStateListener listener : CameraManager.this.listeners) {
                        listener.onCameraSwitchDone(ownerName, front, wideAngle);
                    }
                }
            });
        }
    }

    /**
     * Mirrors when exactly one of the two flags is set: a front camera with mirrorPreview false
     * gives true, and a front camera with mirrorPreview true gives false.
     */
    private boolean shouldMirror() {
        return mirrorPreview != frontFacing;
    }

    /**
     * Attaches a new VideoRenderer for each entry whose owner equals ownerName, setting its mirror
     * first. When there is no active camera video track, nothing is attached and the entries stay
     * unattached.
     */
    private void attachRenderers(String ownerName) {

        synchronized (sharedLock) {
            VideoTrack cameraVideoTrack = (sharedContext != null && sharedContext.isInUse()) ? sharedContext.getCameraVideoTrack() : null;
            if (cameraVideoTrack != null) {
                for (RendererEntry entry : renderers) {
                    if (entry.getOwnerName().equals(ownerName)) {
                        entry.getCallbacks().setMirror(shouldMirror());
                        cameraVideoTrack.addRenderer(entry.createRenderer());
                        TrtcLog.info("CameraManager", "CAM:addAllVideoRenderersInJobHandler() - add [" + entry.getOwnerName() + ", " + entry.getCallbacks() + "]");
                    }
                }
            }
        }
    }

    /**
     * Called only on the handler thread, so the renderers list is not changed concurrently by
     * other commands. It always returns true.
     */
    private boolean handleAddPreviewRenderer(String ownerName, Callbacks callbacks) {
        TrtcLog.info("CameraManager", "CAM:handleAddPreviewRenderer() - ownerName= " + ownerName + " / current cnt= " + renderers.size());
        // 기등록 옵저버 확인
        for (RendererEntry entry : renderers) {
            // Duplicates are matched by Callbacks equality alone. A second add of the same
            // callbacks under another owner is ignored, and the entry keeps its first owner.
            if (entry.getCallbacks().equals(callbacks)) {
                TrtcLog.info("CameraManager", "CAM:handleAddPreviewRenderer() - already added.");
                return true;
            }
        }
        // 새로 추가
        RendererEntry rendererEntry = new RendererEntry(ownerName, callbacks);
        renderers.add(rendererEntry);
        CommonUtils.checkListLeak(renderers);
        // 즉시 추가해야 할 상황이면 추가
        if (this.ownerName.equals(ownerName) && state == CameraState.STARTED) {
            // An entry for another owner, or one added while not STARTED, is only stored here;
            // attachRenderers picks it up on the owner's next successful start.
            synchronized (sharedLock) {
                VideoTrack cameraVideoTrack = (sharedContext != null && sharedContext.isInUse()) ? sharedContext.getCameraVideoTrack() : null;
                if (cameraVideoTrack != null) {
                    rendererEntry.getCallbacks().setMirror(shouldMirror());
                    cameraVideoTrack.addRenderer(rendererEntry.createRenderer());
                }
            }
        }
        return true;
    }

    /**
     * Detaches every entry's renderer regardless of owner but keeps the entries in the list. When
     * no video track is available, the renderer reference is simply dropped from the entry.
     */
    private void removeAllRenderers() {
        synchronized (sharedLock) {
            VideoTrack cameraVideoTrack = (sharedContext != null && sharedContext.isInUse()) ? sharedContext.getCameraVideoTrack() : null;
            for (RendererEntry entry : renderers) {
                // detachRenderer returns null for an entry that was never attached, for example
                // one belonging to another owner.
                VideoRenderer detached = entry.detachRenderer();
                if (cameraVideoTrack != null) {
                    TrtcLog.info("CameraManager", "CAM:removeAllVideoRenderersInJobHandler() - removing renderer.");
                    cameraVideoTrack.removeRenderer(detached);
                    TrtcLog.info("CameraManager", "CAM:removeAllVideoRenderersInJobHandler() - removing renderer. DONE");
                }
                TrtcLog.info("CameraManager", "CAM:removeAllVideoRenderersInJobHandler() - remove [" + entry.getOwnerName() + ", " + (entry.getCallbacks()) + "]");
            }
        }
    }

    /**
     * A Callbacks object that is not registered counts as already removed, and the method returns
     * true.
     */
    private boolean handleRemovePreviewRenderer(Callbacks callbacks) {
        TrtcLog.info("CameraManager", "CAM:handleRemovePreviewRenderer() - current cnt= " + renderers.size());
        // 등록된 옵저버 삭제
        RendererEntry removedEntry = null;
        for (RendererEntry entry : renderers) {
            if (entry.getCallbacks().equals(callbacks)) {
                removedEntry = entry;
                break;
            }
        }
        if (removedEntry == null) {
            TrtcLog.info("CameraManager", "CAM:handleRemovePreviewRenderer() - already removed.");
            return true;
        }
        // The entry is removed from the list in every state. The track is touched only when the
        // entry is currently attached, meaning it belongs to the active owner while STARTED.
        renderers.remove(removedEntry);
        // 즉시 제거해야 할 상황이면 제거
        if (ownerName.equals(removedEntry.getOwnerName()) && state == CameraState.STARTED) {
            synchronized (sharedLock) {
                VideoTrack cameraVideoTrack = (sharedContext != null && sharedContext.isInUse()) ? sharedContext.getCameraVideoTrack() : null;

                if (cameraVideoTrack != null) {
                    cameraVideoTrack.removeRenderer(removedEntry.detachRenderer());
                }
            }
        }
        return true;
    }

    /**
     * Each createXLatch pairs a latch of count 1 with a releaser stored in a field. The latch must
     * be created before the capturer call so the releaser exists before the callback can fire. The
     * releaser clears its own field, so a later event of the same kind finds null and does
     * nothing.
     */
    private CountDownLatch createCloseLatch() {
        final CountDownLatch latch = new CountDownLatch(1);
        closeCallback = new Runnable() {
            public void run() {
                closeCallback = null;
                latch.countDown();
            }
        };
        return latch;
    }

    /**
     * Released by onCameraStarted or onCameraError.
     */
    private CountDownLatch createStartLatch() {
        final CountDownLatch latch = new CountDownLatch(1);
        startCallback = new Runnable() {
            public void run() {
                startCallback = null;
                latch.countDown();
            }
        };
        return latch;
    }

    /**
     * Released by onCameraSwitchDone, onCameraSwitchError or onCameraError.
     */
    private CountDownLatch createSwitchLatch() {
        final CountDownLatch latch = new CountDownLatch(1);
        switchCallback = new Runnable() {
            public void run() {
                switchCallback = null;
                latch.countDown();
            }
        };
        return latch;
    }


    /**
     * Returns the field directly, without the handler or sharedLock, so the value may lag behind
     * commands that are still queued.
     */
    @Override
    public CameraState getState() {
        return this.state;
    }

    /**
     * Posted to the main thread; the owner reported is the ownerName field as it stands when the
     * runnable runs.
     */
    private void notifyError(final CameraError error, final String description) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("CameraManager", "CAM:L:onCameraError() - ownerName= " + ownerName + " / errorType= " + error + " / errorDesc= " + description);
                for (CameraStateListener listener : listeners) {
                    listener.onCameraFailed(ownerName, error, description);
                }
            }
        });
    }

    /**
     * Runs after the handler that onCameraError woke has returned false, so the flag is cleared
     * only once nothing more is waiting on this error.
     */
    private void handleError(final String description) {
        TrtcLog.info("CameraManager", "CAM:handleError() - curOwnerName= " + ownerName + " / errorDescription= " + description);
        // Clearing the flag first means the next queued command starts with no stale error.
        internalError = false;
        if (state == CameraState.STARTED) {
            // 카메라 프리뷰 중이면 사용을 중지처리한다.
            handlePause(ownerName, false);
        }
        // INTERNAL_FAIL is reported in every state, even when nothing was started and so nothing
        // was paused.
        notifyError(CameraError.INTERNAL_FAIL, description);
    }

    /**
     * Returns false and changes nothing unless STARTED. Unlike handlePause it neither stops
     * capture nor waits for onCameraClosed, and it does not tell the hooker.
     */
    private boolean handleDisconnected() {
        TrtcLog.info("CameraManager", "CAM:handleDisconnected() - curOwnerName= " + ownerName);
        if (state != CameraState.STARTED) {
            TrtcLog.info("CameraManager", "CAM:handleDisconnected() failure - invalid state= " + state);
            return false;
        }

        // 렌더러를 먼저 제거한다.
        removeAllRenderers();
        // 사용 중지 처리한다.
        state = CameraState.PAUSED;
        // Both listener calls are made in one main-thread runnable, so listeners see pausing and
        // paused back to back.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("CameraManager", "CAM:L:onCameraPaused() by Interrupt - ownerName= " + ownerName);
                for (CameraStateListener listener : listeners) {
                    listener.onCameraPausing(ownerName);
                    listener.onCameraPaused(ownerName);
                }
            }
        });

        return true;
    }

    /**
     * Returns false when the factory cannot be acquired, when the start times out, or when
     * onCameraError released the latch. In each of these cases ownerName and state keep their old
     * values.
     */
    private boolean handleStart(CameraCommand command) {
        final String ownerName = (String) command.getArguments().get(0);
        final VideoFrameListener videoFrameHooker = (VideoFrameListener) command.getArguments().get(1);
        TrtcLog.info("CameraManager",
                "CAM:handleStart() - ownerName= " + ownerName + " / videoFrameHooker= " + videoFrameHooker);
        // Only a start from IDLE reloads the preview size from config. A resume from PAUSED keeps
        // the current size, including any size stored by handleUpdate while paused.
        if (state == CameraState.IDLE) {
            MediaConfig.VideoQualityVariables videoQualityVariables = config.getVideoQualityVariablesForPreview(
                    config.getStaticVariables().getCameraStartVideoQuality());
            previewWidth = videoQualityVariables.getPreviewWidth();
            previewHeight = videoQualityVariables.getPreviewHeight();
            previewMaxFps = videoQualityVariables.getPreviewMaxFps();
        } else if (state == CameraState.STARTED) {
            // A repeat start by the same owner while STARTED does not touch the camera and reports
            // onCameraStarted again.
            if (this.ownerName.equals(ownerName)) {
                TrtcLog.info("CameraManager", "CAM:handleStart() - already started.");

                // These calls run directly on the handler thread, unlike the main-thread posts
                // used for the other notifications.
                for (CameraStateListener listener : listeners) {
                    listener.onCameraStarted(ownerName);
                }
                return true;
            }
            // Another owner takes over: the current owner is stopped with full notifications,
            // which leaves the state IDLE and sharedContext null, so the code below acquires a new
            // factory. The preview size still comes from the previous session, since the IDLE
            // reload above has already been skipped.
            handleStop(this.ownerName, false);
        } else if (state == CameraState.PAUSED && !this.ownerName.equals(ownerName)) {
            // A paused session of another owner is stopped first, so the new owner is reported as
            // started rather than resumed.
            handleStop(this.ownerName, false);
        }
        // The shared factory is acquired lazily and released in handleStop, which also nulls this
        // field. A failure here leaves the state unchanged.
        if (sharedContext == null) {
            sharedContext = EngineFactory.getInstance().acquireSharedFactory(false);
            if (sharedContext == null) {
                TrtcLog.info("CameraManager", "CAM:handleStart() failure - shared context is null");
                notifyError(CameraError.START_FAIL, "shared context is null");
                return false;
            }
        }

        TrtcLog.info("CameraManager", "CAM:handleStart() - " + previewWidth + "x" + previewHeight + "@" + previewMaxFps);

        // Without a crop region no new post processor is made, and any earlier one stays until
        // handleStop releases it.
        CameraPostProcessor.CropRegion region = config.getStaticVariables().getCameraPostProcessorParams();
        if (region != null) {
            // CameraPostProcessor is created and released on the surface handler thread, which
            // also releases it in handleStop. The previous instance is released first so only one
            // exists.
            sharedContext.getSurfaceHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (postProcessor != null) {
                        postProcessor.release();
                    }
                    postProcessor = new CameraPostProcessor(region);
                }
            });
        }

        // The hooker is published only inside the surface handler runnable, after
        // onVideoFrameResumed or onVideoFrameStarted has run. Frames start reaching it only after
        // it has been told. A null hooker leaves any earlier hooker in place.
        if (videoFrameHooker != null) {
            // Only a same-owner resume still sees PAUSED here; a different owner has already been
            // stopped to IDLE above.
            if (state == CameraState.PAUSED) {
                sharedContext.getSurfaceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        videoFrameHooker.onVideoFrameResumed();
                        CameraManager.this.videoFrameHooker = videoFrameHooker;
                    }
                });
            } else {
                sharedContext.getSurfaceHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        videoFrameHooker.onVideoFrameStarted();
                        CameraManager.this.videoFrameHooker = videoFrameHooker;
                    }
                });
            }
        }

        // 카메라 캡처를 시작한다. (동기처리한다.)
        CountDownLatch startLatch = this.createStartLatch();
        // Four arguments mean startCapture got a non-null preferFrontCamera, so facing and wide
        // angle are passed to the capturer.
        if (command.getArgumentCount() > 3) {
            boolean preferWideAngle = (Boolean) command.getArguments().get(2);
            boolean preferFrontCamera = (Boolean) command.getArguments().get(3);
            TrtcLog.info("CameraManager", "CAM:handleStart() - preferFrontCamera= " + preferFrontCamera + ", preferWideAngle=" + preferWideAngle);
            sharedContext.getCameraCapturer().startCapture(previewWidth, previewHeight, previewMaxFps, preferFrontCamera, preferWideAngle);
        } else {
            // With three arguments, a new owner (including the first owner after "none") starts on
            // the front camera without wide angle, and the preferWideAngle argument is not used.
            // The same owner restarts without any preference.
            if (!this.ownerName.equals(ownerName)) {
                sharedContext.getCameraCapturer().startCapture(previewWidth, previewHeight, previewMaxFps, true, false); // preferFront 전용
            } else {
                sharedContext.getCameraCapturer().startCapture(previewWidth, previewHeight, previewMaxFps);
            }
        }

        TrtcLog.info("CameraManager", "CAM:handleStart() - awaiting onCameraStarted.");
        // Waits up to 60 seconds. In debug mode a timeout throws, and otherwise it reports
        // START_FAIL and returns false with state unchanged and the start releaser still in place.
        if (!ThreadUtils.awaitUninterruptibly(startLatch, 60000)) {
            if (EngineFactory.debugMode) {
                throw new AssertionError("CAM:handleStart() failure - Timeout awaiting onCameraStarted.");
            }
            TrtcLog.info("CameraManager", "CAM:handleStart() failure - Timeout awaiting onCameraStarted.");
            notifyError(CameraError.START_FAIL, "failed to start by timeout");
            return false;
        }
        TrtcLog.info("CameraManager", "CAM:handleStart() - finished onCameraStarted.");
        // The latch was released by onCameraError rather than a real start. The queued ERROR
        // command reports the failure and clears the flag.
        if (internalError) {
            TrtcLog.info("CameraManager", "CAM:handleStart() - Internal error occurred.");
            return false;
        }

        // ownerName changes only after the camera has started, so the attach below and every later
        // ownership check use the new owner.
        this.ownerName = ownerName;

        // Renderers are attached before the state becomes STARTED; adds that are still queued will
        // see STARTED and attach directly.
        this.attachRenderers(ownerName);

        if (state == CameraState.PAUSED) {
            // 카메라 사용을 시작한다.
            state = CameraState.STARTED;
            // Reapplies the last requested frame rate, because capture was just started with
            // previewMaxFps and handleAdjustFrameRate stores a rate only while STARTED.
            handleAdjustFrameRate(frameRate);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.info("CameraManager", "CAM:L:onCameraResumed() - ownerName= " + ownerName);
                    for (CameraStateListener listener : listeners) {
                        listener.onCameraResumed(ownerName);
                    }
                }
            });
        } else {
            state = CameraState.STARTED;
            handleAdjustFrameRate(frameRate);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.info("CameraManager", "CAM:L:onCameraStarted() - ownerName= " + ownerName);
                    for (CameraStateListener listener : listeners) {
                        listener.onCameraStarted(ownerName);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Stops ownerName's session, drops its renderers, releases the shared factory and returns to
     * IDLE. A foreign owner, or a state other than STARTED or PAUSED, is a no-op that returns
     * true. silent skips the stopping and stopped listener calls and keeps videoFrameHooker, so
     * handleUpdate restarts with the same hooker.
     */
    private boolean handleStop(final String ownerName, final boolean silent) {
        // Returns false only when there is no shared factory or capture fails to close; in both
        // cases the state stays STARTED or PAUSED.
        TrtcLog.info("CameraManager", "CAM:handleStop() - ownerName= " + ownerName);
        // A stop from a non-owner is ignored without any error reported to listeners.
        if (!this.ownerName.equals(ownerName)) {
            TrtcLog.info("CameraManager", "CAM:handleStop() warning - ownerName('" + ownerName + "') != curOwnerName('" + this.ownerName + "')");
            return true;
        }
        if (state != CameraState.STARTED && state != CameraState.PAUSED) {
            TrtcLog.info("CameraManager", "CAM:handleStop() warning - invalid state= " + state);
            return true;
        }
        // STARTED or PAUSED without a factory reports STOP_FAIL and keeps the current state.
        if (sharedContext == null) {

            TrtcLog.info("CameraManager", "CAM:handleStop() failure - shared context is null");
            notifyError(CameraError.STOP_FAIL, "shared context is null");
            return false;
        }
        // Renderers come off the track before capture stops, and they stay detached even if the
        // stop then fails.
        removeAllRenderers();

        // 카메라 중지를 외부에 알린다.
        if (!silent) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.info("CameraManager", "CAM:L:onCameraStopping() - ownerName= " + ownerName);
                    for (CameraStateListener listener : listeners) {
                        listener.onCameraStopping(ownerName);
                    }
                }
            });
        }
        // From PAUSED the capture was already stopped by handlePause, so there is no
        // onCameraClosed to wait for.
        if (state == CameraState.STARTED) {
            // 카메라 캡처를 중지한다. (동기처리한다.)
            CountDownLatch stopLatch = this.createCloseLatch();
            // stopCapture is declared to throw InterruptedException; it is only printed here, and
            // the wait below still applies.
            try {
                sharedContext.getCameraCapturer().stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TrtcLog.info("CameraManager", "CAM:handleStop() - awaiting onCameraClosed.");
            if (!ThreadUtils.awaitUninterruptibly(stopLatch, 60000)) {
                if (EngineFactory.debugMode) {
                    throw new AssertionError("CAM:handleStop() failure - Timeout awaiting onCameraClosed.");
                }
                TrtcLog.info("CameraManager", "CAM:handleStop() failure - Timeout awaiting onCameraClosed.");
                notifyError(CameraError.STOP_FAIL, "failed to stop by timeout");
                return false;
            }
            TrtcLog.info("CameraManager", "CAM:handleStop() - finished onCameraClosed.");
            if (internalError) {
                TrtcLog.info("CameraManager", "CAM:handleStop() - Internal error occurred.");
                return false;
            }
        }

        // invokeAtFrontUninterruptibly runs the runnable at the front of the surface handler's
        // queue and blocks until it is done. The GL post processor is released on its own thread
        // before the factory is released.
        if (videoFrameHooker != null || postProcessor != null) {
            ThreadUtils.invokeAtFrontUninterruptibly(sharedContext.getSurfaceHandler(),
                    new Runnable() {
                        @Override
                        public void run() {
                            // A silent stop keeps the hooker without calling onVideoFrameStopped,
                            // so handleUpdate can restart with it. The post processor is released
                            // in both modes.
                            if (!silent && videoFrameHooker != null) {
                                videoFrameHooker.onVideoFrameStopped();
                                videoFrameHooker = null;
                            }

                            if (postProcessor != null) {
                                postProcessor.release(); //GL 관련 처리임.
                                postProcessor = null;
                            }
                        }
                    }
            );
        }

        TrtcLog.info("CameraManager", "CAM:handleStop() - releasing shared peer connection factory.");
        // The factory is released only after capture is closed and the surface work is done, and
        // sharedContext is nulled right after, so later handlers see "not running".
        EngineFactory.getInstance().releaseSharedFactory();
        TrtcLog.info("CameraManager", "CAM:handleStop() - releasing shared peer connection factory. DONE");
        // ownerName is left as is, so a later start by the same owner takes the no-preference
        // startCapture path.
        sharedContext = null;
        state = CameraState.IDLE;

        if (!silent) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.info("CameraManager", "CAM:L:onCameraStopped() - ownerName= " + ownerName);
                    for (CameraStateListener listener : listeners) {
                        listener.onCameraStopped(ownerName);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Pauses the current owner's session. stopCapture is false when called from handleError,
     * where the camera has already failed and no onCameraClosed is awaited. Pausing again in
     * PAUSED or IDLE succeeds and reports onCameraPaused again.
     */
    private boolean handlePause(final String ownerName, final boolean stopCapture) {
        // Returns false only when the factory is missing or the close fails. Owner and state
        // mismatches report PAUSE_FAIL to listeners but still return true.
        TrtcLog.info("CameraManager", "CAM:handlePause() - ownerName= " + ownerName + ", curstate: " + state);

        // This check comes before the owner check, so even a non-owner's pause reports
        // onCameraPaused here, and those calls run directly on the handler thread.
        if (state == CameraState.PAUSED || state == CameraState.IDLE) {
            TrtcLog.info("CameraManager", "CAM:handlePause() Already Paused or IDLE");
            for (CameraStateListener listener : listeners) {
                listener.onCameraPaused(ownerName);
            }
            return true;
        }

        // Past the early return the state is neither PAUSED nor IDLE, and only the current owner
        // may pause it.
        if (!this.ownerName.equals(ownerName)) {
            TrtcLog.error("CameraManager", "CAM:handlePause() warning - ownerName('" + ownerName + "') != curOwnerName('" + this.ownerName + "')");
            notifyError(CameraError.PAUSE_FAIL, "ownerName is not matched");
            return true;
        }
        if (state != CameraState.STARTED) {
            TrtcLog.info("CameraManager", "CAM:handlePause() warning - invalid state= " + state);
            notifyError(CameraError.PAUSE_FAIL, "invalid state");
            return true;
        }
        if (sharedContext == null) {
            TrtcLog.info("CameraManager", "CAM:handlePause() failure - shared context is null");
            notifyError(CameraError.PAUSE_FAIL, "shared context is null");
            return false;
        }

        // 렌더러를 사전에 제거해 놓는다.
        removeAllRenderers();

        // Listeners hear onCameraPausing before capture is stopped and onCameraPaused only after
        // it is closed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("CameraManager", "CAM:L:onCameraPausing() - ownerName= " + ownerName);
                for (CameraStateListener listener : listeners) {
                    listener.onCameraPausing(ownerName);
                }
            }
        });
        // When stopCapture is false capture is left running, and only renderers, hooker and state
        // are changed.
        if (stopCapture) {
            // 카메라 캡처를 중지한다. (동기처리한다.)
            CountDownLatch stopLatch = this.createCloseLatch();
            try {
                sharedContext.getCameraCapturer().stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            TrtcLog.info("CameraManager", "CAM:handlePause() - awaiting onCameraClosed.");
            if (!ThreadUtils.awaitUninterruptibly(stopLatch, 60000)) {
                if (EngineFactory.debugMode) {
                    throw new AssertionError("CAM:handlePause() failure - Timeout awaiting onCameraClosed.");
                }
                TrtcLog.info("CameraManager", "CAM:handlePause() failure - Timeout awaiting onCameraClosed.");
                notifyError(CameraError.PAUSE_FAIL, "failed to pause by timeout");
                return false;
            }
            TrtcLog.info("CameraManager", "CAM:handlePause() - finished onCameraClosed.");
            if (internalError) {
                TrtcLog.info("CameraManager", "CAM:handlePause() - Internal error occurred.");
                return false;
            }
        }

        // The hooker stays set while paused, so handleStart can later call onVideoFrameResumed on
        // the same object.
        if (videoFrameHooker != null) {
            sharedContext.getSurfaceHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The field is read again on the surface thread, because handleStop clears it
                    // there, and its runnable is queued at the front.
                    if (videoFrameHooker != null) {
                        videoFrameHooker.onVideoFramePaused();
                    }
                }
            });

        }
        // The factory is still held while paused, so a resume by the same owner skips
        // acquireSharedFactory.
        state = CameraState.PAUSED;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info("CameraManager", "CAM:L:onCameraPaused() - ownerName= " + ownerName);
                for (CameraStateListener listener : listeners) {
                    listener.onCameraPaused(ownerName);
                }
            }
        });
        return true;
    }

    /**
     * Arguments are width, height and fps in that order. Returns false only when the silent stop,
     * the factory acquisition or the restart fails.
     */
    private boolean handleUpdate(CameraCommand command) {
        final int requestWidth = (int) command.getArguments().get(0);
        final int requestHeight = (int) command.getArguments().get(1);
        final int requestFps = (int) command.getArguments().get(2);
        TrtcLog.info("CameraManager", "CAM:handleUpdate() - ownerName= " + ownerName + " / Requested video quality= " + requestWidth + "x" + requestHeight + "@" + requestFps);
        // In IDLE the request is dropped entirely; the next start from IDLE loads its size from
        // config anyway.
        if (state == CameraState.IDLE) {
            TrtcLog.info("CameraManager", "CAM:handleUpdate() warning - invalid state= " + state);
            return true;
        }
        //Very Important Change Check
        if (previewWidth == requestWidth && previewHeight == requestHeight && previewMaxFps == requestFps) {
            // The preview values are stored only after a successful restart, so a request that
            // failed can be sent again without being treated as a duplicate.
            TrtcLog.info("CameraManager", "CAM:handleUpdate() - The requested video quality is not new one.");
            return true;
        }
        // STARTED goes through a silent stop and restart. For example, 1280x720@30 becoming
        // 640x480@15 stops capture and restarts it at 640x480@15 with the same owner and hooker,
        // and no listener is told.
        TrtcLog.info("CameraManager", "CAM:handleUpdate() - Video quality is updated."
                + " (" + previewWidth + "x" + previewHeight + "@" + previewMaxFps + " --> " + requestWidth + "x" + requestHeight + "@" + requestFps + ")");

        // 현재 상태에 따라 처리한다.
        if (state == CameraState.STARTED) {
            // 카메라 사용을 중지하고 새 포맷으로 다시 시작한다.
            if (!handleStop(ownerName, true)) {
                return false;
            }
        } else if (state == CameraState.PAUSED) {
            // While paused, only the values are stored. handleStart uses them on resume, since it
            // reloads from config only when IDLE.
            previewWidth = requestWidth;
            previewHeight = requestHeight;
            previewMaxFps = requestFps;
            return true;
        }
        // The silent stop left sharedContext null, so a new factory is acquired. A failure here
        // leaves the state IDLE.
        if (sharedContext == null) {
            sharedContext = EngineFactory.getInstance().acquireSharedFactory(false);
            if (sharedContext == null) {
                TrtcLog.info("CameraManager", "CAM:handleUpdate() failure - shared context is null");
                notifyError(CameraError.START_FAIL, "shared context is null");
                return false;
            }
        }

        TrtcLog.info("CameraManager", "CAM:handleUpdate() - " + requestWidth + "x" + requestHeight + "@" + requestFps);

        // The silent stop released the post processor, so a new one is created here whenever a
        // crop region is configured.
        CameraPostProcessor.CropRegion region = config.getStaticVariables().getCameraPostProcessorParams();
        if (region != null) {
            sharedContext.getSurfaceHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (postProcessor != null) {
                        postProcessor.release();
                    }
                    postProcessor = new CameraPostProcessor(region);
                }
            });
        }

        // 카메라 캡처를 시작한다. (동기처리한다.)
        CountDownLatch startLatch = this.createStartLatch();
        // Always the three-value startCapture, so the camera in use is not chosen by preference
        // here.
        sharedContext.getCameraCapturer().startCapture(requestWidth, requestHeight, requestFps);
        TrtcLog.info("CameraManager", "CAM:handleUpdate() - awaiting onCameraStarted.");
        if (!ThreadUtils.awaitUninterruptibly(startLatch, 60000)) {
            if (EngineFactory.debugMode) {
                throw new AssertionError("CAM:handleUpdate() failure - Timeout awaiting onCameraStarted.");
            }
            TrtcLog.info("CameraManager", "CAM:handleUpdate() failure - Timeout awaiting onCameraStarted.");
            notifyError(CameraError.START_FAIL, "failed to start by timeout");
            return false;
        }
        TrtcLog.info("CameraManager", "CAM:handleUpdate() - finished onCameraStarted.");
        // On either failure after the silent stop, the state stays IDLE and no renderers are
        // attached.
        if (internalError) {
            TrtcLog.info("CameraManager", "CAM:handleUpdate() - Internal error occurred.");
            return false;
        }

        // After the silent stop the state goes straight back to STARTED. Unlike handleStart,
        // listeners are not told and the stored frame rate is not reapplied.
        this.attachRenderers(this.ownerName);

        // The state becomes STARTED only after the restart and the renderer attach have succeeded.
        state = CameraState.STARTED;
        previewWidth = requestWidth;
        previewHeight = requestHeight;
        previewMaxFps = requestFps;
        return true;
    }

    /**
     * Returns false on a missing factory or a timeout. A switch reported through
     * onCameraSwitchError also releases the latch and returns true, with CHANGE_FAIL sent to
     * listeners separately.
     */
    private boolean handleSwitchCameraWithPreference(boolean preferFrontCamera, boolean preferWideAngle) {
        TrtcLog.info("CameraManager", "CAM:handleChange() - preferFrontCamera= " + preferFrontCamera + ", preferWideAngle:" + preferWideAngle);
        // The factory check comes before the state check, so a switch in IDLE reports CHANGE_FAIL,
        // while in PAUSED (factory still held) it is a silent no-op.
        if (sharedContext == null) {
            TrtcLog.info("CameraManager", "CAM:handleChange() failure - shared context is null");
            notifyError(CameraError.CHANGE_FAIL, "shared context is null");
            return false;
        }
        if (state != CameraState.STARTED) {
            TrtcLog.info("CameraManager", "CAM:handleChange() warning - invalid state= " + state);
            return true;
        }

        // Set before the switch starts, so the first processed frame from the new camera runs
        // glFinish.
        needGlFinish = true;

        // The CameraHandler is passed as the switch handler, so onCameraSwitchDone and
        // onCameraSwitchError release this latch.
        CountDownLatch switchLatch = this.createSwitchLatch();
        sharedContext.getCameraCapturer().switchCamera(preferFrontCamera, preferWideAngle, this.handler);
        TrtcLog.info("CameraManager", "CAM:handleChange() - awaiting onCameraSwitchDone.");
        if (!ThreadUtils.awaitUninterruptibly(switchLatch, 60000)) {
            if (EngineFactory.debugMode) {
                throw new AssertionError("CAM:handleChange() failure - Timeout awaiting onCameraSwitchDone.");
            }
            TrtcLog.info("CameraManager", "CAM:handleChange() failure - Timeout awaiting onCameraSwitchDone.");
            notifyError(CameraError.CHANGE_FAIL, "failed to switch by timeout");
            return false;
        }
        TrtcLog.info("CameraManager", "CAM:handleChange() - finished onCameraSwitchDone.");
        return true;
    }

    /**
     * Follows the same order and rules as the preferred switch, but lets the capturer pick the
     * next camera.
     */
    private boolean handleSwitchCamera() {
        TrtcLog.info("CameraManager", "CAM:handleChange()");
        if (sharedContext == null) {
            TrtcLog.info("CameraManager", "CAM:handleChange() failure - shared context is null");
            notifyError(CameraError.CHANGE_FAIL, "shared context is null");
            return false;
        }
        if (state != CameraState.STARTED) {
            TrtcLog.info("CameraManager", "CAM:handleChange() warning - invalid state= " + state);
            return true;
        }

        needGlFinish = true;
        CountDownLatch switchLatch = this.createSwitchLatch();
        sharedContext.getCameraCapturer().switchCamera(this.handler);
        TrtcLog.info("CameraManager", "CAM:handleChange() - awaiting onCameraSwitchDone.");
        if (!ThreadUtils.awaitUninterruptibly(switchLatch, 60000)) {
            if (EngineFactory.debugMode) {
                throw new AssertionError("CAM:handleChange() failure - Timeout awaiting onCameraSwitchDone.");
            }
            TrtcLog.info("CameraManager", "CAM:handleChange() failure - Timeout awaiting onCameraSwitchDone.");
            notifyError(CameraError.CHANGE_FAIL, "failed to stop by timeout");
            return false;
        }
        TrtcLog.info("CameraManager", "CAM:handleChange() - finished onCameraSwitchDone.");
        return true;
    }

    /**
     * Returns true in every case. Only when STARTED with a factory is the rate stored and applied;
     * otherwise the request is logged and lost, and handleStart reapplies the last stored value.
     */
    private boolean handleAdjustFrameRate(int targetRate) {
        TrtcLog.info("CameraManager", "CAM:handleAdjustFrameRate() - target rate = " + targetRate);
        if (state == CameraState.STARTED && sharedContext != null) {
            this.frameRate = targetRate;
            sharedContext.getCameraCapturer().adjustFrameRate(targetRate);
        } else {
            TrtcLog.info("CameraManager", "CAM:handleAdjustFrameRate() warning - invalid state= " + state + ", sharedPeerConnectionFactory: " + sharedContext);
            return true;
        }
        return true;
    }

    /**
     * Queued, so the rate is applied only after any earlier commands, and only if the camera is
     * then STARTED.
     */
    @Override
    public void adjustFrameRate(int frameRate) {
        CameraCommand command = new CameraCommand(CommandType.ADJUST_FRAMERATE);
        command.addArgument(frameRate);
        handler.sendCommand(command);
    }

    /**
     * Returns previewMaxFps from the last start or update, not the rate stored by adjustFrameRate.
     */
    @Override
    public int getFrameRate() {
        return previewMaxFps;
    }

    /**
     * There is no duplicate check, so a listener registered twice receives every event twice.
     */
    @Override
    public void registerListener(CameraStateListener listener) {
        TrtcLog.info("CameraManager", "CAM:registerListener() - listener= " + (listener.toString()) + " / size= " + listeners.size());
        listeners.add(listener);
    }

    /**
     * Read from the caller's thread without the handler, so a queued update may not be visible
     * yet. It is zero before the first start.
     */
    @Override
    public int getPreviewWidth() {
        return previewWidth;
    }

    @Override
    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Always returns true; whether the renderer is attached at once or later is decided on the
     * handler thread.
     */
    @Override
    public boolean addRenderer(String ownerName, Callbacks callbacks) {
        CameraCommand command = new CameraCommand(CommandType.ADD_PREVIEW_RENDERER);
        command.addArgument(ownerName);
        command.addArgument(callbacks);
        handler.sendCommand(command);
        return true;
    }

    /**
     * Queued like the other commands, so it also runs after any adds sent before it.
     */
    @Override
    public void removeRenderer(Callbacks callbacks) {
        CameraCommand command = new CameraCommand(CommandType.REMOVE_PREVIEW_RENDERER);
        command.addArgument(callbacks);
        handler.sendCommand(command);
    }

    /**
     * "none" is the initial ownerName, so allowing it would let a caller match the "no session
     * yet" value.
     */
    @Override
    public boolean pauseCapture(String ownerName) {
        if (ownerName.equals("none")) {
            TrtcLog.info("CameraManager", "CAM:pause() failure - ownerName 'none' is not allowed.");
            return false;
        }
        CameraCommand command = new CameraCommand(CommandType.PAUSE);
        command.addArgument(ownerName);
        handler.sendCommand(command);
        return true;
    }

    /**
     * Returns false when the permission or the owner name check fails; true only means the START
     * command was queued.
     */
    @Override
    public boolean startCapture(String ownerName, VideoFrameListener videoFrameHooker, Boolean preferFrontCamera, boolean preferWideAngle) {
        TrtcLog.info("CameraManager", "CAM:start() - ownerName= " + ownerName
                + ", videoFrameHooker= " + videoFrameHooker
                + (preferFrontCamera != null ? ", preferFrontCamera= " + preferFrontCamera : "") + ", preferWideAngle= " + preferWideAngle);
        // Checked on the calling thread before anything is queued.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            TrtcLog.error("CameraManager", "CAM:start() failure - Permission 'android.permission.CAMERA' NOT granted.");
            return false;
        }
        if (ownerName.equals("none")) {
            TrtcLog.error("CameraManager", "CAM:start() failure - ownerName 'none' is not allowed.");
            return false;
        }
        // The order owner, hooker, preferWideAngle and then the optional preferFrontCamera is what
        // handleStart reads by index. A null preferFrontCamera yields three arguments and selects
        // its other startCapture branch.
        CameraCommand command = new CameraCommand(CommandType.START);
        command.addArgument(ownerName);
        command.addArgument(videoFrameHooker);
        command.addArgument(preferWideAngle);
        if (preferFrontCamera != null) {
            command.addArgument(preferFrontCamera);
        }
        handler.sendCommand(command);
        return true;
    }

    /**
     * Always sends two arguments, so handleMessage routes it to the preference-based switch.
     */
    @Override
    public void switchCamera(boolean preferFrontCamera, boolean preferWideAngle) {
        CameraCommand command = new CameraCommand(CommandType.CHANGE);
        command.addArgument(preferFrontCamera);
        command.addArgument(preferWideAngle);
        handler.sendCommand(command);
    }

    /**
     * Runs on the handler thread, so it cannot interleave with commands that change the renderers
     * list.
     */
    @Override
    public void setPreviewMirror(boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // No change to mirrorPreview means the renderers are left alone.
                if (mirrorPreview == enabled) {
                    return;
                }

                mirrorPreview = enabled;

                // Unlike onCameraOpened, this updates every entry, including those that currently
                // have no attached renderer.
                for (RendererEntry entry : renderers) {
                    entry.getCallbacks().setMirror(shouldMirror());
                }
            }
        });
    }

    /**
     * Package-private and always returns true; the handleUpdate rules apply when the command runs.
     */
    boolean updateVideoQuality(int width, int height, int fps) {
        TrtcLog.info("CameraManager", "CAM:update() - " + width + "x" + height + "@" + fps);
        CameraCommand command = new CameraCommand(CommandType.UPDATE);
        command.addArgument(width);
        command.addArgument(height);
        command.addArgument(fps);
        handler.sendCommand(command);
        return true;
    }

    /**
     * Pairs an owner with its Callbacks and holds at most one VideoRenderer reference: set by
     * createRenderer on attach and handed back by detachRenderer on removal.
     */
    private static class RendererEntry {
        private final String ownerName;
        private final Callbacks callbacks;
        private VideoRenderer renderer = null;

        private RendererEntry(String ownerName, Callbacks callbacks) {
            this.ownerName = ownerName;
            this.callbacks = callbacks;
        }

        /**
         * Makes a new VideoRenderer on every attach, so each start gets a fresh renderer for the
         * same callbacks.
         */
        private VideoRenderer createRenderer() {
            this.renderer = new VideoRenderer(this.callbacks);
            return this.renderer;
        }

        /**
         * Clears the reference so a second detach returns null rather than the same renderer.
         */
        private VideoRenderer detachRenderer() {
            VideoRenderer removedRenderer = this.renderer;
            this.renderer = null;
            return removedRenderer;
        }

        private Callbacks getCallbacks() {
            return this.callbacks;
        }

        private String getOwnerName() {
            return this.ownerName;
        }

        private VideoRenderer getRenderer() {
            return this.renderer;
        }
    }

    /**
     * One constant per queued operation; the CameraHandler switch has one case for each of them.
     */
    private enum CommandType {
        START, UPDATE, PAUSE, STOP, ERROR, DISCONNECTED, CHANGE, ADJUST_FRAMERATE, ADD_PREVIEW_RENDERER, REMOVE_PREVIEW_RENDERER;
    }

    /**
     * A message payload with positional arguments. The list is created on the first addArgument,
     * so a command with no arguments has none.
     */
    private class CameraCommand {
        CommandType type;
        private ArrayList<Object> arguments = null;

        private CameraCommand(CommandType type) {
            this.type = type;
        }

        private void addArgument(Object arg) {
            if (arguments == null) {
                arguments = new ArrayList<>();
            }
            arguments.add(arg);
        }

        /**
         * Returns null, not an empty list, when no argument was added; code that indexes it must
         * first check getArgumentCount.
         */
        private List<Object> getArguments() {
            return arguments;
        }

        private int getArgumentCount() {
            return arguments == null ? 0 : arguments.size();
        }
    }
}
