package org.webrtc;

import java.nio.ByteBuffer;

/** Stand-in for the engine variant's decoder observer, told of each SEI payload in the video. */
public interface VideoObserver {
    void onSEIReceived(ByteBuffer seiPayload);
}
