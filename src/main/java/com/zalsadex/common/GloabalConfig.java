/*
 * Keeps process-wide player flags in one lazily created instance. Each flag is volatile, so a
 * write on one thread is seen by readers on other threads. A read followed by a set across two
 * calls is still not atomic.
 */
package com.zalsadex.common;

/**
 * The player's shared flags, set by the app, the player and BackgroundTimer.
 */
public class GloabalConfig {
    private static class Holder {
        // 静态初始化器，由JVM来保证线程安全
        private static GloabalConfig instance = new GloabalConfig();
    }

    public static GloabalConfig getInstance() {
        return GloabalConfig.Holder.instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private GloabalConfig() {
    }

    /**
     * Stays null until setmSign is called.
     */
    private volatile String mSign;
    private volatile boolean refresh = false;
    private volatile boolean switchLine = false;
    // 出错后，下次resume需要重新建立连接
    private volatile boolean playerStop = false;
    // 后台停留时间过长
    private volatile boolean backgroundDurationLong = false;

    public String getmSign() {
        return mSign;
    }

    public void setmSign(String sign) {
        mSign = sign;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isSwitchLine() {
        return switchLine;
    }

    public void setSwitchLine(boolean switchLine) {
        this.switchLine = switchLine;
    }

    public boolean isPlayerStop() {
        return playerStop;
    }

    public void setPlayerStop(boolean playerStop) {
        this.playerStop = playerStop;
    }

    public boolean isBackgroundDurationLong() {
        return backgroundDurationLong;
    }

    public void setBackgroundDurationLong(boolean backgroundDurationLong) {
        this.backgroundDurationLong = backgroundDurationLong;
    }
}
