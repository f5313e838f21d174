/*
 * Only stores the observer in a field, while WebRTC registers it with the native receiver.
 */
package org.webrtc;

/** Stand-in for WebRTC's RtpReceiver, with the engine variant's first-packet observer. */
public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final MediaStreamTrack track;
    volatile Observer observer;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void SetObserver(Observer observer) {
        this.observer = observer;
    }
}
