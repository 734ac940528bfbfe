/*
 * Owns one sound player per file path and runs every player operation on a single dedicated looper
 * thread. Each public method calls its handler method directly when already on that thread;
 * otherwise it posts a message that PlayerHandler dispatches to the same handler method, so calls
 * from other threads run in posting order. The player map is guarded by lock, while muted and
 * audioFrameListener are touched only by handler methods and are applied to players created later.
 * releaseAll is the exception: called off the player thread, it runs at the front of the queue and
 * blocks the caller until it finishes.
 */
package com.skt.trtc.ar;

import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.webrtc.ThreadUtils;

public class SoundPlayerManager {

    private final PlayerHandler handler;

    private static String TAG = "ar.SoundPlayerManager";
    private HashMap<String, SoundPlayer> players = new HashMap<>();
    private int requestCounter = 0;

    /**
     * Volatile because play and setEnabled read and write it on caller threads, not only on the
     * player thread.
     */
    private volatile boolean enabled = true;
    /**
     * Last mute state, applied to each player just before it plays.
     */
    private boolean muted = false;

    /**
     * Negation of the media config's 64-bit flag, passed to every new SoundPlayer.
     */
    private final boolean use32Bit;

    private SoundPlayer.AudioFrameListener audioFrameListener;

    private SoundPlayerManager() {
        this.use32Bit = !EngineFactory.getInstance().getMediaConfig().is64Bits();

        // The looper comes from ThreadUtils2 under a fixed thread name, and every handler method
        // runs on it.
        this.handler = new PlayerHandler(ThreadUtils2.getOrCreateLooper("trtc.SoundPlayerThread"));
    }

    /**
     * Holder idiom: the instance, and with it the player thread, is created on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        static final SoundPlayerManager INSTANCE = new SoundPlayerManager();
    }

    public static SoundPlayerManager getInstance() {
        return SoundPlayerManager.SingletonHolder.INSTANCE;
    }

    private class PlayerHandler extends Handler {

        private PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (null == msg) {
                return;
            }

            int what = msg.what;
            TrtcLog.debug(TAG, "[handleMessage] what= " + what);
            switch (what) {

                case MSG_PREPARE: {
                    String filePath = (String) msg.obj;
                    handlePrepare(filePath);
                    break;
                }

                case MSG_PLAY: {
                    SoundPlayer.PlayParams playingInfo = (SoundPlayer.PlayParams) msg.obj;
                    handlePlay(playingInfo);
                    break;
                }

                case MSG_STOP: {
                    String filePath = (String) msg.obj;
                    handleStop(filePath);
                    break;
                }

                case MSG_STOP_ALL: {
                    handleStopAll();
                    break;
                }

                case MSG_MUTE_ALL: {
                    // The mute flag arrives boxed as a Boolean in msg.obj and is unboxed here.
                    boolean mute = (boolean) msg.obj;
                    handleMuteAll(mute);
                    break;
                }

                case MSG_RELEASE: {
                    String filePath = (String) msg.obj;
                    handleRelease(filePath);
                    break;
                }

                case MSG_SET_AUDIOFRAME_LISTENER: {
                    SoundPlayer.AudioFrameListener listener = (SoundPlayer.AudioFrameListener) msg.obj;
                    handleSetAudioFrameListener(listener);
                    break;
                }
            }
        }
    }

    private static final int MSG_PREPARE = 1;
    private static final int MSG_PLAY = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_STOP_ALL = 4;
    private static final int MSG_MUTE_ALL = 5;
    private static final int MSG_RELEASE = 6;
    private static final int MSG_SET_AUDIOFRAME_LISTENER = 7;

    private final Object lock = new Object();

    /**
     * The post-increment compares the old value. Ids start at 1 and reach 10000 when the counter
     * was 9999; the next call then sets the counter back to 0 and returns 0, and counting goes on
     * from there.
     */
    private int nextRequestId() {
        if (requestCounter++ > 9999) {
            requestCounter = 0;
        }
        return requestCounter;
    }

