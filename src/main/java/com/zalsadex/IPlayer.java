/*
 * Contract for a playback back end. It is set up through one of two init overloads, draws to
 * either a SurfaceView or a TXCloudVideoView, and reports events to a SuperPlayerObserver. It also
 * exposes play, pause, seek, rate, mute and state controls.
 */
package com.zalsadex;

import android.content.Context;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public interface IPlayer {

    /**
     * The boolean result reports whether setup succeeded.
     */
    public boolean init(String playerConf, Context ctx, SurfaceView view);

    public boolean init(String playerConf, Context ctx, TXCloudVideoView mView);

    public SurfaceView getSurfaceView();

    public void setPlayerView(TXCloudVideoView view);

    public void setObserver(SuperPlayerObserver observer);

    public String getPlayerName();

    public String getPlayURL();

    /**
     * Returns the URL that is now set; PlayerMidlle returns the same URL it was given.
     */
    public String setPlayURL(String url);

    public SuperPlayerDef.PlayerState getPlayerState();

    public void play();

    public void snapshot();

    public void pause();

    public void resume();

    public void stop();

    public void destroy();

    public void seek(int progress);

    public void setRate(float rate) ;

    public void setMute(boolean isMute);

    public void rePlay();

    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode mode);
}
