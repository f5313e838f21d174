/*
 * Lets a peer connection factory be built with an encoder factory whose codec list mirrors a
 * decoder factory. A null decoder factory gives an empty list, which is how PeerConnectionClient
 * uses it.
 */
package com.alberio.libwswebrtc.client;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;

/**
 * Encoder factory that only reports the decoder factory's codecs and never creates an encoder.
 */
public class EncoderFactoryWrapper implements VideoEncoderFactory {
    public final VideoDecoderFactory decoderFactory;
    public EncoderFactoryWrapper(VideoDecoderFactory decoderFactory) {
        this.decoderFactory = decoderFactory;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo videoCodecInfo) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // The LinkedHashSet drops codec entries that are equal and keeps the decoder factory's
        // order.
        LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();
        if(decoderFactory != null) {
            supportedCodecInfos.addAll(Arrays.asList(this.decoderFactory.getSupportedCodecs()));
        }
        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }
}
