/*
 * Checks that a pushed results message runs the unique work DOWNLOAD_DATA to success and writes
 * the served body into the cache. MainActivity, started with no server, then lists the nine cached
 * rows.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.List;

/** Its own class, so that WorkManager starts with this test's application. */
public class BackgroundDownloadTest extends AppTestBase {

    @Test
    public void dataMessageDownloadsTheResultsThatTheNextStartShows() throws Exception {
        PushTest.startLikeADevice(context);
        PushTest.push("title", "Nuevos resultados", "types", "[\"loto\"]");

        // The wait requires exactly one work entry under that name, so a second enqueue would also
        // fail this check.
        waitFor(() -> {
            try {
                List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("DOWNLOAD_DATA").get();
                return work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(data().getString("data", "").contains("2026-12-14"));

        // With the server stopped, the nine rows can only come from the cache the worker wrote.
        stopServerNow();
        MainActivity activity = MainActivityTest.startMain(launcherIntent());
        assertEquals(9, rows(activity));
    }
}
