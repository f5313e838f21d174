package org.webrtc;

/**
 * Stand-in for WebRTC's default decoder factory: hardware H264 first, then the software codecs.
 * No hardware is used here; the stub engine decodes nothing either way.
 */
public class DefaultVideoDecoderFactory extends SoftwareVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    public void setVideoObServer(VideoObserver observer) {
        setVideoObserver(observer);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {new VideoCodecInfo("H264"), new VideoCodecInfo("VP8")};
    }
}
