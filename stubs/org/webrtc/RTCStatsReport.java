package org.webrtc;

import java.util.Map;

/** Stand-in for WebRTC's RTCStatsReport: the stats objects by id. */
public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
