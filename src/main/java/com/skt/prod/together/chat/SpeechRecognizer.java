/*
 * Streams audio from the active group call to a speech recognition server over a WebSocket and
 * reports progress to one listener on the main thread. startRecognition stores the listener and
 * posts connect to a private handler thread; on open a create request is sent, the server's create
 * reply starts Ogg Opus capture, and each frame is posted back to the handler and sent as binary.
 * Server text is parsed on the handler thread, and a close or failure of the current socket picks
 * one final callback and then drops the listener.
 */
package com.skt.prod.together.chat;

import android.os.Handler;
import android.text.TextUtils;

import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.OggOpusFrameListener;

class SpeechRecognizer {
    /**
     * Thread on which socket state is changed; methods calling checkHandlerThread expect to run on
     * it.
     */
    private final Handler handler;
    /**
     * Current socket; callbacks from an older socket are ignored by comparing against this field.
     */
    private WebSocket webSocket;
    /**
     * Called on the main thread; cleared after the final close or failure callback, so later
     * events are dropped.
     */
    private RecognitionListener listener;
    /**
     * Set by an epd message with event "sos"; makes stopOrCancel send stop instead of cancel.
     */
    private boolean endOfSpeech;
    /**
     * True when the last stop was a cancel; turns the final close or failure into onCancelled.
     */
    private boolean cancelRequested;
    /**
     * Set by a server error code other than 35; makes a later normal close report onError.
     */
    private boolean errorOccurred;

    /**
     * Private so the holder builds the only instance; the handler runs on a looper obtained under
     * this class's simple name.
     */
    private SpeechRecognizer() {
        this.handler = new Handler(ThreadUtils2.getOrCreateLooper(SpeechRecognizer.class.getSimpleName()));
    }

