/*
 * Plays a remote WebRTC stream in a texture-backed view and reports its progress to a
 * WsWebRTCObserver. initilize must run first: it stores the parameters and observer, creates the
 * EglBase and hooks the renderer events. start creates a WsWebRTCClient on demand and arms a
 * one-shot check for a missing first frame. stop tears the client down, and uninitilize also
 * releases the executor, the renderer and the EGL context. The atomic mStarted flag decides which
 * calls reach the live client and which only change the parameters kept for the next session.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.client.TextureRenderer;
import com.alberio.libwswebrtc.client.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;

public class WsWebRTCWsTextureView extends TextureRenderer implements WsWebRTCView, WsWebRTCInnerObserver {
    private static final String TAG = "WsWebRTCWsTextureView";
    private WsWebRTCParameters mWsWebRTCParameters;
    private WsWebRTCClient mWsWebRTCClient;
    private WsWebRTCObserver mWsWebrtcObserver;
    private EglBase mEglBase;
    /**
     * Set on each first start and subtracted from the time of the first rendered frame: a start at
     * 1000 ms with a first frame at 1850 ms gives a delay of 850 ms.
     */
    private long mStartTimestampInMs = 0;
    private long mFirstFrameRenderDelay = 0;
    /**
     * Cleared by start and set by the first-frame callback; the timeout task reads it on the
     * executor thread.
     */
    private boolean mFirstFrameRendered = false;
    /**
     * Flips false to true in start and back in stop or uninitilize, so repeated start or stop
     * calls take the resume path or do nothing.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private ScheduledExecutorService mPeriodExecutorService;
    /**
     * The pending first-frame check of the current session, kept so stop can cancel it.
     */
    private ScheduledFuture<?> mTimeoutCheck;

    public WsWebRTCWsTextureView(Context context) {
        super(context);
    }

    public WsWebRTCWsTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before start, which reads mEglBase and mWsWebRTCParameters.
     */
    @Override
    public void initilize(WsWebRTCParameters wsWebrtcParameters, WsWebRTCObserver wsWebrtcObserver) {
        Log.d(TAG, "initilize: ");
        mWsWebrtcObserver = wsWebrtcObserver;
        mWsWebRTCParameters = wsWebrtcParameters;
        mEglBase = EglBase.create();
        super.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.d(TAG, "onFirstFrameRendered");
                // A null client means the view has been stopped, so a frame arriving late is
                // neither reported nor timed. The field is read once, as stop clears it on another
                // thread.
                WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
                if (null == wsWebRTCClient) {
                    return;
                }
                // The client state moves to first-frame-rendered before the flag is set, so the
                // timeout task no longer sees STATE_WEBRTC_CONNECTED.
                wsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);
                mFirstFrameRendered = true;
                mWsWebrtcObserver.onFirstFrameRendered();
                mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimestampInMs;
                wsWebRTCClient.reportFirstFrameRenderDelay(mFirstFrameRenderDelay);
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                // Rotation is dropped; the observer gets only width and height.
                mWsWebrtcObserver.onResolutionRatioChanged(videoWidth, videoHeight);
            }

            @Override
            public void onStats(int videoWidth, int videoHeight, float renderFrameRate, long totalRenderedFrames, long totalFramesDropped) {
                synchronized (this){
                    WsWebRTCClient wsWebRTCClient = mWsWebRTCClient;
                    if (wsWebRTCClient != null) {
                        wsWebRTCClient.reportRenderStats(videoWidth, videoHeight, renderFrameRate, totalRenderedFrames, totalFramesDropped);
                    }
                }
            }
        });
        // Aspect-fit is the initial scaling until setScaleType changes it.
        super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    @Override
    public void mute(boolean isMute) {
        Log.d(TAG, "mute: " + isMute);
        // While started, the call goes to the client. Otherwise it only sets the default volume
        // for the next session. Unmuting before start therefore resets that default to 1.0:
        // setVolume(0.4) followed by mute(false) leaves 1.0.
        if (mStarted.get()) {
            mWsWebRTCClient.mute(isMute);
        } else {
            mWsWebRTCParameters.setDefaultVolume(isMute ? 0 : 1.0);
        }
    }

    @Override
    public void onWsWebrtcError(String errorMsg, WsWebRTCInnerObserver.ErrInnerCode code) {
        // Used both by the client, which gets this view as its inner observer, and by the timeout
        // task. Every inner code is reported as ERR_CODE_WEBRTC_DISCONN after the session has been
        // stopped.
        stop();
        mWsWebrtcObserver.onWsWebrtcError(errorMsg, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause WsWebRTCView");
        // The client is paused only during a session, but pauseVideo runs in every case.
        if (mStarted.get()) {
            mWsWebRTCClient.pause();
        }
        pauseVideo();
    }

    @Override
    public void setScaleType(int scaleType) {
        // 0 = fit, 1 = fill
        switch (scaleType) {
            case 0:
                super.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                break;
            case 1:
                super.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                break;
            // Any other value is only logged and leaves the current scale type as it is.
            default:
                Log.e(TAG, "unkown scale type " + scaleType);
        }
    }

    @Override
    public void setVolume(double gain) {
        Log.d(TAG, "setVolume: " + gain);
        if (mStarted.get()) {
            mWsWebRTCClient.setVolume(gain);
        } else {
            mWsWebRTCParameters.setDefaultVolume(gain);
        }
    }

    @Override
    public void snapshot(SnapshotCallback callback, float scale) {
        Log.d(TAG, "takeSnapshot, scale " + scale);
        // A one-shot listener: pending lets only the first frame through. Delivery and removal are
        // posted to the view's thread, so frames that arrive before the removal runs are ignored.
        addFrameListener(new EglRenderer.FrameListener() {
            private boolean pending = true;

            private void deliver(SnapshotCallback callback, Bitmap bitmap) {
                removeFrameListener(this);
                callback.onSnapshot(bitmap);
            }

            @Override
            public void onFrame(Bitmap bitmap) {
                if (!pending) {
                    return;
                }
                pending = false;

                WsWebRTCWsTextureView.this.post(() -> {
                    deliver(callback, bitmap);
                });
            }
        }, scale);
    }

    @Override
    public void start() {
        // Only the call that wins the false-to-true change starts a session; a call while started
        // resumes the client instead.
        if(mStarted.compareAndSet(false, true)) {
            Log.d(TAG, "start WsWebRTCView");
            mStartTimestampInMs = System.currentTimeMillis();
            mFirstFrameRendered = false;
            // stop clears the client, so each session after a stop gets a new one.
            if (null == mWsWebRTCClient) {
                mWsWebRTCClient = new WsWebRTCClient(mWsWebRTCParameters, this, mEglBase, mWsWebrtcObserver, this);
            }
            mWsWebRTCClient.start();
            // A single-thread scheduler is made once and kept across stop and start; only
            // uninitilize shuts it down.
            if(null == mPeriodExecutorService) {
                mPeriodExecutorService = Executors.newScheduledThreadPool(1);
            }
            // Reports an error if the connection is up but no frame has been rendered in time.
            mTimeoutCheck = mPeriodExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                   WsWebRTCObserver.ConnState curState =  mWsWebRTCClient.getConnState();
                   if(curState == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && mFirstFrameRendered == false) {
                       mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT);
                       onWsWebrtcError("no first render state:" + curState,
                               WsWebRTCInnerObserver.ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
                   }
                }
            }, mWsWebRTCParameters.getConnTimeOutInMs() + 5000, TimeUnit.MILLISECONDS);
        }else if(mStarted.get()){
            Log.d(TAG, "resume WsWebRTCView");
            this.setFpsReduction(Float.POSITIVE_INFINITY);
            mWsWebRTCClient.resume();
        }
        // This runs at the end of every start call, whether it started or resumed.
        super.setFpsReduction(Float.POSITIVE_INFINITY);
    }

    @Override
    public void stop() {
        // Only a started view is torn down, so a second stop does nothing.
        if(mStarted.compareAndSet(true, false)) {
            Log.d(TAG, "stop WsWebRTCView");
            // The session's timeout check goes with it; the next start arms its own.
            if (mTimeoutCheck != null) {
                mTimeoutCheck.cancel(false);
            }
            clearImage();
            // The client is stopped and cleared while holding the view's monitor, and the field is
            // null once this returns.
            synchronized (this) {
                if (mWsWebRTCClient != null) {
                    mWsWebRTCClient.stop();
                    mWsWebRTCClient = null;
                }
            }
        }
    }

    /**
     * Repeats the stop teardown without cancelling mTimeoutCheck, because shutdownNow below drops
     * any pending task. The EglBase is released, so another start needs initilize first to create
     * a fresh one.
     */
    @Override
    public void uninitilize() {
        if(mStarted.compareAndSet(true, false)) {
            clearImage();
            synchronized (this) {
                if (mWsWebRTCClient != null) {
                    mWsWebRTCClient.stop();
                    mWsWebRTCClient = null;
                }
            }
        }
        Log.d(TAG, "releae WsWebRTCView");
        if(mPeriodExecutorService != null) {
            mPeriodExecutorService.shutdownNow();
            mPeriodExecutorService = null;
        }
        release();
        mEglBase.release();
        Log.d(TAG, "releae WsWebRTCView End");
    }
}
