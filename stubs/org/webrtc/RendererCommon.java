package org.webrtc;

/** Stand-in for WebRTC's RendererCommon, with the engine variant's render statistics. */
public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);

        /** About once a second: the frame size, the render rate and the frames rendered and dropped. */
        void onStats(int videoWidth, int videoHeight, float renderFrameRate, long totalRenderedFrames, long totalFramesDropped);
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT
    }
}
