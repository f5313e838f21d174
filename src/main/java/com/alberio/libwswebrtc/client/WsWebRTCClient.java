/*
 * Runs one playing session of a stream over WebRTC. start() records the start time and sets the
 * state to connecting. It schedules a one-shot connection check after the connect timeout and a
 * fixed-rate statistics request, then builds a PeerConnectionClient that renders into the view and
 * creates an offer. When the local description arrives, a new thread POSTs it to the stream URL
 * and applies the response as the remote answer. Connection events, first-packet times and stalls
 * update fields that onStats folds into a portal report. stop() clears mStarted, shuts the timer
 * down and disposes the client; a later start() builds fresh ones.
 */
package com.alberio.libwswebrtc.client;

import android.util.Log;
import android.view.View;

import com.alberio.libwswebrtc.WsWebRTCInnerObserver;
import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoSink;

/**
 * Joins a PeerConnectionClient to the stream server and to the app. start() posts the offer to the
 * stream URL and hands the answer on; the connection's events and statistics go to the
 * WsWebRTCObserver, and every failure to the inner observer. Nothing is reported after stop().
 */
public class WsWebRTCClient implements PeerConnectionClient.PeerConnectionListener {
    private static final String TAG = "WsWebRTCClient";
    private final WsWebRTCParameters mParameters;
    private final View mView;
    private final EglBase mEglBase;
    private final WsWebRTCObserver mObserver;
    private final WsWebRTCInnerObserver mInnerObserver;
    private PeerConnectionClient mPeerConnectionClient;
    private ScheduledExecutorService mTimer;
    /**
     * Read on the timer thread, the HTTP thread and the WebRTC callback threads. Every reporting
     * path checks it, so callbacks that arrive after stop() are dropped.
     */
    private volatile boolean mStarted = false;
    /**
     * Written by connection callbacks and read by checkConnected on the timer thread, hence
     * volatile.
     */
    private volatile WsWebRTCObserver.ConnState mConnState;
    /**
     * Holds the app's mute choice so that resume() can restore it after pause() has forced the
     * audio off.
     */
    private boolean mMuted = false;
    private long mStartTimeMs;
    private long mFirstAudioPacketDelayMs;
    private long mFirstVideoPacketDelayMs;
    private long mFirstFrameRenderDelayMs;
    private long mFirstFrameTimeMs;
    /**
     * Time of the last CATON_START; each stall end adds the time since then to mTotalFrozenTimeMs.
     */
    private long mCatonStartMs;
    private long mTotalFrozenTimeMs;
    private float mRenderFps;
    private long mFramesRendered;
    private long mFramesRenderDropped;
    /**
     * Baselines of the previous report, used to turn byte totals into per-period bitrates.
     */
    private long mLastStatsTimeMs;
    private long mLastAudioBytes;
    private long mLastVideoBytes;
    /**
     * Running sum and count of decode-fps samples, from which onStats averages.
     */
    private double mDecodeFpsSum;
    private long mStatsCount;

    /** The view is the VideoSink that the video goes to. */
    public WsWebRTCClient(WsWebRTCParameters parameters, View view, EglBase eglBase,
                          WsWebRTCObserver observer, WsWebRTCInnerObserver innerObserver) {
        mParameters = parameters;
        mView = view;
        mEglBase = eglBase;
        mObserver = observer;
        mInnerObserver = innerObserver;
    }

