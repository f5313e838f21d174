package com.alberio.libwswebrtc;

/**
 * The statistics the client reports every portal report period. Counts are totals since start,
 * bitrates are kbps over the last period, times are ms.
 */
public class WsWebRTCPortalReport {
  public long mAudioPacketsReceived;
  public long mAudioPacketsLost;
  public long mAudioBitrate;
  public long mVideoPacketsReceived;
  public long mVideoPacketsLost;
  public long mVideoBitrate;
  public long mAverageBitRate;
  public double mVideoDecodeFps;
  public double mVideoDecoderAvgFps;
  public long mFramesReceived;
  public long mFramesDecoded;
  public long mFramesDropped;
  public long mRTT;
  public long mFirstAudioPacketDelayMs;
  public long mFirstVideoPacketDelayMs;
  public long mFirstFrameRenderDelayMs;
  public float mVideoRenderFps;
  public long mVideoRenderReceived;
  public long mVideoRenderDropped;
  public long mTotalFrozenTimeMs;
  /** Frozen time over play time. */
  public float mFrozenRate;
  /** Since the first frame. */
  public long mPlayTimeMs;
}
