/*
 * Offers and set descriptions are answered at once on the caller's thread, and connection, track
 * and stall events come from this stub's own reader and timer threads, where WebRTC uses its
 * signaling thread.
 */
package org.webrtc;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the WebRTC engine's PeerConnection: a receive-only connection to the stub live
 * server (stubs/livestream). The offer names opus (and AAC when a field trial enables it) and the
 * decoder factory's video codecs. On the answer it connects over TCP to the answer's host
 * candidate, introduces itself with the answer's ice-ufrag and reads the server's text media,
 * one packet a line: "V seq width height" a video frame, "A seq" an audio packet, "S text" an
 * SEI payload, "PONG nanos" the answer to its own "PING nanos". Nothing is decoded or encrypted.
 */
public class PeerConnection {
    /**
     * Fewer values than WebRTC's enum, which also has NEW, CHECKING and CLOSED; this stub reports
     * only CONNECTED, DISCONNECTED and FAILED.
     */
    public enum IceConnectionState {
        CONNECTED,
        COMPLETED,
        DISCONNECTED,
        FAILED
    }

    /**
     * WebRTC's enum also has NEW, CONNECTING and CLOSED.
     */
    public enum PeerConnectionState {
        CONNECTED,
        DISCONNECTED,
        FAILED
    }

    /** No ICE gathering and no renegotiation here: these are never reported. */
    public enum IceGatheringState {
    }

    public enum SignalingState {
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public enum TcpCandidatePolicy {
        DISABLED
    }

    /** The engine variant's stall notices: video stops coming, then comes again. */
    public enum VideoCatonStatus {
        CATON_START,
        CATON_END
    }

    public static class IceServer {
    }

    /** The stub keeps these as set; it has no jitter buffer and no DTLS. */
    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public int audioJitterBufferMaxPackets;
        public boolean audioJitterBufferFastAccelerate;
        public Boolean enableDtlsSrtp;

        /**
         * The ICE servers are dropped here, unlike WebRTC, which keeps them in its iceServers
         * field.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);

        void onNotifyCaton(VideoCatonStatus status);
    }

    private static final String TAG = "StubPeerConnection";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final long STALL_AFTER_MS = 300;
    private static final long PING_INTERVAL_MS = 1000;

    /** What came in for one kind of media. */
    private static class Inbound {
        final MediaStreamTrack.MediaType type;
        final RtpReceiver receiver;
        long packets;
        long lost;
        long bytes;
        long nextSeq;

        Inbound(MediaStreamTrack.MediaType type, MediaStreamTrack track) {
            this.type = type;
            this.receiver = new RtpReceiver(track);
        }
    }

    private final Observer observer;
    private final VideoDecoderFactory decoderFactory;
    private final String fieldTrials;
    private final Inbound audio = new Inbound(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, new AudioTrack());
    private final Inbound video = new Inbound(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, new VideoTrack());
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private volatile boolean disposed;
    private volatile Socket socket;
    private ScheduledExecutorService timer;
    private SessionDescription remoteDescription;
    private long frameWidth;
    private long frameHeight;
    private long lastFrameTimeMs;
    private boolean stalled;
    private long lastPingTimeMs;
    private double roundTripTimeSeconds;

    PeerConnection(Observer observer, VideoDecoderFactory decoderFactory, String fieldTrials) {
        this.observer = observer;
        this.decoderFactory = decoderFactory;
        this.fieldTrials = fieldTrials;
    }

