package com.alberio.libwswebrtc;

/**
 * Implemented by the views: the client's errors, which the views pass on to the app.
 */
public interface WsWebRTCInnerObserver {
  enum ErrInnerCode {
    ERR_CODE_WEBRTC_CONN_FAILED
  }

  void onWsWebrtcError(String desc, ErrInnerCode code);
}
