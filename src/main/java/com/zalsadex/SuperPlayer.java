/*
 * Higher-level player contract than IPlayer. Besides playback controls, it covers the
 * SuperPlayerDef display modes (window, fullscreen, float), choice of live line and
 * classification, VOD definition lists, player type, and a message-log hook. List-style queries
 * such as getLiveLineList and getVodDefinitionList return their result as a single String.
 */
package com.zalsadex;

import com.tencent.rtmp.ui.TXCloudVideoView;

public interface SuperPlayer {

    public void play();

    public void snapshot();

    public void pause();

    public void resume();

    public void stop();

    public void destroy();

    public void seek(int progress);

    //获取播放状态
    public SuperPlayerDef.PlayerState  getPlayerState();

    public void setRate(float rate) ;
    public void setMute(boolean isMute);
    public void replay();
    public void switchPlayMode(SuperPlayerDef.PlayerMode mode) ;

    /**
     * Unlike switchPlayMode, this returns a PlayerMode.
     */
    public SuperPlayerDef.PlayerMode setPlayerMode(SuperPlayerDef.PlayerMode mode) ;

    public String getVodDefinitionList();

    public void setObserver(SuperPlayerObserver observer);

    public void setPlayerView(TXCloudVideoView mPlayerView);

    public void ReportMsgLog(String msg);


    public String getPlayURL();
    public String getLiveCurrentLine();
    public String getLiveLineList();
    public String getVodCurrentDefinition();
    public  SuperPlayerDef.PlayerType getPlayerType();
    // 切换分类
    public void  switchClassfy(String classfy);
    // 切换到直播第几线路
    public void  switchLiveLine(String line);

    // 获取播放模式
    public SuperPlayerDef.PlayerMode getPlayerMode();
}
