package com.melvinix.loteria;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import resultsserver.ResultsServer;

/**
 * Runs each test against the results-server stand-in, serving a copy of its store on the port of
 * server_url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    protected Path store;
    private ResultsServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        store = Files.createTempFile("draws", ".json");
        Files.copy(Paths.get("stubs/resultsserver/draws.json"), store, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new ResultsServer(store, Uri.parse(context.getString(R.string.server_url)).getPort());
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) server.stop();
        Files.deleteIfExists(store);
    }

    protected void stopServerNow() {
        server.stop();
        server = null;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}
