/*
 * Plays a live stream through WSYPlayer inside Robolectric, the way an app would, and prints every
 * observer callback and player state to standard output. play() builds an activity and a
 * WsWebRTCSurfaceView, registers the activity with AndroidInfo, gives the player its URL and
 * configuration, then plays, takes a snapshot, pauses, resumes, stops and destroys it. Between
 * calls, runMainLooper keeps draining the main looper so that work posted there actually runs on
 * the test thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alberio.libwswebrtc.WsWebRTCSurfaceView;
import com.zalsadex.SuperPlayerObserver;
import com.zalsadex.alberio.WSYPlayer;
import com.zalsadex.aliyun.PlayerConfigure;
import com.zalsadex.common.AndroidInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays a stream of the stub live server as an app would:
 * mvn -q test -Dtest=LivePlayerExample -Dstream=http://127.0.0.1:8000/live/plain
 */
@RunWith(RobolectricTestRunner.class)
public class LivePlayerExample {

    @Test
    public void play() throws InterruptedException {
        // Sends Robolectric's captured Android log to the console, so the library's own log lines
        // appear next to the EXAMPLE lines.
        ShadowLog.stream = System.out;
        // The -Dstream system property overrides the URL; without it the default given here is
        // used.
        String stream = System.getProperty("stream", "http://127.0.0.1:8000/live/plain");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LogReport reads its volume and wifi values through this context and returns 0 for both
        // when no context is set.
        AndroidInfo.getInstance().setContext(activity);
        WsWebRTCSurfaceView view = new WsWebRTCSurfaceView(activity);
        activity.setContentView(view);

        WSYPlayer player = new WSYPlayer(new SuperPlayerObserver() {
            @Override
            public void onError(int code, String errMsg) {
                print("onError " + code + " " + errMsg);
            }

            @Override
            public void onPlayProgress(long current, long duration) {
                print("onPlayProgress " + current + " s");
            }

            @Override
            public void onPlayLoadEnd() {
                print("onPlayLoadEnd");
            }

            @Override
            public void onPlayLoading() {
                print("onPlayLoading");
            }

            @Override
            public void onPlayBegin(String status) {
                print("onPlayBegin");
            }

            @Override
            public void onPlayPause() {
                print("onPlayPause");
            }

            @Override
            public void onPlayStop() {
                print("onPlayStop");
            }

            @Override
            public void onSnapshot(Bitmap bitmap) {
                print("onSnapshot " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        });
        player.setPlayURL(stream);
        String conf = new PlayerConfigure(true, "mid", "room", "code", null, "live")
                .GetLiveConf("android", "appId", "classfy", "student", "classId", "mthid", "childid", "grpid", "1.0");
        player.init(conf, activity, view);
        print("playing " + player.getPlayURL());
        player.play();
        // Five seconds of draining give the stream time to connect and render before the snapshot
        // is requested. The shorter waits that follow let the snapshot callback and the progress
        // callbacks get delivered.
        runMainLooper(5000);
        player.snapshot();
        runMainLooper(1000);
        player.pause();
        // The state is printed right after each transition, so the output shows what each call
        // changed.
        print("state " + player.getPlayerState());
        runMainLooper(1500);
        player.resume();
        print("state " + player.getPlayerState());
        runMainLooper(2500);
        player.stop();
        print("state " + player.getPlayerState());
        player.destroy();
    }

    private static void print(String line) {
        // The fixed prefix lets the example's own lines be picked out of the mixed log stream.
        System.out.println("EXAMPLE " + line);
    }

    /** The player posts progress, and the view snapshots, to the main looper. */
    private static void runMainLooper(long ms) throws InterruptedException {
        // Uses wall-clock time. runMainLooper(5000) makes about 250 idle passes at 20 ms each,
        // running whatever background threads posted in between.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
