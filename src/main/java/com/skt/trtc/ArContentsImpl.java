/*
 * Holds one AR content item's parsed scene description and the playback state derived from it.
 * hasModel parses the model file into a SceneParser and sets free mode from its screen frame; the
 * getters then read the own and peer layer lists and the decoration views from that parser.
 * nextFirstItem and nextSecondItem step through the per-frame positions of the item at subIndex,
 * each with its own cursor. Load, mouth and face-detection updates are filtered against stored
 * state and forwarded to the listener on the main thread through a Handler.
 */
package com.skt.trtc;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.skt.trtc.ar.ArEngine;
import com.skt.trtc.ar.ArProcessor;
import com.skt.trtc.ar.SceneParser;
import com.skt.trtc.ar.SoundPlayerManager;

import java.util.ArrayList;

/**
 * AR 동영상 정보를 관리하는 클래스.
 *
 */

public class ArContentsImpl implements ArEngine {
    private String contentsId;
    private SceneParser contentsInfo = new SceneParser();

    private int subIndex = 0;
    private boolean isPeer = false;

    private boolean freeMode = false;
    private boolean animationLayout = false;

    private ArEngineListener listener;

    /**
     * Guards sentFlags, which records for each sub-content index whether markStarted already
     * returned true.
     */
    private final Object stateLock = new Object();
    private SparseBooleanArray sentFlags = new SparseBooleanArray();

    /**
     * Cursors into the positions lists, used by nextFirstItem and nextSecondItem respectively.
     */
    private int sceneIndex = 0;
    private int effectIndex = 0;
    private FaceState faceState = FaceState.NO_STATE;
    private MouthEvent mouthState = MouthEvent.NO_EVENT;

    /**
     * Guards loadStates, the last TaskStatus recorded for each sub-content index.
     */
    private final Object loadLock = new Object();
    private SparseArray<TaskStatus> loadStates = new SparseArray<>();

    private ArrayList<String> sentences = new ArrayList<>();

    ArContentsImpl(ArProcessor processor) {
    }

    /**
     * Returns false outside free mode. In free mode without an animation layout it returns true
     * only the first time for each subIndex; with an animation layout it returns true on every
     * call.
     */
    public boolean markStarted() {
        if (!freeMode) {
            return false;
        }

        if (!animationLayout) {
            synchronized (stateLock) {
                if (sentFlags.get(subIndex)) {
                    return false;
                }

                sentFlags.put(subIndex, true);
            }
        }
        return true;
    }

    /**
     * Sets animationLayout from the current contents in free mode. A later parse without multiple
     * positions clears it.
     */
    private void checkAnimationLayout() {
        if (freeMode) {
            animationLayout = false;
            int myItemCount = this.countItems(contentsInfo.getMyItems());
            int peerItemCount = this.countItems(contentsInfo.getPeerItems());

            if (myItemCount > 1 || peerItemCount > 1) {
                TrtcLog.debug("ArContentsImpl", "checkIsAnimationLayout isAnimationLayout: true");
                animationLayout = true;
            }
        }
    }

    /**
     * Number of positions in the layer at subIndex. Returns 0 for a null or empty list, a null
     * layer or missing positions.
     */
    private int countItems(ArrayList<SceneParser.Layer> myList) {
        if (myList != null && myList.size() != 0) {
            SceneParser.Layer item = myList.get(subIndex);

            return item != null && item.getPositions() != null ? item.getPositions().size() : 0;
        } else {
            return 0;
        }
    }

    private ArrayList<SceneParser.Layer> getFirstList() {
        return contentsInfo.getMyItems();
    }

    private ArrayList<SceneParser.Layer> getSecondList() {
        return contentsInfo.getPeerItems();
    }

    public boolean isSendRecv() {
        // A null screen frame counts as not "none" here, so only the mode decides.
        return getMode().equalsIgnoreCase("sendrecv") && !"none".equalsIgnoreCase(getScreenFrame());
    }


    /**
     * 선택된 컨텐츠 항목에 씬 레이어가 있는지 확인한다.
     */
    private boolean hasSceneLayers(int subContentsIndex) {
        // Uses the same own/peer choice as selectContentsList, so the index is checked against the
        // list this side renders.
        ArrayList<SceneParser.Layer> list = selectContentsList();
        if (list == null || list.size() == 0) {
            return false;
        }

        if (subContentsIndex >= list.size()) {
            TrtcLog.error("ArContentsImpl", "hasSceneLayers() contents index array size error. " +
                    "contentsIndex: " + subContentsIndex + ", item size: " + list.size());
            return false;
        }

        SceneParser.Layer item = list.get(subContentsIndex);

        return item != null
                && item.layers != null
                && item.layers.size() != 0;
    }

