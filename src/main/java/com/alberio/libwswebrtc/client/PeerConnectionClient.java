/*
 * Runs a receive-only WebRTC peer connection. The constructor builds the factory from the
 * parameters: the decoder choice, an encoder factory with no codecs, field trials and logging. A
 * caller then calls createPeerConnection and createOffer; LocalSdpObserver sets the local offer
 * and passes its text to the listener, and the answer comes back through setRemoteAnswer. Remote
 * video tracks feed the preset sink and the remote audio track is kept for volume and mute.
 * Connection, ICE, first-packet, caton and SEI events go to the listener when one is set, and
 * dispose releases the connection before the factory.
 */
package com.alberio.libwswebrtc.client;

import android.content.Context;

import com.alberio.libwswebrtc.WsWebRTCParameters;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.StatsObserver;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoObserver;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class PeerConnectionClient implements PeerConnection.Observer, RtpReceiver.Observer, VideoObserver {
    /**
     * One instance serves both createOffer and the set-description calls. Failures are only
     * logged, so a failed offer never reaches the listener.
     */
    private class LocalSdpObserver implements SdpObserver {
        @Override
        public void onCreateFailure(String s) {
            Logging.e(TAG, "SdpObserver onCreateFailure: " + s);

        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Logging.d(TAG, "SdpObserver onCreateSuccess");
            // The offer becomes the local description first, then its SDP text is passed on to be
            // sent to the remote side.
            peerConnection.setLocalDescription(localSdpObserver, sessionDescription);
            if (listener != null) {
                listener.onLocalDescription(sessionDescription.description);
            }
        }

        @Override
        public void onSetFailure(String s) {
            Logging.e(TAG, "SdpObserver onCreateFailure: " + s);
        }

        @Override
        public void onSetSuccess() {
            Logging.d(TAG, "SdpObserver onSetSuccess");
        }
    }

    /**
     * Each method is called from the matching peer connection, receiver or decoder callback of the
     * outer class, and only when the listener is not null.
     */
    public interface PeerConnectionListener {
        void onLocalDescription(String sdp);

        void onIceCandidate(String sdp, String sdpMid, int sdpMLineIndex);

        void onConnectionChange(PeerConnection.PeerConnectionState newState);

        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);

        void onIceConnectionChange(PeerConnection.IceConnectionState newState);

        void onNotifyCaton(PeerConnection.VideoCatonStatus catonStatus);

        void onSEIReceived(ByteBuffer seiPayload);
    }

    private final static String TAG = "PeerConnectionClient";

    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;

    private EglBase eglBase;
    private WsWebRTCParameters parameters;
    private PeerConnectionListener listener;
    private LocalSdpObserver localSdpObserver;

    /**
     * Must be set before the remote video track arrives; onAddTrack attaches it once and a later
     * setVideoSink does not reach an existing track.
     */
    private VideoSink videoSink;
    /**
     * Null until a remote audio track is added, so setMuted and setTrackVolume do nothing before
     * then.
     */
    private AudioTrack audioTrack;

    public PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionListener listener, WsWebRTCParameters parameters) {
        this.eglBase = eglBase;
        this.listener = listener;
        this.parameters = parameters;
        this.localSdpObserver = new LocalSdpObserver();

        // The factory is built here, but no peer connection exists until createPeerConnection is
        // called.
        initPeerConnectionFactory(context);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Logging.d(TAG, "onAddStream");
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        // Every receiver reports its first packet through onFirstPacketReceived, which passes the
        // media type on to the listener.
        receiver.SetObserver(this::onFirstPacketReceived);
        MediaStreamTrack track = receiver.track();
        if (track instanceof VideoTrack) {
            Logging.d(TAG, "onAddTrack VideoTrack");
            VideoTrack videoTrack = (VideoTrack) track;
            videoTrack.setEnabled(true);
            if (videoSink != null) {
                videoTrack.addSink(videoSink);
            }
        } else if (track instanceof AudioTrack) {
            Logging.d(TAG, "onAddTrack AudioTrack");
            audioTrack = (AudioTrack) track;
            // The remote audio starts at the parameters' default volume, which the view sets to 0
            // when muted before start.
            audioTrack.setVolume(parameters.getDefaultVolume());
        }
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        Logging.d(TAG, "PeerConnectionState: " + newState);
        if (listener != null) {
            listener.onConnectionChange(newState);
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Logging.d(TAG, "onDataChannel");
    }

    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        Logging.e(TAG, "onFirstPacketReceived: " + mediaType);
        if (listener != null) {
            listener.onFirstPacketReceived(mediaType);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Logging.d(TAG, "onIceCandidate: " + iceCandidate.toString());
        if (null != listener) {
            listener.onIceCandidate(iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Candidates the connection reports as removed are passed back to it through
        // removeIceCandidates.
        peerConnection.removeIceCandidates(iceCandidates);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Logging.d(TAG, "onIceConnectionChange " + iceConnectionState);
        if (null != listener) {
            listener.onIceConnectionChange(iceConnectionState);
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Logging.d(TAG, "onIceConnectionReceivingChange " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Logging.d(TAG, "onIceGatheringChange " + iceGatheringState);
    }

    @Override
    public void onNotifyCaton(PeerConnection.VideoCatonStatus status) {
        Logging.d(TAG, "onNotifyCaton status " + status);
        if (listener != null) {
            listener.onNotifyCaton(status);
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Logging.d(TAG, "onRemoveStream");
    }

    @Override
    public void onRenegotiationNeeded() {
        Logging.d(TAG, "onRenegotiationNeeded");
    }

    /**
     * SEI buffers arrive only when the decoder factory got this client as its observer, which
     * happens when isEnableSEICallback is set; they are handed on as received.
     */
    @Override
    public void onSEIReceived(ByteBuffer byteBuffer) {
        if (null != listener) {
            listener.onSEIReceived(byteBuffer);
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logging.d(TAG, "onSignalingChange " + signalingState);
    }

    @Override
    public void onTrack(RtpTransceiver transceiver) {
        Logging.d(TAG, "onTrack");
    }

    public void setVideoSink(VideoSink videoSink) {
        this.videoSink = videoSink;
    }

    /**
     * Needs createPeerConnection first. The offer asks to receive both audio and video, and
     * IceRestart on every call requests fresh ICE credentials.
     */
    public void createOffer() {
        MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        peerConnection.createOffer(localSdpObserver, mediaConstraints);
    }

    /**
     * Builds the connection only once, with no ICE servers, Unified Plan semantics, TCP candidates
     * disabled and the jitter buffer settings from the parameters.
     */
    public void createPeerConnection() {
        if (null == peerConnection) {
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
            rtcConfiguration.audioJitterBufferMaxPackets = parameters.getAudioJitterBufferMaxPackets();
            rtcConfiguration.audioJitterBufferFastAccelerate = parameters.isEnableAudioJitterBufferFastAccelerate();
            if (parameters.isDisableDTLS()) {
                rtcConfiguration.enableDtlsSrtp = false;
            }

            this.peerConnection = peerConnectionFactory.createPeerConnection(rtcConfiguration, this);
        }
        // Also reached when the factory returns null, so callers get an exception instead of a
        // null connection.
        if (null == peerConnection) {
            throw new IllegalArgumentException("illegal PeerConnection");
        }
    }

    /**
     * The connection is disposed before the factory that created it. Both fields are cleared, so a
     * second call does nothing.
     */
    public void dispose() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    /**
     * Mute works by disabling the remote audio track, which leaves its volume as it was.
     */
    public void setMuted(boolean isMuted) {
        if (null != audioTrack) {
            audioTrack.setEnabled(!isMuted);
        }
    }

    public void setTrackVolume(double gain) {
        if (null != audioTrack) {
            audioTrack.setVolume(gain);
        }
    }

    /**
     * The text is always wrapped as an ANSWER, to match the offer from createOffer; this needs the
     * connection to exist.
     */
    public void setRemoteAnswer(String description) {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, description);
        peerConnection.setRemoteDescription(localSdpObserver, answer);
    }

    public void getStatsForTrack(StatsObserver observer, MediaStreamTrack track) {
        peerConnection.getStats(observer, track);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        peerConnection.getStats(callback);
    }

    /**
     * Picks a hardware decoder factory bound to the EGL context when isEnableHw is set, otherwise
     * a software one. In both cases this client becomes the SEI observer only if SEI callbacks are
     * enabled.
     */
    private void initPeerConnectionFactory(Context context) {
        VideoDecoderFactory decoderFactory ;
        if(parameters.isEnableHw()) {
            DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            if(parameters.isEnableSEICallback()) {
                videoDecoderFactory.setVideoObServer(this);
            }
            decoderFactory = videoDecoderFactory;
        } else {
            SoftwareVideoDecoderFactory swDecoderFactory = new SoftwareVideoDecoderFactory();
            if(parameters.isEnableSEICallback()) {
                swDecoderFactory.setVideoObserver(this);
            }
            decoderFactory = swDecoderFactory;
        }

        // A null decoder factory makes the encoder factory report no codecs, so the connection
        // offers nothing to send.
        EncoderFactoryWrapper videoEncoderFactory = new EncoderFactoryWrapper(null);

        PeerConnectionFactory.InitializationOptions.Builder builder =
                PeerConnectionFactory.InitializationOptions.builder(context);

        // Field trials form one string of name/value pairs that each end in a slash, so extra
        // trials are appended to this base.
        String AFTERDEFINEDFIELDS = "WebRTC-SendNackDelayMs/10/WebRTC-ExponentialNackBackoff/enabled:true/WebRTC-NackReorderingHistogramStats/Enabled/";
        String fieldTrials = AFTERDEFINEDFIELDS;
        int audioFormat = parameters.getAudioFormat();
        // bit 2: AAC LATM, bit 4: AAC ADTS
        if((audioFormat & WsWebRTCParameters.AAC_LATM) != 0) {
            fieldTrials = AFTERDEFINEDFIELDS +  "WebRTC-AAC-LATM/Enabled/";
        }else if((audioFormat & WsWebRTCParameters.AAC_ADTS) != 0) {
            fieldTrials = AFTERDEFINEDFIELDS + "WebRTC-AAC-ADTS/Enabled/";
        }

        builder.setFieldTrials(fieldTrials);
        Logging.Loggable loggable = null;
        // Adapts the parameters' logger to the WebRTC interface, reordering the arguments to tag,
        // severity ordinal and message.
        WsWebRTCParameters.Loggable origLoggable = parameters.getLoggable();
        if (origLoggable != null) {
            loggable =  (message, severity, tag) -> {
                origLoggable.log(tag, severity.ordinal(), message);
            };
        }
        // getLoggingLevel must be a valid index into Logging.Severity.values(); any other value
        // throws here.
        Logging.Severity defaultLoggSeverity = Logging.Severity.values()[parameters.getLoggingLevel()];
        if (loggable != null) {
            builder.setInjectableLogger(loggable, defaultLoggSeverity);
        }
        PeerConnectionFactory.InitializationOptions options = builder
                .setEnableInternalTracer(true)
                .createInitializationOptions();
        // The global initialize must happen before the factory is built. Debug-output logging is
        // switched on only when no injected logger took the messages.
        PeerConnectionFactory.initialize(options);
        if (loggable == null) {
            Logging.enableLogToDebugOutput(defaultLoggSeverity);
        }
        PeerConnectionFactory.Options pcOptions = new PeerConnectionFactory.Options();
        // isDisableDTLS turns off encryption in the factory options here and DTLS-SRTP in the
        // connection configuration in createPeerConnection.
        if (parameters.isDisableDTLS()) {
            pcOptions.disableEncryption = true;
        }
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .setOptions(pcOptions)
                .createPeerConnectionFactory();
    }
}
