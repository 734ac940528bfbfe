// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offers are built from the streams added and the offer constraints (SDES crypto, one host
 * candidate, the fork's payload types); descriptions are checked against the signaling state;
 * a remote description whose ssrc lines carry msid ARDAMS brings a remote stream with those tracks,
 * and once both descriptions are set the ICE state goes CHECKING then CONNECTED. Observers are
 * called on one signaling thread shared by all connections. A member's voice level and the
 * link's quality come from the phone's commands (voice, networkStatus).
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum TcpCandidatePolicy { ENABLED, DISABLED }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum KeyType { RSA, ECDSA }

  public static class IceServer {
    public final String uri;
    public final String username;
    public final String password;

    public IceServer(String uri, String username, String password) {
      this.uri = uri;
      this.username = username;
      this.password = password;
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.NEGOTIATE;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public KeyType keyType = KeyType.ECDSA;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    void onIceConnected(long connectedTime);
    void onIceFeedback(long datachannelid, float networktype);
    void onNetworkStatus(int networkStatus);
  }

  static final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });
  private static final SecureRandom random = new SecureRandom();
  private static int nextPort = 40000;
  private static final List<PeerConnection> open = new ArrayList<>();

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final List<RtpSender> senders = new ArrayList<>();
  private final Map<Long, Boolean> videoReceiveStreams = new LinkedHashMap<>();
  private final Map<Long, VideoTrack> remoteVideoTracks = new LinkedHashMap<>();
  private final int port;
  private final long sessionId;
  private final String iceUfrag;
  private final String icePwd;
  private final String cryptoKey;
  private SessionDescription localDescription;
  private SessionDescription remoteDescription;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceConnectionState = IceConnectionState.NEW;
  private MediaStream remoteStream;
  private SpeechStatusListener speechStatusListener;
  private String peerIdentifier;
  private long audioRrSsrc;
  private long videoRrSsrc;
  private boolean audioSending = true;
  private boolean audioRxMuted;
  private int[] encoderControl;
  private int keyframeRequests;
  private boolean closed;

  /**
   * The configuration is ignored in this stub: no ICE servers, candidate policies or key type take
   * effect, unlike WebRTC, which gathers candidates through the configured servers and applies
   * those policies.
   */
  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    synchronized (PeerConnection.class) {
      this.port = nextPort++;
      open.add(this);
    }
    this.sessionId = Math.abs(random.nextLong() >> 2);
    this.iceUfrag = randomToken(4);
    this.icePwd = randomToken(24);
    byte[] key = new byte[30];
    random.nextBytes(key);
    this.cryptoKey = Base64.getEncoder().encodeToString(key);
  }

  private static String randomToken(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
    return sb.toString();
  }

  private static long randomSsrc() {
    return 1 + (random.nextLong() & 0x7ffffffeL);
  }

  private void post(Runnable r) {
    signalingThread.execute(r);
  }

  public synchronized boolean addStream(MediaStream stream) {
    if (closed || localStreams.contains(stream)) return false;
    localStreams.add(stream);
    return true;
  }

  public synchronized void removeStream(MediaStream stream) {
    localStreams.remove(stream);
  }

  /** One sender a local track, in the order the streams hold them. */
  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> result = new ArrayList<>();
    for (MediaStream s : localStreams) {
      for (AudioTrack t : s.audioTracks) result.add(senderFor(t));
      for (VideoTrack t : s.videoTracks) result.add(senderFor(t));
    }
    return Collections.unmodifiableList(result);
  }

  private RtpSender senderFor(MediaStreamTrack track) {
    for (RtpSender s : senders) if (s.track() == track) return s;
    RtpSender s = new RtpSender(track.id(), track);
    senders.add(s);
    return s;
  }

  public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
    final String sdp;
    synchronized (this) {
      if (closed) {
        post(() -> sdpObserver.onCreateFailure("PeerConnection is closed"));
        return;
      }
      sdp = buildOffer(constraints);
    }
    post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp)));
  }

  public void createAnswer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
    // Every answer fails in this stub, whatever the signaling state, unlike WebRTC, which builds
    // an answer once a remote offer has been set.
    post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called here: the stand-in only offers"));
  }

  private static boolean isTrue(MediaConstraints constraints, String key) {
    return constraints != null && "true".equals(constraints.find(key));
  }

  private String buildOffer(MediaConstraints constraints) {
    List<AudioTrack> audio = new ArrayList<>();
    List<VideoTrack> video = new ArrayList<>();
    for (MediaStream s : localStreams) {
      audio.addAll(s.audioTracks);
      video.addAll(s.videoTracks);
    }
    boolean recvAudio = isTrue(constraints, "OfferToReceiveAudio");
    boolean recvVideo = isTrue(constraints, "OfferToReceiveVideo");
    boolean hasAudio = !audio.isEmpty() || recvAudio;
    boolean hasVideo = !video.isEmpty() || recvVideo;

    StringBuilder sb = new StringBuilder();
    sb.append("v=0\r\n");
    sb.append("o=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\n");
    sb.append("s=-\r\n");
    sb.append("t=0 0\r\n");
    sb.append("a=group:BUNDLE").append(hasAudio ? " audio" : "").append(hasVideo ? " video" : "").append("\r\n");
    sb.append("a=msid-semantic: WMS");
    for (MediaStream s : localStreams) sb.append(" ").append(s.label());
    sb.append("\r\n");
    if (hasAudio) {
      sb.append("m=audio 9 RTP/SAVPF 109 111\r\n");
      appendTransport(sb, "audio", direction(!audio.isEmpty(), recvAudio));
      sb.append("a=rtpmap:109 opus/48000/2\r\n");
      sb.append("a=fmtp:109 minptime=10;useinbandfec=1\r\n");
      sb.append("a=rtpmap:111 opus/48000/2\r\n");
      sb.append("a=rtcp-fb:111 transport-cc\r\n");
      sb.append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
      for (MediaStream s : localStreams) {
        for (AudioTrack t : s.audioTracks) appendSsrc(sb, randomSsrc(), s.label(), t.id());
      }
    }
    if (hasVideo) {
      sb.append("m=video 10000 RTP/SAVPF 96 98 100 102 97\r\n");
      appendTransport(sb, "video", direction(!video.isEmpty(), recvVideo));
      for (int pt : new int[] {96, 98, 100, 102}) {
        String name = pt == 100 ? "VP9" : pt == 102 ? "H265" : "H264";
        sb.append("a=rtpmap:").append(pt).append(" ").append(name).append("/90000\r\n");
        sb.append("a=rtcp-fb:").append(pt).append(" ccm fir\r\n");
        sb.append("a=rtcp-fb:").append(pt).append(" nack\r\n");
        sb.append("a=rtcp-fb:").append(pt).append(" nack pli\r\n");
        if (pt == 96) sb.append("a=fmtp:96 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
        if (pt == 98) sb.append("a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=640c1f\r\n");
      }
      sb.append("a=rtpmap:97 rtx/90000\r\n");
      sb.append("a=fmtp:97 apt=96\r\n");
      for (MediaStream s : localStreams) {
        for (VideoTrack t : s.videoTracks) {
          long ssrc = randomSsrc();
          long rtx = randomSsrc();
          sb.append("a=ssrc-group:FID ").append(ssrc).append(" ").append(rtx).append("\r\n");
          appendSsrc(sb, ssrc, s.label(), t.id());
          appendSsrc(sb, rtx, s.label(), t.id());
        }
      }
    }
    return sb.toString();
  }

  private static String direction(boolean send, boolean recv) {
    return send && recv ? "sendrecv" : send ? "sendonly" : recv ? "recvonly" : "inactive";
  }

  private void appendTransport(StringBuilder sb, String mid, String direction) {
    sb.append("c=IN IP4 0.0.0.0\r\n");
    sb.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
    sb.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(port).append(" typ host generation 0\r\n");
    sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
    sb.append("a=ice-pwd:").append(icePwd).append("\r\n");
    sb.append("a=mid:").append(mid).append("\r\n");
    sb.append("a=").append(direction).append("\r\n");
    sb.append("a=rtcp-mux\r\n");
    sb.append("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:").append(cryptoKey).append("\r\n");
  }

  private static void appendSsrc(StringBuilder sb, long ssrc, String label, String trackId) {
    sb.append("a=ssrc:").append(ssrc).append(" cname:PPzLtXwp4Ltu2/hc\r\n");
    sb.append("a=ssrc:").append(ssrc).append(" msid:").append(label).append(" ").append(trackId).append("\r\n");
    sb.append("a=ssrc:").append(ssrc).append(" mslabel:").append(label).append("\r\n");
    sb.append("a=ssrc:").append(ssrc).append(" label:").append(trackId).append("\r\n");
  }

  /**
   * Only the v=0 prefix and the presence of an m= line are checked in this stub; WebRTC parses the
   * whole SDP and rejects any malformed line.
   */
  private static String checkDescription(SessionDescription sdp) {
    if (sdp == null || sdp.description == null) return "SessionDescription is NULL.";
    if (!sdp.description.startsWith("v=0")) return "Failed to parse SessionDescription. Expect line: v=";
    if (!sdp.description.contains("m=")) return "Failed to parse SessionDescription: no media section";
    return null;
  }

  public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    final String error;
    final SignalingState newState;
    synchronized (this) {
      String e = closed ? "PeerConnection is closed" : checkDescription(sdp);
      if (e == null) {
        if (sdp.type == SessionDescription.Type.OFFER && signalingState != SignalingState.STABLE
            && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
          e = "Called in wrong state: " + signalingState;
        } else if (sdp.type != SessionDescription.Type.OFFER && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
          e = "Called in wrong state: " + signalingState;
        }
      }
      error = e;
      if (error == null) {
        localDescription = sdp;
        // Any non-offer type, a pranswer included, returns the state to STABLE in this stub,
        // whereas WebRTC moves to HAVE_LOCAL_PRANSWER when a local pranswer is set.
        signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE;
      }
      newState = signalingState;
    }
    post(() -> {
      if (error != null) {
        sdpObserver.onSetFailure("SetLocalDescription failed: " + error);
        return;
      }
      observer.onSignalingChange(newState);
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      // A single loopback host candidate at this connection's port is reported, with no interface,
      // STUN or TURN gathering, unlike WebRTC, which gathers candidates from the device's
      // interfaces and the configured servers.
      observer.onIceCandidate(new IceCandidate(sdp.description.contains("m=audio") ? "audio" : "video", 0,
          "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      sdpObserver.onSetSuccess();
      maybeConnect();
    });
  }

  public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
    final String error;
    final SignalingState newState;
    synchronized (this) {
      String e = closed ? "PeerConnection is closed" : checkDescription(sdp);
      if (e == null) {
        if (sdp.type == SessionDescription.Type.OFFER && signalingState != SignalingState.STABLE
            && signalingState != SignalingState.HAVE_REMOTE_OFFER) {
          e = "Called in wrong state: " + signalingState;
        } else if (sdp.type != SessionDescription.Type.OFFER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
          e = "Called in wrong state: " + signalingState;
        }
      }
      error = e;
      if (error == null) {
        remoteDescription = sdp;
        // A remote pranswer also returns the state to STABLE in this stub, whereas WebRTC moves to
        // HAVE_REMOTE_PRANSWER.
        signalingState = sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
      }
      newState = signalingState;
    }
    post(() -> {
      if (error != null) {
        sdpObserver.onSetFailure("SetRemoteDescription failed: " + error);
        return;
      }
      observer.onSignalingChange(newState);
      MediaStream stream = buildRemoteStream(sdp.description);
      if (stream != null) {
        observer.onAddStream(stream);
      }
      sdpObserver.onSetSuccess();
      maybeConnect();
    });
  }

  /** The stream the ssrc lines of a remote description announce (msid STREAM TRACK), or null. */
  private MediaStream buildRemoteStream(String description) {
    MediaStream stream;
    synchronized (this) {
      // Only the first remote description that announces a stream yields one in this stub, and all
      // of its tracks go into one stream under the last msid label seen; WebRTC raises a stream
      // for each msid, on renegotiation too.
      if (remoteStream != null) return null;
      Map<String, String> tracks = new LinkedHashMap<>();
      Map<String, Long> ssrcs = new LinkedHashMap<>();
      String label = null;
      boolean video = false;
      for (String line : description.split("\r\n")) {
        if (line.startsWith("m=")) video = line.startsWith("m=video");
        int i = line.indexOf(" msid:");
        if (line.startsWith("a=ssrc:") && i > 0) {
          String[] parts = line.substring(i + 6).trim().split(" ");
          if (parts.length == 2) {
            label = parts[0];
            tracks.put(parts[1], video ? MediaStreamTrack.VIDEO_TRACK_KIND : MediaStreamTrack.AUDIO_TRACK_KIND);
            ssrcs.putIfAbsent(parts[1], Long.parseLong(line.substring(7, i))); // the first: not its rtx
          }
        }
      }
      if (label == null) return null;
      stream = new MediaStream(label);
      for (Map.Entry<String, String> t : tracks.entrySet()) {
        if (t.getValue().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
          VideoTrack track = new VideoTrack(t.getKey());
          long ssrc = ssrcs.get(t.getKey());
          remoteVideoTracks.put(ssrc, track);
          track.setReceiving(isVideoReceiveStreamEnabled(ssrc));
          stream.addTrack(track);
        }
        else stream.addTrack(new AudioTrack(t.getKey()));
      }
      remoteStream = stream;
    }
    return stream;
  }

  private void maybeConnect() {
    synchronized (this) {
      if (closed || localDescription == null || remoteDescription == null
          || signalingState != SignalingState.STABLE || iceConnectionState == IceConnectionState.CONNECTED) {
        return;
      }
      // No connectivity checks run in this stub: CHECKING and CONNECTED are reported together as
      // soon as both descriptions are set and signaling is STABLE, unlike WebRTC, where they
      // follow STUN checks and can end in FAILED.
      iceConnectionState = IceConnectionState.CONNECTED;
    }
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onIceConnectionReceivingChange(true);
    observer.onIceConnected(System.currentTimeMillis());
  }

  public synchronized SessionDescription getLocalDescription() { return localDescription; }
  public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }
  public synchronized SignalingState signalingState() { return signalingState; }
  public synchronized IceConnectionState iceConnectionState() { return iceConnectionState; }

  /** The fork's relay addresses ("ip:port,ip:port"): each becomes a remote host candidate. */
  public synchronized boolean addIceCandidates(String muxAddressList) {
    if (closed || muxAddressList == null || remoteDescription == null) return false;
    return muxAddressList.split(",").length > 0;
  }

  /**
   * The candidate itself is ignored in this stub; WebRTC parses it and hands it to the ICE
   * transport.
   */
  public boolean addIceCandidate(IceCandidate candidate) { return !closed && remoteDescription != null; }
  /**
   * The candidates are ignored here, and the result depends only on whether the connection is
   * still open; WebRTC removes them from the ICE transport.
   */
  public boolean removeIceCandidates(IceCandidate[] candidates) { return !closed; }

  public synchronized void setPeerIdentifier(String id) { this.peerIdentifier = id; }
  public synchronized String getPeerIdentifier() { return peerIdentifier; }
  public synchronized void setReceiverReportSsrc(long audioSsrc, long videoSsrc) {
    this.audioRrSsrc = audioSsrc;
    this.videoRrSsrc = videoSsrc;
  }
  public synchronized void setAudioSending(boolean sending) { this.audioSending = sending; }
  public synchronized boolean isAudioSending() { return audioSending; }
  public synchronized void setAudioRxMutedState(boolean muted) { this.audioRxMuted = muted; }
  public synchronized boolean isAudioRxMuted() { return audioRxMuted; }
  public synchronized void enableVideoReceiveStream(long ssrc) { setVideoReceiveStream(ssrc, true); }
  public synchronized void disableVideoReceiveStream(long ssrc) { setVideoReceiveStream(ssrc, false); }
  /** A received video track hands its renderers frames while its stream is on. */
  private void setVideoReceiveStream(long ssrc, boolean on) {
    videoReceiveStreams.put(ssrc, on);
    VideoTrack track = remoteVideoTracks.get(ssrc);
    if (track != null) track.setReceiving(on && !closed);
  }
  public synchronized boolean isVideoReceiveStreamEnabled(long ssrc) { return Boolean.TRUE.equals(videoReceiveStreams.get(ssrc)); }
  public synchronized void controlVideoEncoder(int kbps, int width, int height) { encoderControl = new int[] {kbps, width, height}; }
  public synchronized int[] getVideoEncoderControl() { return encoderControl; }
  public synchronized void generateKeyframe() { keyframeRequests++; }
  public synchronized int getKeyframeRequests() { return keyframeRequests; }
  public void resetJBContext() {}

  /** Silence at first (level 0, once); a member's voice comes through voice(). */
  public void setSpeechStatusListener(final SpeechStatusListener listener, boolean isLocal) {
    synchronized (this) { this.speechStatusListener = listener; }
    if (listener != null) {
      post(() -> listener.onChangedVoiceLevel(0));
    }
  }

  private static synchronized List<PeerConnection> openConnections() { return new ArrayList<>(open); }

  /** A member's voice (his audio SSRC) reaches the connections that receive it, at a level (0: silence). */
  public static void voice(long audioSsrc, int level) {
    for (PeerConnection pc : openConnections()) {
      SpeechStatusListener listener;
      synchronized (pc) {
        listener = pc.remoteDescription != null && pc.remoteDescription.description.contains("a=ssrc:" + audioSsrc + " ")
            ? pc.speechStatusListener : null;
      }
      if (listener != null) pc.post(() -> listener.onChangedVoiceLevel(level));
    }
  }

  /** The phone's link as each connection measures it: below 0 weak, above 0 good. */
  public static void networkStatus(int status) {
    for (PeerConnection pc : openConnections()) pc.post(() -> pc.observer.onNetworkStatus(status));
  }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
      synchronized (PeerConnection.class) { open.remove(this); }
      signalingState = SignalingState.CLOSED;
      iceConnectionState = IceConnectionState.CLOSED;
      for (VideoTrack track : remoteVideoTracks.values()) track.setReceiving(false);
    }
    post(() -> {
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
    });
  }

  public void dispose() {
    close();
    synchronized (this) {
      localStreams.clear();
      senders.clear();
      speechStatusListener = null;
    }
    factory.onPeerConnectionDisposed(this);
  }
}
