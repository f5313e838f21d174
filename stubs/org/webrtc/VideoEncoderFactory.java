package org.webrtc;

/** Stand-in for WebRTC's VideoEncoderFactory. */
public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();
}
