/*
 * Represents one member of a group call, either the local user, whose audio and camera or shared
 * video are sent, or a remote user, whose media is received, and drives the WebRTC peer
 * connections for that member. Connection work and most state changes run on the session handler
 * thread, while listener callbacks are posted to the main thread over a snapshot of the listener
 * list. Setup creates an offer, stores it as an SDP template, rewrites that template with the
 * member's SSRCs and a local host candidate, and applies the result as the remote answer. Remote
 * setups run one at a time through a queue handed in by the session, and local codec
 * renegotiations through a queue of their own. A separate sub-video connection receives screen
 * share while the member fills the screen, and deinitialize sets a destroyed flag that posted
 * tasks test before they create, configure or dispose a connection.
 */
package com.skt.trtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SpeechStatusListener;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import com.skt.trtc.view.ViewUpdateListener;

/**
 * Branches on isRemoteUser throughout: a local member adds local streams and offers to receive
 * nothing, a remote member offers to receive and is answered with an SDP that makes the far side
 * send. Getters read plain fields without locking; only the listener list and videoSenderEnabled
 * are read under a lock.
 */
class ParticipantImpl implements Participant {

  /**
   * Fixed at construction; the setters that affect received media, such as the renderer callbacks,
   * the video receive toggles and the stream-added handlers, return early for a local member.
   */
  private final boolean isRemoteUser;
  private ViewUpdateListener videoView;
  /**
   * When false, setVideoSending returns at once, so no video track is ever attached, and
   * createOfferConstraints never asks to receive video.
   */
  private final boolean hasVideo;
  /**
   * Starts false, and applyAudioRxState mutes received audio whenever it is false; since that runs
   * after every description is set, a remote member stays muted until setAudioEnabled(true).
   */
  private boolean audioEnabled = false;
  /**
   * Set through setAudioOnlyMode, or for the local member from its connection's network status; a
   * true value keeps main video unsubscribed unless this member is the full-screen one, and keeps
   * sub video off.
   */
  private boolean isAudioOnlyMode;
  /**
   * Only stored and returned by its accessors; nothing else in this class reads it.
   */
  private int maxVideoSize = Integer.MAX_VALUE;

  /**
   * Zero means not sharing for isScreenSharing; startSubVideo and updateSubVideoState act only on
   * the value 2.
   */
  private int screenShareState;

  /**
   * Filled by parseSsrcJson and 0 until then; enableVideoStream and disableVideoStream do nothing
   * while videoSsrc is 0, and the same videoSsrc is used for both the main and the sub-video
   * connection.
   */
  private long videoSsrc;
  private long videoRtxSsrc;

  /**
   * Receiver report SSRCs, handed to setReceiverReportSsrc once a remote member's offer is created
   * and passed into rewriteSsrcLines for the local member.
   */
  private long videoRrSsrc;

  private long audioSsrc;
  private long audioRrSsrc;

  /**
   * Created only for the local member in createPeerConnections, so setAudioRoute does nothing for
   * remote members or before connect.
   */
  private  GroupSessionAudioRouteManager audioRouteManager;
  @Override
  public boolean isAudioOnlyMode() {
    return isAudioOnlyMode;
  }

  @Override
  public boolean isRemoteUser() {
    return isRemoteUser;
  }

  /**
   * The assertion limits this to remote members, whose received audio the flag controls.
   */
  @Override
  public boolean isAudioEnabled() {
    CommonUtils.assertCondition(this.isRemoteUser());
    return audioEnabled;
  }

  /**
   * Forwards straight to the connection with no thread or destroyed check; before
   * createPeerConnections has run, the request is dropped rather than remembered.
   */
  public void setAudioSending(boolean enabled) {
    if (peerConnection != null) {
      peerConnection.setAudioSending(enabled);
    }
  }

