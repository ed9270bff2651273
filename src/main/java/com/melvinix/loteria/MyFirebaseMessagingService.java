/*
 * Turns incoming Firebase Cloud Messaging messages into notifications on MainActivity.CHANNEL_ID.
 * A message with a notification payload is shown as is under ID 1. A data message lists finished
 * games in a "types" JSON array; these are filtered by per-game preferences, joined into one line,
 * shown under ID 2, and followed by an enqueued DownloadDataService job. Because each ID is
 * reused, a new message replaces the earlier notification of the same kind.
 */
package com.melvinix.loteria;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Read from default preferences at the start of every onMessageReceived, before
     * showNotification uses them.
     */
    boolean notificationsEnabled, soundEnabled, vibrationEnabled;

    boolean hasPowerball = false;
    boolean hasLotoRevancha = false;
    boolean hasPega = false;

    /**
     * Fixed IDs, so a later notification of the same kind replaces the earlier one instead of
     * stacking.
     */
    private static int NOTIFICATION_ID_DIRECT = 1;
    private static int NOTIFICATION_ID_GAMES = 2;

    private void showNotification(int notificationID, String title, String description) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, MainActivity.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(description)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setColor(Color.argb(255, 57, 129, 232));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId(MainActivity.CHANNEL_ID);
        }

        if (soundEnabled) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (vibrationEnabled) {
            // Android reads this pattern as alternating off and on durations in milliseconds,
            // starting with a wait: three 500 ms buzzes, each after a 100 ms pause.
            mBuilder.setVibrate(new long[]{100, 500, 100, 500, 100, 500});
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity with its drawer kept closed.
        intent.putExtra("TORESULTS", true);
        // From API 31 a PendingIntent must declare mutability. Request code 0 with
        // FLAG_UPDATE_CURRENT makes both notifications share one PendingIntent, which is refreshed
        // each time.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);
        mBuilder.setContentIntent(contentIntent);
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(this);

        // The notification is built either way but only posted when the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mNotifyMgr.notify(notificationID, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The default is on below API 33 and off from API 33, where posting notifications needs a
        // runtime permission.
        notificationsEnabled = preferences.getBoolean("notification", Build.VERSION.SDK_INT < 33);
        soundEnabled = preferences.getBoolean("notification_sound", true);
        vibrationEnabled = preferences.getBoolean("notification_vibration", true);

        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            try {
                String title = notification.getTitle();
                String description = notification.getBody();
                showNotification(NOTIFICATION_ID_DIRECT, title, description);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("title");
            ArrayList<String> games = new ArrayList<>();
            // These are instance fields, so they are reset for each message and no earlier
            // message's games carry over.
            hasPowerball = false;
            hasLotoRevancha = false;
            hasPega = false;

            if (!notificationsEnabled) return;

            try {

                // A missing or malformed "types" value throws and is caught. Games collected
                // before a bad element are kept.
                JSONArray types = new JSONArray(data.get("types"));

                for (int x = 0; x < types.length(); x++) {
                    String type = types.get(x).toString();

                    if (type.equals("powerball")
                            && preferences.getBoolean("notification_powerball", true)) {
                        hasPowerball = true;
                        games.add(getString(R.string.powerball));
                    }

                    // Loto and Revancha share one preference, but each adds its own name.
                    if ((type.equals("loto") || type.equals("revancha"))
                            && preferences.getBoolean("notification_loto_revancha", true)) {
                        hasLotoRevancha = true;
                        if (type.equals("loto")) games.add(getString(R.string.loto));
                        if (type.equals("revancha")) games.add(getString(R.string.revancha));
                    }

                    if ((type.equals("pega2") || type.equals("pega3") || type.equals("pega4"))
                            && preferences.getBoolean("notification_pegax", true)) {
                        hasPega = true;
                        if (type.equals("pega2")) games.add(getString(R.string.pega_x, 2));
                        if (type.equals("pega3")) games.add(getString(R.string.pega_x, 3));
                        if (type.equals("pega4")) games.add(getString(R.string.pega_x, 4));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (hasPowerball || hasLotoRevancha || hasPega) {
                String description = "";
                // Games are joined with ", " in array order. For example, types ["loto","pega3"]
                // with default preferences give the loto string, then ", ", then pega_x formatted
                // with 3.
                for (int x = 0; x < games.size(); x++) {
                    if (x > 0) description += ", ";
                    description += games.get(x);
                }

                showNotification(NOTIFICATION_ID_GAMES, title, description);

                // KEEP leaves an already queued "DOWNLOAD_DATA" job in place, so a burst of
                // messages triggers only one download.
                OneTimeWorkRequest request  = DownloadDataService.createWorkRequest();
                WorkManager.getInstance(getApplicationContext())
                        .enqueueUniqueWork("DOWNLOAD_DATA", ExistingWorkPolicy.KEEP, request);
            }
        }
    }
}
