package org.webrtc;

/** Stand-in for WebRTC's MediaStream. The stub engine hands tracks on without streams. */
public class MediaStream {
}
