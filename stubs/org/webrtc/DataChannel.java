package org.webrtc;

/** Stand-in for WebRTC's DataChannel. The stub engine opens none. */
public class DataChannel {
}
