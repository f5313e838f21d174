/*
 * End-to-end tests of WSYPlayer against the stub live stream server that the LiveServer rule
 * starts for each test. Observer callbacks are recorded as short strings in events, and reports()
 * parses the JSON lines that LogReport writes under the tag wm:LogReport. Every wait goes through
 * LiveServer.waitFor, which runs the main looper so the player's posted work gets done.
 * GloabalConfig is a singleton whose flags outlive a test, so setUp resets them before each case.
 */
package com.zalsadex.alberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.LiveServer.runMainLooper;
import static testing.LiveServer.waitFor;

import android.app.Activity;
import android.graphics.Bitmap;

import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.zalsadex.SuperPlayerDef.PlayerState;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.aliyun.PlayerConfigure;
import com.zalsadex.common.AndroidInfo;
import com.zalsadex.common.GloabalConfig;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaStreamTrack;

import testing.LiveServer;

@RunWith(RobolectricTestRunner.class)
public class WSYPlayerTest {
    @Rule
    public final LiveServer server = new LiveServer();

    /**
     * A CopyOnWriteArrayList lets the test stream, index and clear the list while callbacks append
     * to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private WsWebRTCSurfaceView view;
    private WSYPlayer player;

    private final SuperPlayerObserver observer = new SuperPlayerObserver() {
        @Override
        public void onError(int code, String errMsg) {
            events.add("error " + code);
        }

        @Override
        public void onPlayProgress(long current, long duration) {
            events.add("progress " + current);
        }

        @Override
        public void onPlayLoadEnd() {
            events.add("loadEnd");
        }

        @Override
        public void onPlayLoading() {
            events.add("loading");
        }

        @Override
        public void onPlayBegin(String status) {
            events.add("begin");
        }

        @Override
        public void onPlayPause() {
            events.add("pause");
        }

        @Override
        public void onPlayStop() {
            events.add("stop");
        }

        @Override
        public void onSnapshot(Bitmap bitmap) {
            events.add("snapshot " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    };

    @Before
    public void setUp() {
        // The singleton keeps playerStop from an earlier error case and the background flag from
        // the resume case. Without this reset, the next test would start with them set.
        GloabalConfig.getInstance().setPlayerStop(false);
        GloabalConfig.getInstance().setBackgroundDurationLong(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidInfo.getInstance().setContext(activity);
        view = new WsWebRTCSurfaceView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        // The controls test destroys the player itself and then nulls the field, so it is not
        // destroyed twice here.
        if (player != null) {
            player.destroy();
        }
    }

    /**
     * The URL and observer are set before init, and init must succeed before play. The
     * configuration is the JSON that PlayerConfigure builds for a live class.
     */
    private void play(String url) {
        player = new WSYPlayer(null);
        player.setObserver(observer);
        player.setPlayURL(url);
        String conf = new PlayerConfigure(true, "mid", "room", "code", null, "live")
                .GetLiveConf("android", "app", "classfy", "student", "class", "mth", "child", "grp", "1.0");
        assertTrue(player.init(conf, activity, view));
        player.play();
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    /**
     * Parses every line logged under wm:LogReport and keeps those whose event field matches. A
     * line that is not JSON fails the test and shows that line.
     */
    private static List<JSONObject> reports(String event) {
        return ShadowLog.getLogsForTag("wm:LogReport").stream().map(item -> {
            try {
                return new JSONObject(item.msg);
            } catch (Exception e) {
                throw new AssertionError(item.msg, e);
            }
        }).filter(line -> event.equals(line.optString("event"))).collect(Collectors.toList());
    }

    @Test
    public void playsALiveStream() {
        play(server.url("plain"));
        waitFor("onPlayBegin", 5000, () -> events.contains("begin"));
        assertEquals(server.url("plain"), player.getPlayURL());
        assertSame(view, player.getSurfaceView());
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        // One play must produce exactly one playSuccess report.
        assertEquals(1, reports("playSuccess").size());
        waitFor("progress of a second", 5000, () -> events.contains("progress 1"));

        // The stop event is read right after stop() with no wait, so onPlayStop must fire before
        // stop returns.
        player.stop();
        assertEquals("stop", events.get(events.size() - 1));
        assertEquals(PlayerState.END, player.getPlayerState());
        // Checks the latest watchTime report. The width and "hight" fields must match the stub
        // stream's 640x360 frames. At least 25 video frames must have been received and at least
        // 1000 ms of play time counted.
        List<JSONObject> watches = reports("watchTime");
        JSONObject watch = watches.get(watches.size() - 1);
        assertTrue(watch.optLong("duration") > 0);
        assertEquals("640", watch.optString("width"));
        assertEquals("360", watch.optString("hight"));
        assertTrue(watch.toString(), watch.optLong("vfrcv") > 25);
        assertTrue(watch.optLong("CurrPlayTime") >= 1000);
    }

    @Test
    public void controlsPauseResumeRePlayMuteAndDestroy() {
        play(server.url("plain"));
        waitFor("onPlayBegin", 5000, () -> events.contains("begin"));
        // The audio track is created only after the connection is set up, so it is polled through
        // the reflective chain in audioTrack().
        waitFor("the audio track", 5000, () -> audioTrack() != null);

        player.setMute(true);
        assertFalse((Boolean) ReflectionHelpers.getField(audioTrack(), "enabled"));
        player.setMute(false);
        assertTrue((Boolean) ReflectionHelpers.getField(audioTrack(), "enabled"));

        player.pause();
        assertEquals(PlayerState.PAUSE, player.getPlayerState());
        assertEquals("pause", events.get(events.size() - 1));
        // Pausing also switches the audio track off, not only the player state.
        assertFalse("paused audio is off", (Boolean) ReflectionHelpers.getField(audioTrack(), "enabled"));
        Object client = ReflectionHelpers.getField(view, "mWsWebRTCClient");
        player.resume();
        assertEquals(PlayerState.PLAYING, player.getPlayerState());
        // resume fires onPlayBegin again, bringing the count to two. The client stays the same
        // object, so a short pause keeps the connection.
        assertEquals(2, count("begin"));
        assertSame("resume goes on with the connection", client, ReflectionHelpers.getField(view, "mWsWebRTCClient"));
        assertTrue((Boolean) ReflectionHelpers.getField(audioTrack(), "enabled"));

        // With the long-background flag set, resume must replace mWsWebRTCClient. The flag is
        // cleared right away so later steps behave normally, and the wait expects two begin events
        // beyond the two already seen.
        GloabalConfig.getInstance().setBackgroundDurationLong(true);
        player.resume();
        assertNotSame("long in the background: a new connection", client, ReflectionHelpers.getField(view, "mWsWebRTCClient"));
        GloabalConfig.getInstance().setBackgroundDurationLong(false);
        waitFor("the first frame of the new connection", 5000, () -> count("begin") == 4);

        // rePlay adds two more begin events, for six in all.
        player.rePlay();
        waitFor("the first frame after rePlay", 5000, () -> count("begin") == 6);

        // After destroy, stop and play must do nothing. Half a second of looper time gives any
        // posted stop callback a chance to show up.
        player.destroy();
        player.stop();
        player.play();
        runMainLooper(500);
        assertFalse("nothing after destroy", events.contains("stop"));
        player = null;
    }

    /**
     * Walks view.mWsWebRTCClient, then mPeerConnectionClient, then audioTrack by reflection. The
     * result is null until the connection has created its track.
     */
    private Object audioTrack() {
        Object client = ReflectionHelpers.getField(view, "mWsWebRTCClient");
        Object peerConnectionClient = ReflectionHelpers.getField(client, "mPeerConnectionClient");
        return ReflectionHelpers.getField(peerConnectionClient, "audioTrack");
    }

    @Test
    public void snapshotHasTheFrameSize() {
        play(server.url("plain"));
        waitFor("onPlayBegin", 5000, () -> events.contains("begin"));
        player.snapshot();
        waitFor("the snapshot", 3000, () -> events.contains("snapshot 640x360"));
    }

    /**
     * The "stall" stream freezes more than once. Only a stall longer than 800 ms gets a loadTime
     * report, yet every stall pairs loading with loadEnd. So one report with at least two loadEnd
     * events shows a short stall went unreported, while its frozen time still reached tlfrozentm.
     */
    @Test
    public void stallsAreLoadingAndOnlyLongOnesAreReported() {
        play(server.url("stall"));
        waitFor("a long stall", 10000, () -> !reports("loadTime").isEmpty());
        List<JSONObject> loadTimes = reports("loadTime");
        assertEquals(1, loadTimes.size());
        assertTrue("the short stall went unreported", count("loadEnd") >= 2);
        assertEquals(count("loading"), count("loadEnd"));
        assertTrue(loadTimes.get(0).optLong("duration") > 800);
        assertTrue("the short stall's frozen time", loadTimes.get(0).optLong("tlfrozentm") > 0);

        player.pause();
        events.clear();
        // Counts the CATON_END lines logged so far, then waits for two more. This makes sure a
        // full stall happened during the pause, which must raise no loading or loadEnd and add no
        // report.
        int stallsBefore = ShadowLog.getLogsForTag("PeerConnectionClient").stream()
                .filter(item -> item.msg.endsWith("CATON_END")).mapToInt(item -> 1).sum();
        waitFor("a stall while paused", 10000, () -> ShadowLog.getLogsForTag("PeerConnectionClient").stream()
                .filter(item -> item.msg.endsWith("CATON_END")).count() >= stallsBefore + 2);
        assertFalse(events.contains("loading"));
        assertFalse(events.contains("loadEnd"));
        assertEquals(1, reports("loadTime").size());
    }

    @Test
    public void anUnknownStreamOrAServerDownOrSilentEndsInAnError() throws Exception {
        // Binding port 0 and closing it at once yields a port with no listener. The silent socket
        // is left open but never accepts or answers. Together with an unknown stream name, this
        // covers three ways for the connection to fail.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerSocket silent = new ServerSocket(0);
        for (String url : new String[] {server.url("nosuchstream"), "http://localhost:" + closedPort + "/live/plain",
                "http://localhost:" + silent.getLocalPort() + "/live/plain"}) {
            events.clear();
            // Both events and logs are cleared for each URL, so the counts below cover only that
            // attempt.
            ShadowLog.reset();
            play(url);
            waitFor("the error of " + url, 8000, () -> events.contains("error 50001"));
            // Each failure first ends loading and then reports error 50001. It also sets the
            // global playerStop flag, logs one connectFailed report and names the URL in the error
            // report.
            assertEquals("loadEnd", events.get(events.indexOf("error 50001") - 1));
            assertTrue(GloabalConfig.getInstance().isPlayerStop());
            assertEquals(1, reports("connectFailed").size());
            assertTrue(reports("error").get(0).optString("msg").contains(url));
            player.destroy();
        }
        silent.close();
    }

    @Test
    public void aDroppedConnectionEndsInAnError() {
        play(server.url("plain"));
        waitFor("onPlayBegin", 5000, () -> events.contains("begin"));
        // Stopping the rule's server closes the media sockets under a playing stream, which must
        // turn into error 50001 within three seconds.
        server.stop();
        waitFor("the error", 3000, () -> events.contains("error 50001"));
        assertTrue(GloabalConfig.getInstance().isPlayerStop());
    }

    @Test
    public void aPlayerMadeWithItsViewPlaysAfterSetPlayURLAndRePlay() {
        // This constructor starts at once with no URL and reports error 50001. Playback then
        // begins only after setPlayURL and rePlay, and the wait expects a begin count of two.
        player = new WSYPlayer(observer, activity, view);
        assertSame(view, player.getSurfaceView());
        waitFor("the error of no URL", 5000, () -> events.contains("error 50001"));
        player.setPlayURL(server.url("plain"));
        player.rePlay();
        waitFor("the first frame", 5000, () -> count("begin") == 2);
        assertEquals(server.url("plain"), player.getPlayURL());
    }
}
