package org.webrtc;

/** Stand-in for WebRTC's VideoSink: whatever takes decoded frames. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
