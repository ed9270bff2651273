/*
 * Runs the whole app in one Robolectric test against a local results server. The server is up
 * before the launcher activity starts, so the app's first fetch finds it, and the finally block
 * stops it even when launching or drawing fails.
 */
package com.melvinix.loteria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import resultsserver.ResultsServer;

/**
 * Starts the app as a user would, with Robolectric as its host: serves stubs/resultsserver/draws.json
 * on the port of server_url, installs the manifest's content providers, launches the manifest's
 * launcher activity, prints the list rows and the prizes once the first fetch is done, and writes
 * the screen to target/screen.png. Run by the README's start command, not by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's own server_url supplies the port, so its requests reach this server; a URL
        // with no explicit port gives -1, and the server cannot be created.
        int port = Uri.parse(context.getString(R.string.server_url)).getPort();
        // The path is relative, so the test must run from the directory that holds stubs.
        ResultsServer server = new ResultsServer(Paths.get("stubs/resultsserver/draws.json"), port);
        server.start();
        try {
            AppTestBase.installProviders(context);
            // Resolves the manifest's MAIN/LAUNCHER activity; with none declared this is null and
            // the next line throws.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = AppTestBase.startScreen(launcher, launch);
            View screen = activity.getWindow().getDecorView();

            RecyclerView list = activity.findViewById(R.id.my_recycler_view);
            // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
            // item.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(AppTestBase.rowText(list.getChildAt(i)).trim());
            }
            System.out.println("Premios: Powerball " + text(activity, R.id.powerball_amount)
                    + ", Loto " + text(activity, R.id.loto_amount) + ", Revancha " + text(activity, R.id.revancha_amount));

            AppTestBase.layout(screen, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode is what makes draw write real pixels into the bitmap.
            screen.draw(new Canvas(bitmap));
            // Fails with FileNotFoundException if target does not exist; PNG is lossless, so the
            // quality of 100 is ignored.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Pantalla: target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
