/*
 * Minimal IPlayer in which every control method has an empty body: both init overloads report
 * success, the state is always END, and only the observer and the play URL are kept. Its fields
 * are protected, so a subclass can fill mSurfaceView or use mObserver; nothing in this class
 * assigns mSurfaceHolder or mSurfaceView.
 */
package com.zalsadex;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class PlayerMidlle implements IPlayer {

    String TAG = "wm:PlayerMidlle:";
    protected SuperPlayerObserver mObserver;
    protected String mUrl;
    protected SurfaceHolder mSurfaceHolder;
    protected SurfaceView mSurfaceView;

    @Override
    public boolean init(String playerConf, Context ctx, SurfaceView view) {
        return true;
    }

    @Override
    public boolean init(String playerConf, Context ctx, TXCloudVideoView mView) {
        return true;
    }

    @Override
    public String getPlayerName() {
        return "lblive";
    }

    @Override
    public SuperPlayerDef.PlayerState getPlayerState() {
        // No state is tracked, so END comes back even after play or resume.
        return SuperPlayerDef.PlayerState.END;
    }

    @Override
    public void play() {

    }

    @Override
    public void snapshot() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void stop() {

    }


    @Override
    public void seek(int x) {
    }


    @Override
    public void setRate(float rate) {

    }

    @Override
    public void setObserver(SuperPlayerObserver observer) {
        // Stored, but no method in this class calls back into it.
        mObserver = observer;
    }

    @Override
    public void destroy() {

    }


    @Override
    public void setPlayerView(TXCloudVideoView mPlayerView) {

    }

    @Override
    public void setMute(boolean isMute) {

    }

    @Override
    public void rePlay() {

    }

    @Override
    public void AdjustSurfaceSize(SuperPlayerDef.PlayerMode mode) {

    }
    @Override
    public SurfaceView getSurfaceView(){
        // Null unless a subclass assigns mSurfaceView.
        return mSurfaceView;
    }
    @Override
    public String setPlayURL(String url) {
        mUrl =url;
        return  url;
    }

    @Override
    public String getPlayURL() {
        // Null until setPlayURL has been called.
        return mUrl;
    }
}
