/*
 * Runs the same two scenarios against both WsWebRTCView implementations and a fresh LiveServer.
 * Observer callbacks are recorded as strings in events and portal reports in reports, and the
 * tests poll them with waitFor. The first test checks event order, report contents, volume and
 * mute on the audio track, handling of a bad scale type, snapshot size, silence after stop, and a
 * restart with SEI enabled. The second expects a stream that connects but never renders video to
 * end in an error, and not through a check left from an earlier session.
 */
package com.alberio.libwswebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.LiveServer.runMainLooper;
import static testing.LiveServer.waitFor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import testing.LiveServer;

/** Both views, used directly as an app uses a WsWebRTCView. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WsWebRTCViewTest {
    /**
     * The name pattern puts the view class name into each test name. Each row holds that name and
     * the view's constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> views() {
        return Arrays.asList(new Object[][] {
                {"WsWebRTCSurfaceView", (Function<Context, View>) WsWebRTCSurfaceView::new},
                {"WsWebRTCWsTextureView", (Function<Context, View>) WsWebRTCWsTextureView::new}});
    }

    /**
     * As a JUnit rule, a new server is set up around each test method.
     */
    @Rule
    public final LiveServer server = new LiveServer();

    private final String name;
    private final Function<Context, View> factory;
    /**
     * Copy-on-write lists, because callbacks add entries from threads other than the one
     * asserting.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<WsWebRTCPortalReport> reports = new CopyOnWriteArrayList<>();

    public WsWebRTCViewTest(String name, Function<Context, View> factory) {
        this.name = name;
        this.factory = factory;
    }

    private final WsWebRTCObserver observer = new WsWebRTCObserver() {
        @Override
        public void onFirstFrameRendered() {
            events.add("firstFrame");
        }

        @Override
        public void onResolutionRatioChanged(int width, int height) {
            events.add("resolution " + width + "x" + height);
        }

        @Override
        public void onEventConnected() {
            events.add("connected");
        }

        @Override
        public void onFirstPacketReceived(int delay) {
            events.add("firstPacket");
        }

        @Override
        public void onWsWebrtcError(String desc, ErrCode code) {
            events.add("error " + code);
        }

        @Override
        public void onNotifyCaton(int time) {
            events.add("caton " + time);
        }

        @Override
        public void onPortalReport(WsWebRTCPortalReport portalReport) {
            reports.add(portalReport);
        }

        @Override
        public void onEventSEIReceived(ByteBuffer seiInfo) {
            events.add("sei " + StandardCharsets.UTF_8.decode(seiInfo));
        }
    };

    /**
     * Builds a fresh activity, attaches the view and initilizes it, so callers can go straight to
     * start().
     */
    private WsWebRTCView view(WsWebRTCParameters parameters) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = factory.apply(activity);
        activity.setContentView(view);
        ((WsWebRTCView) view).initilize(parameters, observer);
        return (WsWebRTCView) view;
    }

    private static WsWebRTCParameters parameters(String url) {
        WsWebRTCParameters parameters = new WsWebRTCParameters();
        parameters.setStreamUrl(url);
        // A 300 ms period keeps reports frequent, so the wait for a second of play passes soon
        // after it has elapsed.
        parameters.setPortalReportPeriodInMs(300);
        return parameters;
    }

    @Test
    public void playsAndReportsToItsObserver() {
        WsWebRTCParameters parameters = parameters(server.url("sei"));
        WsWebRTCView view = view(parameters);
        view.setVolume(0.5);
        view.start();
        waitFor("the resolution", 5000, () -> events.contains("resolution 640x360"));
        // Only the first four events are checked, and in this order; caton or other events may
        // follow.
        assertEquals(Arrays.asList("connected", "firstPacket", "firstFrame", "resolution 640x360"), events.subList(0, 4));
        waitFor("a second of play", 5000, () -> reports.stream().anyMatch(report -> report.mPlayTimeMs > 1000));
        WsWebRTCPortalReport report = reports.get(reports.size() - 1);
        assertTrue(report.mFramesReceived >= 25);
        assertTrue(report.mVideoPacketsReceived >= 25 && report.mAudioPacketsReceived >= 25);
        assertTrue(report.mVideoDecodeFps > 10 && report.mVideoRenderFps > 10);
        // Both delays are measured from start(), and a frame cannot render before the first video
        // packet.
        assertTrue(report.mFirstFrameRenderDelayMs >= report.mFirstVideoPacketDelayMs);
        assertTrue(report.mVideoBitrate > 0);
        assertFalse("SEI is off by default", events.stream().anyMatch(event -> event.startsWith("sei")));

        // Reaches through mWsWebRTCClient, mPeerConnectionClient and audioTrack by reflection;
        // renaming any of those fields breaks this test.
        Object audioTrack = audioTrack(view);
        assertEquals(0.5, (Double) ReflectionHelpers.getField(audioTrack, "volume"), 0);
        view.setVolume(0.25);
        assertEquals(0.25, (Double) ReflectionHelpers.getField(audioTrack, "volume"), 0);
        view.mute(true);
        assertFalse((Boolean) ReflectionHelpers.getField(audioTrack, "enabled"));

        view.setScaleType(1);
        // 7 is neither 0 nor 1; the view is expected to log an error naming it and not to throw.
        view.setScaleType(7);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("scale type 7")));

        // A scale of 0.5 on the 640x360 stream gives 320x180.
        view.snapshot(bitmap -> events.add("snapshot " + bitmap.getWidth() + "x" + bitmap.getHeight()), 0.5f);
        waitFor("the snapshot", 3000, () -> events.contains("snapshot 320x180"));

        view.stop();
        int reported = reports.size();
        // 700 ms is more than two 300 ms periods, so any report still scheduled after stop would
        // have arrived.
        runMainLooper(700);
        assertEquals("nothing after stop", reported, reports.size());

        events.clear();
        // These changes are made to the same parameters object before the second start; the waits
        // below expect SEI events and an unmuted track in that session.
        parameters.enableSEICallback(true);
        view.mute(false);
        view.start();
        waitFor("the SEI", 5000, () -> events.contains("sei hello sei"));
        assertTrue("started again", events.contains("firstFrame"));
        waitFor("the audio track", 3000, () -> audioTrack(view) != null);
        assertEquals("unmuted before the start", 1.0, (Double) ReflectionHelpers.getField(audioTrack(view), "volume"), 0);
        view.uninitilize();
    }

    private static Object audioTrack(WsWebRTCView view) {
        Object client = ReflectionHelpers.getField(view, "mWsWebRTCClient");
        Object peerConnectionClient = ReflectionHelpers.getField(client, "mPeerConnectionClient");
        return ReflectionHelpers.getField(peerConnectionClient, "audioTrack");
    }

    @Test
    public void connectedWithoutAFrameEndsInAnError() {
        WsWebRTCParameters parameters = parameters(server.url("plain"));
        // A 2000 ms connect timeout, for both sessions of this test.
        parameters.setConnTimeOutInMs(2000);
        WsWebRTCView view = view(parameters);
        view.start();
        waitFor("the first frame", 5000, () -> events.contains("firstFrame"));
        view.stop();
        // Lets the first session's stop settle before the URL changes and the view starts again.
        runMainLooper(1000);
        events.clear();
        parameters.setStreamUrl(server.url("audio"));
        long start = System.currentTimeMillis();
        view.start();
        waitFor("the error", 10000, () -> events.contains("error ERR_CODE_WEBRTC_DISCONN"));
        // The error must come at least 7 s after the restart, so an early error, such as a check
        // left from the first session, fails the test.
        assertTrue("no check of the earlier session", System.currentTimeMillis() - start >= 7000);
        assertTrue(events.contains("connected") && events.contains("firstPacket"));
        assertFalse(events.contains("firstFrame"));
        view.uninitilize();
    }
}