  /**
   * May be called from any thread, since it only posts to the main thread; the three values are
   * captured so each post reports its own call.
   */
  void notifyTrackInfo(final boolean active, final String kind, final String streamId) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onTrackInfoChanged(ParticipantImpl.this, active, kind, streamId);
        }
      }
    });
  }

  /**
   * The cid is also kept for createPeerConnections, which applies it to a new connection when it
   * is non-null and non-empty.
   */
  public void setCid(String cid) {
    TrtcLog.debug("ParticipantImpl", "cid: " + cid);
    this.cid = cid;
    if (peerConnection != null) {
      peerConnection.setPeerIdentifier(cid);
    }
  }

  /**
   * Matching ignores case, so "mobile" and "Mobile" both give MOBILE; an unknown string only logs
   * and keeps the previous value, and a null string throws NullPointerException.
   */
  void setDeviceType(String deviceType) {
    if (deviceType.equalsIgnoreCase("MOBILE"))
      this.deviceType = Participant.DeviceType.MOBILE;
    else if (deviceType.equalsIgnoreCase("PC"))
      this.deviceType = Participant.DeviceType.PC;
    else if (deviceType.equalsIgnoreCase("PAD"))
      this.deviceType = Participant.DeviceType.PAD;
    else
      TrtcLog.error("ParticipantImpl","Unknown device type " + deviceType);
  }

  public void setInRank(boolean inRank) {
    isInRank = inRank;
  }

  /**
   * Applies only to the main connection and is ignored before it exists or after deinitialize.
   */
  void controlMainEncoder(int kbps, int width, int height) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (peerConnection != null && !destroyed)
      peerConnection.controlVideoEncoder(kbps, width, height);
  }

  /**
   * A repeated value returns before logging or posting, so pin listeners hear only real changes.
   */
  public void setPinned(final boolean isPinned) {
    if (this.isPinned == isPinned) {
      return;
    }
    TrtcLog.debug("ParticipantImpl", "isPinned: " + isPinned + ", " + ParticipantImpl.this);
    this.isPinned = isPinned;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // Pin listeners are added and removed only on the main thread, where this loop also runs,
        // so the list is iterated without a copy or a lock.
        List<PinListener> listenerList = pinListeners;
        for (PinListener listener : listenerList) {
          listener.onPinChanged(ParticipantImpl.this, isPinned);
        }
      }
    });
  }
  /**
   * The secondary connection exists only for the local member when useCompressedSdp was on at
   * creation, so otherwise this does nothing; unlike controlMainEncoder it does not assert the
   * session thread.
   */
  void controlSubEncoder(int kbps, int width, int height) {
    if (secondaryPeerConnection != null && !destroyed)
      secondaryPeerConnection.controlVideoEncoder(kbps, width, height);
  }

  void setLinkedParticipant(ParticipantImpl p) {
    linkedParticipant = p;
  }

  /**
   * Static, so it applies to every participant; it is read when connections are created and each
   * time an SDP is built, and a local member that connected while it was false has no secondary
   * connection to use.
   */
  static public boolean useCompressedSdp = true;

  /**
   * Payload type numbers used to find a=rtpmap lines; removeVideoCodecsInSdp also strips the
   * rtpmap and fmtp lines of the next number, so removing H264 at 96 takes the 97 lines with it.
   */
  enum VideoCodec {
    H264(96), H264HP(98), VP9(100), H265(102), UNDEFINED(9999);

    final int mPayloadId;

    VideoCodec(int pltype) {
      mPayloadId = pltype;
    }

    /**
     * Linear scan of the values: 98 gives H264HP, while an unlisted type such as 97 gives
     * UNDEFINED, which parseVideoCodecs drops.
     */
    public static VideoCodec fromPayloadType(int pt) {
      for (VideoCodec codec : VideoCodec.values()) {
        if (codec.mPayloadId == pt) {
          return codec;
        }
      }

      return UNDEFINED;
    }
  }
  /**
   * Payload numbers for the audio codecs; removing OPUSFB looks for lines starting with
   * a=rtpmap:111.
   */
  enum AudioCodec {
    OPUS(109), OPUSFB(111), UNDEFINED(9999);

    final int mPayloadId;

    AudioCodec(int pltype) {
      mPayloadId = pltype;
    }
    /**
     * Same lookup as VideoCodec: 109 gives OPUS, anything unlisted gives UNDEFINED.
     */
    public static AudioCodec fromPayloadType(int pt) {
      for (AudioCodec codec : AudioCodec.values()) {
        if (codec.mPayloadId == pt) {
          return codec;
        }
      }

      return UNDEFINED;
    }
  }

  /**
   * Called on the session thread for the local member once its offer exists, with the template's
   * a=crypto line and the codecs found in its video and audio sections; either list is null when
   * that section is absent.
   */
  interface SdpCodecListener {
    void onSdpReady(String crypto, List<VideoCodec> videoCodec, List<ParticipantImpl.AudioCodec> audioCodec);
  }

  /**
   * Removes the listed codecs from the stored offer and sets it again as the local description,
   * which through handleSdpSet rebuilds and reapplies the answer. It needs the template stored by
   * handleOfferCreated, so it does nothing before the first offer exists or after deinitialize.
   */
  void renegotiateCodecs(List<VideoCodec> videoCodec, List<AudioCodec> audioCodec) {
    ThreadUtils2.checkHandlerThread(sessionHandler);

    if (destroyed) {
      TrtcLog.debug("ParticipantImpl", "already destroyed " + ParticipantImpl.this);
      return;
    }
    if (this.sdpTemplate == null || this.sdpTemplate.isEmpty()) {
      TrtcLog.error("ParticipantImpl", "mSessionDescriptionTemplate is empty");
      return;
    }

    boolean videoSdpChanged = removeVideoCodecsInSdp(videoCodec);
    boolean audioSdpChanged = removeAudioCodecsInSdp(audioCodec);
    // The first call always proceeds, even with empty lists, because for the local member
    // handleOfferCreated never sets the local description itself; later calls go ahead only if
    // some codec was actually removed.
    if (offerSent && !videoSdpChanged && !audioSdpChanged) {
      return;
    }
    offerSent = true;

    // Reads sdpTemplate and the SSRC fields when it runs, not when it is queued, so a task that
    // waited behind an earlier one uses the latest template.
    final Runnable setLocalDescriptionRunnable = new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        // The main connection's offer is the template with this member's SSRC lines written in;
        // its LocalSdpObserver continues the flow in handleSdpSet once the description is set.
        String newDescription = getSdpUtils().rewriteSsrcLines(sdpTemplate, true, audioSsrc, videoSsrc, videoRtxSsrc, audioRrSsrc, videoRrSsrc);
        final SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, newDescription);
        peerConnection.setLocalDescription(new LocalSdpObserver(SessionDescription.Type.OFFER), sessionDescription);

        // Only a local member with compressed SDP has a secondary connection; it gets the same
        // rewritten template passed through convertSdpLocal, and its NoOpSdpObserver ignores
        // success, so progress is tracked only through the main connection.
        if (useCompressedSdp && !isRemoteUser) {
          newDescription = getSdpUtils().rewriteSsrcLines(sdpTemplate, true, audioSsrc, videoSsrc, videoRtxSsrc, audioRrSsrc, videoRrSsrc);
          String smallDescription = getSdpUtils().convertSdpLocal(newDescription);
          final SessionDescription sessionDescriptionSmall = new SessionDescription(SessionDescription.Type.OFFER, smallDescription);

          TrtcLog.debug("ParticipantImpl", "setLocalUserLocalDescription ====================");
          TrtcLog.debug("ParticipantImpl","zxcv smallDescription " + smallDescription);
          TrtcLog.debug("ParticipantImpl", "setLocalUserLocalDescription ====================");
          secondaryPeerConnection.setLocalDescription(new NoOpSdpObserver(), sessionDescriptionSmall);
        }
      }
    };
    // The queue head is the task in flight: if the list was empty this task runs now, otherwise
    // handleSdpSet starts it through runNextPending after the current offer is set. Example: two
    // quick calls leave [A, B]; A runs, and its OFFER success removes A and posts B 100 ms later.
    pendingLocalTasks.add(setLocalDescriptionRunnable);
    if(pendingLocalTasks.size() == 1) {
      setLocalDescriptionRunnable.run();
    }
    else {
      TrtcLog.debug("ParticipantImpl", "setLocalDescriptionRunnable queued " + setLocalDescriptionRunnable);
    }
  }

  void setCodecListener(SdpCodecListener listener) {
    this.codecListener = listener;
  }

  /**
   * A repeated value is ignored, so previousState always holds the last different state and
   * listeners are not told twice; the local member's main and secondary answers both reach here as
   * CONNECTED but give one notice.
   */
  public void setState(Participant.ParticipantState newState) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (state == newState) {
      return;
    }
    TrtcLog.info("ParticipantImpl", "state: " + newState + " / Participant : " + ParticipantImpl.this);
    this.previousState = state;
    this.state = newState;
    this.notifyStateChanged(newState);
  }

  void setLocalAddress(String ip, int port) {
    this.localIp = ip;
    this.localPort = port;
  }

  /**
   * Starts setup and marks the member CONNECTING; CONNECTED comes later from handleSdpSet when the
   * answer is applied. Calls while connecting or connected are refused, and after deinitialize
   * nothing happens.
   */
  void connect() {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (destroyed) {
      return;
    }
    if (state == ParticipantState.CONNECTING || state == ParticipantState.CONNECTED) {
      TrtcLog.warning("ParticipantImpl", "Invalid state " + state);
      return;
    }
    TrtcLog.verbose("ParticipantImpl", "");
    // A remote setup waits its turn in the shared queue, while the local member creates its
    // connections and offer at once.
    if (isRemoteUser) {
      createRemoteStream();
    } else {
      createLocalStream();
    }
    setState(ParticipantState.CONNECTING);
  }

  @Override
  public ParticipantState getState() {
    return state;
  }

  /**
   * The string is kept as the crypto attribute line that handleOfferCreated and
   * handleSubOfferCreated put in place of the offer's a=crypto line; it must not be null.
   */
  void setSdpTemplate(String sdpTemplate) {
    TrtcLog.debug("ParticipantImpl", sdpTemplate);
    this.cryptoAttribute = sdpTemplate;
    // The check looks for a CRLF anywhere, so a line such as "a=crypto:1 ..." gains a trailing
    // CRLF and stays a separate line once substituted, while text that already holds one is kept
    // unchanged.
    if (sdpTemplate.lastIndexOf("\r\n") < 0) {
      this.cryptoAttribute  += "\r\n";
    }
  }

  @Override
  public void onViewReady() {
    if (this.videoView != null) {
      this.videoView.onReady();
    }
  }

  /**
   * Giving several remote members the same list makes their setups run one after another, since
   * each task starts only when it reaches the head.
   */
  public void setPendingRemoteQueue(ArrayList<Runnable> pendingRemoteQueue) {
    this.pendingRemoteTasks = pendingRemoteQueue;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }
  @Override
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Must be set before connect, because createPeerConnections and createLocalStream dereference
   * it; setVideoSending returns early while it is null.
   */
  void setPeerFactory(EngineFactory.SharedPeerConnectionFactory peerFactory) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    this.peerFactory = peerFactory;
  }

  /**
   * Pausing drops the main video subscription through updateVideoSubscription before listeners are
   * told; a repeated value does nothing.
   */
  void setVideoPaused(final boolean isPaused) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (videoPaused == isPaused) {
      return;
    }
    videoPaused = isPaused;
    updateVideoSubscription();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onVideoPausedChanged(ParticipantImpl.this, isPaused);
        }
      }
    });
  }

  /**
   * Same pattern as setVideoPaused: a camera-off member is unsubscribed from main video, then
   * listeners get the new value on the main thread.
   */
  void setCameraOn(final boolean isCameraOn) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (this.isCameraOn == isCameraOn) {
      return;
    }
    this.isCameraOn = isCameraOn;
    updateVideoSubscription();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onCameraChanged(ParticipantImpl.this, isCameraOn);
        }
      }
    });
  }
  /**
   * True only once a remote member's main stream has arrived through onMainStreamAdded; always
   * false for the local member.
   */
  @Override
  public boolean hasMainVideo() {
    if (!isRemoteUser) {
      return false;
    }
    return remoteStream != null;
  }

  @Override
  public boolean hasSubVideo() {
    if (!isRemoteUser) {
      return false;
    }
    return subVideoRemoteStream != null;
  }

  /**
   * Only remote members apply the change to the connection at once; for every member the flag is
   * read again by applyAudioRxState after each description set.
   */
  void setAudioEnabled(final boolean enabled) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (audioEnabled == enabled) {
      return;
    }
    audioEnabled = enabled;
    if (isRemoteUser()) {
      applyAudioRxState();
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onAudioEnabledChanged(ParticipantImpl.this, enabled);
        }
      }
    });
  }

  /**
   * Re-evaluates the main video subscription only; sub video follows this flag at the next
   * updateSubVideoState, which runs from startSubVideo.
   */
  void setAudioOnlyMode(final boolean isAudioOnlyMode) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (this.isAudioOnlyMode == isAudioOnlyMode) {
      return;
    }
    this.isAudioOnlyMode = isAudioOnlyMode;
    updateVideoSubscription();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onAudioOnlyModeChanged(ParticipantImpl.this, isAudioOnlyMode);
        }
      }
    });
  }

  /**
   * Re-runs startSubVideo, so the sub-video connection is created when the value becomes 2 under
   * the full-screen conditions and disposed otherwise.
   */
  void setScreenShareState(int screenShareState) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (this.screenShareState == screenShareState) {
      return;
    }
    this.screenShareState = screenShareState;
    TrtcLog.debug("ParticipantImpl", "isScreenShareState " + screenShareState);
    startSubVideo();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          // The field is read when the post runs, not captured, so two quick changes can both
          // report the later value.
          listener.onScreenShareStateChanged(ParticipantImpl.this, ParticipantImpl.this.screenShareState);
        }
      }
    });
  }

  @Override
  public boolean isPinnedState() {
    return isPinned;
  }

  public void setExtraData(String extraData) {
    this.extraData = extraData;
  }

  /**
   * Read under the same lock that setVideoSending and deinitialize hold while changing the tracks,
   * so it matches the tracks actually attached.
   */
  boolean isVideoSenderEnabled() {
    synchronized (EngineFactory.getInstance().getLock()) {
      return videoSenderEnabled;
    }
  }

  /**
   * Adds or removes the video track on both local streams, preferring the shared track and falling
   * back to the camera track. This runs under the EngineFactory lock, which deinitialize also
   * takes before removing the track, so the two cannot interleave. videoSenderEnabled changes only
   * after the track change. An early return leaves the flag as it was, so a later call retries.
   */
  void setVideoSending(boolean enable) {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (!hasVideo) {
      return;
    }
    synchronized (EngineFactory.getInstance().getLock()) {
      if (enable == videoSenderEnabled) {
        return;
      }
      if (peerFactory == null) {
        return;
      }
      VideoTrack sharedVideoTrack = peerFactory.getSharedVideoTrack();
      if (peerFactory.getSharedVideoTrack() == null) {
        sharedVideoTrack = peerFactory.getCameraVideoTrack();
      }
      // Before createLocalStream has made localStream this returns, so the first enabling happens
      // from createLocalStream itself.
      if (sharedVideoTrack == null || localStream == null) {
        return;
      }
      TrtcLog.debug("ParticipantImpl", "enableVideoSender: " + enable);
      if (enable) {
        localStream.addTrack(sharedVideoTrack);
        if (secondaryLocalStream != null) {
          secondaryLocalStream.addTrack(sharedVideoTrack);
        }
      } else {
        localStream.removeTrack(sharedVideoTrack);
        if (secondaryLocalStream != null) {
          secondaryLocalStream.removeTrack(sharedVideoTrack);
        }
      }
      videoSenderEnabled = enable;
    }
  }

  /**
   * Reads all five SSRCs; a missing key or non-numeric value throws JSONException and returns
   * false, and so does any value of zero or less. Fields are assigned as they are read, so on
   * failure they keep what was parsed, e.g. a JSON with VIDEO_RR 0 returns false with the other
   * four already set.
   */
  boolean parseSsrcJson(String ssrcJson) {
    try {
      JSONObject jObject = new JSONObject(ssrcJson);

      audioSsrc = jObject.getLong("AUDIO");
      videoSsrc = jObject.getLong("VIDEO");
      videoRtxSsrc = jObject.getLong("VIDEO_RTX");
      audioRrSsrc = jObject.getLong("AUDIO_RR");
      videoRrSsrc = jObject.getLong("VIDEO_RR");

      if (audioSsrc > 0 && videoSsrc > 0 && videoRtxSsrc > 0 &&
          audioRrSsrc > 0 && videoRrSsrc > 0) {
      } else {
        TrtcLog.error("ParticipantImpl","Invalid SSRC or Parsing error. "
                 + "audioSsrc:" + audioSsrc
                 + ", videoSsrc:" + videoSsrc
                 + ", videoRtxSsrc:" + videoRtxSsrc
                 + ", audioRrSsrc:" + audioRrSsrc
                 + ", videoRrSsrc:" + videoRrSsrc
                 + ", ssrcJson:" + ssrcJson);
        return false;
      }

    } catch (JSONException ex) {
      ex.printStackTrace();
      TrtcLog.error("ParticipantImpl", ex.toString());
      TrtcLog.error("ParticipantImpl", "Invalid SSRC or Parsing error. "
               + "audioSsrc:" + audioSsrc
               + ", videoSsrc:" + videoSsrc
               + ", videoRtxSsrc:" + videoRtxSsrc
               + ", audioRrSsrc:" + audioRrSsrc
               + ", videoRrSsrc:" + videoRrSsrc
               + ", ssrcJson:" + ssrcJson);
      return false;
    }
    return true;
  }

  @Override
  public String getExtraData() {
    return extraData;
  }

  public void setPlaybackRate(double rate){
  }

  /**
   * Done under listenerLock so it cannot interleave with copyListeners; a listener removed while a
   * snapshot is being delivered may still receive that one call.
   */
  @Override
  public void removeListener(final Participant.ParticipantListener listener) {
    synchronized(listenerLock) {
      if(listeners.contains(listener)) {
        listeners.remove(listener);
        TrtcLog.debug("ParticipantImpl", "size : " + listeners.size() + " / participant : " + ParticipantImpl.this);
      }
    }
  }

  @Override
  public boolean isLocal() {
    return !isRemoteUser;
  }

  /**
   * Asks both connections for a new key frame; the secondary one is asked only when the main
   * connection exists.
   */
  void requestKeyFrame() {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (destroyed) {
      return;
    }
    if (peerConnection != null) {
      peerConnection.generateKeyframe();
      if (secondaryPeerConnection != null) {
        secondaryPeerConnection.generateKeyframe();
      }
    }
  }

  @Override
  public Participant.ParticipantState getPreviousState() {
    return previousState;
  }

  @Override
  public boolean isConnected() {
    return state == Participant.ParticipantState.CONNECTED;
  }

  /**
   * A member publishes while its media connection is up: a remote user's answer sends to us, the
   * local user's connection sends to the server.
   */
  @Override
  public boolean isPublishing() {
    return isConnected() && peerConnection != null;
  }

  @Override
  public boolean isInRank() {
    return isInRank;
  }

  /**
   * Disposal runs on the session thread. The null check is repeated there because the field may
   * change before the task runs. After destroy it is skipped, since deinitialize has already
   * disposed the connection.
   */
  @Override
  public void destroySubVideoPeerConnection() {
    // This read happens on the calling thread and only avoids posting when nothing exists yet.
    if (subVideoPeerConnection == null) {
      return;
    }
    TrtcLog.debug("subVideo", "" + this);
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          TrtcLog.debug("subVideo", "destroySubVideoPeerConnection() Destroyed");
          return;
        }

        if (subVideoPeerConnection == null) {
          return;
        }

        TrtcLog.debug("subVideo", "destroySubVideoPeerConnection ");
        subVideoPeerConnection.dispose();
        subVideoPeerConnection = null;
      }
    });
  }

  @Override
  public int getUserType() {
    return this.userType;
  }

  @Override
  public void setVideoView(ViewUpdateListener videoView) {
    this.videoView = videoView;
  }

  @Override
  public int getMaxVideoSize() {
    return maxVideoSize;
  }
  @Override
  public void setMaxVideoSize(int maxVideoSize) {
    this.maxVideoSize = maxVideoSize;
  }

  @Override
  public int getScreenShareState() {
    return screenShareState;
  }

  @Override
  public boolean isScreenSharing() {
    return screenShareState != 0;
  }

  /**
   * Same steps as setRemoteVideoRendererCallback, applied on the session thread to the
   * screen-share stream instead of the main stream.
   */
  @Override
  public void setSubVideoRendererCallback(final VideoRenderer.Callbacks rendererCallback) {
    if (!isRemoteUser) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (subVideoRemoteStream == null) {
          TrtcLog.warning("subVideo", "setVideoRendererCallback() failure : " + userId);
          return;
        }
        LinkedList<VideoTrack> tracks = new LinkedList<>(subVideoRemoteStream.videoTracks);
        // Exactly one video track is required; zero or several tracks only log and leave the
        // renderer as it was.
        if (subVideoRemoteStream.videoTracks.size() != 1) {
          TrtcLog.verbose("subVideo", "setVideoRendererCallback() videoTracks size MUST be 1: " + tracks.size() + ", id: " + userId + ", videoRendererCallback: " + rendererCallback);
          return;
        }
        if (rendererCallback == null) {
          if (subVideoRenderer != null) {
            tracks.get(0).removeRenderer(subVideoRenderer);
            subVideoRenderer = null;
          }
          TrtcLog.info("subVideo", "setVideoRendererCallback() removeRenderer success.");
        } else {
          subVideoRenderer = new VideoRenderer(rendererCallback);
          tracks.get(0).addRenderer(subVideoRenderer);
          TrtcLog.info("subVideo", "setVideoRendererCallback() addRenderer success." + userId + " / mRemoteMediaStream : " + subVideoRemoteStream.hashCode());
        }

      }
    });
  }

  /**
   * Runs on the session thread when called from setScreenShareState, setUseUserSubVideo or after
   * createPeerConnections. Before the main connection exists it returns null without disposing
   * anything; otherwise it either creates the sub-video connection and applies its receive state,
   * returning this, or disposes the sub connection and returns null.
   */
  @Override
  public Participant startSubVideo() {
    if (peerConnection == null) {
      TrtcLog.debug("subVideo", "cid: " + getCid() + " Not ready create Sub video , need mPeerConnection.");
      return null;
    }
    TrtcLog.debug("subVideo", "cid: " + getCid() + " | isFull " + owner.isFullScreenMode() + " | isThisFull " + isOwner() +
            " | ShareState " + screenShareState + " | UseSubVideo " + useUserSubVideo + " |");
    // All four must hold: the session is in full-screen mode, this member is the full-screen one,
    // screenShareState is exactly 2, and sub video was requested through setUseUserSubVideo. E.g.
    // a share state of 1 with everything else true disposes the sub connection.
    if (owner.isFullScreenMode() && isOwner() && screenShareState == 2 && useUserSubVideo) {
      createSubVideoPeerConnection();
      updateSubVideoState();
      return this;
    } else {
      destroySubVideoPeerConnection();
      return null;
    }
  }

  /**
   * The flag is written on the caller's thread, then startSubVideo is posted so the decision and
   * the connection work happen on the session thread.
   */
  @Override
  public void setUseUserSubVideo(boolean use) {
    useUserSubVideo = use;
    TrtcLog.debug("subVideo", "setUseUserSubVideo() useUserSubVideo " + useUserSubVideo);
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        startSubVideo();
      }
    });
  }

  /**
   * Main thread only; a listener already present is not added twice.
   */
  @Override
  public void addPinListener(PinListener listener) {
    ThreadUtils2.checkMainThread();
    if (!pinListeners.contains(listener)) {
      pinListeners.add(listener);
    }
  }

  /**
   * The lock guards the list against copyListeners, so listeners may be added from any thread;
   * duplicates are ignored.
   */
  @Override
  public void addListener(final Participant.ParticipantListener listener) {
    synchronized(listenerLock) {
      if(!listeners.contains(listener)) {
        listeners.add(listener);
        TrtcLog.debug("ParticipantImpl", "size : " + listeners.size() + " / participant : " + ParticipantImpl.this);
      }
    }
  }

  /**
   * Runs on the session thread; a null callback detaches and forgets the current renderer, a
   * non-null one wraps the callback in a new VideoRenderer on the single video track.
   */
  @Override
  public void setRemoteVideoRendererCallback(final VideoRenderer.Callbacks rendererCallback) {
    if (!isRemoteUser) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (remoteStream == null) {
          return;
        }
        LinkedList<VideoTrack> tracks = new LinkedList<>(remoteStream.videoTracks);
        if (remoteStream.videoTracks.size() != 1) {
          TrtcLog.verbose("ParticipantImpl", "setVideoRendererCallback() videoTracks size MUST be 1: " + tracks.size() + ", id: " + userId + ", videoRendererCallback: " + rendererCallback);
          return;
        }
        if (rendererCallback == null) {
          if (remoteVideoRenderer != null) {
            tracks.get(0).removeRenderer(remoteVideoRenderer);
            remoteVideoRenderer = null;
          }
        } else {
          remoteVideoRenderer = new VideoRenderer(rendererCallback);
          tracks.get(0).addRenderer(remoteVideoRenderer);
          TrtcLog.info("ParticipantImpl", "setVideoRendererCallback() addRenderer success." + userId + " / mRemoteMediaStream : " + remoteStream.hashCode());
        }
      }
    });
  }

  /**
   * Applied on the session thread; ignored after deinitialize or when no route manager exists,
   * which is always the case for remote members.
   */
  public void setAudioRoute(final GroupSessionAudioRouteManager.AudioRoute audioRoute) {
    ThreadUtils2.runOnHandlerThread(sessionHandler, new Runnable() {
      @Override
      public void run() {
        if (destroyed ||audioRouteManager == null) {
          return;
        }
        audioRouteManager.notifyAudioRouteChange(audioRoute);
      }
    });

  }

  @Override
  public void removePinListener(PinListener listener) {
    ThreadUtils2.checkMainThread();
    pinListeners.remove(listener);
  }

  @Override
  public boolean isCameraOn() {
    return isCameraOn;
  }

  @Override
  public boolean isSpeaking() {
    return isSpeaking;
  }

  /**
   * Observer for descriptions on the main connection and for the secondary connection's answer;
   * success hands off to handleOfferCreated or handleSdpSet, which continue on the session thread.
   */
  private class LocalSdpObserver implements  SdpObserver {
    private final SessionDescription.Type localType;

    private LocalSdpObserver(SessionDescription.Type type) {
      this.localType = type;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
      handleOfferCreated(sessionDescription, this);
    }

    @Override
    public void onSetSuccess() {
      handleSdpSet(this.localType);
    }
    @Override
    public void onCreateFailure(java.lang.String s) {
      TrtcLog.error("ParticipantImpl", "error: " + s + " / " + ParticipantImpl.this);
      // Releasing the head of the remote queue lets the next remote setup start even though this
      // one failed; it is posted because the queue is only touched on the session thread, and for
      // the local member drainRemoteQueue does nothing.
      postDrainRemoteQueue();
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onCreateFailure " + ParticipantImpl.this);
      }
    }
    @Override
    public void onSetFailure(java.lang.String s) {
      TrtcLog.error("ParticipantImpl", "error: " + s + " / " + ParticipantImpl.this);
      postDrainRemoteQueue();
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onSetFailure " + ParticipantImpl.this);
      }
    }

    private void postDrainRemoteQueue() {
      sessionHandler.post(new Runnable() {
        @Override
        public void run() {
          drainRemoteQueue();
        }
      });
    }
  }
  /**
   * Used for the secondary connection's offer and local description, where only failures matter;
   * they are logged and, in debug mode, thrown.
   */
  private class NoOpSdpObserver implements  SdpObserver {

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {}

    @Override
    public void onSetSuccess() {
    }
    @Override
    public void onCreateFailure(java.lang.String s) {
      TrtcLog.error("ParticipantImpl", "error: " + s + " / " + ParticipantImpl.this);
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onCreateFailure " + ParticipantImpl.this);
      }
    }
    @Override
    public void onSetFailure(java.lang.String s) {
      TrtcLog.error("ParticipantImpl", "error: " + s + " / " + ParticipantImpl.this);
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onSetFailure " + ParticipantImpl.this);
      }
    }
  }
  /**
   * Attached to the main connection once an answer is set. Energy is published to the session only
   * for the local member; voice levels drive the speaking and loud flags for every member.
   */
  private class SpeechListener implements SpeechStatusListener {

    @Override
    public void onChangeEnergy(float level) {
      if (!isRemoteUser()) {
        owner.speakerPublish(level);
      }
    }
    @Override
    public void onChangedVoiceLevel(int level) {
      updateSpeaking(level);
      updateLoudState(level);
    }
  }

  /**
   * Only onAddStream acts, handing the screen-share stream to onSubStreamAdded; every other event
   * is just logged.
   */
  private class SubVideoPeerObserver implements PeerConnection.Observer {

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onAddTrack() : " + ParticipantImpl.this);
    }
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onSignalingChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onNetworkStatus(int networkStatus) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onNetworkStatus() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceConnected(long connectedTime) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceConnected() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceConnectionChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceConnectionReceivingChange(boolean b) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceConnectionReceivingChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceGatheringChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceCandidate() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceCandidatesRemoved() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceFeedback(long datachannelid, float networktype) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onIceFeedback() : " + ParticipantImpl.this);
    }
    @Override
    public void onAddStream(MediaStream mediaStream) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onAddStream() : " + ParticipantImpl.this);
      onSubStreamAdded(mediaStream);
    }
    @Override
    public void onRemoveStream(MediaStream mediaStream) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onRemoveStream() : " + ParticipantImpl.this);
    }
    @Override
    public void onDataChannel(DataChannel dataChannel) {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onDataChannel() : " + ParticipantImpl.this);
    }
    @Override
    public void onRenegotiationNeeded() {
      TrtcLog.debug("subVideo", "PeerConnectionObserverImpl onRenegotiationNeeded() : " + ParticipantImpl.this);
    }
  }
  /**
   * Only onNetworkStatus and onAddStream act on events; everything else is just logged.
   */
  private class PeerObserver implements PeerConnection.Observer {

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onAddTrack() : " + ParticipantImpl.this);
    }
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onSignalingChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onNetworkStatus(final int networkStatus) {
      // Status is tracked only for the local member, and 0 is treated as carrying no information.
      if (isRemoteUser() || networkStatus == 0) {
        return;
      }

      ThreadUtils2.runOnHandlerThread(sessionHandler, new Runnable() {
        @Override
        public void run() {
          // Negative means audio-only and positive means normal, e.g. -1 turns the mode on and 3
          // turns it off. Unlike setAudioOnlyMode, this path does not call
          // updateVideoSubscription; it only updates the field and notifies listeners.
          final boolean isAudioOnlyMode = networkStatus < 0 ? true : false;
          if (ParticipantImpl.this.isAudioOnlyMode == isAudioOnlyMode) {
            return;
          }
          TrtcLog.info("ParticipantImpl", "onNetworkStatus networkStatus: " + networkStatus + ", isAudioOnlyMode: " + isAudioOnlyMode);
          ParticipantImpl.this.isAudioOnlyMode = isAudioOnlyMode;
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              for (Participant.ParticipantListener listener : copyListeners()) {
                listener.onAudioOnlyModeChanged(ParticipantImpl.this, isAudioOnlyMode);
              }
            }
          });
        }
      });
    }
    @Override
    public void onIceConnected(long connectedTime) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceConnected() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceConnectionChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceConnectionReceivingChange(boolean receivingChange) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceConnectionReceivingChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceGatheringChange() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceCandidate() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceCandidatesRemoved() : " + ParticipantImpl.this);
    }
    @Override
    public void onIceFeedback(long datachannelid, float networktype) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onIceFeedback() : " + ParticipantImpl.this);
    }
    @Override
    public void onAddStream(MediaStream mediaStream) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onAddStream() : " + ParticipantImpl.this);
      onMainStreamAdded(mediaStream);
    }
    @Override
    public void onRemoveStream(MediaStream mediaStream) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onRemoveStream() : " + ParticipantImpl.this);
    }
    @Override
    public void onDataChannel(DataChannel dataChannel) {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onDataChannel() : " + ParticipantImpl.this);
    }
    @Override
    public void onRenegotiationNeeded() {
      TrtcLog.debug("ParticipantImpl", "PeerConnectionObserverImpl onRenegotiationNeeded() : " + ParticipantImpl.this);
    }
  }

  /**
   * Receives the local member's offer details from handleOfferCreated; while null the callback is
   * skipped.
   */
  private SdpCodecListener codecListener;
  /**
   * Shared remote setup queue whose head is the setup in progress; runNextPending removes that
   * head when the setup ends.
   */
  private ArrayList<Runnable> pendingRemoteTasks;
  /**
   * Codec renegotiation tasks of this member, following the same head-is-running rule as the
   * remote queue.
   */
  private final ArrayList<Runnable> pendingLocalTasks = new ArrayList();
  private final GroupSessionImpl owner;
  private DeviceType deviceType;
  private final int userType;
  private boolean isCameraOn = true;
  private boolean videoPaused = false;

  /**
   * The last SDP taken from an offer, edited in place by codec removal and read by the answer
   * builders; both the main and the sub-video offers overwrite it.
   */
  private String sdpTemplate;
  /**
   * The line substituted for an offer's a=crypto line; setSdpTemplate ensures it holds a CRLF.
   */
  private String cryptoAttribute;
  private String displayName;
  private String extraData = "";
  private final String userId;
  private String cid;
  private ParticipantState state;
  private ParticipantState previousState;
  private EngineFactory.SharedPeerConnectionFactory peerFactory;
  private PeerConnection peerConnection;
  /**
   * Created only for the local member while useCompressedSdp is on; it has its own local stream
   * holding the video track and uses converted SDP.
   */
  private PeerConnection secondaryPeerConnection;
  /**
   * The screen-share receive connection, created and disposed by startSubVideo as the full-screen
   * and share conditions change.
   */
  private PeerConnection subVideoPeerConnection;
  private MediaStream localStream;
  private MediaStream remoteStream;
  private MediaStream subVideoRemoteStream;
  private MediaStream secondaryLocalStream;
  /**
   * Guards listeners only; pinListeners rely on being used only on the main thread instead.
   */
  private final Object listenerLock = new Object();
  private final ArrayList<Participant.ParticipantListener> listeners = new ArrayList();
  private final ArrayList<PinListener> pinListeners = new ArrayList<PinListener>();
  /**
   * Set once by deinitialize and never cleared; posted tasks test it because they may run after
   * the connections were disposed.
   */
  private boolean destroyed;
  private AudioSource audioSource;
  private AudioTrack audioTrack;
  /**
   * Whether the video track is in the local streams; changed only under the EngineFactory lock.
   */
  private boolean videoSenderEnabled;
  private String localIp;
  private int localPort;
  private SdpRewriter sdpUtils;
  private VideoRenderer remoteVideoRenderer;
  private VideoRenderer subVideoRenderer;
  /**
   * The wanted receive state for main and sub video, kept even while the stream is absent so
   * onMainStreamAdded and onSubStreamAdded can apply it when the stream arrives.
   */
  private boolean mainVideoEnabled = false;
  private boolean subVideoEnabled = false;
  /**
   * False until the first renegotiateCodecs call, which must always set the local description.
   */
  private boolean offerSent = false;
  private boolean isInRank;
  private boolean isSpeaking;
  private boolean isPinned;
  private boolean useUserSubVideo = false;
  private final Handler mainHandler;
  private final Handler sessionHandler;
  /**
   * Another participant whose audio-only mode also turns off this member's main video
   * subscription, unless this member is the full-screen one.
   */
  private ParticipantImpl linkedParticipant;
  private boolean isLoud;
  /**
   * Reads isLoud when it runs, so a delayed run reports the current value rather than the one that
   * scheduled it.
   */
  private final Runnable volumeNotifier = new Runnable() {
    @Override
    public void run() {
      ArrayList<Participant.ParticipantListener> listeners = copyListeners();
      for (Participant.ParticipantListener l : listeners) {
        l.onLoudChanged(ParticipantImpl.this, isLoud);
      }
    }
  };

  /**
   * Builds mainHandler on the main looper for listener callbacks and sessionHandler on the looper
   * named GroupSessionThread, which the checkHandlerThread calls compare against. A member starts
   * with state and previousState equal and with video sending off.
   */
  ParticipantImpl(GroupSessionImpl owner, boolean isRemoteUser, String userId,
                  String cid, ParticipantState state, boolean hasVideo, int userType) {
    TrtcLog.debug("ParticipantImpl", "state: " + state);
    this.owner = owner;
    this.state = state;
    this.previousState = state;
    this.isRemoteUser = isRemoteUser;
    this.userId = userId;
    this.cid = cid;
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.hasVideo = hasVideo;

    sessionHandler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionThread"));

    videoSenderEnabled = false;
    this.userType = userType;
    owner.getSmallGroupManagerLazy();
  }

  /**
   * Loud means a voice level above 5. Turning loud notifies at once, turning quiet waits 1000 ms,
   * and each change cancels the pending post; levels 8, 3, 7 within a second give loud now, a
   * quiet post that is cancelled, and loud again, so listeners never see the brief dip.
   */
  private void updateLoudState(int voiceLevel) {
    final boolean isLoud = voiceLevel > 5;
    if (this.isLoud == isLoud) {
      return;
    }
    this.isLoud = isLoud;
    mainHandler.removeCallbacks(volumeNotifier);
    mainHandler.postDelayed(volumeNotifier, isLoud ? 0 : 1000);
  }

  /**
   * Speaking means any voice level above 0; only a change posts, with the new value captured.
   */
  private void updateSpeaking(int voiceLevel) {
    final boolean isSpeaking = voiceLevel > 0;
    if (this.isSpeaking == isSpeaking) {
      return;
    }
    this.isSpeaking = isSpeaking;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onSpeakingChanged(ParticipantImpl.this, isSpeaking);
        }
      }
    });
  }

  /**
   * The state is captured per post, so listeners receive each change in order even if the field
   * has moved on before they run.
   */
  private void notifyStateChanged(final ParticipantState newState) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onStateChanged(ParticipantImpl.this, newState);
        }
      }
    });
  }

  /**
   * Posted after the screen-share stream is stored and its receive state applied.
   */
  private void notifySubVideoReady() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        TrtcLog.debug("subVideo", "notifyMediaStreamForSubVideoReady ");
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onSubVideoReady(ParticipantImpl.this);
        }
      }
    });
  }

  /**
   * Posted after the main stream is stored and its receive state applied.
   */
  private void notifyPeerVideoReady() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Participant.ParticipantListener listener : copyListeners()) {
          listener.onPeerVideoReady(ParticipantImpl.this);
        }
      }
    });
  }

  /**
   * Same as removeVideoCodecsInSdp, but for the m=audio line and without the id one above. OPUSFB
   * (111) drops the 111 rtpmap, fmtp and rtcp-fb lines.
   */
  private boolean removeAudioCodecsInSdp(List<AudioCodec> audioCodecRemoveList) {
    TrtcLog.debug("ParticipantImpl", "removeAudioCodecsInSdp() codecsToRemove: " + audioCodecRemoveList);
    boolean sdpChanged = false;
    if (audioCodecRemoveList != null && audioCodecRemoveList.size() != 0) {
      for (AudioCodec audioCodec : audioCodecRemoveList) {
        String line = this.getSdpUtils().findLine(this.sdpTemplate, "a=rtpmap:" + audioCodec.mPayloadId);
        // A codec counts as present when its rtpmap line is found; the m=audio line then loses the
        // id and the codec's lines are cleared, even when no m=audio line is found.
        if (!line.isEmpty()) {
          sdpChanged = true;
          String line2 = this.getSdpUtils().findLine(this.sdpTemplate, "m=audio ");
          if (!line2.isEmpty()) {
            String newLine = line2.replace(" " + audioCodec.mPayloadId + " ", " ");
            newLine += "\r\n";
            this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate, line2, newLine);
          }
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate, "a=rtpmap:" + audioCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate, "a=fmtp:" + audioCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate, "a=rtcp-fb:" + audioCodec.mPayloadId, "");
        }
      }
      TrtcLog.debug("ParticipantImpl","sdpChanged: " + sdpChanged);
      if (sdpChanged) {
        TrtcLog.debug("ParticipantImpl", "removeAudioCodecsInSdp() sdpChanged " + sdpTemplate);
      }
    }

    return sdpChanged;
  }

  /**
   * Handles each listed codec that has an a=rtpmap line in the template: its id is deleted from
   * the m=video format list, matched with a space on each side, and the rtpmap, fmtp and rtcp-fb
   * lines of the id and the rtpmap and fmtp lines of id+1 are replaced with nothing. E.g. removing
   * VP9 turns the list " 96 98 100 102 " into " 96 98 102 ". Null or empty lists return false.
   */
  private boolean removeVideoCodecsInSdp(List<VideoCodec> videoCodecRemoveList) {
    TrtcLog.debug("ParticipantImpl", "removeVideoCodecsInSdp() codecsToRemove: " + videoCodecRemoveList);
    boolean sdpChanged = false;
    if (videoCodecRemoveList != null && videoCodecRemoveList.size() != 0) {
      for (VideoCodec videoCodec :  videoCodecRemoveList) {
        String line = this.getSdpUtils().findLine(this.sdpTemplate, "a=rtpmap:" + videoCodec.mPayloadId);
        if (!line.isEmpty()) {
          String line2 = this.getSdpUtils().findLine(this.sdpTemplate, "m=video ");
          if (!line2.isEmpty()) {
            String newLine = line2.replace(" " + videoCodec.mPayloadId + " ", " ");
            newLine += "\r\n";
            this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate, line2, newLine);
          }

          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=rtpmap:" + videoCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=rtpmap:" + (videoCodec.mPayloadId + 1), "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=fmtp:" + videoCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=fmtp:" + (videoCodec.mPayloadId + 1), "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=rtcp-fb:" + videoCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=rtcp-fb:" + videoCodec.mPayloadId, "");
          this.sdpTemplate = this.getSdpUtils().replaceLine(this.sdpTemplate,"a=rtcp-fb:" + videoCodec.mPayloadId, "");
          sdpChanged = true;
        }
      }

      TrtcLog.debug("ParticipantImpl","sdpChanged: " + sdpChanged);
      if (sdpChanged) {
        TrtcLog.debug("ParticipantImpl", "removeVideoCodecsInSdp() sdpChanged " + sdpTemplate);
      }
    }

    return sdpChanged;
  }

  /**
   * Only remote members use the shared queue, so this does nothing for the local member.
   */
  private void drainRemoteQueue() {
    if (this.isRemoteUser()) {
      runNextPending(pendingRemoteTasks);
    }
  }
  /**
   * Removes the finished head and starts the next task 100 ms later on the session thread; the
   * list must not be empty, or remove(0) throws IndexOutOfBoundsException.
   */
  private void runNextPending(ArrayList<Runnable> pendingTasks) {
    pendingTasks.remove(0);
    if (pendingTasks.size() > 0) {
      sessionHandler.postDelayed(pendingTasks.get(0), 100);
    }
  }
  /**
   * Builds the sending side of the local member in order: connections, one local stream per
   * connection, an audio track, the video track when hasVideo, then one offer per connection.
   */
  private void createLocalStream() {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (destroyed) {
      return;
    }
    createPeerConnections();

    TrtcLog.debug("ParticipantImpl", "" + this);
    localStream = peerFactory.getFactory().createLocalMediaStream("ARDAMS");
    peerConnection.addStream(localStream);
    if (secondaryPeerConnection != null) {
      secondaryLocalStream = peerFactory.getFactory().createLocalMediaStream("ARDAMS");
      secondaryPeerConnection.addStream(secondaryLocalStream);
    }
    TrtcLog.verbose("ParticipantImpl", "createLocalStream() - createAudioSource");
    // The audio track is added only to the main stream, so the secondary connection's stream holds
    // no audio track.
    audioSource = peerFactory.getFactory().createAudioSource(new MediaConstraints());
    TrtcLog.verbose("ParticipantImpl", "createLocalStream() - createAudioTrack");
    audioTrack = peerFactory.getFactory().createAudioTrack("ARDAMSa0", audioSource);
    audioTrack.setEnabled(true);
    localStream.addTrack(audioTrack);

    // Called after the streams exist, so setVideoSending finds localStream and attaches the track
    // to both streams.
    if (hasVideo) {
      setVideoSending(true);
    }
    // Only logs the senders found; nothing depends on the result.
    List<RtpSender> senders = peerConnection.getSenders();
    for (RtpSender l : senders) {
      if (l.track() != null) {
        String trackType = l.track().kind();
        if (trackType.equals("video")) {
          TrtcLog.info("ParticipantImpl", "createLocalStream() - Found video sender. (" + l.id() + ")");
        }
        if (trackType.equals("audio")) {
          TrtcLog.info("ParticipantImpl", "createLocalStream() - Found audio sender. (" + l.id() + ")");
        }
      }
    }

    // The main offer goes to handleOfferCreated, which for the local member stores it and reports
    // codecs; the local description is set later by renegotiateCodecs.
    this.peerConnection.createOffer(new LocalSdpObserver(SessionDescription.Type.OFFER), createOfferConstraints());
    if (secondaryPeerConnection != null) {
      secondaryPeerConnection.createOffer(new NoOpSdpObserver(), createOfferConstraints());
    }
  }

  /**
   * Builds the main connection, plus the secondary one for the local member, with no ICE servers,
   * no TCP candidates, one bundled transport with RTCP multiplexed, a single gathering round and
   * ECDSA certificates.
   */
  private void createPeerConnections() {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    TrtcLog.verbose("ParticipantImpl", "");

    final PeerConnection.RTCConfiguration rtcConfig =
            new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
    rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
    rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
    rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
    rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
    rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
    MediaConstraints pcConstraints = new MediaConstraints();
    // DtlsSrtpKeyAgreement false turns off DTLS-SRTP, so the media keys come from the a=crypto
    // lines that the offers carry.
    pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "false"));

    peerConnection = peerFactory.getFactory().createPeerConnection(rtcConfig, pcConstraints, new PeerObserver());
    if (peerConnection != null) {
      // Posted rather than called so the sub-video decision runs after this setup step has
      // finished.
      sessionHandler.post(new Runnable() {
        @Override
        public void run() {
          startSubVideo();
        }
      });
    }

    // An existing secondary connection is kept, so it is created only once per member.
    if (!isRemoteUser && useCompressedSdp && secondaryPeerConnection == null) {
      secondaryPeerConnection = peerFactory.getFactory().createPeerConnection(rtcConfig, pcConstraints, new PeerObserver());
    }
    if (cid != null && !cid.isEmpty() && peerConnection != null) {
      peerConnection.setPeerIdentifier(cid);
    }
    if (!isRemoteUser) {
      // The route manager is bound to the local member's main connection only.
      audioRouteManager = new GroupSessionAudioRouteManager(peerFactory, peerConnection);
    }
  }

  private void createRemoteStream() {
    if (destroyed) {
      return;
    }
    TrtcLog.debug("ParticipantImpl", "queueSetRemoteUserSdp size: " + pendingRemoteTasks.size() + ", this: " + this);
    // pendingRemoteTasks comes from setPendingRemoteQueue and must be set before connect(), or
    // this line throws NullPointerException. Each task creates the connections and the offer. It
    // leaves the queue only when the answer is set, a description step fails, or the participant is
    // found destroyed, so the setups sharing one queue run one after another.
    pendingRemoteTasks.add(new Runnable() {
      @Override
      public void run() {
              if (destroyed) {
                drainRemoteQueue();
                return;
              }
              createPeerConnections();
              peerConnection.createOffer(new LocalSdpObserver(SessionDescription.Type.OFFER), createOfferConstraints());
              if (secondaryPeerConnection != null) {
                secondaryPeerConnection.createOffer(new LocalSdpObserver(SessionDescription.Type.OFFER), createOfferConstraints());
              }
      }
    });

    // A single entry means no other remote setup is in progress, so this one starts now on the
    // current session-thread task.
    if (pendingRemoteTasks.size() == 1) {
      pendingRemoteTasks.get(0).run();
    } else {
      TrtcLog.debug("ParticipantImpl", "createRemoteStream queued");
    }
  }

  /**
   * Returns null after deinitialize. A remote member offers to receive audio and, when hasVideo,
   * video; the local member offers to receive neither.
   */
  private MediaConstraints createOfferConstraints() {
    if (destroyed) {
      return null;
    }
    final MediaConstraints constraints = new MediaConstraints();
    constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isRemoteUser ? "true" : "false"));
    if (hasVideo) {
      constraints.mandatory.add(
              new MediaConstraints.KeyValuePair("OfferToReceiveVideo", isRemoteUser ? "true" : "false"));
    } else {
      constraints.mandatory.add(
              new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }
    return constraints;
  }

  /**
   * Builds the answer from the stored offer template instead of receiving one: the candidate is
   * replaced with a host candidate for localIp and localPort, the direction is flipped, and SSRC
   * lines are added or rewritten. Does nothing until an offer has been stored.
   */
  private void applyRemoteAnswer() {
    if (this.sdpTemplate == null || this.sdpTemplate.isEmpty()) {
      TrtcLog.error("ParticipantImpl", "mSessionDescriptionTemplate is empty");
      return;
    }

    TrtcLog.debug("ParticipantImpl", "" + this);
    String remoteSdp = this.sdpTemplate;
    // E.g. with localIp A and localPort 5000 the candidate line becomes "a=candidate:1 1 udp 1 A
    // 5000 typ host generation 0".
    remoteSdp = this.getSdpUtils().replaceLine(remoteSdp, "a=candidate", "a=candidate:1 1 udp 1 " + localIp + " " + localPort + " typ host generation 0\r\n");
    // For a remote member a=recvonly becomes a=sendonly, and the far side's SSRCs are declared
    // with the stream labels ARDAMSa0 and ARDAMSv0.
    if (this.isRemoteUser) {
      String newDescription = remoteSdp;
      newDescription = this.getSdpUtils().replaceLine(newDescription, "a=recvonly", "a=sendonly\r\n");
      newDescription = this.getSdpUtils().addSsrcLines(newDescription, audioSsrc, videoSsrc, videoRtxSsrc,"ARDAMSa0", "ARDAMSv0");
      remoteSdp = newDescription;
    } else {
      // For the local member a=sendonly becomes a=recvonly, and the SSRC lines are rewritten with
      // the false flag where the offer used true.
      String newDescription = remoteSdp;
      newDescription = this.getSdpUtils().replaceLine(newDescription, "a=sendonly", "a=recvonly\r\n");
      newDescription = this.getSdpUtils().rewriteSsrcLines(newDescription, false, audioSsrc, videoSsrc, videoRtxSsrc, audioRrSsrc, videoRrSsrc);
      remoteSdp = newDescription;
    }

    // A remote member's answer goes through transformSdp, as its offer did in handleOfferCreated.
    if (ParticipantImpl.useCompressedSdp && this.isRemoteUser) {
      remoteSdp = this.getSdpUtils().transformSdp(remoteSdp);
    }
    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
    peerConnection.setRemoteDescription(new LocalSdpObserver(SessionDescription.Type.ANSWER), sessionDescription);
    TrtcLog.debug("ParticipantImpl", "setRemoteDescription ====================");
    TrtcLog.debug("ParticipantImpl", this + "remoteSdp " + sessionDescription.description);
    TrtcLog.debug("ParticipantImpl", "setRemoteDescription ====================");

    // The secondary connection gets the same answer through convertSdpLocal, and its success also
    // reaches handleSdpSet as ANSWER.
    if (this.secondaryPeerConnection != null) {
      String newDescription = this.getSdpUtils().convertSdpLocal(remoteSdp);
      final SessionDescription sessionDescriptionSmall =
              new SessionDescription(SessionDescription.Type.ANSWER, newDescription);

      TrtcLog.debug("ParticipantImpl", "setRemoteDescription ====================");
      TrtcLog.debug("ParticipantImpl", "smallDescription " + newDescription);
      TrtcLog.debug("ParticipantImpl", "setRemoteDescription ====================");
      secondaryPeerConnection.setRemoteDescription(new LocalSdpObserver(SessionDescription.Type.ANSWER), sessionDescriptionSmall);
    }
  }

  /**
   * Posted so the existence check, creation and offer all happen on the session thread; an
   * existing sub-video connection is kept, so repeated startSubVideo calls create only one.
   */
  private void createSubVideoPeerConnection() {
    if (destroyed) {
      TrtcLog.debug("subVideo", "createSubVideoPeerConnection() Destroyed");
      return;
    }

    sessionHandler.post(new Runnable() {
      @Override
      public void run() {

        if (subVideoPeerConnection != null) {
          TrtcLog.error("subVideo", "createSubVideoPeerConnection() mPeerConnectionForSubVideo is null");
          return;
        }

        if (destroyed) {
          TrtcLog.debug("subVideo", "createSubVideoPeerConnection() Destroyed");
          return;
        }

        TrtcLog.debug("subVideo", "createSubVideoPeerConnection() this " + this);
        final PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "false"));

        // Same configuration as createPeerConnections, but with SubVideoPeerObserver and
        // SubVideoSdpObserver so events follow the sub-video path.
        subVideoPeerConnection = peerFactory.getFactory().createPeerConnection(rtcConfig, pcConstraints, new SubVideoPeerObserver());
        if (cid != null && !cid.isEmpty()) {
          subVideoPeerConnection.setPeerIdentifier(cid);
        }
        subVideoPeerConnection.createOffer(new SubVideoSdpObserver(SessionDescription.Type.OFFER), createOfferConstraints());
      }
    });

  }

  /**
   * Like the remote branch of applyRemoteAnswer, but the result goes through convertSdpRemote and
   * is set on the sub-video connection.
   */
  private void applySubVideoAnswer() {
    if (this.sdpTemplate == null || this.sdpTemplate.isEmpty()) {
      TrtcLog.error("subVideo", "mSessionDescriptionTemplate is empty");
      return;
    }

    TrtcLog.debug("ParticipantImpl", "" + this);
    String remoteSdp = this.sdpTemplate;
    remoteSdp = this.getSdpUtils().replaceLine(remoteSdp, "a=candidate", "a=candidate:1 1 udp 1 " + localIp + " " + localPort + " typ host generation 0\r\n");

    String newDescription = remoteSdp;
    newDescription = this.getSdpUtils().replaceLine(newDescription, "a=recvonly", "a=sendonly\r\n");
    newDescription = this.getSdpUtils().addSsrcLines(newDescription, audioSsrc, videoSsrc, videoRtxSsrc,"ARDAMSa0", "ARDAMSv0");
    remoteSdp = newDescription;

    remoteSdp = this.getSdpUtils().convertSdpRemote(remoteSdp);

    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
    subVideoPeerConnection.setRemoteDescription(new SubVideoSdpObserver(SessionDescription.Type.ANSWER), sessionDescription);
  }

  /**
   * The flag makes repeats no-ops and is cleared before the call, so a stream that arrives later
   * is kept disabled by onSubStreamAdded.
   */
  private void disableSubVideoReceive() {
    if (this.isRemoteUser == false) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || !subVideoEnabled) {
          return;
        }
        subVideoEnabled = false;
        disableVideoStream(subVideoPeerConnection, subVideoRemoteStream);
      }
    });
  }

  /**
   * Same pattern as disableSubVideoReceive, for the main connection and stream.
   */
  private void disableMainVideoReceive() {
    if (isRemoteUser == false) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        if (!mainVideoEnabled) {
          return;
        }
        mainVideoEnabled = false;
        disableVideoStream(peerConnection, remoteStream);
      }
    });
  }

  /**
   * Stops the stream with videoSsrc on the given connection; if the connection, the SSRC or the
   * stream is missing it only logs. A DeadlockChecker is created before the connection call and
   * cancelled after it returns.
   */
  private void disableVideoStream(PeerConnection pc, MediaStream mediaStream) {
    DeadlockChecker checker = new DeadlockChecker("ParticipantImpl disableVideoStream");

    if (pc == null || videoSsrc == 0 || mediaStream == null) {
      TrtcLog.warning("ParticipantImpl", "Could NOT disableVideoStream() mPeerConnection: " + pc
                    + ", mVideoSsrc : " + videoSsrc
              + ", mRemoteMediaStream: " + mediaStream
              + ", participant : " + ParticipantImpl.this.toString());
    } else {
      TrtcLog.info("ParticipantImpl", "disableVideoReceiveStream() mVideoSsrc : " + videoSsrc + ", rtx : " + videoRtxSsrc +
              " / participant : " + ParticipantImpl.this);
      pc.disableVideoReceiveStream(videoSsrc);
    }
    checker.cancel();
  }

  /**
   * Mirror of disableSubVideoReceive: the flag is set first, so a stream that arrives later is
   * enabled by onSubStreamAdded.
   */
  private void enableSubVideoReceive() {
    if (this.isRemoteUser == false) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || subVideoEnabled) {
          return;
        }
        subVideoEnabled = true;
        enableVideoStream(subVideoPeerConnection, subVideoRemoteStream);
      }
    });
  }

  /**
   * Same pattern as enableSubVideoReceive, for the main connection and stream.
   */
  private void enableMainVideoReceive() {
    if (isRemoteUser == false) {
      return;
    }

    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        if (mainVideoEnabled) {
          return;
        }
        mainVideoEnabled = true;
        enableVideoStream(peerConnection, remoteStream);
      }
    });
  }

  /**
   * Same preconditions and SSRC as disableVideoStream.
   */
  private void enableVideoStream(PeerConnection pc, MediaStream mediaStream) {
    DeadlockChecker checker = new DeadlockChecker("ParticipantImpl enableVideoStream");

    if (pc == null || videoSsrc == 0 || mediaStream == null) {
      TrtcLog.debug("ParticipantImpl", "Could NOT enableVideoStream() peerConnection: " + pc
               + ", mVideoSsrc : " + videoSsrc
              + ", remoteMediaStream: " + mediaStream
              + ", participant : " + ParticipantImpl.this.toString());
    } else {
      TrtcLog.info("ParticipantImpl", "enableVideoStream() mVideoSsrc : " + videoSsrc + ", rtx : " + videoRtxSsrc +
              " / participant : " + ParticipantImpl.this.toString());

      pc.enableVideoReceiveStream(videoSsrc);
    }
    checker.cancel();
  }

  /**
   * Copies under listenerLock so callbacks run without the lock, and a listener may add or remove
   * listeners while it is being notified.
   */
  private ArrayList<Participant.ParticipantListener> copyListeners() {
    synchronized(listenerLock) {
      return new ArrayList<>(listeners);
    }
  }

  /**
   * Created on first use; its callers run on the session thread, and no locking is used.
   */
  private SdpRewriter getSdpUtils() {
    if (this.sdpUtils == null) {
      this.sdpUtils = new SdpRewriter();
    }
    return this.sdpUtils;
  }

  /**
   * Takes the text from m=audio up to m=video, or up to the last character when there is no video
   * section, and maps each rtpmap payload type; unknown types are skipped and a template without
   * m=audio gives null.
   */
  private List<AudioCodec> parseAudioCodecs() {
    int idxStart = this.sdpTemplate.indexOf("m=audio");
    if (idxStart < 0) {
      return null;
    }
    int idxEnd = this.sdpTemplate.indexOf("m=video");
    if (idxEnd < 0) {
      idxEnd = this.sdpTemplate.length() - 1;
    }

    List<AudioCodec> audioCodecs = new ArrayList<AudioCodec>();
    String mline = this.sdpTemplate.substring(idxStart, idxEnd);
    List<String> l = getSdpUtils().getRtpmapLines(mline);
    for (String p : l) {
      // For a line such as "a=rtpmap:111 opus/48000/2" the number lies between the first colon and
      // the first space, giving 111 and so OPUSFB.
      int start = p.indexOf(":");
      int end = p.indexOf(" ");
      int pt = Integer.parseInt(p.substring(start+1, end));
      AudioCodec codec = AudioCodec.fromPayloadType(pt);
      if (codec != AudioCodec.UNDEFINED) {
        audioCodecs.add(codec);
      }
    }
    return audioCodecs;
  }

  /**
   * The video section runs from m=video to the end of the template; null when absent.
   */
  private List<VideoCodec> parseVideoCodecs() {
    int idxStart = this.sdpTemplate.indexOf("m=video");
    if (idxStart < 0) {
      return null;
    }

    List<VideoCodec> videoCodecs = new ArrayList<VideoCodec>();
    String mline = this.sdpTemplate.substring(idxStart);
    List<String> l = getSdpUtils().getRtpmapLines(mline);
    for (String p : l) {
      int start = p.indexOf(":");
      int end = p.indexOf(" ");
      int pt = Integer.parseInt(p.substring(start+1, end));
      VideoCodec codec = VideoCodec.fromPayloadType(pt);
      if (codec != VideoCodec.UNDEFINED) {
        videoCodecs.add(codec);
      }
    }
    return videoCodecs;
  }

  /**
   * Stores the main stream on the session thread and applies the wanted receive state before
   * listeners hear the video is ready; the local member ignores it.
   */
  private void onMainStreamAdded(final MediaStream mediaStream) {
    if (!isRemoteUser) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }
        remoteStream = mediaStream;

        updateVideoReceive(mainVideoEnabled, peerConnection, remoteStream);
        notifyPeerVideoReady();
      }
    });
  }

  private void updateVideoReceive(boolean videoEnabled, PeerConnection pc, MediaStream mediaStream) {
    if (videoEnabled) {
      enableVideoStream(pc, mediaStream);
    } else {
      disableVideoStream(pc, mediaStream);
    }
  }

  /**
   * Same steps as onMainStreamAdded, for the screen-share stream on the sub-video connection.
   */
  private void onSubStreamAdded(final MediaStream mediaStream) {
    if (!isRemoteUser) {
      return;
    }
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          return;
        }

        subVideoRemoteStream = mediaStream;

        updateVideoReceive(subVideoEnabled, subVideoPeerConnection, subVideoRemoteStream);
        notifySubVideoReady();
      }
    });
  }

  /**
   * For a remote member the offer becomes the template with the crypto line substituted, is set as
   * the local description, and the receiver report SSRCs are set right after. For the local member
   * it is only stored and described to codecListener. If already destroyed, the remote queue is
   * released so the next setup can start.
   */
  private void handleOfferCreated(final SessionDescription sessionDescription, final LocalSdpObserver sdpObserver) {
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          TrtcLog.debug("ParticipantImpl", "handleSdpCreateSuccess() already destroyed " + ParticipantImpl.this);
          drainRemoteQueue();
          return;
        }

        TrtcLog.debug("ParticipantImpl", "handleSdpCreateSuccess() : " + sessionDescription.description + ", " + ParticipantImpl.this);
        sdpTemplate = sessionDescription.description;
        if (isRemoteUser) {
          sdpTemplate = getSdpUtils().replaceLine(sdpTemplate, "a=crypto:", cryptoAttribute);
          String newDescription = sdpTemplate;
          if (useCompressedSdp) {
            newDescription = getSdpUtils().transformSdp(sdpTemplate);
          }
          final SessionDescription description = new SessionDescription(sessionDescription.type, newDescription);
          peerConnection.setLocalDescription(sdpObserver, description);

          TrtcLog.debug("ParticipantImpl", "" + "handleSdpCreateSuccess(): setReceiverReportSsrc : " + audioRrSsrc +", " + videoRrSsrc);
          peerConnection.setReceiverReportSsrc(audioRrSsrc, videoRrSsrc);
        } else {
          if (codecListener != null) {
            String crypto = getSdpUtils().findLine(sdpTemplate, "a=crypto:");
            codecListener.onSdpReady(crypto, parseVideoCodecs(), parseAudioCodecs());
          }
        }
      }
    });
  }

  private void handleSubOfferCreated(final SessionDescription sessionDescription, final SubVideoSdpObserver sdpObserver) {
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || subVideoPeerConnection == null) {
          TrtcLog.debug("subVideo", "handleSdpCreateSuccessForSubVideo() already destroyed " + ParticipantImpl.this + ", or mPeerConnectionForSubVideo: " + subVideoPeerConnection);
          return;
        }

        // The shared sdpTemplate field now holds the sub-video offer, and applySubVideoAnswer
        // builds from it once this description is set.
        sdpTemplate = sessionDescription.description;
        sdpTemplate = getSdpUtils().replaceLine(sdpTemplate, "a=crypto:", cryptoAttribute);
        String newDescription = getSdpUtils().convertSdpRemote(sdpTemplate);
        final SessionDescription description = new SessionDescription(sessionDescription.type, newDescription);
        subVideoPeerConnection.setLocalDescription(sdpObserver, description);
        TrtcLog.debug("ParticipantImpl", "" + "handleSdpCreateSuccessForSubVideo(): setReceiverReportSsrc : " + audioRrSsrc +", " + videoRrSsrc);
        subVideoPeerConnection.setReceiverReportSsrc(audioRrSsrc, videoRrSsrc);
      }
    });
  }

  /**
   * An ANSWER set makes the member CONNECTED, starts speech levels and advances the remote queue;
   * an OFFER set builds and applies the answer, and for the local member starts the next codec
   * task. Received audio muting is reapplied after either.
   */
  private void handleSdpSet(final SessionDescription.Type type) {
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed) {
          TrtcLog.debug("ParticipantImpl", "handleSdpSetSuccess() already destroyed " + ParticipantImpl.this);
          drainRemoteQueue();
          return;
        }

        TrtcLog.debug("ParticipantImpl", "handleSdpSetSuccess() type: " + type + ", " + ParticipantImpl.this);
        if (type == SessionDescription.Type.ANSWER) {
          // We have a connection
          setState(ParticipantState.CONNECTED);
          if (peerConnection != null) {
            // The second argument is true for the local member, the same case in which
            // SpeechListener publishes energy.
            peerConnection.setSpeechStatusListener(new SpeechListener(), !isRemoteUser);
          }
          drainRemoteQueue();
        } else if (type == SessionDescription.Type.OFFER) {
          applyRemoteAnswer();

          if (!isRemoteUser) {
            runNextPending(pendingLocalTasks);
          }
        }

        applyAudioRxState();
      }
    });
  }

  /**
   * Only an OFFER set matters here; the answer set ends the sub-video setup without state changes
   * or queue use.
   */
  private void handleSubSdpSet(final SessionDescription.Type type) {
    sessionHandler.post(new Runnable() {
      @Override
      public void run() {
        if (destroyed || subVideoPeerConnection == null) {
          TrtcLog.debug("subVideo", "handleSdpSetSuccessForSubVideo() already destroyed " + ParticipantImpl.this + ", mPeerConnectionForSubVideo: " + subVideoPeerConnection);
          return;
        }

        if (type == SessionDescription.Type.OFFER) {
          applySubVideoAnswer();
        }
      }
    });
  }

  /**
   * Sub video is received only while this member fills the screen, shares with state 2 and is not
   * audio-only.
   */
  private void updateSubVideoState() {
    if(this.isFullView() && screenShareState == 2 && !isAudioOnlyMode) {
      enableSubVideoReceive();
    } else {
      disableSubVideoReceive();
    }
  }

  /**
   * Identity comparison with the session's full-screen participant.
   */
  private boolean isOwner() {
    return owner.getFullScreenParticipant() == this;
  }

  /**
   * Mutes when audioEnabled is false; before the main connection exists nothing happens, and
   * handleSdpSet applies the flag later.
   */
  void applyAudioRxState() {
    if (peerConnection != null) {
      peerConnection.setAudioRxMutedState(!audioEnabled);
    }
  }

  @Override
  public boolean isFullView() {
    return isOwner();
  }

  /**
   * The call's host as one of the other members; the local user's own role is the session's
   * isMasterUser.
   */
  @Override
  public boolean isHostParticipant() {
    return isRemoteUser && userId.equals(owner.getMasterUserIdValue());
  }

  /**
   * Main video is received when the member is in rank, camera on and not paused, and either fills
   * the screen or neither it nor the linked participant is audio-only. E.g. in rank, camera on,
   * not paused, audio-only and not full-screen gives off; the same member as the full-screen one
   * gives on. For the local member both branches return at once.
   */
  public void updateVideoSubscription() {
    final boolean isLowEfficiency = linkedParticipant != null ? linkedParticipant.isAudioOnlyMode() : false;
    final boolean videoEnabled = this.isInRank &&
                                           this.isCameraOn &&
                                           !this.videoPaused &&
                                           (isOwner() || (!this.isAudioOnlyMode && !isLowEfficiency));

    if (videoEnabled) {
      enableMainVideoReceive();
    } else {
      disableMainVideoReceive();
    }
  }

  @Override
  public String getUserId() {
    return this.userId;
  }

  @Override
  public String getCid() {
    return this.cid;
  }

  /**
   * Outside debug mode this returns an empty string, so log lines that append this participant
   * carry no detail.
   */
  public String toString() {
    if (EngineFactory.debugMode) {
      return "ParticipantImpl{" +
              "mIsRemoteUser=" + isRemoteUser +
              ", mUserId='" + userId +
              ", mCid='" + cid +
              ", userType='" + userType +
              ", mState=" + state +
              ", isInRank=" + isInRank +
              ", mIsCameraOn=" + isCameraOn +
              ", mDeviceType=" + deviceType +
              ", mVideoSsrc=" + videoSsrc +
              ", mVideoRtxSsrc=" + videoRtxSsrc +
              ", mAudioSsrc=" + audioSsrc +
              ", mVideoRrSsrc=" + videoRrSsrc +
              ", mAudioRrSsrc=" + audioRrSsrc +
              ", mIsDestroyed=" + destroyed +
              '}';
    } else {
      return "";
    }
  }

  /**
   * Runs once on the session thread. destroyed is set first so tasks already posted bail out; the
   * video track is taken out of the local streams, then the audio source and all three connections
   * are disposed and listeners hear DISCONNECTED.
   */
  void deinitialize() {
    ThreadUtils2.checkHandlerThread(sessionHandler);
    if (destroyed) {
      return;
    }
    TrtcLog.info("ParticipantImpl","PeerConnection: " + peerConnection
             + ", mLocalAudioSource: " + audioSource);
    destroyed = true;

    if (!isRemoteUser) {
      audioTrack = null;

      if (localStream != null) {
        MediaStream stream = localStream;
        // Same lock and same track choice as setVideoSending, so this removal cannot overlap an
        // add.
        synchronized(EngineFactory.getInstance().getLock()) {
          if (peerFactory != null) {
            VideoTrack videoTrack = peerFactory.getSharedVideoTrack();
            if (peerFactory.getSharedVideoTrack() == null) {
              videoTrack = peerFactory.getCameraVideoTrack();
            }
            if (videoTrack != null) {
              TrtcLog.info("ParticipantImpl", "deinitialize() - removing local video track.");
              stream.removeTrack(videoTrack);
              if (secondaryLocalStream != null) {
                secondaryLocalStream.removeTrack(videoTrack);
              }
            }
          }
        }
        localStream = null;
        secondaryLocalStream = null;
      }
    }
    DeadlockChecker checker = new DeadlockChecker("ParticipantImpl removeStream");

    if (!isRemoteUser && audioSource != null) {
      TrtcLog.info("ParticipantImpl", "deinitialize() - disposing audio source.");
      audioSource.dispose();
      audioSource = null;
    }

    if (peerConnection != null) {
      peerConnection.dispose();
      peerConnection = null;
    }

    if (secondaryPeerConnection != null) {
      secondaryPeerConnection.dispose();
      secondaryPeerConnection = null;
    }

    if (subVideoPeerConnection != null) {
      subVideoPeerConnection.dispose();
      subVideoPeerConnection = null;
    }
    checker.cancel();
    setState(ParticipantState.DISCONNECTED);
  }

  /**
   * Sub-video counterpart of LocalSdpObserver; failures only log and, in debug mode, throw, since
   * this connection never uses the remote queue.
   */
  private class SubVideoSdpObserver implements  SdpObserver {
    private final SessionDescription.Type localType;

    private SubVideoSdpObserver(SessionDescription.Type type) {
      this.localType = type;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
      handleSubOfferCreated(sessionDescription, this);
    }

    @Override
    public void onSetSuccess() {
      handleSubSdpSet(this.localType);
    }
    @Override
    public void onCreateFailure(java.lang.String s) {
      TrtcLog.error("subVideo", "error: " + s + " / " + ParticipantImpl.this );
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onCreateFailure " + ParticipantImpl.this);
      }
    }
    @Override
    public void onSetFailure(java.lang.String s) {
      TrtcLog.error("subVideo", "error: " + s + " / " + ParticipantImpl.this);
      if (EngineFactory.debugMode) {
        throw new IllegalStateException("SDP onSetFailure " + ParticipantImpl.this);
      }
    }
  }

}
