/*
 * Callback base for player events; each method has an empty body, so a listener overrides only the
 * events it needs. INIT_FAILED and INIT_SUCCESS are 0 and 1, while onInit itself takes a boolean.
 */
package com.zalsadex;

import android.graphics.Bitmap;

/**
 * 播放器回调通知
 * */
public abstract class SuperPlayerObserver {
    public static final int INIT_FAILED = 0;
    public static final int INIT_SUCCESS = 1;

    public void onInit(boolean isSuc, String msg){

    }

    /**
     * 播放错误回调
     * */
    public void onError(int code, String errMsg) {

    }
    public void onPlayProgress(long current, long duration) {

    }
    public void onPlayLoadEnd() {

    }
    public void onPlayLoading() {

    }
    public void onPlayBegin(String status) {

    }
    public void onPlayPause() {

    }
    public void onPlayStop() {

    }
    public void onSnapshot(final Bitmap bitmap){

    }
    //seek回调
    public void onSeek(int value){

    }

}
