package com.alberio.libwswebrtc;

import android.graphics.Bitmap;

/**
 * What both player views do: initilize once, then start, pause, stop as often as needed, and
 * uninitilize at the end.
 */
public interface WsWebRTCView {
  enum SignalType {
    WS_SERVER
  }

  interface SnapshotCallback {
    void onSnapshot(Bitmap bitmap);
  }

  void initilize(WsWebRTCParameters parameters, WsWebRTCObserver observer);
  void start();
  void stop();
  void pause();
  void mute(boolean mute);
  void setVolume(double volume);
  /** 0: fit, 1: fill. */
  void setScaleType(int type);
  /** The next rendered frame, scaled, goes to the callback on the UI thread. */
  void snapshot(SnapshotCallback callback, float scale);
  void uninitilize();
}
