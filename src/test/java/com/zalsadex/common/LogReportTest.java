/*
 * Tests that the LogReport singleton writes one JSON line per event under the log tag
 * wm:LogReport, read back through ShadowLog. Statistics set beforehand, such as width and rtt, are
 * copied into every line, and watchTime is reported at most once per period opened by
 * StartWatchTime.
 */
package com.zalsadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LogReportTest {
    private final LogReport report = LogReport.getInstance();

    /**
     * Parses each message under the tag as JSON; a message that is not JSON throws and fails the
     * test.
     */
    private static List<JSONObject> lines() throws Exception {
        List<JSONObject> lines = new java.util.ArrayList<>();
        for (String msg : ShadowLog.getLogsForTag("wm:LogReport").stream().map(item -> item.msg).collect(Collectors.toList())) {
            lines.add(new JSONObject(msg));
        }
        return lines;
    }

    @Test
    public void watchTimeIsReportedOncePerPeriod() throws Exception {
        // The first EndWatchTime closes any period left open by earlier use of the singleton, and
        // the log is reset after it. A second EndWatchTime with nothing open must then log
        // nothing.
        report.EndWatchTime();
        ShadowLog.reset();
        report.EndWatchTime();
        assertEquals("no period open", 0, lines().size());
        report.StartWatchTime();
        Thread.sleep(60);
        report.EndWatchTime();
        // Ending the same period twice still yields a single line. After the 60 ms sleep, its
        // duration is at least 60.
        report.EndWatchTime();
        assertEquals(1, lines().size());
        assertEquals("watchTime", lines().get(0).getString("event"));
        assertTrue(lines().get(0).getLong("duration") >= 60);
    }

    @Test
    public void eachReportLineCarriesTheStatisticsKept() throws Exception {
        report.setwidth("640");
        report.setrtt("12");
        // A later setrtt replaces the earlier value, so every line carries 15.
        report.setrtt("15");
        report.ReportLogError("boom");
        report.ReportLogConnectedFailed();
        report.ReportLogPlaySuccess();
        report.ReportLoadTime(900);
        List<JSONObject> lines = lines();
        // Four report calls give four lines in call order. Each also carries the width and rtt set
        // above.
        assertEquals(4, lines.size());
        for (JSONObject line : lines) {
            assertEquals("640", line.getString("width"));
            assertEquals("15", line.getString("rtt"));
        }
        assertEquals("error", lines.get(0).getString("event"));
        assertEquals("boom", lines.get(0).getString("msg"));
        assertEquals("connectFailed", lines.get(1).getString("event"));
        assertEquals("playSuccess", lines.get(2).getString("event"));
        assertEquals("loadTime", lines.get(3).getString("event"));
        assertEquals(900, lines.get(3).getLong("duration"));
    }

    @Test
    public void volumeAndWifiSignalComeFromTheAppContext() {
        // With no context, both the volume and the Wi-Fi signal read as 0.
        AndroidInfo.getInstance().setContext(null);
        assertEquals(0, report.getaudiovolume());
        assertEquals(0, report.getwifipower());

        Context context = RuntimeEnvironment.getApplication();
        AndroidInfo.getInstance().setContext(context);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(7, report.getaudiovolume());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-61);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(-61, report.getwifipower());
    }
}