    private void handleReleaseAll() {
        TrtcLog.info(TAG, "handleReleaseAll()");

        synchronized (lock) {

            // Iterator removal keeps the map consistent while looping. An entry is removed only
            // after its release succeeds, so a player whose release throws stays in the map.
            Iterator<Map.Entry<String, SoundPlayer>> iter = players.entrySet().iterator();

            while (iter.hasNext()) {

                Map.Entry<String, SoundPlayer> entry = iter.next();
                SoundPlayer player = entry.getValue();

                try {

                    player.release();
                    iter.remove();

                } catch (Exception e) {

                    TrtcLog.error(TAG, "handleReleaseAll() - Exception= " + e.getMessage());
                }
            }
        }
    }

    private void handleRelease(String filePath) {
        TrtcLog.info(TAG, "handleRelease() - filePath= " + filePath);

        SoundPlayer player;

        synchronized (lock) {
            // The player is removed under the lock but released outside it, so release does not
            // hold up other map access.
            player = players.remove(filePath);
        }

        if (null == player) {
            return;
        }

        try {

            player.release();

        } catch (Exception e) {

            TrtcLog.error(TAG, "handleRelease() - Exception= " + e.getMessage());
        }
    }

    /**
     * Stored so that players created later in handlePlay start with the same mute state.
     */
    private void handleMuteAll(boolean mute) {
        TrtcLog.info(TAG, "handleMuteAll() - mute= " + mute);

        this.muted = mute;

        synchronized (lock) {
            for (String key : players.keySet()) {

                SoundPlayer player = players.get(key);
                if (null != player) {
                    player.setMuted(mute);
                }
            }
        }
    }

    private void handleStopAll() {
        TrtcLog.info(TAG, "handleStopAll()");

        // handleStop takes lock again, which is allowed because Java monitors are reentrant. It
        // only reads the map, so iterating keySet here is allowed.
        synchronized (lock) {
            for (String key : players.keySet()) {
                handleStop(key);
            }
        }
    }

    /**
     * Only a player in the PLAY state is stopped; a missing path or any other state is a no-op.
     */
    private void handleStop(String filePath) {

        SoundPlayer player;

        synchronized (lock) {
            player = players.get(filePath);
        }

        if (player == null) {
            return;
        }

        if (player.getState() == SoundPlayer.PlayerState.PLAY) {
            TrtcLog.info(TAG, "handleStop() - filePath= " + filePath);
            player.stop();
        }
    }

    private void handlePrepare(String filePath) {
        TrtcLog.info(TAG, "handlePrepare() - filePath= " + filePath);

        SoundPlayer player;

        synchronized (lock) {
            player = players.get(filePath);
        }

        // Preparing a path that already has a player releases that player and replaces it with a
        // new one.
        if (player != null) {
            handleRelease(filePath);
        }

        synchronized (lock) {
            // first stays true only if no existing player reports a dummy player; an empty map,
            // for example, gives true.
            boolean first = true;
            for (String key : players.keySet()) {
                player = players.get(key);
                if (null != player && player.hasDummyPlayer()) {
                    first = false;
                    break;
                }
            }

            // Each new player gets the next request id, the 32-bit flag and the stored
            // audioFrameListener.
            player = new SoundPlayer(nextRequestId(), use32Bit);
            player.prepare(filePath, first, audioFrameListener);

            players.put(filePath, player);
        }
    }

    private void handleSetAudioFrameListener(SoundPlayer.AudioFrameListener listener) {
        // Stored so that players prepared later get this listener; an exception from one player
        // does not stop the others from being updated.
        audioFrameListener = listener;

        synchronized (lock) {
            for (String key : players.keySet()) {

                SoundPlayer player = players.get(key);
                if (null != player) {
                    try {
                        player.setAudioFrameListener(listener);
                    } catch (Exception e) {
                        TrtcLog.error(TAG, "handleSetAudioFrameListener() - Exception= " + e.getMessage());
                    }
                }
            }
        }
    }

