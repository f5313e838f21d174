package org.webrtc;

/**
 * Stand-in for WebRTC's legacy stats callback. The stub engine keeps no legacy stats: all of them
 * come through RTCStatsCollectorCallback.
 */
public interface StatsObserver {
}
