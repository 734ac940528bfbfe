/*
 * Plays one sound file for one track, in one of two modes. When no frame listener is set or
 * decoding is disabled, a MediaPlayer plays the file directly. Otherwise a dedicated HandlerThread
 * uses MediaExtractor and MediaCodec to decode the file into 16-bit PCM and hands it out in 10 ms
 * frames through an AudioFrameListener. Callers drive a small state machine: prepare moves IDLE to
 * PREPARE, play moves PREPARE or STOP to PLAY, stop moves PLAY to STOP, and release returns any
 * other state to IDLE; calls made in the wrong state are logged and ignored.
 */
package com.skt.trtc.ar;

import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.R;
import com.skt.trtc.TrtcLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.webrtc.ThreadUtils;

/**
 * Plays a sound file either through MediaPlayer or by decoding it into 10 ms frames
 * that are handed to an AudioFrameListener.
 */
public class SoundPlayer {
    private static String TAG = "ar.SoundPlayer";

    /**
     * Passed unchanged to every onAudioFrame call so the listener can tell tracks apart.
     */
    private final int trackId;
    /**
     * When true, the MediaPlayer path is used even if a frame listener is set; every method
     * branches on this together with audioFrameListener being null.
     */
    private final boolean decodingDisabled;

    private final PlayParams playParams = new PlayParams();
    private MediaPlayer mediaPlayer;
    private MediaPlayer dummyPlayer;
    private boolean muted = false;

    public interface AudioFrameListener {
        int onAudioFrame(int trackId, byte[] buffer, int sampleRate, int numChannels, float volume);

        int onRelease(int trackId);
    }

    /**
     * The listener chosen at prepare time, read on the caller's thread to pick the playback mode.
     */
    private AudioFrameListener audioFrameListener;
    /**
     * The listener the decoding thread actually calls; it is copied from audioFrameListener inside
     * the runnable that play posts, so it only changes on the handler thread.
     */
    private AudioFrameListener activeFrameListener;

    private Handler handler;
    private int channelCount;
    private int sampleRate;
    private int copyBufferSize;
    /**
     * Total PCM bytes taken from the codec since the last reset, compared against expectedSamples
     * to detect the end of the stream.
     */
    private int decodedBytes;
    /**
     * Per-channel sample count derived from the track duration, used as a second end-of-stream
     * test besides the codec's EOS flag.
     */
    private int expectedSamples;
    /**
     * Delay in ms before the next decode pass once warm-up is over: 0 while still filling the
     * buffer and 5 after frames have been delivered.
     */
    private int retryDelay;
    /**
     * While positive, decode passes are reposted with no delay; each frame the listener accepts
     * lowers it by one, so the first four frames go out as fast as possible.
     */
    private int delayFrames;
    private byte[] copyBuffer;
    private byte[] frameBuffer;
    private byte[] tempBuffer;
    /**
     * Accumulates decoded PCM until whole 10 ms frames can be sent; its position marks the end of
     * valid data and it grows when a codec output does not fit.
     */
    private ByteBuffer interimBuffer;
    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Set by resetDecoder so that only the first input sample read after a reset can be dropped by
     * the AAC check in decodeRunnable.
     */
    private boolean skipNextSample;
    private boolean endOfStream;

    enum PlayerState {
        IDLE,
        PREPARE,
        PLAY,
        STOP
    }

    private PlayerState state = PlayerState.IDLE;

    SoundPlayer(int trackId, boolean decodingDisabled) {
        this.trackId = trackId;
        this.decodingDisabled = decodingDisabled;
    }

    static class PlayParams {
        private String filePath;
        private boolean repeat = false;
        private float volume = 1.0f;

        private PlayParams() {
        }

        PlayParams(String filePath, boolean repeat, float volume) {
            this.filePath = filePath;
            this.repeat = repeat;
            this.volume = volume;
        }

        String getFilePath() {
            return filePath;
        }

