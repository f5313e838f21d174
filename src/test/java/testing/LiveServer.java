/*
 * A JUnit rule that starts a LiveStreamServer on a free port before each test and stops it
 * afterwards. It also gives the tests waits that keep running the Robolectric main looper, so
 * callbacks posted to it run while the test polls.
 */
package testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import livestream.LiveStreamServer;

import org.junit.rules.ExternalResource;

/** The stub live server on a free port for one test, and waits that keep the main looper running. */
public class LiveServer extends ExternalResource {
    private LiveStreamServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 picks a free port. Stream files are looked up under stubs/streams, relative to
        // the working directory.
        server = new LiveStreamServer(0, new File("stubs/streams"));
        server.start();
    }

    @Override
    protected void after() {
        stop();
    }

    /**
     * Tests may call this to drop the server mid-test; after() then calls it a second time.
     */
    public void stop() {
        server.stop();
    }

    public String url(String stream) {
        return "http://localhost:" + server.getPort() + "/live/" + stream;
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once. Between checks, the main looper runs for about 20 ms; once the time passes timeoutMs,
     * the test fails and names what it was waiting for.
     */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            runMainLooper(20);
        }
    }

    /**
     * The do-while idles the looper at least once even when ms is 0. The 10 ms sleep in each round
     * lets the server and player threads move forward between idles.
     */
    public static void runMainLooper(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