    /**
     * 배경음 경로가 있으면 배경음을 재생한다.
     */
    void playEffect() {
        String bgPath = contentsInfo.getBgmPath();
        if (bgPath != null && !bgPath.isEmpty()) {
            SoundPlayerManager.getInstance().play(bgPath, contentsInfo.isBgmLoop(), (float) contentsInfo.getBgmVolume());
        }
    }

    public boolean hasDecorations() {
        return contentsInfo.getDecorationViews() != null && contentsInfo.getDecorationViews().size() > 0;
    }

    /**
     * 자신의 컨텐츠 최외곽 라운딩도 필요한지 판단한다.
     */
    public boolean hasCornerRadius(boolean forARModel) {
        ArrayList<SceneParser.Layer> list = this.getFirstList();
        if (forARModel) {
            list = this.getSecondList();
        }

        if (list == null || list.size() == 0) {
            return false;
        }

        if (subIndex < 0 || subIndex >= list.size()) {
            TrtcLog.error("ArContentsImpl", "contents index array size error " + subIndex);
            return false;
        }

        SceneParser.Layer item = list.get(subIndex);
        return item != null && item.isCornerRadius();
    }

    public SceneParser.Layer.Position nextFirstItem() {
        ArrayList<SceneParser.Layer> list = getFirstList();

        if (list == null || list.size() == 0) {
            return null;
        }

        SceneParser.Layer item = list.get(subIndex);

        if (item == null || item.getPositions() == null) {
            return null;
        }

        ArrayList<SceneParser.Layer.Position> myItems = item.getPositions();

        // Past the end, the cursor restarts at 0 when the decoration view at subIndex loops and
        // otherwise holds on the last position. With 3 positions and sceneIndex 3, the result is
        // positions[0] or positions[2], and a non-looping item keeps returning positions[2].
        if (sceneIndex >= myItems.size()) {
            // loop용 동영상.
            if (getLayers().size() > 0 && getLayers().get(subIndex).loop) {
                sceneIndex = 0;
            } else {
                sceneIndex = myItems.size() - 1;
            }
        }

        // Post-increment returns the current position and moves the cursor on for the next frame.
        return myItems.get(sceneIndex++);
    }

    public ArrayList<SceneParser.Layer> selectContentsList() {
        ArrayList<SceneParser.Layer> list = this.getFirstList();
        // A peer shows the peer list only when the mode is sendrecv or recvonly; in every other
        // case the own list is used.
        if (isPeer() && (getMode().equalsIgnoreCase("sendrecv") || getMode().equalsIgnoreCase("recvonly"))) {
            list = this.getSecondList();
        }
        return list;
    }

    public SceneParser.Layer.Position nextSecondItem() {
        ArrayList<SceneParser.Layer> list = getSecondList();

        if (list == null || list.size() == 0) {
            return null;
        }

        SceneParser.Layer item = list.get(subIndex);

        if (item == null || item.getPositions() == null) {
            return null;
        }

        ArrayList<SceneParser.Layer.Position> myItems = item.getPositions();

        // Same wrap-or-hold rule as nextFirstItem, applied with effectIndex to the peer list.
        if (effectIndex >= myItems.size()) {
            if (getLayers().size() > 0 && getLayers().get(subIndex).loop) {
                effectIndex = 0;
            } else {
                effectIndex = myItems.size() - 1;
            }
        }

        return myItems.get(effectIndex++);
    }

    public String getMode() {
        return contentsInfo.getMode();
    }

    public boolean isEnabled() {
        return contentsInfo.isHasWord();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.isPeer = enabled;
    }

