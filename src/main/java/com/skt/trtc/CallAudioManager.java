/*
 * Manages call audio on Android: it switches the system audio mode, requests and abandons audio
 * focus, plays a looping ringtone or vibrates for incoming calls, and plays tones on the
 * voice-call stream. One outer object owns an AudioState that the inner RingtoneAudio and
 * VoiceCallAudio both read and write, so only one of them can be active at a time: each start
 * moves the state out of STANDBY and the matching stop moves it back. Both inner classes register
 * the same focus change listener, which forwards focus gains to FocusGainListeners kept in a
 * lock-guarded list. The start, stop and mute methods check that they run on the main thread and
 * return false when the current state does not allow the call.
 */
package com.skt.trtc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.ThreadUtils;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * 통화와 관련된 오디오 모드, 오디오 포커스, 벨소리 및 통화음 재생을 관리합니다.
 */
public class CallAudioManager {

    /**
     * Shared by RingtoneAudio and VoiceCallAudio: STANDBY is the only state from which either
     * start succeeds, and each stop only succeeds from its own state, RINGTONE or VOICE.
     */
    public enum AudioState {
        STANDBY,
        RINGTONE,
        VOICE
    }

    /**
     * Keys for the per-tone sound sources kept by VoiceCallAudio; only RINGBACK_TONE is played on
     * a loop, and NOTIFICATION is played by its own fire-and-forget path.
     */
    public enum ToneType {
        RINGBACK_TONE,
        CONNECTION_FAILURE,
        DECLINED,
        TERMINATION,
        NOTIFICATION
    }

    /**
     * Called from the focus change listener each time the system reports AUDIOFOCUS_GAIN, for
     * either the ringtone or the voice-call focus request.
     */
    public interface FocusGainListener {
        void onFocusGained();
    }

    /**
     * Receives the end of a tone started by VoiceCallAudio, whether it ends naturally, by a player
     * error, by an explicit stop, or because a newer tone replaces it.
     */
    public interface PlaybackCompletionListener {
        void onPlaybackCompleted();
    }

    private static final String TAG = "AudioManager";

