/*
 * Singleton whose startTimer runs one daemon thread that polls elapsed time and publishes a yes/no
 * result to GloabalConfig, while stopTimer ends it early. Starting again first stops the previous
 * thread, so a new run replaces the old one instead of running beside it.
 */
package com.zalsadex.common;

import android.util.Log;

import java.util.Date;

/**
 * Drives GloabalConfig's backgroundDurationLong flag. Each run resets it to false, then sets it
 * true when the time since the run's start, checked each second or at an interrupt, exceeds
 * duration.
 */
public class BackgroundTimer {
    private Thread timerThread;

    private boolean isRunning = false;

    private static class Holder {
        // 静态初始化器，由JVM来保证线程安全
        static final BackgroundTimer INSTANCE = new BackgroundTimer();
    }

    private long duration = 3 * 1000;
    private final String TAG = "wm:BackgroundTimer:";

    public BackgroundTimer() {

    }

    public static BackgroundTimer getInstance() {
        return BackgroundTimer.Holder.INSTANCE;
    }

    //开始计时
    public void startTimer() {
        if (timerThread != null) {
            stopTimer();
        }
        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = new Date().getTime();

                // Cleared at the start of each run, so a true left by an earlier run does not
                // carry over.
                GloabalConfig.getInstance().setBackgroundDurationLong(false);
                isRunning = true;
                while (isRunning) {
                    long curTime = new Date().getTime();
                    long ptime = curTime - startTime;
                    if (ptime > duration) {
                        GloabalConfig.getInstance().setBackgroundDurationLong(true);
                        Log.d(TAG, " duration " + ptime);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // stopTimer interrupts the sleep, and the flag is still set if the
                        // threshold has passed: stopped at 3500 ms gives true, while at 2500 ms it
                        // stays false.
                        long itime = new Date().getTime() - startTime;
                        if (itime > duration) {
                            GloabalConfig.getInstance().setBackgroundDurationLong(true);
                        }
                        Log.d(TAG, " interrupt duration " + itime);
                        break;
                    }
                }
            }
        });

        // Daemon, so a sleeping timer does not keep the JVM alive.
        timerThread.setDaemon(true);
        timerThread.start();
    }


    //取消计时
    public void stopTimer() {
        if (timerThread != null) {
            timerThread.interrupt();
            // The loop also checks isRunning, so clearing it ends the run at the next check even
            // without the interrupt.
            isRunning = false;
            timerThread = null;
        }
    }
}