    public void start() {
        mStarted = true;
        mStartTimeMs = System.currentTimeMillis();
        mLastStatsTimeMs = mStartTimeMs;
        setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTING);
        mTimer = Executors.newSingleThreadScheduledExecutor();
        // One-shot check: if the state is then neither CONNECTED nor FIRST_FRAME_RENDERED, a
        // timeout is reported. Each start() makes a new executor and stop() calls shutdownNow on
        // the old one, so a check left from an earlier session does not fire in the next one.
        mTimer.schedule(this::checkConnected, mParameters.getConnTimeOutInMs(), TimeUnit.MILLISECONDS);
        int period = mParameters.getPortalReportPeriodInMs();
        // The first request comes one period after start and then every period; with 300 ms that
        // is at 300, 600, 900 ms and so on. A period of zero or less makes scheduleAtFixedRate
        // throw IllegalArgumentException.
        mTimer.scheduleAtFixedRate(this::requestStats, period, period, TimeUnit.MILLISECONDS);
        mPeerConnectionClient = new PeerConnectionClient(mView.getContext(), mEglBase, this, mParameters);
        // The view must implement VideoSink; any other View fails here with ClassCastException.
        mPeerConnectionClient.setVideoSink((VideoSink) mView);
        mPeerConnectionClient.createPeerConnection();
        // The offer's result comes back later through onLocalDescription, which posts it to the
        // server.
        mPeerConnectionClient.createOffer();
    }

    public void stop() {
        mStarted = false;
        if (mTimer != null) {
            // Cancels the pending check and stats tasks. A stats callback that was already
            // requested can still reach onStats, which then returns because mStarted is false.
            mTimer.shutdownNow();
        }
        if (mPeerConnectionClient != null) {
            mPeerConnectionClient.dispose();
        }
    }

    public void setConnState(WsWebRTCObserver.ConnState state) {
        Log.d(TAG, "conn state " + state);
        mConnState = state;
    }

    public WsWebRTCObserver.ConnState getConnState() {
        return mConnState;
    }

    public void mute(boolean mute) {
        mMuted = mute;
        // mute, setVolume, pause and resume all use mPeerConnectionClient, so they need start() to
        // have run first.
        mPeerConnectionClient.setMuted(mute);
    }

    public void setVolume(double volume) {
        mPeerConnectionClient.setTrackVolume(volume);
    }

    /** Audio off while paused. */
    public void pause() {
        // Forces the track silent without changing mMuted, so the app's own mute setting survives
        // the pause.
        mPeerConnectionClient.setMuted(true);
    }

    /** Audio back as mute left it. */
    public void resume() {
        mPeerConnectionClient.setMuted(mMuted);
    }

    public void reportFirstFrameRenderDelay(long delayMs) {
        mFirstFrameRenderDelayMs = delayMs;
        // Also stamps the first-frame time that onStats measures play time from. Until this is
        // called, play time and frozen rate stay 0.
        mFirstFrameTimeMs = System.currentTimeMillis();
    }

    public void reportRenderStats(int videoWidth, int videoHeight, float renderFrameRate,
                                  long totalRenderedFrames, long totalFramesDropped) {
        // The width and height are not kept; only the render rate and the two totals reach the
        // report.
        mRenderFps = renderFrameRate;
        mFramesRendered = totalRenderedFrames;
        mFramesRenderDropped = totalFramesDropped;
    }

    /**
     * Synchronized so that failures arriving at once from the timer, the HTTP thread and the
     * callbacks are reported one at a time. After stop() they are only ignored.
     */
    private synchronized void fail(String reason) {
        if (!mStarted) {
            return;
        }
        Log.e(TAG, reason);
        mInnerObserver.onWsWebrtcError(reason, WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
    }

    private void checkConnected() {
        // Reads the volatile field once, so both comparisons see the same value.
        WsWebRTCObserver.ConnState state = mConnState;
        if (state != WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED
                && state != WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED) {
            setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT);
            fail("stream " + mParameters.getStreamUrl() + " not connected within " + mParameters.getConnTimeOutInMs() + " ms");
        }
    }

    private void postOffer(String offer) {
        String url = mParameters.getStreamUrl();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The connect and read phases are each bounded by the connection timeout.
            connection.setConnectTimeout(mParameters.getConnTimeOutInMs());
            connection.setReadTimeout(mParameters.getConnTimeOutInMs());
            connection.setRequestProperty("Content-Type", "application/sdp");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(offer.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx is accepted: 200 / 100 and 201 / 100 are both 2. A 404 gives 4 and fails.
            if (status / 100 != 2) {
                fail("stream " + url + " answered " + status);
                return;
            }
            String answer;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Rejoins the lines with CRLF, the SDP line separator. Separators go only between
                // lines, so a trailing line break is not kept.
                answer = in.lines().collect(Collectors.joining("\r\n"));
            }
            // A stop() while the request was in flight leaves mStarted false, and the answer is
            // then dropped.
            if (mStarted) {
                mPeerConnectionClient.setRemoteAnswer(answer);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL, a refused connection or a timeout, becomes a
            // failure. fail() ignores it if the session has already stopped.
            fail("stream " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return for a non-2xx status.
                connection.disconnect();
            }
        }
    }

    private void requestStats() {
        if (mStarted) {
            mPeerConnectionClient.getStats(this::onStats);
        }
    }

    private static long member(Map<String, Object> members, String name) {
        Object value = members.get(name);
        // A missing or non-numeric member gives 0. A fractional number is truncated by longValue.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private void onStats(RTCStatsReport statsReport) {
        if (!mStarted) {
            return;
        }
        long now = System.currentTimeMillis();
        WsWebRTCPortalReport report = new WsWebRTCPortalReport();
        long audioBytes = 0;
        long videoBytes = 0;
        // Only inbound-rtp entries of kind audio or video, and candidate-pair entries that carry a
        // round-trip time, are used. If several entries of one kind match, the one visited last
        // sets the values.
        for (RTCStats stats : statsReport.getStatsMap().values()) {
            Map<String, Object> members = stats.getMembers();
            if ("inbound-rtp".equals(stats.getType()) && "audio".equals(members.get("kind"))) {
                report.mAudioPacketsReceived = member(members, "packetsReceived");
                report.mAudioPacketsLost = member(members, "packetsLost");
                audioBytes = member(members, "bytesReceived");
            } else if ("inbound-rtp".equals(stats.getType()) && "video".equals(members.get("kind"))) {
                report.mVideoPacketsReceived = member(members, "packetsReceived");
                report.mVideoPacketsLost = member(members, "packetsLost");
                videoBytes = member(members, "bytesReceived");
                report.mFramesReceived = member(members, "framesReceived");
                report.mFramesDecoded = member(members, "framesDecoded");
                report.mFramesDropped = member(members, "framesDropped");
                Object fps = members.get("framesPerSecond");
                report.mVideoDecodeFps = fps instanceof Number ? ((Number) fps).doubleValue() : 0;
            } else if ("candidate-pair".equals(stats.getType()) && members.get("currentRoundTripTime") instanceof Number) {
                // Converts seconds to milliseconds: 0.045 s becomes 45 ms.
                report.mRTT = Math.round(((Number) members.get("currentRoundTripTime")).doubleValue() * 1000);
            }
        }
        // At least 1 ms, so two reports in the same millisecond do not divide by zero.
        long period = Math.max(1, now - mLastStatsTimeMs);
        // bytes * 8 / ms is kbit/s
        report.mAudioBitrate = (audioBytes - mLastAudioBytes) * 8 / period;
        // Example: 150000 new video bytes over a 1000 ms period give 150000 * 8 / 1000 = 1200
        // kbps.
        report.mVideoBitrate = (videoBytes - mLastVideoBytes) * 8 / period;
        // Averaged over the whole time since start(): 3,000,000 bytes after 20,000 ms give 1200
        // kbps.
        report.mAverageBitRate = (audioBytes + videoBytes) * 8 / Math.max(1, now - mStartTimeMs);
        mLastStatsTimeMs = now;
        mLastAudioBytes = audioBytes;
        mLastVideoBytes = videoBytes;
        mDecodeFpsSum += report.mVideoDecodeFps;
        mStatsCount++;
        // A plain mean of every sample taken, zeros included.
        report.mVideoDecoderAvgFps = mDecodeFpsSum / mStatsCount;
        report.mFirstAudioPacketDelayMs = mFirstAudioPacketDelayMs;
        report.mFirstVideoPacketDelayMs = mFirstVideoPacketDelayMs;
        report.mFirstFrameRenderDelayMs = mFirstFrameRenderDelayMs;
        report.mVideoRenderFps = mRenderFps;
        report.mVideoRenderReceived = mFramesRendered;
        report.mVideoRenderDropped = mFramesRenderDropped;
        report.mTotalFrozenTimeMs = mTotalFrozenTimeMs;
        // Stays 0 until the first frame is reported, which also keeps the frozen rate at 0 and
        // avoids division by zero.
        report.mPlayTimeMs = mFirstFrameTimeMs == 0 ? 0 : now - mFirstFrameTimeMs;
        // Example: 500 ms frozen over 10,000 ms of play gives a rate of 0.05.
        report.mFrozenRate = report.mPlayTimeMs == 0 ? 0 : (float) mTotalFrozenTimeMs / report.mPlayTimeMs;
        mObserver.onPortalReport(report);
    }

    @Override
    public void onLocalDescription(String sdp) {
        setConnState(WsWebRTCObserver.ConnState.STATE_OFFER_CREATED);
        // The HTTP exchange blocks, so it runs on its own named thread rather than on the WebRTC
        // callback thread.
        new Thread(() -> postOffer(sdp), TAG).start();
    }

    @Override
    public void onIceCandidate(String sdp, String sdpMid, int sdpMLineIndex) {
        // Local candidates are only logged; nothing here sends them to the server.
        Log.d(TAG, "local candidate " + sdp);
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        if (!mStarted) {
            return;
        }
        // CONNECTED notifies the observer, FAILED and DISCONNECTED go through fail(), and any
        // other state is ignored.
        if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
            setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED);
            mObserver.onEventConnected();
        } else if (newState == PeerConnection.PeerConnectionState.FAILED
                || newState == PeerConnection.PeerConnectionState.DISCONNECTED) {
            fail("connection " + newState);
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        // Only records the state. The observer is not told, and mStarted is not checked here.
        if (newState == PeerConnection.IceConnectionState.CONNECTED
                || newState == PeerConnection.IceConnectionState.COMPLETED) {
            setConnState(WsWebRTCObserver.ConnState.STATE_ICE_COMPLETED);
        }
    }

    @Override
    public void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType) {
        if (!mStarted) {
            return;
        }
        // Measured from start(). Audio and video are stored separately, but the observer gets the
        // delay for each type, cast to int.
        long delay = System.currentTimeMillis() - mStartTimeMs;
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            mFirstAudioPacketDelayMs = delay;
        } else {
            mFirstVideoPacketDelayMs = delay;
        }
        mObserver.onFirstPacketReceived((int) delay);
    }

    @Override
    public void onNotifyCaton(PeerConnection.VideoCatonStatus catonStatus) {
        if (!mStarted) {
            return;
        }
        // A start stamps the time and reports 1. Any other status closes the stall and reports 0,
        // for example a start at 10,000 ms and an end at 10,400 ms adds 400 ms.
        if (catonStatus == PeerConnection.VideoCatonStatus.CATON_START) {
            mCatonStartMs = System.currentTimeMillis();
            mObserver.onNotifyCaton(1);
        } else {
            mTotalFrozenTimeMs += System.currentTimeMillis() - mCatonStartMs;
            mObserver.onNotifyCaton(0);
        }
    }

    @Override
    public void onSEIReceived(ByteBuffer seiPayload) {
        // The SEI payload is passed on only while the session is started.
        if (mStarted) {
            mObserver.onEventSEIReceived(seiPayload);
        }
    }
}
