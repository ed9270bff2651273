/*
 * Robolectric tests of the options menu on both game screens and of SettingsFragment. Menu items
 * open AboutActivity, the privacy policy URL and SettingsActivity, and each switch writes its key
 * to the default preferences. The notification switch subscribes or unsubscribes the general and
 * results topics. Depending on whether the permission is held and a rationale is due, it also
 * shows an explanation dialog and asks for POST_NOTIFICATIONS. openSettings keeps the activity
 * controller, so tests can pause the screen or read the permissions it requested.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

public class MenuSettingsTest extends AppTestBase {
    private ActivityController<SettingsActivity> settings;

    private SettingsFragment openSettings() {
        // setup drives create through resume; SettingsActivity places the fragment in
        // android.R.id.content, where it is looked up.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        return (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void flip(SettingsFragment fragment, String key) {
        TwoStatePreference preference = fragment.findPreference(key);
        // Idling runs whatever the click posted to the main looper before the test reads the
        // stored value.
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences preferences() {
        // The default preferences file is separate from the DATA file that data() reads.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void menuOpensAboutPrivacyPolicyAndSettings() throws Exception {
        // MainActivity and NumberActivity must both answer the same three menu items.
        Activity[] screens = {MainActivityTest.startMain(launcherIntent()),
                NumberActivityTest.startNumber(new Intent(context, NumberActivity.class).putExtra("TYPE", 1))};
        for (Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.about);
            Intent about = shadowOf(screen).getNextStartedActivity();
            assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
            // The captured intent is built into a real screen to check the text AboutActivity
            // formats from versionName.
            Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
            assertEquals("Versión 1.0", ((TextView) aboutScreen.findViewById(R.id.about_version)).getText().toString());

            shadowOf(screen).clickMenuItem(R.id.privacy_policy);
            Intent privacy = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            // The privacy item starts a VIEW intent whose data is the privacy_policy_url resource.
            assertEquals(context.getString(R.string.privacy_policy_url), privacy.getDataString());

            shadowOf(screen).clickMenuItem(R.id.settings);
            assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsStoreEverySwitch() {
        SettingsFragment fragment = openSettings();
        for (String key : new String[] {"notification_sound", "notification_vibration", "notification_powerball",
                "notification_loto_revancha", "notification_pegax"}) {
            // Each switch starts checked and reads false after one flip, which checks both the
            // default and the written value.
            assertTrue(((TwoStatePreference) fragment.findPreference(key)).isChecked());
            flip(fragment, key);
            assertFalse(preferences().getBoolean(key, true));
        }
    }

    @Test
    public void switchingNotificationsOnSubscribesAndExplains() {
        SettingsFragment fragment = openSettings();
        // With no permission and no rationale due, switching on subscribes both topics and shows
        // the dialog with message1.
        flip(fragment, "notification");
        assertTrue(preferences().getBoolean("notification", false));
        assertEquals(new HashSet<>(Arrays.asList("general", "results")), FirebaseMessaging.getInstance().getTopics());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.message1).getVisibility());
        // Confirming the dialog makes the settings activity request POST_NOTIFICATIONS.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(settings.get()).getLastRequestedPermission().requestedPermissions[0]);
    }

    // Branches of the notification switch.

    @Test
    public void withARationaleDueOkTurnsNotificationsBackOff() {
        // With a rationale due, the dialog shows message2 instead.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        SettingsFragment fragment = openSettings();
        flip(fragment, "notification");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.message2).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences().getBoolean("notification", true));
        assertFalse(((TwoStatePreference) fragment.findPreference("notification")).isChecked());
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
        // No permission request follows: this path only turns the switch and its stored value back
        // off, with no topics left.
        assertNull(shadowOf(settings.get()).getLastRequestedPermission());
    }

    @Test
    public void withThePermissionGrantedNoExplanationShows() {
        // With the permission already held, switching on subscribes both topics and shows no
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        flip(openSettings(), "notification");
        assertEquals(2, FirebaseMessaging.getInstance().getTopics().size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void switchingOffUnsubscribesAndAFailureShowsAToast() {
        // The value starts stored on with both topics subscribed, so the first flip switches off.
        preferences().edit().putBoolean("notification", true).commit();
        FirebaseMessaging.getInstance().subscribeToTopic("general");
        FirebaseMessaging.getInstance().subscribeToTopic("results");
        SettingsFragment fragment = openSettings();
        flip(fragment, "notification");
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
        assertNull(ShadowToast.getLatestToast());

        flip(fragment, "notification");
        // The second flip turned notifications on while messaging was reachable. With reachable
        // now false, the third flip switches off and the failed unsubscribe shows the toast.
        FirebaseMessaging.getInstance().reachable = false;
        flip(fragment, "notification");
        assertEquals("Error guardando ajustes. Por favor trata otra vez.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whilePausedChangesDoNotSubscribe() {
        openSettings();
        // A preference written while the settings screen is paused must subscribe no topic.
        settings.pause();
        preferences().edit().putBoolean("notification", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }
}
