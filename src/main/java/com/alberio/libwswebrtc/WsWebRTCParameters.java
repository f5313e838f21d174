/*
 * Mutable settings handed to the surface view and its client before a session starts: stream URL,
 * audio codec, hardware decoding, DTLS, logging, signalling, timeouts, retries, volume and jitter
 * buffer. Each value takes its default from the field initializer and has a plain setter and
 * getter. Only the logging level is range-checked. The surface view's mute and setVolume write the
 * default volume here while no session is running, and start builds each new client from this
 * object.
 */
package com.alberio.libwswebrtc;

import java.security.InvalidParameterException;

public class WsWebRTCParameters {
  /**
   * Audio format codes are distinct powers of two (1, 2, 4), but setAudioFormat stores any int
   * unchecked.
   */
  public static final int OPUS = 1;
  public static final int AAC_LATM = 2;
  public static final int AAC_ADTS = 4;
  /**
   * Log levels run from 0 to 4 in rising severity, and LOG_NONE is the top of the range that
   * setLoggingLevel accepts.
   */
  public static final int LOG_VERBOSE = 0;
  public static final int LOG_INFO = 1;
  public static final int LOG_WARNING = 2;
  public static final int LOG_ERROR = 3;
  public static final int LOG_NONE = 4;

  /**
   * Callback shape for log output, taking a tag, one of the LOG_* levels and the message text.
   */
  public interface Loggable {
    void log(String tag, int level, String log);
  }

  private String mCustomerID = "unkown";
  private String mStreamUrl;
  private boolean mEnablehw = true;
  private int mAudioFormat = OPUS;
  private boolean mDisableDTLS = false;
  /**
   * Portal report period in milliseconds, defaulting to 1000, with no bound enforced.
   */
  private int mPortalReportPeriodInMs = 1000;
  private int mLoggingLevel = LOG_NONE;
  private Loggable mLoggable;
  private WsWebRTCView.SignalType mSignalType = WsWebRTCView.SignalType.WS_SERVER;
  /**
   * The surface view adds 5000 to this when it arms its timeout check, so the 5000 default makes
   * the check run 10000 ms after start.
   */
  private int mConnTimeoutInMs = 5000;
  private int mRetryIntervalInMs = 3000;
  private int mRetryTimes = 3;
  private double mDefaultVolume = 1.0;
  private int mAudioJitterBufferMaxPackets = 200;
  private boolean mEnableAudioJitterBufferFastAccelerate = true;
  public boolean mEnableSEICallback = false;

  public String getCustomerID(){ return mCustomerID; }

  public void setStreamUrl(String streamUrl) {
    mStreamUrl = streamUrl;
  }

  public String getStreamUrl(){ return mStreamUrl; }

  public void setAudioFormat(int format) {
    mAudioFormat = format;
  }

  public int getAudioFormat() { return mAudioFormat; }

  public void enableHw(boolean flag) { this.mEnablehw = flag;}

  public boolean isEnableHw() { return this.mEnablehw; }

  /**
   * Maps the stored code to a display label; a combined or unknown code such as 3 falls through to
   * the default.
   */
  public String getAudioFormatString() {
    switch (mAudioFormat) {
      case WsWebRTCParameters.OPUS:
        return "OPUS";
      case WsWebRTCParameters.AAC_ADTS:
        return "AAC(MP4A-ADTS)";
      case WsWebRTCParameters.AAC_LATM:
        return "AAC(MP4A-LATM)";
      default:
        return "Unkown";
    }
  }

  public void disableDTLS(boolean flag) { this.mDisableDTLS = flag;}

  public boolean isDisableDTLS() { return mDisableDTLS; }

  public void setPortalReportPeriodInMs(int ms) { mPortalReportPeriodInMs = ms;}

  public int getPortalReportPeriodInMs() {return mPortalReportPeriodInMs;}

  public void setLoggingLevel(int level) {
    // Rejects values outside 0..4, such as -1 or 5, and leaves the previous level in place.
    if (level < LOG_VERBOSE || level > LOG_NONE) {
      throw new InvalidParameterException("Invalid log level " + level);
    }
    mLoggingLevel = level;
  }

  public int getLoggingLevel() { return mLoggingLevel; }

  public void setLoggable(Loggable loggable) {  mLoggable = loggable; }

  public Loggable getLoggable() { return mLoggable; }

  public void setSignalType(WsWebRTCView.SignalType type) { mSignalType = type; }

  public WsWebRTCView.SignalType getSignalType() { return mSignalType; }

  public void setCustomerID(String customer) { mCustomerID = customer; }

  public void setConnTimeOutInMs(int timeOutInMs) { mConnTimeoutInMs = timeOutInMs; }

  public int getConnTimeOutInMs() { return mConnTimeoutInMs; }

  public void setRetryIntervalInMs(int interval) { mRetryIntervalInMs = interval; }

  public int getRetryIntervalInMs() { return mRetryIntervalInMs; }

  public void setRetryTimes(int times) { mRetryTimes = times; }

  public int getRetryTimes() { return mRetryTimes; }

  /**
   * Stored unchecked; the surface view writes 0 here for mute and 1.0 for unmute while no session
   * is running.
   */
  public void setDefaultVolume(double volume) { mDefaultVolume = volume; }

  public double getDefaultVolume() { return mDefaultVolume; }

  public void setAudioJitterBufferMaxPackets(int maxPackets) { mAudioJitterBufferMaxPackets = maxPackets; }

  public int getAudioJitterBufferMaxPackets() { return mAudioJitterBufferMaxPackets; }

  public void enableAudioJitterBufferFastAccelerate(boolean enable) { mEnableAudioJitterBufferFastAccelerate = enable;}

  public boolean isEnableAudioJitterBufferFastAccelerate() { return mEnableAudioJitterBufferFastAccelerate; }

  /**
   * Set enable SEI callback.
   * Set this to true to enable SEI callback.
   */
  public void enableSEICallback(boolean enable) {
    this.mEnableSEICallback = enable;
  }
  public boolean isEnableSEICallback() {
    return this.mEnableSEICallback;
  }
}
