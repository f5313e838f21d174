/*
 * Adapts a WebRTC surface-view player to the PlayerMidlle interface. The constructor or init fills
 * one shared WsWebRTCParameters object and hands it, together with an observer, to the view; the
 * public control methods then forward to that view. The library reports back through the anonymous
 * observer, which copies stream statistics into the LogReport singleton, sets GloabalConfig flags,
 * and turns connection, first-frame and stall events into SuperPlayerObserver callbacks.
 * mCurrentPlayState, bNotify, mLoadingStart and isLoadingDisabled are shared between the control
 * methods and the stall handler, so the order of pause, resume and first-frame events decides
 * which loading callbacks are sent.
 */
package com.zalsadex.alberio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import com.alberio.libwswebrtc.WsWebRTCObserver;
import com.alberio.libwswebrtc.WsWebRTCParameters;
import com.alberio.libwswebrtc.WsWebRTCPortalReport;
import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.alberio.libwswebrtc.WsWebRTCView;
import com.zalsadex.PlayerMidlle;
import com.zalsadex.SuperPlayerDef;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.common.GloabalConfig;
import com.zalsadex.common.LogReport;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * 延迟播放器
 */
public class WSYPlayer extends PlayerMidlle {
    /**
     * Stores only the observer; webrtcViewPlayer stays null, so every control method returns at
     * its null check until init supplies a view.
     */
    public WSYPlayer(  SuperPlayerObserver observer ) {
        mObserver               = observer;
    }
    public WSYPlayer(  SuperPlayerObserver observer, Context context, SurfaceView view ) {
        mObserver               = observer;
        mContext                = context;
        // The view must really be a WsWebRTCSurfaceView; unlike init, this constructor does not
        // catch the ClassCastException.
        webrtcViewPlayer        = (WsWebRTCSurfaceView) view;
        mSurfaceView            = view;
        // Parameters are filled before initilize receives them, and start follows at once, so this
        // constructor begins playback with whatever wsPlayUrl holds now, which setPlayURL has not
        // yet set on a new object.
        setWsWebRTCParameters();
        webrtcViewPlayer.initilize( webrtcParam, wsWebRTCObserver );
        webrtcViewPlayer.start();
    }

    @Override
    public boolean    init           ( String licenceUrl, Context context, SurfaceView view ) {
        // Returns false and logs through LogReport on any exception, including a wrong view type;
        // it does not start playback, so play must be called afterwards.
        boolean ret = true;
        try{
            mContext                = context;
            webrtcViewPlayer   = (WsWebRTCSurfaceView) view;
            mSurfaceView       = view;
            setWsWebRTCParameters();
            webrtcViewPlayer.initilize( webrtcParam, wsWebRTCObserver );
        }
        catch (Exception e){
            ret = false;
            LogReport.getInstance().ReportLogError("WSYPlayer init failed:" + e.toString());
            e.printStackTrace();
        }
        return ret;
    }
    @Override
    public String     setPlayURL     ( String x ){
        wsPlayUrl = x;
        // The URL is kept in three places: wsPlayUrl for a later setWsWebRTCParameters call, the
        // inherited mUrl, and the parameter object already handed to the view.
        mUrl = x;
        webrtcParam.setStreamUrl(x);
        Log.d(TAG, "WS直播拉流地址:" + wsPlayUrl);
        return wsPlayUrl;
    }

