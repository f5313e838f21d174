/*
 * A SurfaceViewRenderer that plays one WebRTC stream. initilize creates the EGL context and wires
 * the renderer callbacks. start creates a WsWebRTCClient and arms a one-shot connection timeout,
 * and stop tears the client down. The mStarted flag decides whether volume, mute and pause reach
 * the live client or only the parameters. Renderer callbacks read mWsWebRTCClient once, because
 * stop may clear it from another thread, and client or timeout failures go through
 * onWsWebrtcError, which stops the session before telling the observer.
 */
package com.alberio.libwswebrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import com.alberio.libwswebrtc.client.WsWebRTCClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WsWebRTCSurfaceView extends SurfaceViewRenderer implements
        WsWebRTCView, WsWebRTCInnerObserver {
  private static final String TAG = "WsWebRTCView";
  private WsWebRTCParameters mWsWebRTCParameters;
  private WsWebRTCObserver mWsWebrtcObserver;
  private WsWebRTCClient mWsWebRTCClient;
  private ScheduledExecutorService mPeriodExecutorService;
  private ScheduledFuture<?> mTimeoutCheck;
  /**
   * Wall-clock time of the last start; the first-frame delay is measured from it.
   */
  private long mStartTimestampInMs = 0;
  private long mFirstFrameRenderDelay = 0;
  /**
   * Reset by start and set by the first-frame callback; the timeout check reads it to find a
   * connected session that never rendered.
   */
  private boolean mFirstFrameRendered = false;
  private EglBase mEglBase;
  private int videoWidth;
  private int videoHeight;
  /**
   * True between a successful start and the next stop or uninitilize; compareAndSet on it makes a
   * second stop a no-op and turns a second start into a resume.
   */
  private AtomicBoolean mStarted = new AtomicBoolean(false);

  public WsWebRTCSurfaceView(Context context) {
    super(context);

  }

  public WsWebRTCSurfaceView(Context context, AttributeSet atts) {
    super(context, atts);
  }

  @Override
  public void initilize(WsWebRTCParameters parameters, WsWebRTCObserver observer) {
    Log.d(TAG, "initilize: ");
    mWsWebrtcObserver = observer;
    mWsWebRTCParameters = parameters;
    // A fresh EGL base for each initilize; start passes it to the client, and uninitilize releases
    // it.
    mEglBase = EglBase.create();
    super.init(mEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
      @Override
      public void onFirstFrameRendered() {
        Log.d(TAG, "onFirstFrameRendered");
        // After stop the client is null, so late frames are dropped and mFirstFrameRendered stays
        // unchanged. The field is read once, so stop on another thread cannot null it mid-way.
        WsWebRTCClient client = mWsWebRTCClient;
        if (client == null)
          return;
        client.setConnState(WsWebRTCObserver.ConnState.STATE_FIRST_FRAME_RENDERED);

        mFirstFrameRendered = true;
        mWsWebrtcObserver.onFirstFrameRendered();
        // Delay from start to the first render; for example, a start at 1000 ms and a first frame
        // at 1800 ms give 800 ms.
        mFirstFrameRenderDelay = System.currentTimeMillis() - mStartTimestampInMs;
        client.reportFirstFrameRenderDelay(mFirstFrameRenderDelay);


      }

      @Override
      public void onFrameResolutionChanged(int w, int h, int r) {
        Log.d(TAG, "onFrameResolutionChanged" + " w:" + w + "x:" + h + "r:" + r);
        // Stored on the view; the observer receives the width and height but not the rotation r.
        videoWidth = w;
        videoHeight = h;
        mWsWebrtcObserver.onResolutionRatioChanged(w, h);
      }

        @Override
        public void onStats(int videoWidth, int videoHeight, float renderFrameRate, long totalRenderedFrames,long totalFramesDropped){
          synchronized (this) {
            // Read once, as stop clears the field on another thread.
            WsWebRTCClient client = mWsWebRTCClient;
            if (client != null ){
              Log.d(TAG, "dxy onStats: fps "+renderFrameRate +"totalDropped:"+ totalFramesDropped);
              client.reportRenderStats(videoWidth, videoHeight,renderFrameRate , totalRenderedFrames,totalFramesDropped);
            }
          }
        }



    });

    super.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

    super.setEnableHardwareScaler(true);
    super.setZOrderMediaOverlay(true);
  }

  @Override
  public void mute(boolean mute) {
    Log.d(TAG, "mute: " + mute);
    // While running, the change goes straight to the client; otherwise 0 or 1.0 is kept in the
    // parameters that the next client is built with.
    if (mStarted.get()) {
      mWsWebRTCClient.mute(mute);
    } else {
      mWsWebRTCParameters.setDefaultVolume(mute ? 0 : 1.0);
    }
  }


  @Override
  public void onWsWebrtcError(String s, WsWebRTCInnerObserver.ErrInnerCode code) {
    // Stops first so the client is torn down before the observer sees the error; whatever inner
    // code arrives, the observer receives ERR_CODE_WEBRTC_DISCONN.
    stop();
    mWsWebrtcObserver.onWsWebrtcError(s, WsWebRTCObserver.ErrCode.ERR_CODE_WEBRTC_DISCONN);
  }



  @Override
  public void pause() {
    Log.d(TAG, "pause WsWebRTCView");
    // The client is paused only while started; the renderer is paused either way.
    if (mStarted.get())
      mWsWebRTCClient.pause();

    super.pauseVideo();
  }

  @Override
  public void setScaleType(int type) {
    // 0 selects fit and 1 selects fill; any other value is logged and leaves the scale type
    // unchanged.
    switch (type) {
      case 0:
        super.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
        break;
      case 1:
        super.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
        break;
      default:
        Log.e(TAG, "invalid scale type " + type + ", ignore");
        break;
    }
  }

  @Override
  public void setVolume(double volume) {
    Log.d(TAG, "setVolume: " + volume);
    if (mStarted.get()) {
      mWsWebRTCClient.setVolume(volume);
    } else {
      mWsWebRTCParameters.setDefaultVolume(volume);
    }
  }

  @Override
  public void snapshot(SnapshotCallback callback, float scale) {
    Log.d(TAG, "snapshot scale " + scale);
    // Registers a one-shot frame listener at the given scale that removes itself after delivering
    // the first bitmap.
    addFrameListener(new EglRenderer.FrameListener() {
      private boolean pending = true;
      private void deliverSnapshot(SnapshotCallback callback, Bitmap bitmap) {
        removeFrameListener(this);
        callback.onSnapshot(bitmap);
      }
      @Override
      public void onFrame(Bitmap bitmap) {
        // Frames that arrive before the posted removal runs are ignored, so the callback fires
        // once.
        if (!pending) {
          return;
        }
        pending = false;
        // Delivery is posted to the view's UI thread, where the listener is removed and the
        // callback is invoked.
        post(() -> deliverSnapshot(callback, bitmap));
      }
    }, scale);
  }

  @Override
  public void start() {
    // Taken by the first call after construction or stop; the client is created lazily, and stop
    // nulls it so each session gets a new one.
    if (mStarted.compareAndSet(false, true)) {
      Log.d(TAG, "start WsWebRTCView");
      mStartTimestampInMs = System.currentTimeMillis();
      mFirstFrameRendered = false;
      if (mWsWebRTCClient == null) {
        mWsWebRTCClient = new WsWebRTCClient(mWsWebRTCParameters, this, mEglBase, mWsWebrtcObserver, this);
      }
      mWsWebRTCClient.start();
      if (mPeriodExecutorService == null) {
        mPeriodExecutorService = Executors.newScheduledThreadPool(1);
      }
      // One-shot check at getConnTimeOutInMs() + 5000 ms; it raises an error only if the state is
      // connected yet no frame has rendered.
      mTimeoutCheck = mPeriodExecutorService.schedule(new Runnable() {
        @Override
        public void run() {
          WsWebRTCObserver.ConnState state = mWsWebRTCClient.getConnState();
          if (state == WsWebRTCObserver.ConnState.STATE_WEBRTC_CONNECTED && !mFirstFrameRendered) {
            mWsWebRTCClient.setConnState(WsWebRTCObserver.ConnState.STATE_WEBRTC_TIMEOUT);
            WsWebRTCSurfaceView.this.onWsWebrtcError("state:" + state, ErrInnerCode.ERR_CODE_WEBRTC_CONN_FAILED);
          }
        }
      }, mWsWebRTCParameters.getConnTimeOutInMs() + 5 * 1000, TimeUnit.MILLISECONDS);
    } else if (mStarted.get()) {
      Log.d(TAG, "resume WsWebRTCView");
      super.setFpsReduction(Float.POSITIVE_INFINITY);
      mWsWebRTCClient.resume();
    }
    // Restores the full frame rate after pauseVideo, whichever branch ran.
    super.setFpsReduction(Float.POSITIVE_INFINITY);
  }

  @Override
  public void stop() {
    if (mStarted.compareAndSet(true, false)) {
      Log.d(TAG, "stop WsWebRTCView");
      // The session's timeout check goes with it; the next start arms its own.
      if (mTimeoutCheck != null) {
        // cancel(false) lets a check that is already running finish.
        mTimeoutCheck.cancel(false);
      }
      // Clears the last frame so the stopped view shows no stale image.
      super.clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null) {
          mWsWebRTCClient.stop();
          mWsWebRTCClient = null;
        }
      }
      Log.d(TAG, "stop WsWebRTCView End");
    }
  }

  //只有调用uninitilize，代表外部自己确定彻底不用了
  @Override
  public void uninitilize() {
    // Stops a running session as stop does; the pending timeout check is dropped below when the
    // executor shuts down.
    if(mStarted.compareAndSet(true, false)) {
      super.clearImage();
      synchronized (this) {
        if (mWsWebRTCClient != null) {
          mWsWebRTCClient.stop();
          mWsWebRTCClient = null;
        }
      }
    }
    Log.d(TAG, "releae WsWebRTCView");

    if (mPeriodExecutorService != null) {
      // shutdownNow discards queued delayed tasks, including a pending timeout check, along with
      // the worker thread.
      mPeriodExecutorService.shutdownNow();
      mPeriodExecutorService = null;
    }
    super.release();
    // Released after the renderer that was initialised on this EGL context; initilize must run
    // again before any later start.
    mEglBase.release();
  }
}
