package org.webrtc;

/**
 * Stand-in for WebRTC's remote audio track. Nothing is played here: the volume and the enabled
 * state are kept as the app sets them.
 */
public class AudioTrack extends MediaStreamTrack {
    double volume = 1.0;

    public void setVolume(double volume) {
        this.volume = volume;
    }
}
