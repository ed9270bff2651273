/*
 * Robolectric tests of MainActivity against the served store. They cover listing and caching the
 * latest draws, the prize drawer, and falling back to the cache with a snackbar when a fetch
 * fails. They also cover row taps opening NumberActivity, first-start channel and topic setup, and
 * the banner ad's lifecycle. Further tests pin down when the drawer shows and when parsed rows
 * reach the list. Each test starts the screen through startMain, which waits for the fetch and
 * parse, then reads views or the DATA preferences.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

public class MainActivityTest extends AppTestBase {

    /** Starts MainActivity and waits until its first fetch has been reported. */
    static MainActivity startMain(Intent intent) throws Exception {
        return startScreen(MainActivity.class, intent);
    }

    /** Runs a second of frames: the drawer slides in computeScroll, which a drawn frame calls. */
    static void settleDrawer(DrawerLayout drawer) {
        // Each step advances the clock 16 ms and then lets the drawer move; 60 steps give the
        // slide just under a second.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    static String row(MainActivity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The index counts attached children, which match adapter positions only while the list is
        // unscrolled. trim drops the trailing space that rowText adds.
        return rowText(list.getChildAt(index)).trim();
    }

    @Test
    public void latestResultsAreListedAndCached() throws Exception {
        MainActivity activity = startMain(launcherIntent());
        assertEquals(9, rows(activity));
        assertEquals("Powerball 14 dic 2026 5 17 23 38 61 9 x2 No hubo ganador", row(activity, 0));
        assertEquals("Loto 12 dic 2026 2 8 15 21 33 7 x4 No hubo ganador", row(activity, 1));
        assertEquals("Revancha 12 dic 2026 6 13 18 29 37 3 ¡Hubo ganador!", row(activity, 2));
        // A Pega row shows numbers and then numbers2 when both are set. Row 3 has one set of four
        // digits; row 4 has two sets of four.
        assertEquals("Pega 4 15 dic 2026 4 8 2 1", row(activity, 3));
        assertEquals("Pega 4 14 dic 2026 0 9 3 7 5 1 6 0", row(activity, 4));
        assertEquals("Pega 2 14 dic 2026 0 9 5 1", row(activity, 8));
        // The cache keeps the body as served, so its dates stay in ISO form while the rows show
        // formatted dates.
        JSONObject cached = new JSONObject(data().getString("data", ""));
        assertEquals("2026-12-14", cached.getJSONArray("powerball").getJSONObject(0).getString("date"));
    }

    @Test
    public void prizeDrawerOpensWithPrizesAndCloses() throws Exception {
        MainActivity activity = startMain(launcherIntent());
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        // A payload carrying prizes makes the drawer open on start.
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_view).getVisibility());
        assertEquals("$125,000,000", ((TextView) activity.findViewById(R.id.powerball_amount)).getText().toString());
        assertEquals("$2,350,001", ((TextView) activity.findViewById(R.id.loto_amount)).getText().toString());
        assertEquals("$1,100,000", ((TextView) activity.findViewById(R.id.revancha_amount)).getText().toString());

        View drawerView = activity.findViewById(R.id.drawer_view);
        // The close button is found by position, as child 7 of drawer_view, so reordering that
        // layout breaks this test.
        Button close = (Button) ((android.view.ViewGroup) drawerView).getChildAt(7);
        close.performClick();
        settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void failedFetchShowsCacheAndSnackbarUntilTheNextGoodFetch() throws Exception {
        // The cache is seeded with the store's body before the server stops, so the failed fetch
        // has nine rows to fall back on.
        data().edit().putString("data", new String(Files.readAllBytes(store), "UTF-8")).commit();
        stopServerNow();
        MainActivity activity = startMain(launcherIntent());
        assertEquals(9, rows(activity));
        assertTrue(snackbarShown(activity));
        // The drawer still opens from cached prizes even though the fetch failed.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).isDrawerOpen(Gravity.START));

        startServerAgain();
        activity.onRefresh();
        waitFor(() -> !snackbarShown(activity));

        String good = data().getString("data", "");
        // A reachable server sending a non-JSON body must still raise the snackbar and leave the
        // last good cache unchanged.
        Files.write(store, "not json".getBytes("UTF-8"));
        activity.onRefresh();
        waitFor(() -> snackbarShown(activity));
        assertEquals(good, data().getString("data", ""));
    }

    @Test
    public void tappingARowOpensItsGame() throws Exception {
        MainActivity activity = startMain(launcherIntent());
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // The expected TYPE for each row in list order: 3 Powerball, 1 Loto, 2 Revancha, then two
        // rows each for 6, 5 and 4.
        int[] types = {3, 1, 2, 6, 6, 5, 5, 4, 4};
        for (int i = 0; i < types.length; i++) {
            list.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // tap.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(NumberActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("TYPE", 0));
        }
    }

    @Test
    public void firstStartCreatesTheChannelAndSubscribesTopicsOnce() throws Exception {
        startMain(launcherIntent());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("PRLOTO.Results"));
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        assertEquals(new HashSet<>(Arrays.asList("general", "results")), messaging.getTopics());
        // Per-topic flags in DATA record that the subscription was done. On the second start they
        // prevent a new subscribe, so the topic set emptied by hand stays empty.
        assertTrue(data().getBoolean("FIREBASE.TOPIC.general", false));
        assertTrue(data().getBoolean("FIREBASE.TOPIC.results", false));

        messaging.unsubscribeFromTopic("general");
        messaging.unsubscribeFromTopic("results");
        startMain(launcherIntent());
        assertTrue(messaging.getTopics().isEmpty());
    }

    @Test
    public void bannerAdFollowsTheActivityLifecycle() {
        // Only create runs here, so the ad's state after create is checked before start and
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).create();
        AdView ad = controller.get().findViewById(R.id.adView);
        assertEquals("loaded", ad.lifecycle);
        controller.start().resume();
        assertEquals("resumed", ad.lifecycle);
        controller.pause();
        assertEquals("paused", ad.lifecycle);
        controller.stop().destroy();
        assertEquals("destroyed", ad.lifecycle);
    }

    // Rules the main screen rests on.

    @Test
    public void offlineWithNoCacheClosesTheDrawer() throws Exception {
        // No server and no cache: nothing to list and no prizes.
        stopServerNow();
        MainActivity activity = startMain(launcherIntent());
        DrawerLayout drawer = activity.findViewById(R.id.DrawerLayout);
        settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drawer_view).getVisibility());
        assertTrue(snackbarShown(activity));
    }

    @Test
    public void parsedRowsReachTheListOnlyOnTheUiThread() throws Exception {
        MainActivity activity = startMain(launcherIntent());
        long done = backgroundTasksDone();
        // Called on the main thread with a good body; the test then waits for one more completed
        // background task.
        activity.onResultsReceived(true, new String(Files.readAllBytes(store), "UTF-8"));
        waitForBackground(done);
        // The parse has finished but its result still waits on the main looper. Zero shows the old
        // rows are gone and the new ones are not yet applied.
        assertEquals(0, rows(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, rows(activity));
    }

    @Test
    public void aPayloadWithoutPrizesKeepsItsRowsAndTheDrawerHidden() throws Exception {
        JSONObject payload = new JSONObject(new String(Files.readAllBytes(store), "UTF-8"));
        // Only prizes are removed; the draw arrays stay, so the rows still appear.
        payload.remove("prizes");
        Files.write(store, payload.toString().getBytes("UTF-8"));
        MainActivity activity = startMain(launcherIntent());
        assertEquals(9, rows(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drawer_view).getVisibility());
    }
}