    private void handlePlay(SoundPlayer.PlayParams params) {
        // Measures thread CPU time, not wall time, and reports it in whole milliseconds.
        long startTime = Debug.threadCpuTimeNanos();

        // An invalid path is only logged; the call goes on, and the player is still asked to
        // prepare and play that path.
        if (!isFilePathValid(params.getFilePath())) {
            TrtcLog.error(TAG, "handlePlay(), filePath is invalid.");
        }

        // Stops a player that is already playing this path, so the play below starts it again.
        handleStop(params.getFilePath());

        SoundPlayer player;

        synchronized (lock) {

            player = players.get(params.getFilePath());
            // Playing an unprepared path creates and prepares a player on demand, using the same
            // dummy-player rule as handlePrepare.
            if (null == player) {

                boolean silent = true;

                for (String key : players.keySet()) {

                    SoundPlayer sp = players.get(key);
                    if (null != sp && sp.hasDummyPlayer()) {

                        silent = false;
                        break;
                    }
                }

                player = new SoundPlayer(nextRequestId(), use32Bit);

                player.prepare(params.getFilePath(), silent, audioFrameListener);

                players.put(params.getFilePath(), player);
            }
        }

        try {

            // The stored mute state is applied before each play, which covers players created
            // after the last muteAll.
            player.setMuted(muted);
            player.play(params);

        } catch (Exception e) {
            TrtcLog.error(TAG, "handlePlay() - Exception= " + e.getMessage());
        }

        TrtcLog.info(TAG, "handlePlay() - info= " + params + ", spent time= "
                + String.format(Locale.getDefault(),
                "%dms", (Debug.threadCpuTimeNanos() - startTime) / 1000000));
    }

    /**
     * A path counts as valid when it is non-null and the file exists on disk.
     */
    private boolean isFilePathValid(String filePath) {
        if (filePath == null) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists() == false) {
            return false;
        }

        return true;
    }

    public void setEnabled(boolean isEnabled) {
        TrtcLog.info(TAG, "setEnabled() isEnabled : " + isEnabled);

        this.enabled = isEnabled;

        // Disabling stops current sounds and makes later play calls return at once; enabling again
        // restarts nothing, and prepare is not affected by this flag.
        if (!isEnabled) {
            this.stopAll();
        }
    }

    public void stopAll() {
        if (Looper.myLooper() == handler.getLooper()) {
            handleStopAll();

        } else {
            handler.sendEmptyMessage(MSG_STOP_ALL);
        }
    }

    public void muteAll(boolean mute) {
        if (Looper.myLooper() == handler.getLooper()) {
            handleMuteAll(mute);

        } else {
            handler.sendMessage(handler.obtainMessage(MSG_MUTE_ALL, mute));
        }
    }

    public void play(String filePath, boolean repeat, float volume) {
        // The flag is checked on the caller's thread before anything is queued.
        if (!enabled) {
            return;
        }

        SoundPlayer.PlayParams params = new SoundPlayer.PlayParams(filePath, repeat, volume);

        if (Looper.myLooper() == handler.getLooper()) {
            handlePlay(params);

        } else {
            handler.sendMessage(handler.obtainMessage(MSG_PLAY, params));
        }
    }

    public void prepare(String filePath) {
        if (Looper.myLooper() == handler.getLooper()) {
            handlePrepare(filePath);

        } else {
            handler.sendMessage(handler.obtainMessage(MSG_PREPARE, filePath));
        }
    }

    public void release(String filePath) {
        if (Looper.myLooper() == handler.getLooper()) {
            handleRelease(filePath);

        } else {
            handler.sendMessage(handler.obtainMessage(MSG_RELEASE, filePath));
        }
    }

    public void releaseAll() {
        if (Looper.myLooper() == handler.getLooper()) {
            handleReleaseAll();

        } else {

            // Runs at the front of the handler's queue while the caller waits, so messages already
            // queued run after the release.
            ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
                @Override
                public void run() {
                    handleReleaseAll();
                }
            });
        }
    }

    public void setAudioFrameListener(SoundPlayer.AudioFrameListener listener) {
        if (Looper.myLooper() == handler.getLooper()) {
            handleSetAudioFrameListener(listener);

        } else {
            handler.sendMessage(handler.obtainMessage(MSG_SET_AUDIOFRAME_LISTENER, listener));
        }
    }
}
