package com.zalsadex.common;

import static org.junit.Assert.assertFalse;
import static testing.LiveServer.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {
    @Test
    public void eachStartClearsTheFlagAndSteadyTickingOrAStopLeavesItClear() throws InterruptedException {
        GloabalConfig config = GloabalConfig.getInstance();
        config.setBackgroundDurationLong(true);
        BackgroundTimer.getInstance().startTimer();
        waitFor("the flag cleared", 2000, () -> !config.isBackgroundDurationLong());
        Thread.sleep(2500);
        assertFalse(config.isBackgroundDurationLong());
        BackgroundTimer.getInstance().stopTimer();
        Thread.sleep(200);
        assertFalse(config.isBackgroundDurationLong());
    }
}
