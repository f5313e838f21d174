package org.webrtc;

/**
 * Stand-in for WebRTC's software decoder factory (VP8 and H264), with the engine variant's SEI
 * observer. SEI payloads go to the observer set here.
 */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    volatile VideoObserver videoObserver;

    public void setVideoObserver(VideoObserver observer) {
        videoObserver = observer;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("VP8"), new VideoCodecInfo("H264")};
    }
}