    /**
     * The constraints are read only for OfferToReceiveAudio and OfferToReceiveVideo, and
     * onCreateSuccess runs before this returns, where WebRTC calls back later on its signaling
     * thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (wanted(constraints, "OfferToReceiveAudio")) {
            List<String> codecs = new ArrayList<>();
            codecs.add("opus/48000/2");
            if (fieldTrials.contains("WebRTC-AAC-LATM/Enabled/")) {
                codecs.add("MP4A-LATM/44100/2");
            }
            if (fieldTrials.contains("WebRTC-AAC-ADTS/Enabled/")) {
                codecs.add("MP4A-ADTS/44100/2");
            }
            appendSection(sdp, "audio", 0, 111, codecs);
        }
        if (wanted(constraints, "OfferToReceiveVideo")) {
            List<String> codecs = new ArrayList<>();
            for (VideoCodecInfo codec : decoderFactory.getSupportedCodecs()) {
                codecs.add(codec.name + "/90000");
            }
            appendSection(sdp, "video", 1, 96, codecs);
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    private static boolean wanted(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.key.equals(key)) {
                return Boolean.parseBoolean(pair.value);
            }
        }
        return false;
    }

    private static void appendSection(StringBuilder sdp, String kind, int mid, int firstPayloadType, List<String> codecs) {
        StringBuilder payloadTypes = new StringBuilder();
        StringBuilder rtpmaps = new StringBuilder();
        for (int i = 0; i < codecs.size(); i++) {
            payloadTypes.append(' ').append(firstPayloadType + i);
            rtpmaps.append("a=rtpmap:").append(firstPayloadType + i).append(' ').append(codecs.get(i)).append("\r\n");
        }
        sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(payloadTypes).append("\r\n")
                .append("a=mid:").append(mid).append("\r\na=recvonly\r\n").append(rtpmaps);
    }

    /**
     * The description is ignored and success is reported at once; WebRTC applies it and reports
     * success or failure later.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        sdpObserver.onSetSuccess();
    }

    /**
     * Success is reported before the answer is read; a bad answer shows up only later, as a FAILED
     * connection change from the reader thread, not as onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        new Thread(this::connectAndReceive, TAG).start();
    }

    /** The answer's candidate is the only remote one, and it is not removed. */
    public void removeIceCandidates(IceCandidate[] candidates) {
    }

    /** No legacy stats: getStats(RTCStatsCollectorCallback) has them all. */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // Always false here; WebRTC's legacy call queues the request and returns true when it
        // could be started.
        return false;
    }

    /**
     * The report is delivered before this returns, under fixed ids, where WebRTC delivers it later
     * with generated ids; framesDropped is always 0 and framesDecoded always equals the frames
     * received.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        synchronized (this) {
            Map<String, Object> audioMembers = inboundMembers(audio, "audio");
            stats.put("inbound-rtp-audio", new RTCStats("inbound-rtp", audioMembers));
            Map<String, Object> videoMembers = inboundMembers(video, "video");
            videoMembers.put("framesReceived", video.packets);
            videoMembers.put("framesDecoded", video.packets);
            videoMembers.put("framesDropped", 0L);
            videoMembers.put("framesPerSecond", (double) framesInLastSecond(System.currentTimeMillis()));
            videoMembers.put("frameWidth", frameWidth);
            videoMembers.put("frameHeight", frameHeight);
            stats.put("inbound-rtp-video", new RTCStats("inbound-rtp", videoMembers));
            Map<String, Object> pairMembers = new HashMap<>();
            pairMembers.put("currentRoundTripTime", roundTripTimeSeconds);
            stats.put("candidate-pair", new RTCStats("candidate-pair", pairMembers));
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    private static Map<String, Object> inboundMembers(Inbound inbound, String kind) {
        Map<String, Object> members = new HashMap<>();
        members.put("kind", kind);
        members.put("packetsReceived", inbound.packets);
        members.put("packetsLost", inbound.lost);
        members.put("bytesReceived", inbound.bytes);
        return members;
    }

    private int framesInLastSecond(long now) {
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() > 1000) {
            frameTimes.pollFirst();
        }
        return frameTimes.size();
    }

    /** Closes the connection. Nothing is reported after it. */
    public void dispose() {
        disposed = true;
        closeSocket();
        synchronized (this) {
            if (timer != null) {
                timer.shutdownNow();
            }
        }
    }

