/*
 * Checks the JSON that PlayerConfigure.GetLiveConf builds: which fields depend on the live flag
 * and whether the GloabalConfig sign is added.
 */
package com.zalsadex.aliyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsadex.common.GloabalConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerConfigureTest {
    /**
     * From the assertions, the constructor's room value becomes roomId, its video value becomes
     * videoId and its last value becomes classtype; live only decides the live field and whether
     * videoId is present.
     */
    private static JSONObject conf(boolean live) throws Exception {
        return new JSONObject(new PlayerConfigure(live, "m1", "r1", "c1", "v1", "b1")
                .GetLiveConf("android", "app", "math", "student", "k1", "t1", "ch1", "g1", "2.0"));
    }

    @Test
    public void liveConfHasVideoIdOnlyWhenNotLiveAndTheSign() throws Exception {
        // The sign lives in the singleton GloabalConfig, so it is cleared first. With no sign set,
        // the JSON has no sign key at all.
        GloabalConfig.getInstance().setmSign(null);
        JSONObject live = conf(true);
        assertEquals("r1", live.getString("roomId"));
        assertFalse(live.has("videoId"));
        assertFalse(live.has("sign"));
        assertEquals("student", live.getString("role"));
        assertEquals("b1", live.getString("classtype"));

        // Setting a sign adds it to the next conf. A conf that is not live carries videoId, live
        // false and a startTime.
        GloabalConfig.getInstance().setmSign("s1");
        JSONObject recorded = conf(false);
        assertEquals("v1", recorded.getString("videoId"));
        assertFalse(recorded.getBoolean("live"));
        assertEquals("s1", recorded.getString("sign"));
        assertTrue(recorded.has("startTime"));
    }
}
