/*
 * Rewrites SDP text for a video call by renumbering video payload types through a fixed table,
 * trimming the audio section, adding crypto, candidate and SSRC lines, and renumbering existing
 * SSRC ids. The public entry points call initPayloadMappings first, so the table is filled before
 * any private helper reads it. transformSdp runs three passes in order: the m=video list, then the
 * plain codec attribute lines, then the rtx and apt lines. convertSdpLocal and convertSdpRemote
 * run addCryptoAndCandidate, using column 0 and column 2 of the table. The package-level SSRC
 * helpers work by the position of each a=ssrc line.
 */
package com.skt.trtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SdpRewriter {
  /**
   * Keys are original payload type numbers as text, and each value holds three replacement ids;
   * the caller's index picks the column. The field stays null until initPayloadMappings runs.
   */
  private HashMap<String, String[]> payloadMappings = null;

  /**
   * Gathers renumbered copies of the non-rtx rtpmap, rtcp-fb and apt-free fmtp lines in the video
   * section, then splices them into the SDP while keeping the original lines.
   */
  private String remapVideoPayloads(String localSdp, int index) {
    // example: a=rtcp-fb:98 ccm fir
    StringBuilder videoPayloadLineBuilder = new StringBuilder();
    String[] sdpLines = localSdp.split("\r\n");
    boolean isVideoPart = false;
    // Lines up to and including the a=mid:video line are skipped, so only attributes after it are
    // copied.
    for (String line:sdpLines) {
      if (line == null)
        continue;
      // a=mid:video 이후부터는 video
      if (!isVideoPart) {
        if (line.contains("a=mid:video")) {
          isVideoPart = true;
        }
        continue;
      }
      int lineType = getLineType(line);
      // a=rtpmap:
      if (lineType == 1) {
        appendRemappedLine(videoPayloadLineBuilder, line, "a=rtpmap:", index);
      }
      // a=rtcp-fb:
      else if (lineType == 2) {
        appendRemappedLine(videoPayloadLineBuilder, line, "a=rtcp-fb:", index);
      }
      // a=fmtp:
      else if (lineType == 3) {
        appendRemappedLine(videoPayloadLineBuilder, line, "a=fmtp:", index);
      }
    }

    // the remapped lines are inserted before the line holding the first "rtx/"
    String[] aptFilterArr = localSdp.split("rtx/");
    // Example: if the text before the first "rtx/" ends in "...\r\na=rtpmap:97 ", then
    // beforeRtxString ends at that "\r\n" and afterRtxString is "a=rtpmap:97 ". With no "rtx/" at
    // all, the array holds the whole SDP, and the copies land after its last "\r\n".
    String beforeRtxString = aptFilterArr[0].substring(0, aptFilterArr[0].lastIndexOf("\r\n")) + "\r\n";
    String afterRtxString = aptFilterArr[0].substring(aptFilterArr[0].lastIndexOf("\r\n") + 2);

    StringBuilder remappedVideoPayloadsBuilder = new StringBuilder(beforeRtxString);
    remappedVideoPayloadsBuilder.append(videoPayloadLineBuilder.toString());
    remappedVideoPayloadsBuilder.append(afterRtxString);

    // split consumed every "rtx/", so it is put back between the remaining pieces to restore the
    // original text.
    for (int i = 1; i < aptFilterArr.length; i++) {
      remappedVideoPayloadsBuilder.append("rtx/").append(aptFilterArr[i]);
    }
    return remappedVideoPayloadsBuilder.toString();
  }

  /**
   * A line is kept only when changePayloadLine altered it, that is, when its payload id has a
   * mapping. Unmapped lines would otherwise appear twice.
   */
  private void appendRemappedLine(StringBuilder builder, String line, String payloadHeader, int index) {
    String remapped = changePayloadLine(line, payloadHeader, index);
    if (!remapped.equals(line)) {
      builder.append(remapped).append("\r\n");
    }
  }

  // remapped lines are inserted before a=ssrc-group:FID, or appended when it is absent
    private String remapFmtpApt(String localSdp, int index) {
      StringBuilder remappedPayloadsBuilder = new StringBuilder();
      String[] sdpLines = localSdp.split("\r\n");
      boolean isVideoPart = false;
      for (String line:sdpLines) {
        if (line == null)
          continue;

        // a=mid:video 이후부터는 video
        if (!isVideoPart) {
          if (line.contains("a=mid:video")) {
            isVideoPart = true;
          }
          continue;
        }

        int lineType = getLineType(line);
        // a=fmtp:
        if (lineType == 4) {
          String fmtpLine = changePayloadLine(line, "a=fmtp:", index);
          String[] fmtpAptArr = fmtpLine.split("apt=");
          String[] fmtpMapping = payloadMappings.get(fmtpAptArr[1]);
          if (fmtpMapping != null) {
            remappedPayloadsBuilder.append(fmtpAptArr[0]).append("apt=").append(fmtpMapping[index]);
          }
          else {
            remappedPayloadsBuilder.append(line);
          }
        }
        // a=rtpmap:
        else if (lineType == 6) {
          String rtpmapLine = changePayloadLine(line, "a=rtpmap:", index);
          remappedPayloadsBuilder.append(rtpmapLine);
        }
        else {
          continue;
        }
        remappedPayloadsBuilder.append("\r\n");
      }
      // When exactly one a=ssrc-group:FID is present, the split gives two parts and the collected
      // lines go just before that marker. When none is present, the single part is the whole SDP.
      String[] ssrcGroupArr = localSdp.split("a=ssrc-group:FID");
      if (ssrcGroupArr.length == 2) {
        localSdp = ssrcGroupArr[0] + remappedPayloadsBuilder.toString() + "a=ssrc-group:FID" + ssrcGroupArr[1];
      }
      else {
        localSdp = ssrcGroupArr[0] + remappedPayloadsBuilder.toString();
      }
      return localSdp;
    }

    /**
     * Appends the mapped ids to the video m-line and keeps the originals. With index 0, " 96 98
     * 106" becomes " 96 98 106 35 37". The SDP must contain "m=video 10000 RTP/SAVP".
     */
    private String remapVideoMLine(String localSdp, int index) {
    StringBuilder remappedPayloadsBuilder = new StringBuilder();

    int start = localSdp.indexOf("m=video 10000 RTP/SAVP");
    int end = localSdp.indexOf("\r\n", start);
    // localSdp.substring 을 이용.
    String LineSubS = localSdp.substring(start, end);
    int lineS = getLineType(LineSubS);

    if(lineS==5) {
      // m=video 10000 RTP/SAVP 96 98 100 102 106 108 110 112 998 999
      remappedPayloadsBuilder.append( "m=video 10000 RTP/SAVP" );
      String midVideoLine = LineSubS.split("m=video 10000 RTP/SAVP")[1];
      String[] payloadType = midVideoLine.split(" ");
      // The builder starts from the original list, so the new ids follow the old ones rather than
      // replacing them.
      StringBuilder remappedPayloadTypeBuilder = new StringBuilder(midVideoLine);

      for (String value : payloadType) {
        String[] mapping = payloadMappings.get(value);
        if (mapping == null)
          continue;
        remappedPayloadTypeBuilder.append(" ").append(mapping[index]);
      }

      remappedPayloadsBuilder.append(remappedPayloadTypeBuilder);
    }

    remappedPayloadsBuilder.append("\r\n");
    String[] mvideoGroupArr = localSdp.split("m=video 10000 RTP/SAVP");
    // The part after the marker is resumed past its first "\r\n", which drops the original m-line
    // text in favour of the rebuilt one.
    localSdp = mvideoGroupArr[0] + remappedPayloadsBuilder.toString() + mvideoGroupArr[1].substring(mvideoGroupArr[1].indexOf("\r\n") + 2 );

    return localSdp;
  }

  /**
   * Rebuilds the SDP line by line with every mapped payload id replaced in place. Lines of type 0
   * are copied unchanged, and lines of type 100 (rtx rtpmap and apt fmtp) are left out.
   */
  private String remapAllPayloads(String localSdp, int index) {
    StringBuilder remappedPayloadsBuilder = new StringBuilder();
    String[] sdpLines = localSdp.split("\r\n");

    for (String line:sdpLines) {
      if (line == null)
        continue;
      int lineType = getLineType(line);
      if (lineType == 0) {
        remappedPayloadsBuilder.append(line);
      }
      // a=rtpmap:
      else if (lineType == 1 || lineType == 6) {
        String rtpmapLine = changePayloadLine(line, "a=rtpmap:", index);
        remappedPayloadsBuilder.append(rtpmapLine);
      }
      // a=rtcp-fb:
      else if (lineType == 2) {
        String rtcpFbLine = changePayloadLine(line, "a=rtcp-fb:", index);
        remappedPayloadsBuilder.append(rtcpFbLine);
      }
      // a=fmtp:
      else if (lineType == 3) {
        String fmtpLine = changePayloadLine(line, "a=fmtp:", index);
        remappedPayloadsBuilder.append(fmtpLine);
      }
      // a=fmtp:
      else if (lineType == 4) {
        String fmtpLine = changePayloadLine(line, "a=fmtp:", index);
        String[] fmtpAptArr = fmtpLine.split("apt=");
        String[] fmtpMapping = payloadMappings.get(fmtpAptArr[1]);
        if (fmtpMapping != null) {
          remappedPayloadsBuilder.append(fmtpAptArr[0]).append("apt=").append(fmtpMapping[index]);
        }
        else {
          remappedPayloadsBuilder.append(line);
        }
      }
      // m=video
      else if (lineType == 5) {
        // Example with index 2: " 96 97 98" becomes " 106 97 108". None of the mapped values is
        // itself a key, so one replacement can never feed into another, whatever order the HashMap
        // uses.
        String[] mVideoLine = line.split("m=video 10000 RTP/SAVP");
        remappedPayloadsBuilder.append("m=video 10000 RTP/SAVP");
        String midVideoLine =  mVideoLine[1];
        for (String key : payloadMappings.keySet()) {
          String[] mapping = payloadMappings.get(key);
          if (mapping == null)
            continue;
          // replaceAll matches key only as a whole space-separated token in the list.
          // Keys are visited in HashMap order.
          midVideoLine = midVideoLine.replaceAll("(?<= )" + key + "(?= |$)", mapping[index]);
        }
        remappedPayloadsBuilder.append(midVideoLine);
      }

      // Type-100 lines add nothing, and skipping the "\r\n" as well means they leave no blank line
      // behind.
      if (lineType != 100) {
        remappedPayloadsBuilder.append("\r\n");
      }
    }
    return remappedPayloadsBuilder.toString();
  }
  // a=rtpmap:112
  private String changePayloadLine(String descLine, String payloadHeader, int index) {
    String payloadId = null;
    try {
      payloadId = descLine.substring(payloadHeader.length(), descLine.indexOf(" "));
    } catch (IndexOutOfBoundsException e) {
      TrtcLog.debug("SdpHelper", "changePayloadCateDescLine descLine ");
    }
    if (payloadId == null || payloadId.trim().isEmpty()) {
      return descLine;
    }

    String[] mapping = payloadMappings.get(payloadId);
    // The line stays as it is when the id is not in the table or the chosen column holds null.
    return mapping == null || mapping[index] == null ? descLine :
            payloadHeader + mapping[index] + descLine.substring(descLine.indexOf(" "));
  }

  /**
   * Fills the table only once, so repeated public calls reuse the same map.
   */
  private void initPayloadMappings() {
    if (payloadMappings == null) {
      payloadMappings = new HashMap<>();
      payloadMappings.put("96", new String[]{"35", "45", "106"});
      payloadMappings.put("98", new String[]{"37", "47", "108"});
      payloadMappings.put("100", new String[]{"39", "49", "110"});
      payloadMappings.put("102", new String[]{"41", "51", "112"});
    }
  }

  // 1: a=rtpmap (rtx 아님)
  // 2: a=rtcp-fb
  // 3: a=fmtp (apt= 없음)
  // 5: m=video 10000 RTP/SAVP
  // 100: a=rtpmap rtx 또는 apt= 가 있는 a=fmtp
  // 0: 나머지
  private int getLineType(String line) {
    int lineType = 0;
    if (line.startsWith("a=rtpmap:")) {
      if (line.contains("rtx/")) {
        lineType = 100;
      }
      else {
        lineType = 1;
      }
    }
    else if (line.startsWith("a=rtcp-fb:")) {
      lineType = 2;
    }
    else if (line.startsWith("a=fmtp:")) {
      if (line.contains("apt=")) {
        lineType = 100;
      }
      else {
        lineType = 3;
      }
    }
    else if (line.startsWith("m=video 10000 RTP/SAVP")) {
      lineType = 5;
    }

    return lineType;
  }

  /**
   * Keeps the session part and the first video section and drops the audio section, then renumbers
   * with remapAllPayloads. The SDP must contain at least one a=crypto, a=candidate, m=audio and
   * m=video.
   */
  private String addCryptoAndCandidate(String localSdp, int index) {
    // crypto용 라인
    String[] cryptoLineArr = localSdp.split("a=crypto");
    // Takes the text from the first "a=crypto" up to the next "\r\n", which is the first crypto
    // line.
    String cryptoLine = "a=crypto" + cryptoLineArr[1];
    cryptoLine = cryptoLine.substring(0, cryptoLine.indexOf("\r\n"))+"\r\n";

    // candidate 용 라인
    String[] candidateLineArr = localSdp.split("a=candidate");
    String candidateLine = "a=candidate" + candidateLineArr[1];
    candidateLine = candidateLine.substring(0, candidateLine.indexOf("\r\n"))+"\r\n";

    // " audio " 문구를 공백 하나로 치환
    localSdp = localSdp.replace(" audio ", " ");
    String[] audioLineArr = localSdp.split("m=audio");    // audio line정보
    String[] videoLineArr = localSdp.split("m=video");    // video line정보

    // Everything before the first m=audio is joined to the video section, so the audio media block
    // is removed. The " audio " replacement above turns "BUNDLE audio video" into "BUNDLE video".
    localSdp = audioLineArr[0] + "m=video" + videoLineArr[1];
    String remappedLocalSdp = remapAllPayloads(localSdp, index);

    // The crypto line may have been in the removed audio block. remapAllPayloads ends every kept
    // line with "\r\n", so the appended line starts on a fresh line.
    if (!remappedLocalSdp.contains("a=crypto")) {
      remappedLocalSdp += cryptoLine;
    } else {
      TrtcLog.debug("SdpHelper", "Description allerdy has crypto");
    }

    if (!remappedLocalSdp.contains("a=candidate")) {
      // The saved candidate line is placed just before the first a=mid:video.
      candidateLineArr = remappedLocalSdp.split("a=mid:video");
      remappedLocalSdp = candidateLineArr[0] + candidateLine + "a=mid:video" + candidateLineArr[1];
    }

    return remappedLocalSdp;
  }

  /**
   * Each SSRC gets a cname line and an msid line. The audio pair goes before m=video, and the FID
   * group followed by the video and rtx pairs is appended at the end. This order gives the line
   * positions that rewriteSsrcLine counts on: 0–1 audio, 2–3 video, 4 onward rtx.
   */
  String addSsrcLines(String description, long audio, long video, long rtx, String audioMsid, String videoMsid) {

    String CNAME = "PPzLtXwp4Ltu2/hc";
    String cnameTail = " cname:" + CNAME + "\r\n";
    String msidTail = " msid:ARDAMS ";
    String ll = "";
    // Add SSRC
    int mediaStart = description.indexOf( "m=video" );

    // Without m=video, only the audio pair is appended, at the end.
    if( mediaStart < 0 ) {
      ll = description;
      ll += "a=ssrc:" + audio + cnameTail;
      ll += "a=ssrc:" + audio + msidTail + audioMsid + "\r\n";
    }else{
      ll = description.substring( 0, mediaStart );
      ll += "a=ssrc:" + audio + cnameTail;
      ll += "a=ssrc:" + audio + msidTail + audioMsid + "\r\n";
      ll += description.substring( mediaStart );
      ll += "a=ssrc-group:FID "+ video + " "+ rtx + "\r\n";
      ll += "a=ssrc:" + video + cnameTail;
      ll += "a=ssrc:" + video + msidTail + videoMsid + "\r\n";
      ll += "a=ssrc:" + rtx + cnameTail;
      ll += "a=ssrc:" + rtx + msidTail + videoMsid + "\r\n";
    }

    return ll;
  }

  /**
   * The m-line is renumbered first, then the codec lines are copied, then the rtx and apt lines
   * are handled, each pass taking the previous pass's output.
   */
  public String transformSdp(String sdp) {
    initPayloadMappings();

    String remappedSdp = remapVideoMLine(sdp, 0);
    remappedSdp = remapVideoPayloads(remappedSdp, 0);
    remappedSdp = remapFmtpApt(remappedSdp, 0);
    return remappedSdp;
  }

  /**
   * Only lines that follow a "\r\n" are tested, so the first line of the description is never
   * matched. The result has no line ending, and "" means no match.
   */
  String findLine(String description, String header) {
    int next = 0;

    while (true) {
      next = description.indexOf("\r\n", next);
      if (next < 0) {
        break;
      }

      next += 2;

      if (description.startsWith(header, next)) {
        return description.substring(next, description.indexOf("\r\n", next));
      }
    }

    return "";
  }

  /**
   * Returns the a=rtpmap lines in the order they appear.
   */
  List<String> getRtpmapLines(String sdp) {
    String[] lines = sdp.split("\r\n");
    List<String> rtpLines = new ArrayList<String>();
    for (String line:lines) {
      if (line != null && line.startsWith("a=rtpmap:")) {
        rtpLines.add(line);
      }
    }

    return rtpLines;
  }

  /**
   * Uses column 0 of the payload table.
   */
  public String convertSdpLocal(String sdp) {
    initPayloadMappings();

    String remappedSdp = addCryptoAndCandidate(sdp, 0);

    return remappedSdp;
  }

  /**
   * Uses column 2 of the payload table.
   */
  public String convertSdpRemote(String sdp) {
    initPayloadMappings();
    String remappedSdp = addCryptoAndCandidate(sdp, 2);

    return remappedSdp;
  }

  /**
   * The old line is replaced together with its "\r\n", so newLine must carry its own line ending.
   * String.replace changes every identical occurrence.
   */
  String replaceLine(String sdp, String header, String newLine) {
    String oldLine = findLine(sdp, header);

    if (oldLine.length() > 0) {
      TrtcLog.verbose("SdpHelper", "oldLine: " + oldLine + " --> newLine: " + newLine);
      sdp = sdp.replace(oldLine + "\r\n", newLine);
    }

    return sdp;
  }

  /**
   * Only a=ssrc lines advance lineCount, so group lines do not shift the audio, video and rtx
   * positions. Each rewrite is applied to the accumulated text by replacing the original line's
   * exact content.
   */
  String rewriteSsrcLines( final String sdp, boolean direction, long fullAudio, long fullVideo, long fullRtx, long audio, long video ) {
    String ll = sdp;
    int lineCount = 0;        // SSRC 이중 등장으로 순서 가지고...
    String tl = null;
    String ssrcLine = "a=ssrc:";
    String groupLine = "a=ssrc-group:";

    String[] description = sdp.split("\r\n");
    for ( String line : description ) {
      if (line != null) {
        if ( line.startsWith(ssrcLine) ) {
          tl = line;
          line = rewriteSsrcLine( lineCount, line, direction, fullAudio, fullVideo, fullRtx, audio, video );
          ll = ll.replace(tl, line );
          lineCount += 1;
        }else if( line.startsWith( groupLine ) ){
          tl = line;
          line = rewriteSsrcGroup( line, direction, fullVideo, fullRtx , video );
          ll = ll.replace(tl, line );
        }
      }
    }
    return ll;
  }

  /**
   * For example, "a=ssrc-group:FID 4119500778 94510165" with direction true becomes "FID fullVideo
   * fullRtx". With direction false, both ids become streamId.
   */
  String rewriteSsrcGroup( String ssrcGroup, boolean direction, long fullVideo, long fullRtx, long streamId ){
    // a=ssrc-group:FID 4119500778 94510165
    String video, rtx;

    if ( direction ){
      video = "" + fullVideo;
      rtx = "" + fullRtx;
    }else{
      video = "" + streamId;
      rtx = "" + streamId;
    }

    String[] components = ssrcGroup.split( " " );

    if ( 3 <= components.length  ){
      // String.replace swaps every occurrence of the old id in the line, not just the token at
      // that position.
      ssrcGroup = ssrcGroup.replace( components[1],  video );
      ssrcGroup = ssrcGroup.replace( components[2],  rtx );
    }else{
      // a=ssrc-group:FID 쓰레기 값이면 여기로 진입.
    }

    return ssrcGroup;
  }

  /**
   * The id is the token between the first ':' and the next space. For example, at lineCount 2 with
   * direction true, "a=ssrc:4119500778 cname:X" becomes "a=ssrc:" plus fullVideo plus " cname:X".
   */
  String rewriteSsrcLine( int lineCount, String line, boolean direction, long fullAudio, long fullVideo, long fullRtx, long audio, long video  ) {
    // a=ssrc:4119500778 cname:TqFhgX3dBic4RhnZ
    // a=ssrc:94510165 cname:TqFhgX3dBic4RhnZ
    String ssrcId;

    if ( direction ){
      if ( lineCount < 2 ) {
        ssrcId = "" + fullAudio;
      }else if ( lineCount < 4 ) {
        ssrcId = "" + fullVideo;
      }else {
        ssrcId = "" + fullRtx;
      }
    }else{
      if ( lineCount < 2 ) {
        ssrcId = "" + audio;
      }else {
        ssrcId = "" + video;
      }
    }
    String[] components = line.split( ":" );
    // replace the first token after the first ':' (the ssrc id)
    if( 1 < components.length  ){
      String l2 = components[1];
      components = l2.split( " " );
      l2 = components[ 0 ];
      line = line.replace( l2  , ssrcId );
    }

    return line;
  }
}