    private final Context context;
    private final AudioManager audioManager;
    private final RingtoneAudio ringtone;
    private final VoiceCallAudio voiceCall;
    private AudioState state;
    /**
     * Guards the listeners list, so registration and the focus callback's iteration do not
     * interleave.
     */
    private final Object lock = new Object();
    /**
     * Holds each listener at most once; addListener skips duplicates.
     */
    private ArrayList<FocusGainListener> listeners = new ArrayList<FocusGainListener>();
    /**
     * One listener instance is used for every focus request and abandon in both inner classes, so
     * the system ties them together. Only AUDIOFOCUS_GAIN has an effect beyond logging: it
     * notifies the registered listeners while holding the lock.
     */
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            String logMessage = "AM:onAudioFocusChange() - ";

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_NONE:
                    logMessage += "AUDIOFOCUS_INVALID";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    logMessage += "AUDIOFOCUS_LOSS";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    logMessage += "AUDIOFOCUS_LOSS_TRANSIENT";
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    logMessage += "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    logMessage += "AUDIOFOCUS_GAIN";
                    synchronized (lock) {
                        if (listeners != null) {
                            for (FocusGainListener listener: listeners) {
                                listener.onFocusGained();
                            }
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    logMessage += "AUDIOFOCUS_GAIN_TRANSIENT";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    logMessage += "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE";
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    logMessage += "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
                    break;
                default:
                    logMessage += "AUDIOFOCUS_INVALID";
                    break;
            }
            TrtcLog.info(TAG, "AM:onAudioFocusChange() - " + logMessage);
        }
    };


    protected CallAudioManager(Context context) {
        // Keeps the application context rather than the caller's, so this manager outlives and
        // does not hold on to a short-lived component.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        this.ringtone = new RingtoneAudio();
        this.voiceCall = new VoiceCallAudio();
        // Starts idle, so either RingtoneAudio.start or VoiceCallAudio.start may be the first to
        // run.
        this.state = AudioState.STANDBY;
    }

    /**
     * Turns an AudioManager mode constant into a readable name for log lines; any value outside
     * the four listed modes prints as "unknown".
     */
    private String modeName(int mode) {
        switch (mode) {
            case AudioManager.MODE_NORMAL:
                return "NORMAL";
            case AudioManager.MODE_RINGTONE:
                return "RINGTONE";
            case AudioManager.MODE_IN_CALL:
                return "IN_CALL";
            case AudioManager.MODE_IN_COMMUNICATION:
                return "IN_COMMUNICATION";
            default:
                return "unknown";
        }
    }

    /**
     * Ignores a listener that is already registered, so one focus gain never calls the same
     * listener twice.
     */
    public void addListener(FocusGainListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public RingtoneAudio getRingtone() {
        return ringtone;
    }

    public AudioState getState() {
        return state;
    }

    public VoiceCallAudio getVoiceCall() {
        return voiceCall;
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    public void removeListener(FocusGainListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }


    /**
     * Plays a looping ringtone on the ring stream and/or vibrates, depending on the ringer mode,
     * while the shared state is RINGTONE.
     */
    public class RingtoneAudio {
        private AssetFileDescriptor ringtoneDescriptor = null;
        private Uri ringtoneUri = null;
        /**
         * Vibrator pattern of alternating off and on durations in milliseconds: 0 ms wait, 300 ms
         * on, 500 ms off; vibrate is called with repeat index 0, so the whole pattern loops until
         * cancelled.
         */
        private long[] vibrationPattern = {0, 300, 500};
        private MediaPlayer player = null;
        private Vibrator vibrator = null;
        /**
         * Holds the audio mode read at start so stop can restore it; start always overwrites it
         * before stop can run, because stop needs the RINGTONE state that only start sets.
         */
        private int savedMode = -2;

        private RingtoneAudio() {}

        /**
         * 재생중인 벨소리를 일시정지하거나 다시 재생한다.
         * @param value   일시정지 여부
         */
        private void setPlaybackPaused(boolean value) {
            // Resuming calls start on the existing player, so playback continues from where pause
            // left it; with no player this does nothing.
            if (player != null) {
                if (value) {
                    player.pause();
                } else {
                    player.start();
                }
            }
        }

        /**
         * 진동을 켜고 끈다.
         * @param value   진동 여부
         */
        private void setVibrationPaused(boolean value) {
            // Resuming restarts the pattern from its beginning instead of picking up mid-pattern,
            // because vibration cannot be paused and is only cancelled.
            if (vibrator != null) {
                if (value) {
                    vibrator.cancel();
                } else {
                    vibrator.vibrate(vibrationPattern, /* repeat */ 0);
                }
            }
        }

        /**
         * 벨소리를 재생한다.
         * @return 성공 여부
         */
        private boolean startPlayback(float volumeScaler) {
            // A player is created only when a sound source is set; otherwise false is returned and
            // no player exists.
            if (ringtoneDescriptor != null || ringtoneUri != null) {
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_RING);
                try {
                    if (ringtoneDescriptor != null) {
                        player.setDataSource(ringtoneDescriptor.getFileDescriptor(), ringtoneDescriptor.getStartOffset(), ringtoneDescriptor.getLength());
                    } else {
                        player.setDataSource(context, ringtoneUri);
                    }
                } catch (IOException ex) {
                    // On a data source failure the new player is released and cleared so no
                    // half-built player stays in the field.
                    ex.printStackTrace();
                    player.release();
                    player = null;
                    return false;
                }
                try {
                    player.prepare();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    player.release();
                    player = null;
                    return false;
                }
                // Looping keeps the ringtone playing until stop or mute, since no completion
                // callback is set.
                player.setLooping(true);
                // The same scale is applied to both channels; for example 0.5 plays at half the
                // stream's volume on left and right.
                player.setVolume(volumeScaler, volumeScaler);
                player.start();
                return true;
            }
            return false;
        }

        /**
         * 진동을 발생시킨다.
         */
        private void startVibration() {
            // The vibrator is kept only if the device has one; otherwise the field is set back to
            // null so stopVibration and setVibrationPaused do nothing.
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(vibrationPattern, /* repeat */ 0);
            } else {
                vibrator = null;
            }
        }

        /**
         * 재생 중인 벨소리를 정지한다.
         */
        private void stopPlayback() {
            if (player != null) {
                // Stops and releases before clearing the field, so the player's native resources
                // are freed even if start is called again right away.
                player.stop();
                player.release();
                player = null;
            }
        }

        /**
         * 발생 중인 진동을 정지한다.
         */
        private void stopVibration() {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        }

        /**
         * 재생/전송 중인 오디오를 음소거 한다.
         * @param value   음소거 여부
         * @return 성공 여부
         */
        public boolean mute(boolean value) {
            // Muting the ringtone means pausing both sound and vibration; it only works in the
            // RINGTONE state and does not touch the microphone.
            TrtcLog.info(TAG, "AM:RTC:mute()");
            ThreadUtils.checkIsOnMainThread();

            if (state == AudioState.RINGTONE) {
                setPlaybackPaused(value);
                setVibrationPaused(value);
                return true;
            }

            TrtcLog.info(TAG, "AM:RTC:mute() failure - invalid state= " + state);
            return false;
        }

        /**
         * Asks for transient focus on the ring stream; Android O and later use an
         * AudioFocusRequest with ringtone usage and delayed gain allowed, older versions use the
         * legacy stream-based call. A refused request is only logged, and ringing goes on
         * regardless.
         */
        void requestFocus() {
            int result;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_RING).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusChangeListener).build();

                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                        focusChangeListener,
                        AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                TrtcLog.info(TAG,  "Audio focus request granted for STREAM_RING streams");
            } else {
                TrtcLog.info(TAG,  "Audio focus request failed, result : " + result);
            }
        }

        /**
         * Sets the ringtone source that startPlayback reads; a null URI leaves no source, so no
         * sound will play.
         */
        public void setRingtoneUri(Uri uri) {
            ringtoneUri = uri;
        }

        /**
         * Replaces the pattern used by later vibrate calls; it takes effect the next time
         * vibration starts or resumes.
         */
        public void setVibrationPattern(long [] pattern) {
            vibrationPattern = pattern;
        }

        /**
         * 벨소리 재생/진동을 시나리오별로 구현한다.
         * @param volumeScalar   재생 볼륨 크기(0 ~ 1)
         * @return 성공 여부
         */
        public boolean start(boolean defaultFile, float volumeScalar) {
            TrtcLog.info(TAG, "AM:RTC:start() - ringtoneAfd= " + ringtoneDescriptor + " / ringtoneUri= " + ringtoneUri);
            ThreadUtils.checkIsOnMainThread();

            if (state != AudioState.STANDBY) {
                TrtcLog.info(TAG,  "AM:RTC:start() failure - invalid state= " + state);
                return false;
            }

            // Clears any leftover player or vibrator before starting, so a second ringtone does
            // not stack on the first.
            stopPlayback();
            stopVibration();
            requestFocus();

            // The mode is saved before switching to MODE_RINGTONE so stop can put back whatever
            // mode was active, such as NORMAL or IN_COMMUNICATION.
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_RINGTONE);

            int ringerMode = audioManager.getRingerMode();
            TrtcLog.info(TAG,  "AM:RTC:start()ringerMode: " + ringerMode + ", audio mode= " + modeName(savedMode) + " --> " + modeName(audioManager.getMode()));
            switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (defaultFile == false) {
                        player = null;
                        startVibration();
                    } else {
                        startPlayback(volumeScalar);
                    }
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    startPlayback(volumeScalar);
                    vibrator = null;
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                default:
                    if (defaultFile == false) {
                        player = null;
                    } else {
                        startPlayback(volumeScalar);
                    }
                    vibrator = null;
                    break;
            }

            // The state becomes RINGTONE and true is returned whatever startPlayback returned, so
            // a missing or unreadable sound still counts as a started ringtone that stop must end.
            state = AudioState.RINGTONE;

            return true;
        }

        /**
         * 벨소리 재생/진동을 중단한다.
         * @return 성공 여부
         */
        public boolean stop() {
            TrtcLog.info(TAG, "AM:RTC:stop()");
            ThreadUtils.checkIsOnMainThread();

            // Stop only acts in the RINGTONE state; it releases the player and vibrator, abandons
            // focus and restores the mode saved by start.
            if (state == AudioState.RINGTONE) {
                stopPlayback();
                stopVibration();

                audioManager.abandonAudioFocus(focusChangeListener);
                TrtcLog.info(TAG, "AM:VC:stopInternalPlayback() - Abandoned audio focus");

                int savedAudioMode = audioManager.getMode();
                audioManager.setMode(savedMode);
                TrtcLog.info(TAG, "AM:RTC:stop() - audio mode= " + modeName(savedAudioMode) + " --> " + modeName(audioManager.getMode()));

                state = AudioState.STANDBY;

                return true;
            }

            TrtcLog.info(TAG,  "AM:RTC:stop() failure - invalid state= " + state);
            return false;
        }
    }


    /**
     * Drives the audio of an active call: it sets the communication audio mode chosen by WebRTC,
     * mutes the microphone, and plays tones such as ringback on the voice-call stream with
     * completion callbacks.
     */
    public class VoiceCallAudio {
        /**
         * The mode found before start; stop restores it, except that IN_CALL or RINGTONE are
         * replaced by NORMAL.
         */
        private int savedMode = -2;
        /**
         * The mode this class last managed to set; stop compares the current system mode with it
         * to tell whether another party has since changed the mode.
         */
        private int appliedMode = AudioManager.MODE_NORMAL;
        private HashMap<ToneType, AssetFileDescriptor> descriptors = new HashMap<ToneType, AssetFileDescriptor>();
        private HashMap<ToneType, Uri> uris = new HashMap<ToneType, Uri>();
        private MediaPlayer player = null;
        /**
         * Listener of the tone that was last started; it is set to null before each call so every
         * playback reports completion at most once.
         */
        private PlaybackCompletionListener completionListener = null;

        private VoiceCallAudio() {}

        /**
         * 마이크를 음소거 한다.
         * @param value   음소거 여부
         */
        private void setMicMuted(boolean value) {
            // Skips the system call when the microphone is already in the wanted state.
            if (audioManager.isMicrophoneMute() == value) {
                return;
            }
            audioManager.setMicrophoneMute(value);
        }

        /**
         * Plays one tone at the given volume; returns false when a player is still held, so a tone
         * that ended naturally blocks the next one until stopPlaybackInternal clears the player.
         * Any pending listener from an earlier tone is told it completed before the new one takes
         * its place.
         */
        private boolean startPlayback(ToneType type, float volume, final PlaybackCompletionListener listener) {
            TrtcLog.info(TAG, "AM:VC:startInternalPlayback()");
            ThreadUtils.checkIsOnMainThread();

            if (player != null) {
                TrtcLog.debug(TAG,  "AM:VC:startInternalPlayback() Invalid State");
                return false;
            }
            player = null;
            requestFocus();
            if (completionListener != null) {
                completionListener.onPlaybackCompleted();
                // Passing the same listener that is still pending is reported: debug builds throw,
                // others only log.
                if ((listener != null) && listener.equals(completionListener)) {
                    if (EngineFactory.debugMode) {
                        throw new AssertionError("Invalid onInternalPlaybackCompletionListener.");
                    }
                    TrtcLog.getInstance().log(TAG, "Invalid onInternalPlaybackCompletionListener.");
                }
            }
            completionListener = null;
            AssetFileDescriptor afd = descriptors.get(type);
            Uri uri = uris.get(type);
            // No source for this tone type means nothing plays and false is returned, with
            // completionListener already cleared.
            if ((afd != null) || (uri != null)) {
                player = new MediaPlayer();
                // The listener is stored before the data source is set, so if preparing fails it
                // is still pending and the next startPlayback will complete it.
                completionListener = listener;
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                try {
                    if (afd != null) {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } else {
                        player.setDataSource(context, uri);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    player.release();
                    player = null;
                    return false;
                }
                try {
                    player.prepare();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    player.release();
                    player = null;
                    return false;
                }
                if (type == ToneType.RINGBACK_TONE) {   // 착신 전까지 반복 재생된다.
                    player.setLooping(true);
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {     // for looping, onComplete is not called.
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The equals check makes sure a callback from an older player cannot
                        // complete the listener of a newer tone; the field is cleared first so the
                        // listener fires once.
                        if (completionListener != null && completionListener.equals(listener)) {
                            completionListener = null;
                            listener.onPlaybackCompleted();
                        }
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (completionListener != null && completionListener.equals(listener)) {
                            completionListener = null;
                            listener.onPlaybackCompleted();
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });

                TrtcLog.info(TAG, "AM:VC:startInternalPlayback() - " + String.format("%s:%s", "androidAudioManager.getMode()", audioManager.getMode()));
                // The delay is read from the media config and applied to every tone type before
                // start; it blocks the calling main thread, so a value of 300 holds it for 300 ms.
                int delayMs = EngineFactory.getInstance().getMediaConfig().getStaticVariables().getRingbackToneDelayMs();
                TrtcLog.info(TAG, "AM:VC:startInternalPlayback() - " + String.format("%s:%s", "delayMs", delayMs));
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    player.setVolume(volume, volume);
                    player.start();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    player.release();
                    player = null;
                    return false;
                }
                return true;
            }
            TrtcLog.info(TAG, "AM:VC:startInternalPlayback() failure - No sound resources.");
            return false;
        }

        /**
         * 알림음을 재생한다.
         */
        public void playNotification() {
            // Plays the NOTIFICATION tone on the voice-call stream with its own local player, not
            // the player field, so it neither blocks nor is stopped by startPlayback or
            // stopPlaybackInternal, and it does not check the shared state.
            MediaPlayer player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            Uri uri = uris.get(ToneType.NOTIFICATION);
            // Only a URI source is used for the notification; without one the fresh player is
            // released and nothing plays.
            if (uri == null) {
                player.release();
                return;
            }
            try {
                player.setDataSource(context, uri);
                player.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();
                player.release();
                return;
            }
            // With no field holding the player, completion and error callbacks are the only places
            // that release it once playback ends.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    return true;
                }
            });
            try {
                player.start();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                player.release();
            }
        }

        /**
         * Asks for transient focus for voice communication on Android O and later, or for the
         * voice-call stream on older versions; a refusal is only logged, and callers carry on.
         */
        void requestFocus() {
            int result;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
                AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusChangeListener)
                        .build();

                result = audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                result = audioManager.requestAudioFocus(
                        focusChangeListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                TrtcLog.info(TAG,  "Audio focus request granted for VOICE_CALL streams");
            } else {
                TrtcLog.info(TAG,  "Audio focus request failed, result : " + result);
            }
        }

        /**
         * Sets the source for one tone type; a later call for the same type replaces the earlier
         * URI.
         */
        public void setToneUri(ToneType type, Uri uri) {
            uris.put(type, uri);
        }

        /**
         * 기본 자원을 사용하여 통화를 시작한다.
         * @param micMuted 마이크 음소거 여부
         * @return 성공 여부
         */
        public boolean start(boolean micMuted) {
            TrtcLog.info(TAG, "AM:VC:start()");
            ThreadUtils.checkIsOnMainThread();

            if (state != AudioState.STANDBY) {
                TrtcLog.info(TAG,  "AM:VC:start() failure - invalid state= " + state);
                return false;
            }

            savedMode = audioManager.getMode();
            TrtcLog.info(TAG, "AM:VC:start() - savedAudioMode = " + modeName(savedMode));

            state = AudioState.VOICE;
            requestFocus();
            updateAudioMode();
            setMicMuted(micMuted);

            TrtcLog.info(TAG, "AM:VC:start() - Done");
            return true;
        }

        /**
         * Plays a tone at full volume with a completion listener; it fails like startPlayback when
         * a player is still held.
         */
        boolean playTone(ToneType type, final PlaybackCompletionListener completionListener) {
            return startPlayback(type, 1.0f, completionListener);
        }

        /**
         * Ringback at full volume, with no completion listener.
         */
        public boolean playRingback() {
            return playRingbackAtVolume(1.0f);
        }

        /**
         * 착신 전 대기 중 소리를 재생한다.
         * @param volumeScaler   재생 볼륨 크기(0 ~ 1)
         * @return 성공 여부
         */
        public boolean playRingbackAtVolume(float volumeScaler) {
            return startPlayback(ToneType.RINGBACK_TONE, volumeScaler, null);
        }

        /**
         * 기본 자원을 사용하는 통화를 종료한다.
         * @return 성공 여부
         */
        public boolean stop() {
            TrtcLog.info(TAG, "AM:VC:stop()");
            ThreadUtils.checkIsOnMainThread();

            // Three outcomes: if the system mode still equals appliedMode, the saved mode is
            // restored (IN_CALL or RINGTONE become NORMAL); if the system ignores that, NORMAL is
            // forced; if another party changed the mode since start, NORMAL is set directly.
            if (state == AudioState.VOICE) {
                int curuntAudioMode = audioManager.getMode();

                if (curuntAudioMode == appliedMode) {   // set mode
                    TrtcLog.info(TAG, "AM:VC:stop() - savedAudioMode = " + modeName(savedMode));
                    if (savedMode == AudioManager.MODE_IN_CALL || savedMode == AudioManager.MODE_RINGTONE) {
                        TrtcLog.info(TAG, "AM:VC:stop() - The saved audio mode is " + modeName(savedMode) + ". It should be ignored and the audio mode will be restored to " + modeName(AudioManager.MODE_NORMAL) + ".");
                        savedMode = AudioManager.MODE_NORMAL;
                    }
                    audioManager.setMode(savedMode);
                    int afterAudioMode = audioManager.getMode();
                    TrtcLog.info(TAG, "AM:VC:stop() - audio mode(case1) = " + modeName(curuntAudioMode) + " --> me:" + modeName(savedMode) + "/system:" + modeName(afterAudioMode));
                    // The mode is read back because setMode may not take effect; for example a
                    // saved IN_COMMUNICATION that stays unchanged falls back to NORMAL.
                    if (afterAudioMode != savedMode) {
                        TrtcLog.info(TAG, "AM:VC:stop() - audio mode is not chaged!");
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        TrtcLog.info(TAG, "AM:VC:stop() - audio mode(case2) = " + modeName(curuntAudioMode) + " --> me:" + modeName(AudioManager.MODE_NORMAL) + "/system:" + modeName(audioManager.getMode()));
                    }
                } else {    // set normal
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    TrtcLog.info(TAG, "AM:VC:stop() - audio mode(case3) = " + modeName(curuntAudioMode) + " --> me:" + modeName(AudioManager.MODE_NORMAL) + "/system:" + modeName(audioManager.getMode()));
                }
                audioManager.abandonAudioFocus(focusChangeListener);
                TrtcLog.info(TAG, "AM:VC:stop() - Abandoned audio focus for VOICE_CALL streams");
                // The microphone is always unmuted on stop so the next call or app does not start
                // muted.
                setMicMuted(false);

                state = AudioState.STANDBY;

                TrtcLog.info(TAG, "AM:VC:stop() - Done");

                return true;
            }

            TrtcLog.info(TAG,  "AM:VC:stop() failure - invalid state= " + state);
            return false;
        }

        /**
         * Releases any tone player, abandons focus and completes the pending listener; it runs in
         * any state, so it can stop ringback before or after the call has started.
         */
        void stopPlaybackInternal() {
            TrtcLog.info(TAG, "AM:VC:stopInternalPlayback()");
            ThreadUtils.checkIsOnMainThread();
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            audioManager.abandonAudioFocus(focusChangeListener);
            TrtcLog.info(TAG, "AM:VC:stopInternalPlayback() - Abandoned audio focus");

            if (completionListener != null) {
                // The field is cleared before the callback runs, so a listener that starts a new
                // tone from inside the callback is not completed a second time.
                PlaybackCompletionListener listener = completionListener;
                completionListener = null;
                listener.onPlaybackCompleted();
            }
        }

        /**
         * 착신 전 대기 중 소리를 중단한다.
         */
        public void stopPlayback() {
            stopPlaybackInternal();
        }

        /**
         * Sets the mode WebRTC reports and reads it back to check it took effect; appliedMode
         * changes only on a confirmed change, so when the mode already matches it keeps its
         * earlier value. Returns false only when the system refused the change.
         */
        boolean updateAudioMode() {
            int mode = WebRtcAudioManager.getAudioMode();
            int currentMode = audioManager.getMode();
            TrtcLog.info(TAG, "AM:VC:updateAudioModeIfNeeded() - currentAudioMode= " + modeName(currentMode) + " / targetAudioMode= " + modeName(mode));
            if (currentMode != mode) {
                TrtcLog.info(TAG, "AM:VC:updateAudioModeIfNeeded() - previous audio mode = " + modeName(currentMode));
                audioManager.setMode(mode);
                boolean result = audioManager.getMode() == mode;
                if (result == false) {   // failed
                    TrtcLog.info(TAG, "AM:VC:updateAudioModeIfNeeded() --> failed to set audio mode = current(" + modeName(audioManager.getMode()) + ") / target(" + modeName(mode) + ")" );
                    return false;
                } else {
                    appliedMode = mode;
                    TrtcLog.info(TAG, "AM:VC:updateAudioModeIfNeeded() --> changed audio mode = " + modeName(audioManager.getMode()));
                }
            } else {
                TrtcLog.info(TAG, "AM:VC:updateAudioModeIfNeeded() already set audio mode--> " + modeName(mode));
            }
            return true;
        }
    }
}
