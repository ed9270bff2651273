/*
 * Robolectric tests of NumberActivity, the per-game screen chosen by the TYPE extra from 1 to 6.
 * They cover its title, logo and two draws, and its own cache key, data followed by the type. They
 * also cover the swipe refresh that turns off while the app bar is collapsed, fallback to the
 * cache with a snackbar on failed or bad fetches, and delivery of parsed draws only on the main
 * looper. The last tests cover when the notification explanation and permission request appear.
 * startNumber waits for the first download the same way startMain does.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

public class NumberActivityTest extends AppTestBase {

    /** Starts NumberActivity and waits until its first download has been handled. */
    static NumberActivity startNumber(Intent intent) throws Exception {
        return startScreen(NumberActivity.class, intent);
    }

    private Intent game(int type) {
        return new Intent(context, NumberActivity.class).putExtra("TYPE", type);
    }

    @Test
    public void rowTapOpensTheGameWithAllItsDraws() throws Exception {
        MainActivity main = MainActivityTest.startMain(launcherIntent());
        ((RecyclerView) main.findViewById(R.id.my_recycler_view)).getChildAt(5).performClick();
        NumberActivity activity = startNumber(shadowOf(main).getNextStartedActivity());

        assertEquals("Pega 3", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        ImageView logo = activity.findViewById(R.id.header_logo);
        assertEquals(R.drawable.logo_pega3, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(2, rows(activity));
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals("14 dic 2026 0 9 3 5 1 6", rowText(list.getChildAt(1)).trim());
        // The cache key is "data" followed by the TYPE, here data5.
        assertTrue(data().getString("data5", "").contains("pega3"));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        AppBarLayout appBar = activity.findViewById(R.id.appbar);
        // An offset of -40 disables pull-to-refresh, and 0 enables it again.
        activity.onOffsetChanged(appBar, -40);
        assertFalse(swipe.isEnabled());
        activity.onOffsetChanged(appBar, 0);
        assertTrue(swipe.isEnabled());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachTypeReadsItsOwnPathAndArray() throws Exception {
        String[] titles = {"Loto", "Revancha", "Powerball", "Pega 2", "Pega 3", "Pega 4"};
        String[] keys = {"loto", "revancha", "powerball", "pega2", "pega3", "pega4"};
        for (int type = 1; type <= 6; type++) {
            NumberActivity activity = startNumber(game(type));
            assertEquals(titles[type - 1], ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
            assertEquals(2, rows(activity));
            // Each type's cache starts with its own array name; for example, data3 begins with
            // {"powerball".
            assertTrue(data().getString("data" + type, "").startsWith("{\"" + keys[type - 1] + "\""));
        }
    }

    @Test
    public void offlineShowsTheCacheAndASnackbarUntilAGoodRefresh() throws Exception {
        // Seeds data1 with the full store body before the server stops, so the offline start has
        // draws to show.
        data().edit().putString("data1", new String(Files.readAllBytes(store), "UTF-8")).commit();
        stopServerNow();
        NumberActivity activity = startNumber(game(1));
        assertEquals(2, rows(activity));
        assertTrue(snackbarShown(activity));

        startServerAgain();
        activity.onRefresh();
        waitFor(() -> !snackbarShown(activity));
    }

    /** Refreshes the screen and waits for its download and its parse. */
    private static void refresh(NumberActivity activity) throws Exception {
        long done = backgroundTasksDone();
        activity.onRefresh();
        // A refresh has no cache parse, so two more completed tasks mark its end, against
        // startScreen's three.
        waitFor(() -> backgroundTasksDone() >= done + 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anErrorStatusOrABadBodyKeepsTheCachedDraws() throws Exception {
        NumberActivity activity = startNumber(game(1));
        String good = data().getString("data1", "");

        // Neither a loto entry holding only a date nor an empty object replaces data1. After both
        // refreshes the cached body, its two rows and a snackbar remain.
        Files.write(store, "{\"loto\": [{\"date\": \"2026-12-16\"}]}".getBytes("UTF-8"));
        refresh(activity);
        assertEquals(good, data().getString("data1", ""));

        Files.write(store, "{}".getBytes("UTF-8"));
        refresh(activity);
        assertEquals(good, data().getString("data1", ""));
        assertEquals(2, rows(activity));
        assertTrue(snackbarShown(activity));
    }

    @Test
    public void parsedDrawsReachTheListOnlyOnTheUiThread() throws Exception {
        NumberActivity activity = startNumber(game(1));
        long done = backgroundTasksDone();
        // Runs the inner parse task directly on the cached body, so exactly one background task is
        // awaited.
        activity.new ResultsParseTask(data().getString("data1", "")).execute();
        waitForBackground(done);
        assertEquals(0, rows(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(activity));
    }

    private static AlertDialog explanation() {
        // Idles first so that anything the screen posted to the main looper, such as the dialog,
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void secondVisitExplainsAndAsksForTheNotificationPermission() throws Exception {
        // The first visit to the Powerball screen shows no dialog; only the second does.
        startNumber(game(3));
        assertNull(ShadowDialog.getLatestDialog());

        NumberActivity activity = startNumber(game(3));
        AlertDialog dialog = explanation();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.message1).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.message2).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 101 with a result of 0, PERMISSION_GRANTED, stores notification as true.
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notification", false));
    }

    @Test
    public void explanationFollowsRationaleAndGrant() throws Exception {
        // With a rationale due, the second visit shows message2 in place of message1.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        startNumber(game(3));
        startNumber(game(3));
        AlertDialog dialog = explanation();
        assertEquals(View.GONE, dialog.findViewById(R.id.message1).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.message2).getVisibility());
        dialog.dismiss();

        // The reset makes a null on the third visit mean no new dialog, not a lookup of the
        // dismissed one.
        ShadowDialog.reset();
        startNumber(game(3));
        assertNull(explanation());

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        // With the permission granted and no rationale due, a further visit shows no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        startNumber(game(3));
        assertNull(explanation());
    }
}
