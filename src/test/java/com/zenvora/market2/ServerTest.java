package com.zenvora.market2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvora.market2.server.MarketServer;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that run the app's screens against the market server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static MarketServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = MarketServer.start();
        }
    }

    /** Runs the main looper until the condition holds (answers arrive from background threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