        @Override
        public String toString() {
            return "filePath : " + filePath + " / isRepeat : " + repeat + " / volume : " + volume;
        }
    }

    /**
     * Muting sends 0 to MediaPlayer; otherwise the volume goes through a log curve, e.g. volume
     * 0.5 gives 50, 1 - log(51)/log(101) is about 0.15, while 1.0 gives 1 - log(1)/log(101) = 1
     * and 0 gives 0.
     */
    private void playMediaPlayer() {
        float dotVolume;
        int seekBarVolume;
        if (muted) {
            dotVolume = 0.0f;
        } else {
            seekBarVolume = (int) (playParams.volume * 100);
            // Map the linear volume onto a logarithmic scale.
            dotVolume = 1 - (float) (Math.log(101 - seekBarVolume) / Math.log(101));
        }
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] playMediaPlayer volume= " + playParams.volume + " ==> " + dotVolume);
        mediaPlayer.setVolume(dotVolume, dotVolume);
        mediaPlayer.setLooping(playParams.repeat);
        // Playback always restarts from the beginning, including after stop, because stop only
        // pauses the player.
        mediaPlayer.seekTo(0);
        mediaPlayer.start();
    }

    /**
     * Puts the decoding counters back to the start of a pass. It is called after a fresh codec is
     * started in play and just before the codec is rebuilt on repeat. interimBuffer must already
     * exist, which the callers ensure by checking it for null first.
     */
    private void resetDecoder() {
        copyBuffer = null;
        copyBufferSize = 0;
        decodedBytes = 0;
        interimBuffer.clear();
        delayFrames = 4;
        retryDelay = 0;
        skipNextSample = true;
        endOfStream = false;
    }

    private void pauseMediaPlayer() {
        mediaPlayer.pause();
    }

    PlayerState getState() {
        return state;
    }

    boolean hasDummyPlayer() {
        return dummyPlayer != null;
    }

    /**
     * On the decoding path nothing happens here; decodeRunnable reads muted for each batch and
     * sends volume 0 instead. On the MediaPlayer path a mute pauses playback, and an unmute
     * replays from the start only if the state is still PLAY.
     */
    void setMuted(boolean mute) {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] mute= " + mute);
        muted = mute;
        if (audioFrameListener == null || decodingDisabled) {
            if (mediaPlayer != null) {
                if (mute) {
                    if (mediaPlayer.isPlaying()) {
                        pauseMediaPlayer();
                    }
                } else {
                    if (state == PlayerState.PLAY) {
                        playMediaPlayer();
                    }
                }
            }
        }
    }

    /**
     * The new repeat and volume values are copied into the shared playParams before the mode
     * check, so the decoding thread sees them on its next pass. On the MediaPlayer path, a muted
     * player stays silent until setMuted(false) starts it.
     */
    void play(PlayParams params) {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] play: isRepeat= " + params.repeat + ", volume= " + params.volume
                + ", isMuted= " + muted + ", audioFrameListener= " + audioFrameListener);

        if (state != PlayerState.PREPARE && state != PlayerState.STOP) {
            TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] play failure - invalid state");
            return;
        } else {
            state = PlayerState.PLAY;
        }
        playParams.repeat = params.repeat;
        playParams.volume = params.volume;

        if (audioFrameListener == null || decodingDisabled) {
            if (muted) {
                return;
            }
            if (mediaPlayer != null) {
                playMediaPlayer();
            }
            return;
        }

        // handler is only set on the decoding path; if prepare did not run that path there is
        // nothing to start.
        if (handler != null) {
            handler.removeCallbacks(decodeRunnable);
            final AudioFrameListener listener = audioFrameListener;
            // Codec setup runs on the decoding thread so that it never overlaps a running
            // decodeRunnable; any previous codec is discarded and the extractor rewinds, so every
            // play starts from the beginning of the file.
            handler.post(new Runnable() {
                public void run() {
                    // Both are null when prepare found no audio track or threw, in which case play
                    // leaves the state at PLAY but produces no frames.
                    if (extractor == null || interimBuffer == null) {
                        return;
                    }

                    handler.removeCallbacks(decodeRunnable);
                    if (codec != null) {
                        codec.stop();
                        codec.release();
                    }
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    activeFrameListener = listener;
                    try {
                        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    } catch (Exception e) {
                        TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] play: Exception= " + e.getMessage());
                        codec = null;
                        return;
                    }
                    codec.configure(format, null, null, 0 /* Decoder */);
                    codec.start();
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    bufferInfo = new MediaCodec.BufferInfo();

                    resetDecoder();
                    // Starts the self-rescheduling decode loop at once instead of waiting for a
                    // post.
                    decodeRunnable.run();
                }
            });
        }
    }

    /**
     * On the MediaPlayer path the file is opened and prepared synchronously; failures are logged,
     * the players are released and state stays PREPARE. On the decoding path a new HandlerThread
     * is started and extraction setup is posted to it, so prepare returns before the format is
     * known.
     */
    void prepare(String filePath, boolean useDummyPlayer, AudioFrameListener listener) {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare: filePath= " + filePath + ", useDummyPlayer= " + useDummyPlayer
                + ", audioFrameListener= " + listener);
        if (state != PlayerState.IDLE) {
            TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare failure - invalid state");
            return;
        } else {
            state = PlayerState.PREPARE;
        }
        playParams.filePath = filePath;
        audioFrameListener = listener;

        if (audioFrameListener == null || decodingDisabled) {
            try {
                mediaPlayer = new MediaPlayer();
                // A listener with decoding disabled plays on the voice-call stream; with no
                // listener the music stream is used.
                int streamType = (audioFrameListener == null) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
                mediaPlayer.setAudioStreamType(streamType);
                TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] playMediaPlayer streamType= " + streamType);
                mediaPlayer.setDataSource(playParams.filePath);
                mediaPlayer.prepare();

                // The silent dummy player is only created when no listener was given, and it loops
                // on the music stream until release.
                if (listener == null && useDummyPlayer) {
                    dummyPlayer = MediaPlayer.create(EngineFactory.getInstance().getContext(), R.raw.silent);
                    dummyPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    dummyPlayer.setLooping(true);
                    dummyPlayer.start();
                } else {
                    dummyPlayer = null;
                }
            } catch (Exception e) {
                TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare: Exception= " + e.getMessage());
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = null;
                if (dummyPlayer != null) {
                    dummyPlayer.release();
                }
                dummyPlayer = null;
            }
        } else {
            HandlerThread thread = new HandlerThread("SoundPlayer.DecodingHandlerThread");
            thread.start();
            handler = new Handler(thread.getLooper());

            handler.post(new Runnable() {
                public void run() {
                    try {
                        File file = new File(filePath);

                        extractor = new MediaExtractor();
                        extractor.setDataSource(file.getPath());
                        int tracks = extractor.getTrackCount();
                        format = null;
                        // The first track whose MIME type starts with "audio/" is selected; format
                        // is reset to null after each non-audio track, so it stays null when none
                        // match.
                        for (int i = 0; i < tracks; ++i) {
                            format = extractor.getTrackFormat(i);
                            String fmt = format.getString(MediaFormat.KEY_MIME);
                            if (fmt.startsWith("audio/")) {
                                extractor.selectTrack(i);
                                break;
                            }
                            format = null;
                        }
                        if (format == null) {
                            TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare failed. No audio track.");
                            extractor.release();
                            extractor = null;
                            codec = null;
                            interimBuffer = null;
                            return;
                        }
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        // For example, a 2.5 s track at 44100 Hz gives 2.5 * 44100 + 0.5 =
                        // 110250.5, truncated to 110250 samples per channel.
                        expectedSamples = (int) ((float) format.getLong(MediaFormat.KEY_DURATION) / 1000000
                                * sampleRate + 0.5f);
                        // Sizes assume 16-bit samples: at 48000 Hz stereo the interim buffer holds
                        // 1 s (192000 bytes), a frame is 10 ms (1920 bytes) and tempBuffer starts
                        // at 100 ms (19200 bytes).
                        interimBuffer = ByteBuffer.allocate(sampleRate * channelCount * 2);
                        frameBuffer = new byte[sampleRate * channelCount * 2 / 100];
                        tempBuffer = new byte[sampleRate * channelCount * 2 / 10];

                        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare done: numTracks= " + tracks + ", mime= "
                                + format.getString(MediaFormat.KEY_MIME) + ", channels= " + channelCount
                                + ", sampleRate= " + sampleRate + ", expectedNumSamples= " + expectedSamples);
                    } catch (Exception e) {
                        TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] prepare: Exception= " + e.getMessage());
                        extractor = null;
                        codec = null;
                        interimBuffer = null;
                    }
                }
            });
        }
    }

    /**
     * Any state other than IDLE can be released, and afterwards prepare is accepted again.
     */
    void release() {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] release: audioFrameListener= " + audioFrameListener);
        if (state == PlayerState.IDLE) {
            TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] release failure - invalid state");
            return;
        } else {
            state = PlayerState.IDLE;
        }

        if (audioFrameListener == null || decodingDisabled) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (dummyPlayer != null) {
                if (dummyPlayer.isPlaying()) {
                    dummyPlayer.stop();
                }
                dummyPlayer.release();
                dummyPlayer = null;
            }
        } else {
            if (handler != null) {
                handler.removeCallbacks(decodeRunnable);
                // invokeAtFrontUninterruptibly runs the teardown on the decoding thread ahead of
                // queued work and blocks the caller until it finishes. This way the codec and
                // extractor are never released while decodeRunnable is using them, and the looper
                // quits only after onRelease(-1) has been delivered.
                ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(decodeRunnable);
                        if (activeFrameListener != null) {
                            activeFrameListener.onRelease(-1);
                            activeFrameListener = null;
                        }
                        if (codec != null) {
                            codec.stop();
                            codec.release();
                            codec = null;
                        }
                        if (extractor != null) {
                            extractor.release();
                            extractor = null;
                        }
                        handler.getLooper().quit();
                        handler = null;
                        TrtcLog.info(TAG, "[trackId: " + trackId + "] release done.");
                    }
                });
            }
        }
    }

    /**
     * A listener change decides the playback mode, so outside IDLE the player is rebuilt. It is
     * released, prepared again with the same file and dummy-player choice, and played again with
     * the stored params if it was playing. Because release sets IDLE first, the new prepare is
     * accepted.
     */
    void setAudioFrameListener(AudioFrameListener listener) {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] setAudioFrameListener: audioFrameListener= " + listener);

        PlayerState oldState = state;
        if (state == PlayerState.IDLE) {
            audioFrameListener = listener;
            return;
        }

        boolean useDummyPlayer = hasDummyPlayer();
        release();
        prepare(playParams.filePath, useDummyPlayer, listener);
        if (oldState == PlayerState.PLAY) {
            play(playParams);
        }
    }

    /**
     * On the decoding path only the pending decode passes are dropped; codec and buffer state stay
     * as they are until play rebuilds the codec and rewinds the file.
     */
    void stop() {
        TrtcLog.info(TAG, "[trackId: " + trackId + ", state: " + state + "] stop");

        if (state != PlayerState.PLAY) {
            TrtcLog.error(TAG, "[trackId: " + trackId + ", state: " + state + "] stop failure - invalid state");
            return;
        } else {
            state = PlayerState.STOP;
        }
        if (audioFrameListener == null || decodingDisabled) {
            if (mediaPlayer != null) {
                pauseMediaPlayer();
            }
        } else {
            if (handler != null) {
                handler.removeCallbacks(decodeRunnable);
            }
        }
    }

    /**
     * Each pass decodes at most one input sample and one output buffer. It then sends as many
     * whole 10 ms frames as are buffered, once at least three are ready, and keeps any leftover
     * bytes at the front of interimBuffer. The next pass is posted first so that early returns do
     * not stop the loop. Only a rejecting listener return of -1, the end of a non-repeating
     * stream, stop, release or play's setup interrupt it.
     */
    private Runnable decodeRunnable = new Runnable() {
        public void run() {
            handler.removeCallbacks(decodeRunnable);
            if (extractor == null || codec == null || interimBuffer == null || state != PlayerState.PLAY) {
                return;
            }
            if (delayFrames > 0) {
                handler.post(decodeRunnable);
            } else {
                handler.postDelayed(decodeRunnable, retryDelay);
            }

            // Decode and buffer.
            if (!endOfStream) {
                int index = codec.dequeueInputBuffer(100 /* us */);
                if (index >= 0) {
                    int size = extractor.readSampleData(inputBuffers[index], 0);
                    // After a reset, an AAC sample of exactly two bytes is skipped with advance
                    // instead of being queued.
                    if (skipNextSample && format.getString(MediaFormat.KEY_MIME).equals(MediaFormat.MIMETYPE_AUDIO_AAC) && size == 2) {
                        extractor.advance();
                    } else if (size < 0) {
                        // A negative size means the extractor is out of samples, so an empty
                        // buffer flagged END_OF_STREAM is queued for the codec.
                        codec.queueInputBuffer(index, 0, 0, -1 /* timeUs */, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0 /* flags */);
                        extractor.advance();
                    }
                    skipNextSample = false;
                }

                // copyBufferSize is the largest output size seen so far; while less room than that
                // is left, output is not dequeued and the codec keeps its buffer until frames are
                // drained.
                if (interimBuffer.remaining() < copyBufferSize) {
                    // Prevent buffer overflow.
                } else {
                    index = codec.dequeueOutputBuffer(bufferInfo, 100 /* us */);
                    if (index >= 0 && bufferInfo.size > 0) {
                        if (copyBufferSize < bufferInfo.size) {
                            copyBufferSize = bufferInfo.size;
                            copyBuffer = new byte[copyBufferSize];
                        }
                        // When the space is still too small for this output, a buffer bigger by
                        // bufferInfo.size is made; flip then put copies only the bytes written so
                        // far and leaves the position at their end.
                        if (interimBuffer.remaining() < bufferInfo.size) { // auto-grow
                            ByteBuffer tmp = ByteBuffer.allocate(interimBuffer.capacity() + bufferInfo.size);
                            interimBuffer.flip();
                            tmp.put(interimBuffer);
                            interimBuffer = tmp;
                            TrtcLog.info(TAG, "[trackId: " + trackId + "] decoding - interimByteBuffer capacity updated: " +
                                    interimBuffer.capacity() + ", " + interimBuffer.limit() + ", " + interimBuffer.position());
                        }
                        outputBuffers[index].get(copyBuffer, 0, bufferInfo.size);
                        outputBuffers[index].clear();
                        interimBuffer.put(copyBuffer, 0, bufferInfo.size);

                        codec.releaseOutputBuffer(index, false /* render */);
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = codec.getOutputBuffers();
                    }
                    if (index >= 0) {
                        decodedBytes += bufferInfo.size;
                    }
                    // decodedBytes / (channelCount * 2) is samples per channel, e.g. 441000 stereo
                    // bytes equal 110250 samples, which meets the 2.5 s expectation above.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            || decodedBytes / (channelCount * 2) >= expectedSamples) {
                        endOfStream = true;
                    }
                }
            }

            // Wait until at least three frames are buffered unless the stream has ended.
            int endoffset = interimBuffer.position();
            // endoffset is the number of valid bytes; below three frames the pass waits, with no
            // delay, for more decoding unless the stream has ended.
            if (endoffset < frameBuffer.length * 3 && !endOfStream) {
                retryDelay = 0;
                return;
            }
            interimBuffer.position(0);
            float volume = muted ? 0.0f : playParams.volume;
            int numFrames = 0;
            while (endoffset >= frameBuffer.length) {
                interimBuffer.get(frameBuffer, 0, frameBuffer.length);
                // A non-zero return means the listener did not take this frame; the frame and
                // everything after it are kept for a later pass.
                int ret = activeFrameListener.onAudioFrame(trackId, frameBuffer, sampleRate, channelCount, volume);
                if (ret != 0) {
                    TrtcLog.info(TAG, "onAudioFrame10MsPrepared: ret= " + ret);
                    // rewindOffset is the start of the rejected frame. At that point endoffset
                    // counts the bytes from there to the end, because accepted frames were already
                    // subtracted.
                    int rewindOffset = interimBuffer.position() - frameBuffer.length;
                    if (rewindOffset == 0) {
                        // Nothing was consumed yet; restore the position to the end of the buffered data.
                        interimBuffer.position(endoffset);
                    } else {
                        // Move the unconsumed bytes to the front of the buffer.
                        interimBuffer.position(rewindOffset);
                        // tempBuffer grows to fit the remaining bytes so the copy to the front
                        // never overflows it.
                        if (tempBuffer.length < endoffset) {
                            tempBuffer = new byte[endoffset];
                        }
                        interimBuffer.get(tempBuffer, 0, endoffset);
                        interimBuffer.rewind();
                        interimBuffer.put(tempBuffer, 0, endoffset);
                    }
                    // -1 pushes the next attempt 200 ms out; any other non-zero value keeps the
                    // pass posted at the top of this run.
                    if (ret == -1) {
                        handler.removeCallbacks(decodeRunnable);
                        handler.postDelayed(decodeRunnable, 200);
                    }
                    return;
                } else {
                    if (delayFrames > 0) {
                        --delayFrames;
                    }
                    endoffset -= frameBuffer.length;
                    ++numFrames;
                }
            }
            // Fewer than one frame of bytes remain here. On end of stream they are padded with
            // zeros and sent as a last frame, whose return value is not checked. Otherwise they
            // move to the front to be completed by later decoding.
            if (numFrames > 0 || endOfStream) {
                if (endoffset > 0) {
                    if (endOfStream) {
                        // The final audio frame.
                        Arrays.fill(frameBuffer, (byte) 0);
                        interimBuffer.get(frameBuffer, 0, endoffset);
                        interimBuffer.rewind();
                        TrtcLog.info(TAG, "[trackId: " + trackId + "] decoding - The final audio frame(" + endoffset + ") prepared for EOS");
                        activeFrameListener.onAudioFrame(trackId, frameBuffer, sampleRate, channelCount, volume);
                    } else {
                        interimBuffer.get(frameBuffer, 0, endoffset);
                        interimBuffer.rewind();
                        interimBuffer.put(frameBuffer, 0, endoffset);
                    }
                } else {
                    // Every buffered byte was consumed, so the buffer is reset to empty.
                    interimBuffer.rewind();
                }
            }
            retryDelay = 5;

            // Repeat starts a new pass straight away with a fresh codec and a rewound extractor;
            // without repeat the posted pass is removed and decoding stops, while the state stays
            // PLAY.
            if (endOfStream) {
                if (playParams.repeat) {
                    TrtcLog.info(TAG, "[trackId: " + trackId + "] decoding - REPEAT");
                    resetDecoder();
                    if (codec != null) {
                        codec.stop();
                        codec.release();
                    }
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    try {
                        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    } catch (Exception e) {
                        TrtcLog.error(TAG, "[trackId: " + trackId + "] decoding - REPEAT Exception= " + e.getMessage());
                        codec = null;
                        return;
                    }
                    codec.configure(format, null, null, 0 /* Decoder */);
                    codec.start();
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    bufferInfo = new MediaCodec.BufferInfo();
                } else {
                    TrtcLog.info(TAG, "[trackId: " + trackId + "] decoding - EOS");
                    handler.removeCallbacks(decodeRunnable);
                }
            }
        }
    };
}
