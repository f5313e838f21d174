package org.webrtc;

/** Stand-in for WebRTC's VideoDecoderFactory: the codecs that the offer names for video. */
public interface VideoDecoderFactory {
    VideoCodecInfo[] getSupportedCodecs();
}