    /**
     * The stream URL is copied into webrtcParam here, at construction or init. A later setPlayURL
     * sets it there too, so the next start plays it.
     */
    private void    setWsWebRTCParameters() {
        // 禁用dtls加密  (默认false)
        webrtcParam.disableDTLS(false);

        // 启用hw   目前仅仅支持h264硬件解码(none SPS/PPS). 默认软解码vp8/h264.
        webrtcParam.enableHw(true);

        // 音频格式   [0: auto, 1: opus 48000Hz, 2: pcma 8000Hz, 3: pcmu 8000Hz,  4: g729 8000Hz] (默认auto)
        webrtcParam.setAudioFormat(WsWebRTCParameters.OPUS);

        // 连接超时，超过特定的时间连接没有建立，则超时，允许设置为[4 - 10000]区间内的数值，默认是5000 （单位是ms，毫秒）
        webrtcParam.setConnTimeOutInMs(5000);

        // 音频jitterbuffer能接收最大数据包Packet数量
        webrtcParam.setAudioJitterBufferMaxPackets(50);

        // 音频jitterbuffer是否快速缩小，[true, false] (默认false)
        webrtcParam.enableAudioJitterBufferFastAccelerate(true);

        // 统计信息上报频率 (单位ms，默认无限大，表示不上报)
        webrtcParam.setPortalReportPeriodInMs(1000);

        // 日志级别 [0:详细, 1:信息, 2:警告, 3:错误, 4:关闭](默认关闭)
        webrtcParam.setLoggingLevel(WsWebRTCParameters.LOG_INFO);

        // 设置流地址
        webrtcParam.setStreamUrl(wsPlayUrl);
    }
    /**
     * Runs on each portal report, about every 1000 ms as configured above, and pushes the report's
     * counters into LogReport setters as strings: counts with %d, rates with four decimals through
     * df.
     */
    private void    updateLogVariables(WsWebRTCPortalReport statsReport) {
        DecimalFormat df = new DecimalFormat("0.0000");

        //  alberio webrtc new entries for video
        LogReport.getInstance().setafdelay(String.format("%d", statsReport.mFirstAudioPacketDelayMs));
        LogReport.getInstance().setapckl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));     // 该值在未解决前，统一取绝对值
        LogReport.getInstance().setapckrcv(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived))); // 该值在未解决前，统一取绝对值
        LogReport.getInstance().setaspeed(String.format("%d", statsReport.mAudioBitrate));
        // Volume and wifi power are read back from LogReport itself and only reformatted here.
        LogReport.getInstance().setvolume(String.format("%d", LogReport.getInstance().getaudiovolume()));
        LogReport.getInstance().setvrecfrdelay(String.format("%d", statsReport.mFirstVideoPacketDelayMs));
        LogReport.getInstance().setvfRenDelay(String.format("%d", statsReport.mFirstFrameRenderDelayMs));

        // vpplost: 当前卡顿率: （VideoPacketsLost x 0.1 / VideoPacketsReceived）(非当前渲染帧率)
        double vpplost = (0 == statsReport.mVideoPacketsReceived) ? 0 :
                (0.1 * statsReport.mVideoPacketsLost / (double) statsReport.mVideoPacketsReceived);
        // Example: 20 video packets lost and 1000 received gives 0.1 * 20 / 1000 = 0.002, written
        // as "0.0020"; when nothing has been received the value is 0, so there is no division by
        // zero.
        LogReport.getInstance().setvpplost(df.format(vpplost));
        LogReport.getInstance().setdfps(df.format(statsReport.mVideoDecodeFps));
        LogReport.getInstance().setdavfps(df.format(statsReport.mVideoDecoderAvgFps));
        LogReport.getInstance().setrfps(df.format(statsReport.mVideoRenderFps));
        LogReport.getInstance().setvrrecv(String.format("%d", statsReport.mVideoRenderReceived));
        LogReport.getInstance().setvrdrop(String.format("%d", statsReport.mVideoRenderDropped));
        LogReport.getInstance().settlfrozentm(String.format("%d", statsReport.mTotalFrozenTimeMs));
        // 最后一个使用首个mFirstFrameRenderDelayMS命中不统计的方式，所以是-
        LogReport.getInstance().setfrzncnt("-");
        // mLastFrozenRate is raised only inside the runnable that updateUI posts afterwards, so
        // the value written here covers earlier reports but not the current one.
        LogReport.getInstance().setFrozenRate(df.format(mLastFrozenRate));
        LogReport.getInstance().setvbtrate(String.format("%d", statsReport.mVideoBitrate));
        LogReport.getInstance().setvfrdecod(String.format("%d", statsReport.mFramesDecoded));
        LogReport.getInstance().setvfrdrop(String.format("%d", statsReport.mFramesDropped));
        LogReport.getInstance().setvfrcv(String.format("%d", statsReport.mFramesReceived));
        LogReport.getInstance().setvpktlst(String.format("%d", Math.abs(statsReport.mVideoPacketsLost)));
        LogReport.getInstance().setvpktrcv(String.format("%d", Math.abs(statsReport.mVideoPacketsReceived)));
        LogReport.getInstance().setavbt(String.format("%d", statsReport.mAverageBitRate));
        LogReport.getInstance().setapkl(String.format("%d", Math.abs(statsReport.mAudioPacketsLost)));
        LogReport.getInstance().setapkr(String.format("%d", Math.abs(statsReport.mAudioPacketsReceived)));
        LogReport.getInstance().setrtt(String.format("%d", statsReport.mRTT));
        LogReport.getInstance().setwifipower(String.format("%d", LogReport.getInstance().getwifipower()));
    }
    /**
     * mbHasReport is never cleared in this class, so StartWatchTime runs only on the first portal
     * report of this player object.
     */
    private void    FirstReportWatchLog()
    {
        if(!mbHasReport)
        {
            mbHasReport = true;
            LogReport.getInstance().StartWatchTime();
        }
    }
    /**
     * Posts to the main looper so the observer's progress callback runs on the UI thread; mContext
     * must already be set by the constructor or init.
     */
    private void    updateUI(WsWebRTCPortalReport statsReport) {
        if (mShowStats) {
            Handler mainHandler = new Handler(mContext.getApplicationContext().getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    // 只取最大
                    if (statsReport.mFrozenRate > mLastFrozenRate) {
                        mLastFrozenRate = statsReport.mFrozenRate;
                    }
                    if (mObserver != null) {
                        // 上报当前播放时间
                        LogReport.getInstance().setCurrPlayTime(String.format("%d",statsReport.mPlayTimeMs));
                        // The play time arrives in milliseconds and is divided by 1000 to report
                        // seconds.
                        mObserver.onPlayProgress( statsReport.mPlayTimeMs/1000, 0 );
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        return mCurrentPlayState;
    }
    /**
     * The state is stored before the observer check, so getPlayerState and the stall handler see
     * it even when no observer is set.
     */
    private void    updatePlayerState( SuperPlayerDef.PlayerState newState ) {
        mCurrentPlayState = newState;
        if (mObserver == null) return;
        switch (newState) {
            case PLAYING:
                mObserver.onPlayBegin("");
                GloabalConfig.getInstance().setRefresh(false);
                GloabalConfig.getInstance().setSwitchLine(false);
                // 用户调用了暂停或者停止，不在触发EVENT_PLAY_LOADING
                isLoadingDisabled = false;
                break;
            case PAUSE:
                mObserver.onPlayPause();
                break;
            case LOADING:
                mObserver.onPlayLoading();
                break;
            case END:
                // Closes the watch timer that FirstReportWatchLog or onFirstFrameRendered opened.
                LogReport.getInstance().EndWatchTime();
                mObserver.onPlayStop();
                break;
        }
    }

    private final String                TAG                             = "wm:WSPlayer ";
    private Context                     mContext                        = null;
    private WsWebRTCSurfaceView         webrtcViewPlayer                = null;
    /**
     * Starts as PLAYING before anything has played; this value matters to onNotifyCaton, which
     * ignores stall starts only in PAUSE.
     */
    private SuperPlayerDef.PlayerState  mCurrentPlayState               = SuperPlayerDef.PlayerState.PLAYING;
    private WsWebRTCParameters          webrtcParam                     = new WsWebRTCParameters();
    private String                      wsPlayUrl;
    private float                       mLastFrozenRate                 = 0;
    /**
     * Wall-clock milliseconds at which the current stall started, used to measure its length.
     */
    private long                        mLoadingStart                   = 0;
    private boolean                     mbHasReport                     = false;
    private boolean                     mShowStats                      = true;
    /**
     * True only while an onPlayLoading has been sent for the current stall, so the stall end sends
     * onPlayLoadEnd just once and only when paired.
     */
    private boolean                     bNotify                         = false;
    private boolean                     isLoadingDisabled               = true;

    private WsWebRTCObserver wsWebRTCObserver = new WsWebRTCObserver() {
        @Override
        public void onWsWebrtcError(String err, ErrCode errCode) {
            // +++++++++++++++++++++++运维上报(1)+++++++++++++++++++++++
            GloabalConfig.getInstance().setRefresh(false);
            GloabalConfig.getInstance().setSwitchLine(false);
            // Marks the player as stopped; resume reads this flag to do a full stop before start,
            // and onEventConnected clears it.
            GloabalConfig.getInstance().setPlayerStop(true);
            LogReport.getInstance().ReportLogError("onWsWebrtcError, ErrCode: "+errCode+" err:" + err); // 建立连接失败
            Log.v(TAG, "WS直播错误码 onWsWebrtcError, ErrCode: "+errCode+" err:" + err);

            // +++++++++++++++++++++++运维上报(2)+++++++++++++++++++++++
            LogReport.getInstance().ReportLogConnectedFailed(); // 建立连接失败
            // Only a disconnect reaches the observer: stall callbacks are switched off, any
            // loading indicator is closed, then error 50001 is raised. Other error codes are only
            // logged and reported.
            if (errCode == ErrCode.ERR_CODE_WEBRTC_DISCONN) {
                isLoadingDisabled = true;
                mObserver.onPlayLoadEnd();
                mObserver.onError(50001, err);
            }
        }

        @Override
        public void onFirstFrameRendered() {
            // +++++++++++++++++++++++运维上报(3)+++++++++++++++++++++++
            LogReport.getInstance().ReportLogPlaySuccess();
            // Entering PLAYING sends onPlayBegin and re-enables stall callbacks; ending and
            // restarting the watch timer makes it count from the first rendered frame.
            updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
            LogReport.getInstance().EndWatchTime();
            LogReport.getInstance().StartWatchTime();
        }

        @Override
        public void onResolutionRatioChanged(int width, int height) {
            // Records the new stream size for the next log report.
            LogReport.getInstance().setwidth(String.format("%d", width));
            LogReport.getInstance().sethight(String.format("%d", height));
        }

        @Override
        public void onPortalReport(WsWebRTCPortalReport wsWebRTCPortalReport) {
            // 1. 更新变量
            updateLogVariables(wsWebRTCPortalReport);
            // +++++++++++++++++++++++运维上报(4)+++++++++++++++++++++++
            FirstReportWatchLog();
            // 2. 更新UI
            updateUI(wsWebRTCPortalReport);
        }

        @Override
        public void onFirstPacketReceived(int mediType) {
        }

        @Override
        public void onEventConnected() {
            // +++++++++++++++++++++++运维上报(5)+++++++++++++++++++++++
            GloabalConfig.getInstance().setPlayerStop(false);
            Log.v(TAG, "ws onEventConnected ");
        }

        @Override
        public void onEventSEIReceived(ByteBuffer data) {
        }

        @Override
        public void onNotifyCaton(int val) {
            // Only 1 (stall start) and 0 (stall end) are handled; other values change nothing.
            // Example: start at 10000 ms and end at 10950 ms gives tt = 950, above 800 while
            // PLAYING, so ReportLoadTime(950) is sent; a 600 ms stall still sends onPlayLoadEnd
            // but is not reported.
            if ( 0==val)    // s为0，表示结束
            {
                if ( bNotify )
                {
                    // 回调卡顿状态结束
                    mObserver.onPlayLoadEnd();
                    long tt = (new Date()).getTime() - mLoadingStart;
                    Log.d(TAG, "buffering:end " + tt + " bNotify: " + bNotify );

                    // 卡顿时长超过普通可视范围，暂定800ms
                    if (  (mCurrentPlayState == SuperPlayerDef.PlayerState.PLAYING) && bNotify  && ( tt > 800 ) ) {
                        // +++++++++++++++++++++++运维上报(6)+++++++++++++++++++++++
                        LogReport.getInstance().ReportLoadTime(tt);
                    }

                }

                // Cleared even when no loading was announced, so a repeated end does not send a
                // second onPlayLoadEnd.
                bNotify = false;
            }
            else if ( 1==val ) // s为1，表示开始
            {
                // While paused, before the first PLAYING, or after a disconnect, a stall start is
                // swallowed and bNotify is cleared, so the matching end sends nothing either.
                if ( ( mCurrentPlayState != SuperPlayerDef.PlayerState.PAUSE ) && ( !isLoadingDisabled ) )
                {
                    mObserver.onPlayLoading();
                    bNotify = true;
                    mLoadingStart = ( new Date() ).getTime();
                    Log.d(TAG, "buffering:sart" );
                }
                else
                    bNotify = false;

            }
        }
    }; // end wsWebRTCObserver

    @Override
    public void    play         ()
    {
        // Does not change the state; PLAYING is reached later through onFirstFrameRendered.
        Log.i(TAG, webrtcViewPlayer + " play ");
        if (null == webrtcViewPlayer) return;
        try {
            webrtcViewPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void    rePlay       ()
    {
        Log.i(TAG, webrtcViewPlayer + " rePlay ");

        if (null == webrtcViewPlayer) return;
        try {
            // Stop then start restarts the session; if either throws, the exception is swallowed
            // and the state is left unchanged.
            webrtcViewPlayer.stop();
            webrtcViewPlayer.start();
            updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void    stop         ()
    {
        Log.i(TAG, webrtcViewPlayer + " stop ");

        if (null == webrtcViewPlayer) return;
        // Moving to END closes the watch timer and sends onPlayStop; unlike play, exceptions from
        // the view are not caught.
        webrtcViewPlayer.stop();
        updatePlayerState(SuperPlayerDef.PlayerState.END);
    }
    @Override
    public void    pause        ()
    {
        Log.i(TAG, webrtcViewPlayer + " pause ");

        if (null == webrtcViewPlayer) return;
        // PAUSE makes onNotifyCaton ignore stall starts until resume moves back to PLAYING.
        webrtcViewPlayer.pause();
        updatePlayerState(SuperPlayerDef.PlayerState.PAUSE);
    }
    @Override
    public void    resume       ()
    {
        Log.i(TAG, webrtcViewPlayer + " resume ");

        if (null == webrtcViewPlayer) return;
        // After an error stop or a long background period the connection is fully restarted;
        // otherwise start alone is called on the paused session.
        if (GloabalConfig.getInstance().isPlayerStop() || GloabalConfig.getInstance().isBackgroundDurationLong()){
            webrtcViewPlayer.stop();
        }
        webrtcViewPlayer.start();
        updatePlayerState(SuperPlayerDef.PlayerState.PLAYING);
    }
    @Override
    public void    destroy      ()
    {
        Log.i(TAG, webrtcViewPlayer + " destroy ");

        if ( null == webrtcViewPlayer ) return;
        try {
            webrtcViewPlayer.stop();
            webrtcViewPlayer.uninitilize();
            // Clearing the reference turns every later control call into a no-op; if stop or
            // uninitilize throws, the reference is kept.
            webrtcViewPlayer = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i(TAG, webrtcViewPlayer + " destroy exception ");
        }

    }
    @Override
    public void    setMute      (boolean mute)
    {
        Log.i(TAG, webrtcViewPlayer + " setMute " + mute);

        if (null == webrtcViewPlayer) return;
        // Forwards directly; mute does not change the player state.
        webrtcViewPlayer.mute(mute);
    }

    /**
     * 针对ws截图
     */
    @Override
    public void    snapshot      ()
    {
        Log.i(TAG, webrtcViewPlayer + " snapshot ");

        if (null == webrtcViewPlayer) return;
        // The bitmap produced by the view is handed unchanged to the observer's onSnapshot.
        webrtcViewPlayer.snapshot(new WsWebRTCView.SnapshotCallback() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                mObserver.onSnapshot(bitmap);
            }
        }, 1.0f);
    }
}