    @Override
    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }

    public boolean isUseFaceDetect() {
        return contentsInfo.isUseFaceDetect();
    }

    /**
     * 동영상 로딩 상태를 업데이트 한다.
     *
     * @param status          로딩 상태.
     * @param contentsIndex 서브 컨텐츠 인덱스.
     */
    public void setLoadState(final TaskStatus status, int contentsIndex) {
        boolean hasDeco = this.hasDecorations();

        synchronized (loadLock) {
            // An index with no recorded state is treated as STARTED.
            TaskStatus prevLoadingState = loadStates.get(contentsIndex, TaskStatus.STARTED);

            TrtcLog.debug("ArContentsImpl", "setArContentsLoadState " +
                    "subContentsIndex: " + contentsIndex +
                    ", state: " + status +
                    ", prevLoadingState: " + prevLoadingState +
                    ", hasSceneLayers: " + this.hasSceneLayers(contentsIndex) +
                    ", hasDecoration: " + hasDeco);

            // The first FINISHED for contents with both decorations and scene layers is recorded
            // silently, with no background sound and no listener call. A later update for that
            // index finds FINISHED as its previous state and takes the normal path.
            if (prevLoadingState == TaskStatus.STARTED
                    && status == TaskStatus.FINISHED
                    && hasDeco
                    && hasSceneLayers(contentsIndex)) {
                // 장식과 씬 레이어가 모두 있으면 상태만 기록하고 알리지 않는다.
                loadStates.put(contentsIndex, status);
                return;
            } else {
                // CANCELED and FAILED are final: later updates for that index are dropped and
                // nothing is posted.
                if (prevLoadingState == TaskStatus.CANCELED || prevLoadingState == TaskStatus.FAILED) {
                    return;
                }

                loadStates.put(contentsIndex, status);

                if (status == TaskStatus.FINISHED) {
                    this.playEffect();
                }
            }
        }

        // The listener is called on the main thread, after loadLock has been released.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug("ArContentsImpl", "fire LoadState " + status + ", listener: " + listener
                    + ", subContentsIndex: " + contentsIndex);
                if (listener != null) {
                    listener.onStatusChanged(status, contentsIndex);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public boolean hasModel(String modelPath) {
        // freeMode and animationLayout change only when parsing succeeds and a screen frame
        // exists; otherwise they keep their earlier values.
        boolean isModelValid = contentsInfo.parse(modelPath);
        if (isModelValid && contentsInfo.getScreenFrame() != null) {
            freeMode = contentsInfo.getScreenFrame().equalsIgnoreCase("free");
            this.checkAnimationLayout();
        }
        return isModelValid;
    }

    @Override
    public void setListener(ArEngine.ArEngineListener listener) {
        this.listener = listener;
    }

    public void fireMouthEvent(final MouthEvent event) {
        // Forwards only changes of state. Once the state is MOUTH_OPENED, no later event is stored
        // or forwarded.
        if (mouthState != event && mouthState != MouthEvent.MOUTH_OPENED) {
            mouthState = event;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onMouthEvent(event);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * 얼굴 감지 상태 업데이트 및 전달한다.
     */
    public void fireFaceDetectionState(final FaceState state) {
        // The state only moves to a later constant in FaceState's declaration order, and equal or
        // earlier states are ignored. Once the state is NO_NEED, nothing more is sent.
        if (faceState.ordinal() < state.ordinal() && faceState != FaceState.NO_NEED) {
            TrtcLog.debug("ArContentsImpl", "fireFaceDetectionState " + state);
            faceState = state;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    String getContentsId() {
        return contentsId;
    }

    public int getDuration(int subContentIndex) {
        if (getLayers().size() == 0) {
            return 0;
        } else {
            SceneParser.DecorationView decoarionView = getLayers().get(subContentIndex);
            if (decoarionView != null && decoarionView.duration > 0) {
                // Frame count per duration unit, scaled by 1000: frameCount 30 and duration 10
                // give 1000 * 3.0 = 3000. A null view or a non-positive duration gives 0.
                return (int) (1000 * ((float) decoarionView.frameCount / decoarionView.duration));
            } else {
                return 0;
            }
        }
    }

    public String getSentence(int subContentsIndex) {
        // An index past the end of sentences yields an empty string instead of an exception.
        if (sentences.size() < subContentsIndex + 1) {
            return "";
        } else {
            return sentences.get(subContentsIndex);
        }
    }

    public ArrayList<SceneParser.DecorationView> getLayers() {
        return this.contentsInfo.getDecorationViews();
    }

    public int getContentsType() {
        return contentsInfo.getMaxResolution();
    }

    String getScreenFrame() {
        return contentsInfo.getScreenFrame();
    }

    public SceneParser.RenderingOrder getRenderingOrder() {
        return contentsInfo.getRenderingOrder();
    }

    public SceneParser.Layer.Segment getItemExtra(int subContentsIndex) {
        ArrayList<SceneParser.Layer> list = getFirstList();

        if (list == null || list.size() == 0) {
            return null;
        }

        // subContentsIndex must lie within the own list; it is not range-checked here.
        SceneParser.Layer item = list.get(subContentsIndex);

        return item == null ? null : item.getSegment();
    }

    public boolean isPeer() {
        return this.isPeer;
    }

    @Override
    public String toString() {
        return "contentsId: " + contentsId + ", subContentsIndex: " + subIndex + ", isPeer: " + isPeer + ", mode: " + this.getMode();
    }
}