    private void closeSocket() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void connectAndReceive() {
        String ufrag = null;
        String host = null;
        int port = 0;
        List<Inbound> sections = new ArrayList<>();
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=audio")) {
                sections.add(audio);
            } else if (line.startsWith("m=video")) {
                sections.add(video);
            } else if (line.startsWith("a=ice-ufrag:")) {
                ufrag = line.substring("a=ice-ufrag:".length()).trim();
            } else if (line.startsWith("a=candidate:")) {
                // a=candidate:foundation component transport priority address port typ type
                String[] fields = line.split(" ");
                if (fields.length >= 8 && fields[2].equalsIgnoreCase("tcp") && fields[7].equals("host")) {
                    host = fields[4];
                    port = Integer.parseInt(fields[5]);
                }
            }
        }
        boolean connected = false;
        try {
            if (host == null || ufrag == null) {
                throw new IOException("the answer has no ice-ufrag or tcp host candidate");
            }
            Socket connection = new Socket();
            socket = connection;
            if (disposed) {
                return;
            }
            connection.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            send(ufrag);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            connected = true;
            if (disposed) {
                return;
            }
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
            // Tracks are announced only once the socket is up, and only through onAddTrack; WebRTC
            // reports them while applying the remote description and also calls onTrack under
            // Unified Plan.
            for (Inbound section : sections) {
                observer.onAddTrack(section.receiver, new MediaStream[0]);
            }
            synchronized (this) {
                if (disposed) {
                    return;
                }
                timer = Executors.newSingleThreadScheduledExecutor();
                timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
            }
            String line;
            while ((line = in.readLine()) != null && !disposed) {
                receive(line);
            }
            throw new EOFException("the server closed the connection");
        } catch (IOException | RuntimeException e) {
            if (disposed) {
                return;
            }
            Logging.e(TAG, "connection to " + host + ":" + port + " ended: " + e);
            observer.onIceConnectionChange(connected ? IceConnectionState.DISCONNECTED : IceConnectionState.FAILED);
            observer.onConnectionChange(connected ? PeerConnectionState.DISCONNECTED : PeerConnectionState.FAILED);
        } finally {
            closeSocket();
        }
    }

    private void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (out) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private synchronized void receive(String line) {
        String[] fields = line.split(" ", 2);
        String rest = fields.length > 1 ? fields[1] : "";
        long now = System.currentTimeMillis();
        switch (fields[0]) {
            case "V": {
                String[] frame = rest.split(" ");
                count(video, Long.parseLong(frame[0]), line.length() + 1);
                frameWidth = Integer.parseInt(frame[1]);
                frameHeight = Integer.parseInt(frame[2]);
                lastFrameTimeMs = now;
                frameTimes.addLast(now);
                framesInLastSecond(now);
                if (stalled) {
                    stalled = false;
                    observer.onNotifyCaton(VideoCatonStatus.CATON_END);
                }
                ((VideoTrack) video.receiver.track()).deliver(new VideoFrame((int) frameWidth, (int) frameHeight));
                break;
            }
            case "A":
                count(audio, Long.parseLong(rest), line.length() + 1);
                break;
            case "S":
                VideoObserver seiObserver = decoderFactory instanceof SoftwareVideoDecoderFactory
                        ? ((SoftwareVideoDecoderFactory) decoderFactory).videoObserver : null;
                if (seiObserver != null) {
                    seiObserver.onSEIReceived(ByteBuffer.wrap(rest.getBytes(StandardCharsets.UTF_8)));
                }
                break;
            case "PONG":
                roundTripTimeSeconds = (System.nanoTime() - Long.parseLong(rest)) / 1e9;
                break;
            default:
                Logging.e(TAG, "unknown packet " + line);
        }
    }

    private void count(Inbound inbound, long seq, int bytes) {
        if (seq > inbound.nextSeq) {
            inbound.lost += seq - inbound.nextSeq;
        }
        inbound.nextSeq = seq + 1;
        inbound.packets++;
        inbound.bytes += bytes;
        RtpReceiver.Observer receiverObserver = inbound.receiver.observer;
        if (inbound.packets == 1 && receiverObserver != null) {
            receiverObserver.onFirstPacketReceived(inbound.type);
        }
    }

    private synchronized void tick() {
        if (disposed) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastFrameTimeMs != 0 && !stalled && now - lastFrameTimeMs > STALL_AFTER_MS) {
            stalled = true;
            observer.onNotifyCaton(VideoCatonStatus.CATON_START);
        }
        if (now - lastPingTimeMs >= PING_INTERVAL_MS) {
            lastPingTimeMs = now;
            try {
                send("PING " + System.nanoTime());
            } catch (IOException e) {
                // the reading thread sees the connection go and reports it
            }
        }
    }
}
