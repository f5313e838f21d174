/*
 * Callback contract for a WebRTC playback session. It declares the error and connection-state
 * enums and notifications for the first frame, resolution changes, the first packet, stalls,
 * portal reports and SEI data.
 */
package com.alberio.libwswebrtc;

import java.nio.ByteBuffer;

public interface WsWebRTCObserver {
  enum ErrCode {
    ERR_CODE_WEBRTC_DISCONN
  }
  /**
   * The surface view sets these states on its client; its timeout check reads
   * STATE_WEBRTC_CONNECTED and then sets STATE_WEBRTC_TIMEOUT.
   */
  enum ConnState {
    STATE_WEBRTC_CONNECTING,
    STATE_OFFER_CREATED,
    STATE_ICE_COMPLETED,
    STATE_WEBRTC_CONNECTED,
    STATE_FIRST_FRAME_RENDERED,
    STATE_WEBRTC_TIMEOUT
  }

  void onFirstFrameRendered();
  void onResolutionRatioChanged(int width, int height);
  void onEventConnected();
  void onFirstPacketReceived(int delay);
  void onWsWebrtcError(String desc, WsWebRTCObserver.ErrCode code);
  /**
   * 网络剧烈波动，且恢复了低延迟播放
   */
  void onNotifyCaton(int time);
  void onPortalReport(WsWebRTCPortalReport portalReport);

  /**
   * Called when receiving SEI info from webrtc stream.
   * @param seiInfo real SEI data.
   */
  void onEventSEIReceived(ByteBuffer seiInfo);
}
