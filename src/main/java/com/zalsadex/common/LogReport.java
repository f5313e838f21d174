/*
 * Setters store string values under fixed keys in one ordered map. Each report method and
 * EndWatchTime copies that map into a JSONObject, adds "event" and the event's own key, and logs
 * it at info level. A line therefore carries the most recent value of every statistic set so far.
 * Watch time is measured in wall-clock milliseconds between StartWatchTime and EndWatchTime.
 * Volume and wifi readings come from the context registered with AndroidInfo.
 */
package com.zalsadex.common;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 运维上报: keeps the latest value of each playing statistic and reports each event as one line
 * of the Android log, a JSON object with the event, its own value and every statistic kept.
 */
public class LogReport {
    private static class Holder {
        // 静态初始化器，由JVM来保证线程安全
        private static LogReport instance = new LogReport();
    }

    public static LogReport getInstance() {
        return LogReport.Holder.instance;
    }

    private LogReport() {
    }

    private final String TAG = "wm:LogReport";
    /**
     * Keeps keys in the order they were first set; setting a key again replaces its value without
     * moving it. Only synchronized methods touch it.
     */
    private final Map<String, String> stats = new LinkedHashMap<>();
    /**
     * 0 means no watch is running.
     */
    private long mWatchStart = 0;

    private synchronized void set(String name, String value) {
        stats.put(name, value);
    }

    /**
     * Synchronized together with set, so a line never sees the map half-updated. The event's
     * fields are put after the statistics and would override a statistic of the same name in that
     * line only.
     */
    private synchronized void report(String event, String key, Object value) {
        try {
            JSONObject line = new JSONObject(stats);
            line.put("event", event);
            line.put(key, value);
            Log.i(TAG, line.toString());
        } catch (JSONException e) {
            Log.e(TAG, "report " + event + " failed:" + e);
        }
    }

    // 当前媒体音量，没有Context时为0
    public int getaudiovolume() {
        Context ctx = AndroidInfo.getInstance().mContext;
        if (ctx == null) return 0;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // The current media-stream volume index; its range depends on the device.
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    // 当前wifi信号强度(RSSI)，没有Context时为0
    public int getwifipower() {
        Context ctx = AndroidInfo.getInstance().mContext;
        if (ctx == null) return 0;
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // RSSI in dBm, taken through the application context's WifiManager.
        return wm.getConnectionInfo().getRssi();
    }

    public synchronized void StartWatchTime() {
        mWatchStart = new Date().getTime();
    }

    public synchronized void EndWatchTime() {
        if (mWatchStart == 0) return;
        // Example: a start at 1,000,000 ms and an end at 1,060,000 ms report a duration of 60000.
        // Resetting to 0 afterwards makes a second EndWatchTime report nothing.
        report("watchTime", "duration", new Date().getTime() - mWatchStart);
        mWatchStart = 0;
    }

    public void ReportLogError(String msg) {
        report("error", "msg", msg);
    }

    public void ReportLogConnectedFailed() {
        report("connectFailed", "msg", "connect failed");
    }

    public void ReportLogPlaySuccess() {
        report("playSuccess", "msg", "play success");
    }

    public void ReportLoadTime(long ms) {
        report("loadTime", "duration", ms);
    }

    /**
     * Each setter stores the raw string without parsing it; a later call replaces the earlier
     * value.
     */
    public void setafdelay(String value) { set("afdelay", value); }
    public void setapckl(String value) { set("apckl", value); }
    public void setapckrcv(String value) { set("apckrcv", value); }
    public void setaspeed(String value) { set("aspeed", value); }
    public void setvolume(String value) { set("volume", value); }
    public void setvrecfrdelay(String value) { set("vrecfrdelay", value); }
    public void setvfRenDelay(String value) { set("vfRenDelay", value); }
    public void setvpplost(String value) { set("vpplost", value); }
    public void setdfps(String value) { set("dfps", value); }
    public void setdavfps(String value) { set("davfps", value); }
    public void setrfps(String value) { set("rfps", value); }
    public void setvrrecv(String value) { set("vrrecv", value); }
    public void setvrdrop(String value) { set("vrdrop", value); }
    public void settlfrozentm(String value) { set("tlfrozentm", value); }
    public void setfrzncnt(String value) { set("frzncnt", value); }
    public void setFrozenRate(String value) { set("FrozenRate", value); }
    public void setvbtrate(String value) { set("vbtrate", value); }
    public void setvfrdecod(String value) { set("vfrdecod", value); }
    public void setvfrdrop(String value) { set("vfrdrop", value); }
    public void setvfrcv(String value) { set("vfrcv", value); }
    public void setvpktlst(String value) { set("vpktlst", value); }
    public void setvpktrcv(String value) { set("vpktrcv", value); }
    public void setavbt(String value) { set("avbt", value); }
    public void setapkl(String value) { set("apkl", value); }
    public void setapkr(String value) { set("apkr", value); }
    public void setrtt(String value) { set("rtt", value); }
    public void setwifipower(String value) { set("wifipower", value); }
    public void setwidth(String value) { set("width", value); }
    public void sethight(String value) { set("hight", value); }
    public void setCurrPlayTime(String value) { set("CurrPlayTime", value); }
}
