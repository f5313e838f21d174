/*
 * Tests that WsWebRTCParameters shape what PeerConnectionClient sends and logs. Each case builds a
 * client, runs createPeerConnection, createOffer and dispose, then reads the SDP offer that the
 * listener stored in the shared offer field. The offered audio and video codecs are checked
 * against the parameters, the log level gates what reaches the app's loggable, and a last case
 * checks that EncoderFactoryWrapper drops duplicate codecs.
 */
package com.alberio.libwswebrtc.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alberio.libwswebrtc.WsWebRTCParameters;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCodecInfo;

/** WsWebRTCParameters reach the engine through PeerConnectionClient. */
@RunWith(RobolectricTestRunner.class)
public class PeerConnectionClientTest {
    /**
     * Written only by onLocalDescription and overwritten by every client run, so it always holds
     * the offer of the most recent run.
     */
    private String offer;

    private final PeerConnectionClient.PeerConnectionListener listener = new PeerConnectionClient.PeerConnectionListener() {
        @Override
        public void onLocalDescription(String sdp) {
            offer = sdp;
        }

        @Override
        public void onIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        }

        @Override
        public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onNotifyCaton(PeerConnection.VideoCatonStatus catonStatus) {
        }

        @Override
        public void onSEIReceived(ByteBuffer seiPayload) {
        }
    };

    /**
     * The client is already disposed when it is returned. offer(...) reads the field straight
     * after this, so the tests rely on onLocalDescription having run by the time dispose returns.
     */
    private PeerConnectionClient client(WsWebRTCParameters parameters) {
        PeerConnectionClient client = new PeerConnectionClient(RuntimeEnvironment.getApplication(), EglBase.create(), listener, parameters);
        client.createPeerConnection();
        client.createOffer();
        client.dispose();
        return client;
    }

    private String offer(WsWebRTCParameters parameters) {
        client(parameters);
        return offer;
    }

    /**
     * Splits on CRLF and returns the first line that starts with the prefix, or null when none
     * does; e.g. the prefix "a=rtpmap:96" matches "a=rtpmap:96 H264/90000".
     */
    private static String line(String sdp, String prefix) {
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void theAudioFormatSetsTheAacFieldTrial() {
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        // Default parameters offer Opus and no AAC; each AAC format must then add its own MP4A
        // variant and only that one.
        String opus = offer(parameters);
        assertTrue(opus.contains("opus/48000/2"));
        assertFalse(opus.contains("MP4A"));
        parameters.setAudioFormat(WsWebRTCParameters.AAC_LATM);
        assertTrue(offer(parameters).contains("MP4A-LATM"));
        parameters.setAudioFormat(WsWebRTCParameters.AAC_ADTS);
        String adts = offer(parameters);
        assertTrue(adts.contains("MP4A-ADTS"));
        assertFalse(adts.contains("MP4A-LATM"));
    }

    @Test
    public void hardwareOrSoftwareDecodingSetsTheOfferedCodecs() {
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        // By default the video section offers payload types 96 and 97. The next line reads the
        // offer field again without a new run, so it checks the same offer.
        assertEquals("m=video 9 UDP/TLS/RTP/SAVPF 96 97", line(offer(parameters), "m=video"));
        assertEquals("a=rtpmap:96 H264/90000", line(offer, "a=rtpmap:96"));
        // With hardware decoding off, VP8 takes payload type 96 in place of H264.
        parameters.enableHw(false);
        assertEquals("a=rtpmap:96 VP8/90000", line(offer(parameters), "a=rtpmap:96"));
    }

    @Test
    public void theLogLevelAndTheAppLoggable() {
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        // -1 and 5 both fall outside the accepted range. Each must throw InvalidParameterException
        // and leave the level at LOG_NONE.
        for (int level : new int[] {-1, 5}) {
            try {
                parameters.setLoggingLevel(level);
                fail("level " + level);
            } catch (InvalidParameterException expected) {
                assertEquals(WsWebRTCParameters.LOG_NONE, parameters.getLoggingLevel());
            }
        }
        List<String> logs = new ArrayList<>();
        parameters.setLoggable((tag, level, log) -> logs.add(tag + " " + level + " " + log));
        parameters.setLoggingLevel(WsWebRTCParameters.LOG_ERROR);
        // At LOG_ERROR the whole create, offer and dispose run logs nothing through the loggable.
        // The one line logged comes from the direct onFirstPacketReceived call, which prints level
        // 3.
        PeerConnectionClient client = client(parameters);
        client.onFirstPacketReceived(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
        assertEquals(List.of("PeerConnectionClient 3 onFirstPacketReceived: MEDIA_TYPE_AUDIO"), logs);

        logs.clear();
        // The loggable set above stays in place; raising the level to LOG_INFO lets the level 1
        // SdpObserver line through.
        parameters.setLoggingLevel(WsWebRTCParameters.LOG_INFO);
        client(parameters);
        assertTrue(logs.contains("PeerConnectionClient 1 SdpObserver onCreateSuccess"));
    }

    @Test
    public void encoderFactoryWrapperReportsTheDecoderCodecsOnce() {
        VideoCodecInfo vp8 = new VideoCodecInfo("VP8");
        VideoCodecInfo h264 = new VideoCodecInfo("H264");
        // The supplier repeats VP8 as a separate but equal-named object. The wrapper keeps the
        // first of each in its original order and drops the repeat; a null supplier yields an
        // empty array.
        EncoderFactoryWrapper wrapper = new EncoderFactoryWrapper(() -> new VideoCodecInfo[] {vp8, h264, new VideoCodecInfo("VP8")});
        assertArrayEquals(new VideoCodecInfo[] {vp8, h264}, wrapper.getSupportedCodecs());
        assertEquals(0, new EncoderFactoryWrapper(null).getSupportedCodecs().length);
    }
}
