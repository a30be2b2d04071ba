package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test help: the stand-in server, started once for the whole run on the port the app's resources
 * name (unless one started by hand serves it), and waiting for work that runs off the main thread.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (server == null) {
            try {
                server = new StandInServer().start(StandInServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                server = new StandInServer(); // one started by hand (README) already serves the port
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
