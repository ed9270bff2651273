/*
 * Base for the Robolectric tests. Before each test it copies stubs/resultsserver/draws.json to a
 * temp store, starts a ResultsServer on that store at the port of server_url, and clears every
 * subscribed messaging topic. After the test it stops the server and deletes the store. Tests can
 * stop and restart the server, or overwrite the store, to change what the next fetch sees. Static
 * helpers start a screen, wait for AsyncTask work by counting completed tasks in the shared pool,
 * run the main looper until a condition holds, and read list rows as text.
 */
package com.melvinix.loteria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import resultsserver.ResultsServer;

/**
 * Runs each test against the results-server stand-in, serving a copy of its store on the port of
 * server_url, with no topic subscribed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set by the first installProviders call; every later call returns at once.
     */
    private static boolean providersInstalled;

    protected Context context;
    protected Path store;
    private ResultsServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a fresh temp copy, so a test that overwrites its store never alters the
        // stub file.
        store = Files.createTempFile("draws", ".json");
        Files.copy(Paths.get("stubs/resultsserver/draws.json"), store, StandardCopyOption.REPLACE_EXISTING);
        startServerAgain();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // reachable is reset because a test may set it false. The topic set is copied before the
        // loop, since unsubscribing may change the collection being walked.
        messaging.reachable = true;
        for (String topic : new ArrayList<>(messaging.getTopics())) messaging.unsubscribeFromTopic(topic);
    }

    @After
    public void stopServer() throws Exception {
        stopServerNow();
        Files.deleteIfExists(store);
    }

    protected void stopServerNow() {
        // The null check makes a second call, or a call after a test already stopped the server,
        // do nothing.
        if (server != null) server.stop();
        server = null;
    }

    protected void startServerAgain() throws Exception {
        // Serves the same store path, so edits made while the server was stopped are served after
        // a restart. The port is read from the app's own server_url, so the app reaches this
        // server.
        server = new ResultsServer(store, Uri.parse(context.getString(R.string.server_url)).getPort());
        server.start();
    }

    protected SharedPreferences data() {
        return context.getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /** Installs the manifest's content providers as Android does when the app starts, once a run. */
    @SuppressWarnings("unchecked")
    static void installProviders(Context context) throws Exception {
        if (providersInstalled) return;
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // PackageInfo.providers is null when the manifest declares none; that case is treated as
        // an empty array.
        for (ProviderInfo provider : providers != null ? providers : new ProviderInfo[0]) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
        providersInstalled = true;
    }

    /** The intent that the launcher starts, resolved from the manifest. */
    protected Intent launcherIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Measures and lays out the screen, so that list rows exist as views. */
    static void layout(View screen, int width, int height) {
        // EXACTLY specs force the given size whatever the layout params say. Without this layout
        // pass the RecyclerView has no child views, and getChildAt returns null.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
    }

    /**
     * Starts a screen with a swipe_container, waits until its first download has been handled (its
     * three background tasks: cache parse, download, parse of the download) and lays it out, so
     * that its list rows exist as views.
     */
    static <T extends Activity> T startScreen(Class<T> screen, Intent intent) throws Exception {
        // Taken before the screen starts, so done + 3 counts only this screen's tasks and not
        // those finished earlier in the process.
        long done = backgroundTasksDone();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // setup drives create through resume; idling runs whatever those steps posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Both conditions are needed: the indicator can stop before the last task completes, and a
        // task can complete before its result is posted back.
        waitFor(() -> !swipe.isRefreshing() && backgroundTasksDone() >= done + 3);
        // Delivers the result the last background task posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the screen out at 480 by 1600 so that list children exist for getChildAt.
        layout(activity.getWindow().getDecorView(), 480, 1600);
        return activity;
    }

    /** How many rows the screen's list holds. */
    static int rows(Activity activity) {
        // Counts adapter items, not attached views, so rows outside the laid-out area still count.
        return ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
    }

    static boolean snackbarShown(Activity activity) {
        View text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar was ever inflated. isShown also checks the ancestors, so a
        // dismissed snackbar reads false.
        return text != null && text.isShown();
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the main looper's clock by 20 ms, checks the condition, then sleeps
        // 20 ms of real time so background threads move on. It gives up after 15 s of wall time.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /** How many tasks AsyncTask's background threads have finished. */
    static long backgroundTasksDone() {
        // The count is cumulative for the whole process, so callers compare it with a value read
        // earlier.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    /** Waits, without running the main looper, until the background threads finish more than done tasks. */
    static void waitForBackground(long done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        // Returns after the first task beyond done completes. The looper is not run, so
        // onPostExecute stays queued and a test can see the state before the main thread applies
        // the result.
        while (backgroundTasksDone() <= done) {
            if (System.currentTimeMillis() > end) throw new AssertionError("background task not done in time");
            Thread.sleep(5);
        }
    }

    /** The visible texts of a row, each followed by a space. */
    static String rowText(View view) {
        // Invisible and gone views add nothing. For example, a row holding visible TextViews
        // "Loto" and "2" yields "Loto 2 ".
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            // Empty texts are dropped, so no double spaces appear in the joined row.
            return text.isEmpty() ? "" : text + " ";
        }
        StringBuilder row = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                row.append(rowText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return row.toString();
    }
}
