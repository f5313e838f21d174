package org.webrtc;

/**
 * Stand-in for WebRTC's VideoFrame. The stub engine decodes no pictures, so a frame is its size
 * alone.
 */
public class VideoFrame {
    private final int width;
    private final int height;

    public VideoFrame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
