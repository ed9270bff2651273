/*
 * Drives push messages through the app's declared messaging service and checks what reaches the
 * notification manager. Each test starts with the notification preference on and
 * POST_NOTIFICATIONS granted. push starts the service, so FirebaseMessagingService.onStartCommand
 * turns its extras into a RemoteMessage for onMessageReceived. posted reads every notification the
 * shadow holds, which accumulate within a test.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends AppTestBase {

    @Before
    public void startLikeADevice() throws Exception {
        startLikeADevice(context);
    }

    /** As on a device whose user turned notifications on and allowed them. */
    static void startLikeADevice(Context context) throws Exception {
        installProviders(context);
        // commit, not apply, so the preference is written before any push reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notification", true).commit();
        // Without this grant a notification message posts nothing, as the second half of
        // notificationMessageIsPostedAsSent shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Delivers a push as the stand-in does: the manifest's messaging service started with the message. */
    @SuppressWarnings("unchecked")
    static void push(String... keysAndValues) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Finds the service the manifest declares for the messaging action in this package; if
        // none is declared, resolveService gives null and this throws.
        String service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0).serviceInfo.name;
        Bundle extras = new Bundle();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        // create, then startCommand with flags 0 and start id 1, runs onStartCommand once, which
        // hands the extras to onMessageReceived.
        Robolectric.buildService((Class<Service>) Class.forName(service), event.putExtras(extras)).create().startCommand(0, 1);
    }

    private List<Notification> posted() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    @Test
    public void notificationMessageIsPostedAsSent() throws Exception {
        push("notification.title", "Sorteo especial", "notification.body", "Hoy a las 9");
        // The notification.* keys make a notification message; its title and body are expected
        // unchanged, on channel PRLOTO.Results.
        Notification notification = posted().get(0);
        assertEquals("Sorteo especial", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hoy a las 9", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("PRLOTO.Results", notification.getChannelId());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Clears the first notification, because posted accumulates, so the emptiness check covers
        // only the push made without permission.
        context.getSystemService(NotificationManager.class).cancelAll();
        push("notification.title", "Sorteo especial", "notification.body", "Hoy a las 9");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void dataMessageNamesTheEnabledGames() throws Exception {
        set("notification_pegax", false);
        // types is a JSON array of game keys. With notification_pegax off, pega3 is expected to be
        // left out, and the rest are named in array order, joined by a comma and a space.
        push("title", "Nuevos resultados", "types", "[\"powerball\",\"loto\",\"pega3\",\"revancha\"]");
        Notification notification = posted().get(0);
        assertEquals("Nuevos resultados", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Powerball, Loto, Revancha", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void openingThePostedNotificationLeavesTheDrawerClosed() throws Exception {
        push("notification.title", "Sorteo especial", "notification.body", "Hoy a las 9");
        // getSavedIntent is the Intent the PendingIntent was built from, here expected to open
        // MainActivity.
        Intent open = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity activity = MainActivityTest.startMain(open);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).isDrawerOpen(Gravity.START));
    }

    // Filters of data messages.

    @Test
    public void nothingIsPostedForFilteredOrBadDataMessages() throws Exception {
        // Four data messages that must all post nothing: one with no types, one whose types is not
        // a JSON array, one whose listed games all have their preference off, and one with the
        // master preference off though its game is on.
        push("title", "Nuevos resultados");
        push("title", "Nuevos resultados", "types", "powerball");
        set("notification_powerball", false);
        set("notification_loto_revancha", false);
        push("title", "Nuevos resultados", "types", "[\"powerball\",\"revancha\"]");
        set("notification_powerball", true);
        set("notification", false);
        push("title", "Nuevos resultados", "types", "[\"powerball\"]");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notificationsDefaultToOffFromApi33() throws Exception {
        // With the preferences cleared, the notification key is absent, so only its default can
        // stop the push; the permission from @Before is still granted.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        push("title", "Nuevos resultados", "types", "[\"powerball\"]");
        assertTrue(posted().isEmpty());
    }
}
