/*
 * Tests that BackgroundTimer sets the GloabalConfig long-background flag while the timer is still
 * running, only after more than three seconds. The flag stays set after stopTimer, and the next
 * startTimer clears it.
 */
package com.zalsadex.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.LiveServer.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {
    @Test
    public void aStayOverThreeSecondsSetsTheFlagAndTheNextStartClearsIt() throws InterruptedException {
        GloabalConfig config = GloabalConfig.getInstance();
        BackgroundTimer timer = BackgroundTimer.getInstance();

        timer.startTimer();
        // 1.5 s stays under the threshold, so the flag must still be false after stopping.
        Thread.sleep(1500);
        timer.stopTimer();
        Thread.sleep(200);
        assertFalse(config.isBackgroundDurationLong());

        timer.startTimer();
        // The flag is polled while the timer runs, so it must be set during the stay, not only
        // when stopTimer is called.
        waitFor("the flag set while away", 5000, config::isBackgroundDurationLong);
        timer.stopTimer();
        Thread.sleep(200);
        assertTrue(config.isBackgroundDurationLong());

        timer.startTimer();
        waitFor("the flag cleared", 2000, () -> !config.isBackgroundDurationLong());
        timer.stopTimer();
    }
}
