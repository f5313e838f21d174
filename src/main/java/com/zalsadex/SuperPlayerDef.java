package com.zalsadex;

/**
 * IPlayer and SuperPlayer both use these enums, so renaming a constant affects both interfaces.
 */
public class SuperPlayerDef {
    //播放模式
    public enum PlayerMode {
        //窗口
        WINDOW,
        //全屏
        FULLSCREEN,
        //悬浮模式
        FLOAT,
    }

    //视频方向
    public enum Orientation {
        //横屏
        LANDSCAPE,
        //竖屏
        PORTRAIT,
    }

    //播放类型
    public enum PlayerType {
        //点播
        VOD,
        //直播
        LIVE,
        //直播时移
        LIVE_SHIFT,
    }



    //播放状态
    public enum PlayerState {
        //播放中
        PLAYING,
        //暂停
        PAUSE,
        //加载中
        LOADING,
        //播放结束
        END,
    }
}
