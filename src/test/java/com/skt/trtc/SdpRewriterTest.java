/*
 * Exercises SdpRewriter's string-level edits on a small offer with one audio and one video
 * section, in which video payload 97 is the RTX payload for H264 payload 96. addSsrcLines inserts
 * the local SSRC attributes, and rewriteSsrcLines then replaces those ids with the ones it is
 * given; findLine, replaceLine and transformSdp are each checked on their own. Every SDP line ends
 * in CRLF, and the assertions match whole CRLF-terminated lines.
 */
package com.skt.trtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** SdpRewriter: the SSRC lines the media server's SSRCs go into, and the video payload remapping. */
public class SdpRewriterTest {
    /**
     * Audio section first with crypto, candidate and Opus lines, then a video section listing H264
     * payload 96 and its RTX payload 97, bound by apt=96.
     */
    private static final String SDP = "v=0\r\n"
            + "m=audio 9 RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\n"
            + "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:KEY\r\n"
            + "a=candidate:1 1 udp 1 10.0.0.1 5000 typ host generation 0\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "m=video 10000 RTP/SAVPF 96 97\r\n"
            + "a=mid:video\r\n"
            + "a=rtpmap:96 H264/90000\r\n"
            + "a=rtcp-fb:96 ccm fir\r\n"
            + "a=rtpmap:97 rtx/90000\r\n"
            + "a=fmtp:97 apt=96\r\n";

    /**
     * JUnit makes a new test object for each test method, so each test gets its own rewriter.
     */
    private final SdpRewriter rewriter = new SdpRewriter();

    @Test
    public void ssrcLinesPutAudioBeforeTheVideoSectionAndVideoWithItsRtxAtTheEnd() {
        // The numbers are audio SSRC 11, video SSRC 22 and its RTX SSRC 33, followed by the audio
        // and video track ids used in the msid lines.
        String sdp = rewriter.addSsrcLines(SDP, 11, 22, 33, "ARDAMSa0", "ARDAMSv0");

        int audio = sdp.indexOf("a=ssrc:11 msid:ARDAMS ARDAMSa0\r\n");
        // The audio ssrc line must land inside the audio section, so its index is positive and
        // falls before the video m= line.
        assertTrue(audio > 0 && audio < sdp.indexOf("m=video"));
        // Video gets an FID group pairing 22 with RTX 33, then a cname line and an msid line for
        // each of the two, appended at the very end of the SDP.
        assertTrue(sdp.endsWith("a=ssrc-group:FID 22 33\r\n"
                + "a=ssrc:22 cname:PPzLtXwp4Ltu2/hc\r\na=ssrc:22 msid:ARDAMS ARDAMSv0\r\n"
                + "a=ssrc:33 cname:PPzLtXwp4Ltu2/hc\r\na=ssrc:33 msid:ARDAMS ARDAMSv0\r\n"));

        // With no video section only the audio line is added, and no video SSRC appears anywhere.
        String audioOnly = rewriter.addSsrcLines("v=0\r\nm=audio 9 RTP/SAVPF 111\r\n", 11, 22, 33, "a", "v");
        assertTrue(audioOnly.endsWith("a=ssrc:11 msid:ARDAMS a\r\n"));
        assertTrue(!audioOnly.contains("a=ssrc:22"));
    }

    @Test
    public void rewritingSsrcsTakesTheServersIdsInLineOrder() {
        String sdp = rewriter.addSsrcLines(SDP, 11, 22, 33, "a", "v");

        // With true, 101, 202 and 303 take the places of 11, 22 and 33 in the order the lines
        // come, in the FID group as well as the ssrc lines.
        String offer = rewriter.rewriteSsrcLines(sdp, true, 101, 202, 303, 4, 5);
        assertTrue(offer.contains("a=ssrc:101 msid:ARDAMS a\r\n"));
        assertTrue(offer.contains("a=ssrc-group:FID 202 303\r\n"));
        assertTrue(offer.contains("a=ssrc:202 msid:ARDAMS v\r\n"));
        assertTrue(offer.contains("a=ssrc:303 msid:ARDAMS v\r\n"));

        // With false the last two numbers are used instead: 4 for audio and 5 for both video
        // SSRCs, so the FID group reads 5 5 and the old 33 is gone.
        String answer = rewriter.rewriteSsrcLines(sdp, false, 101, 202, 303, 4, 5);
        assertTrue(answer.contains("a=ssrc:4 cname:"));
        assertTrue(answer.contains("a=ssrc-group:FID 5 5\r\n"));
        assertTrue(!answer.contains("a=ssrc:33 "));
    }

    @Test
    public void lineLookupSkipsTheFirstLineAndReplacementKeepsTheRest() {
        // A match on the SDP's first line is not found and the lookup gives the empty result,
        // because the search only considers lines after the first.
        assertEquals("", rewriter.findLine("a=crypto:first\r\nv=0\r\n", "a=crypto:"));
        // The found line comes back without its CRLF.
        assertEquals("a=candidate:1 1 udp 1 10.0.0.1 5000 typ host generation 0", rewriter.findLine(SDP, "a=candidate"));

        // The replacement carries its own CRLF and takes the old candidate line's place, so the
        // following Opus rtpmap line stays directly after it.
        String sdp = rewriter.replaceLine(SDP, "a=candidate", "a=candidate:1 1 udp 1 127.0.0.1 6000 typ host generation 0\r\n");
        assertTrue(sdp.contains("\r\na=candidate:1 1 udp 1 127.0.0.1 6000 typ host generation 0\r\na=rtpmap:111"));
        // When no line starts with the prefix, the SDP comes back unchanged.
        assertEquals(SDP, rewriter.replaceLine(SDP, "a=nothing", "x\r\n"));
    }

    @Test
    public void transformAddsNoSecondCopyOfALineItDoesNotRemap() {
        // Adds a RED payload 127 to the video m= line and an rtpmap for it at the end of the SDP.
        String sdp = rewriter.transformSdp(SDP.replace("SAVPF 96 97", "SAVPF 96 97 127") + "a=rtpmap:127 red/90000\r\n");

        // With limit -1, split keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; each of these lines, which the transform does not remap, must
        // still appear exactly once.
        assertEquals(1, sdp.split("a=rtpmap:127 red/90000\r\n", -1).length - 1);
        assertEquals(1, sdp.split("a=rtpmap:97 rtx/90000\r\n", -1).length - 1);
        assertEquals(1, sdp.split("a=fmtp:97 ", -1).length - 1);
    }

    @Test
    public void transformAddsTheRemappedVideoPayloadsNextToTheOriginals() {
        String sdp = rewriter.transformSdp(SDP);

        // Payload 96 gains a copy numbered 35, listed after the existing payloads on the m= line.
        assertTrue(sdp.contains("m=video 10000 RTP/SAVPF 96 97 35"));
        assertTrue(sdp.contains("a=rtpmap:96 H264/90000\r\n"));
        // The H264 rtpmap and the rtcp-fb line are duplicated under 35 while the originals and the
        // audio lines stay as they were.
        assertTrue(sdp.contains("a=rtpmap:35 H264/90000\r\n"));
        assertTrue(sdp.contains("a=rtcp-fb:35 ccm fir\r\n"));
        assertTrue(sdp.contains("a=rtpmap:111 opus/48000/2\r\n"));
    }
}
