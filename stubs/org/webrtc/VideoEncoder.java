package org.webrtc;

/** Stand-in for WebRTC's VideoEncoder. The receive-only stub engine encodes nothing. */
public interface VideoEncoder {
}
