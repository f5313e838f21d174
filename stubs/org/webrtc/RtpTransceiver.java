package org.webrtc;

/** Stand-in for WebRTC's RtpTransceiver. The stub engine reports tracks through onAddTrack only. */
public class RtpTransceiver {
}