    /**
     * Stops capture and closes the socket with normal closure code 1000; the listener hears the
     * outcome later through onClosed.
     */
    private void closeSession() {
        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            session.stopOggOpusCapture();
        }
        if (this.webSocket != null) {
            TrtcLog.debug("SpeechRecognitionManager", "Closing Socket");
            this.webSocket.close(1000, null);
        }
    }

    /**
     * The holder class is initialised, and the instance built, on the first call.
     */
    public static SpeechRecognizer getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Parses one server text message. A positive code is an error reply: the socket is closed, and
     * unless the code is 35 that close is reported as an error. Otherwise action selects the
     * handling, unknown actions close the session, and a JSON parse failure is only logged.
     */
    private void handleMessage(final String msg) {
        ThreadUtils2.checkHandlerThread(this.handler);
        try {
            final JSONObject jsonObject = new JSONObject(msg);
            final int code = jsonObject.getInt("code");
            if (code > 0) {
                TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : Error:" + jsonObject.toString());
                if (code != 35) {
                    this.errorOccurred = true;
                }
                if (this.webSocket != null) {
                    TrtcLog.debug("SpeechRecognitionManager", "Closing Socket");
                    this.webSocket.close(1000, null);
                }
                return;
            }
            final String action = jsonObject.getString("action");
            // Maps the action string to a case number; -1 falls into the default branch.
            int n = -1;
            switch (action) {
                case "cancel":
                    n = 1;
                    break;
                case "create":
                    n = 0;
                    break;
                case "epd":
                    n = 4;
                    break;
                case "stop":
                    n = 3;
                    break;
                case "speech_recognition":
                    n = 2;
                    break;
                default:
                    break;
            }
            switch (n) {
                case 0: {
                    TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : CREATE");
                    this.onSessionCreated();
                    break;
                }
                case 1: {
                    TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : CANCEL");
                    this.closeSession();
                    break;
                }
                case 2: {
                    TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : RECOGNITION" + jsonObject.toString());
                    // A final result ends the session here: capture stops and the socket closes,
                    // while the transcript is still delivered below.
                    final boolean isFinal = jsonObject.getBoolean("final");
                    if (isFinal) {
                        final GroupSession activeSession = GroupSessionHandler.getInstance().getActiveSession();
                        if (activeSession != null) {
                            activeSession.stopOggOpusCapture();
                        }
                        if (this.webSocket != null) {
                            TrtcLog.debug("SpeechRecognitionManager", "Closing Socket");
                            this.webSocket.close(1000, null);
                        }
                    }
                    // The JSON is read on the main thread: resultIndex picks the entry in results
                    // whose transcript goes to onResult; a missing field is only logged.
                    ThreadUtils2.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SpeechRecognizer.this.listener != null) {
                                try {
                                    final int resultIndex = jsonObject.getInt("resultIndex");
                                    final String string = jsonObject.getJSONArray("results").getJSONObject(resultIndex).getString("transcript");
                                    SpeechRecognizer.this.listener.onResult(string);
                                } catch (final JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    break;
                }
                case 3: {
                    TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : STOP");
                    this.closeSession();
                    break;
                }
                case 4: {
                    TrtcLog.debug("SpeechRecognitionManager", "SOCK MESG : EPD");
                    // Only the event "sos" counts; other epd events change nothing.
                    if (TextUtils.equals("sos", jsonObject.getString("event"))) {
                        this.endOfSpeech = true;
                        break;
                    }
                    break;
                }
                default: {
                    TrtcLog.error("SpeechRecognitionManager", "SOCK MESG : UnkownAction(" + action + ")");
                    this.closeSession();
                    break;
                }
            }
        } catch (final JSONException ex2) {
            ex2.printStackTrace();
            TrtcLog.debug("SpeechRecognitionManager", ex2.toString());
        }
    }

    /**
     * Starts capture once the server has created its session; with no active group session it
     * falls back to stopOrCancel, which cancels unless an end-of-speech event already arrived.
     */
    private void startStreaming() {
        ThreadUtils2.checkHandlerThread(this.handler);
        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            // sendAudio posts each frame to the handler thread before sending it.
            session.startOggOpusCapture("", new OggOpusFrameListener() {
                @Override
                public void OnOggOpusFramePrepared(final byte[] data) {
                    SpeechRecognizer.this.sendAudio(data);
                }
            });
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (SpeechRecognizer.this.listener != null) {
                        SpeechRecognizer.this.listener.onReady();
                    }
                }
            });
        } else {
            TrtcLog.debug("SpeechRecognitionManager", "No Active Group Session");
            this.stopOrCancel();
        }
    }

    /**
     * Resets the per-session flags and cancels any previous socket before opening a new one, so
     * late callbacks from the old socket see a different webSocket and return early.
     */
    private void connect() {
        ThreadUtils2.checkHandlerThread(this.handler);
        this.endOfSpeech = false;
        this.cancelRequested = false;
        this.errorOccurred = false;
        if (this.webSocket != null) {
            this.webSocket.cancel();
        }
        final OkHttpClient httpClient = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder();
        // When the together.local system property is set, that host replaces the default endpoint.
        requestBuilder.url(System.getProperty("together.local") != null ? "ws://" + System.getProperty("together.local") + ":18706/api/v1/recognize" : "ws://asr.example:46100/api/v1/recognize");
        this.webSocket = httpClient.newWebSocket(requestBuilder.build(), new WebSocketListener() {
            @Override
            public void onClosed(final WebSocket webSocket, final int code, final String reason) {
                super.onClosed(webSocket, code, reason);
                TrtcLog.debug("SpeechRecognitionManager", "code:" + code + ", reason:" + reason);
                ThreadUtils2.runOnHandlerThread(SpeechRecognizer.this.handler, new Runnable() {
                    @Override
                    public void run() {
                        // Ignore closes of a socket that a later connect replaced.
                        if (webSocket != SpeechRecognizer.this.webSocket) {
                            return;
                        }
                        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                        if (session != null) {
                            session.stopOggOpusCapture();
                        }
                        ThreadUtils2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SpeechRecognizer.this.listener != null) {
                                    // Cancel wins over error, error over completion; e.g. a server
                                    // error code 35 leaves errorOccurred false, so the close ends
                                    // as onCompleted.
                                    if (SpeechRecognizer.this.cancelRequested) {
                                        SpeechRecognizer.this.listener.onCancelled();
                                    } else if (SpeechRecognizer.this.errorOccurred) {
                                        SpeechRecognizer.this.listener.onError();
                                    } else {
                                        SpeechRecognizer.this.listener.onCompleted();
                                    }
                                }
                                // Cleared after the final callback, so this listener hears nothing
                                // more.
                                SpeechRecognizer.this.listener = null;
                            }
                        });
                    }
                });
            }

            @Override
            public void onClosing(final WebSocket webSocket, final int code, final String reason) {
                super.onClosing(webSocket, code, reason);
                TrtcLog.debug("SpeechRecognitionManager", "code:" + code + ", reason:" + reason);
                ThreadUtils2.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SpeechRecognizer.this.listener != null) {
                            SpeechRecognizer.this.listener.onSocketFailure();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
                super.onFailure(webSocket, t, response);
                TrtcLog.error("SpeechRecognitionManager", "cancelRequested?:" + (SpeechRecognizer.this.cancelRequested ? "yes" : "no") + ", throwable:" + ((t != null) ? t.getMessage() : "") + ", response:" + ((response != null) ? Integer.valueOf(response.code()) : ""));
                ThreadUtils2.runOnHandlerThread(SpeechRecognizer.this.handler, new Runnable() {
                    @Override
                    public void run() {
                        if (webSocket != SpeechRecognizer.this.webSocket) {
                            return;
                        }
                        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                        if (session != null) {
                            session.stopOggOpusCapture();
                        }
                        ThreadUtils2.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (SpeechRecognizer.this.listener != null) {
                                    if (SpeechRecognizer.this.cancelRequested) {
                                        SpeechRecognizer.this.listener.onCancelled();
                                    } else {
                                        SpeechRecognizer.this.listener.onError();
                                    }
                                }
                                SpeechRecognizer.this.listener = null;
                            }
                        });
                    }
                });
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                super.onMessage(webSocket, text);
                ThreadUtils2.runOnHandlerThread(SpeechRecognizer.this.handler, new Runnable() {
                    @Override
                    public void run() {
                        SpeechRecognizer.this.handleMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(final WebSocket webSocket, final ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                super.onOpen(webSocket, response);
                TrtcLog.debug("SpeechRecognitionManager", "");
                try {
                    final JSONObject json = new JSONObject();
                    json.put("action", "create");
                    json.put("asr_app_type", "AMC_DICTATION");
                    json.put("audio_format", "FMT16K_OGG_OPUS_STREAM");
                    json.put("server_type", "DICTATION");
                    json.put("partial_results", true);
                    json.put("tr_id", "test_opus_16k");
                    json.put("continual_mode", false);
                    json.put("server_epd", true);
                    final JSONObject client = new JSONObject();
                    client.put("user_id", AuthManager.getInstance().getUserId());
                    client.put("device_id", AuthManager.getInstance().getDeviceIdLong());
                    client.put("privacy", "DO_NOT_SAVE");
                    client.put("version_client", "1.5.3.19");
                    client.put("device_type_code", "ZALVITIA_APP");
                    client.put("poc_id", "YOUR_POC_ID");
                    json.put("client", client);
                    webSocket.send(json.toString());
                } catch (final JSONException ex) {
                    ex.printStackTrace();
                    TrtcLog.error("SpeechRecognitionManager", ex.toString());
                }
            }
        });
        this.webSocket.request();
    }

    /**
     * Ends the session from the client side. After an end-of-speech event it sends stop and leaves
     * the socket open for the server to finish; otherwise it sends cancel and closes at once.
     * Capture is stopped and onStopped is posted either way, also when no socket exists.
     */
    private void stopOrCancel() {
        ThreadUtils2.checkHandlerThread(this.handler);
        if (this.webSocket != null) {
            try {
                final JSONObject json = new JSONObject();
                if (this.endOfSpeech) {
                    this.cancelRequested = false;
                    json.put("action", "stop");
                } else {
                    this.cancelRequested = true;
                    json.put("action", "cancel");
                }
                this.webSocket.send(json.toString());
                if (this.cancelRequested) {
                    this.webSocket.close(1000, null);
                }
            } catch (final JSONException ex) {
                ex.printStackTrace();
                TrtcLog.error("SpeechRecognitionManager", ex.toString());
            }
        }
        final GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session != null) {
            session.stopOggOpusCapture();
        }
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (SpeechRecognizer.this.listener != null) {
                    SpeechRecognizer.this.listener.onStopped();
                }
            }
        });
    }

    /**
     * Posts so the socket is used only from the handler thread, and drops empty frames or frames
     * arriving when no socket exists.
     */
    private void sendAudio(final byte[] audio) {
        ThreadUtils2.runOnHandlerThread(this.handler, new Runnable() {
            @Override
            public void run() {
                if (audio.length > 0 && SpeechRecognizer.this.webSocket != null) {
                    SpeechRecognizer.this.webSocket.send(ByteString.of(audio));
                }
            }
        });
    }

    /**
     * Posted rather than called directly, so startStreaming runs after the current message
     * handling returns.
     */
    private void onSessionCreated() {
        ThreadUtils2.runOnHandlerThread(this.handler, new Runnable() {
            @Override
            public void run() {
                SpeechRecognizer.this.startStreaming();
            }
        });
    }

    /**
     * The listener is set on the caller's thread before connect is posted; a second call replaces
     * it, and connect cancels the earlier socket.
     */
    public void startRecognition(final RecognitionListener listener) {
        TrtcLog.debug("SpeechRecognitionManager", "");
        this.listener = listener;
        ThreadUtils2.runOnHandlerThread(this.handler, new Runnable() {
            @Override
            public void run() {
                SpeechRecognizer.this.connect();
            }
        });
    }

    /**
     * Posts stopOrCancel, which still reports onStopped when no socket was opened.
     */
    public void stopRecognition() {
        TrtcLog.debug("SpeechRecognitionManager", "");
        ThreadUtils2.runOnHandlerThread(this.handler, new Runnable() {
            @Override
            public void run() {
                SpeechRecognizer.this.stopOrCancel();
            }
        });
    }

    private static class SingletonHolder {
        private static final SpeechRecognizer INSTANCE;

        static {
            INSTANCE = new SpeechRecognizer();
        }
    }

    /**
     * Every callback is delivered on the main thread; onResult may fire several times, once per
     * partial or final result.
     */
    public interface RecognitionListener {
        void onReady();

        void onError();

        void onSocketFailure();

        void onStopped();

        void onResult(final String p0);

        void onCompleted();

        void onCancelled();
    }
}
