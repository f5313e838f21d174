package org.webrtc;

/** Stand-in for WebRTC's VideoCodecInfo: a codec, equal to another of the same name. */
public class VideoCodecInfo {
    public final String name;

    public VideoCodecInfo(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VideoCodecInfo && ((VideoCodecInfo) other).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toUpperCase().hashCode();
    }
}
