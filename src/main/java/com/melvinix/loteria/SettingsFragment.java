/*
 * Keeps Firebase topic subscriptions in step with the boolean "notification" preference. Turning
 * it on subscribes to "general" and "results" through MainActivity and, on API 33+ without
 * POST_NOTIFICATIONS, opens an explanation dialog. Turning it off unsubscribes from both topics.
 * The dialog's OK button either asks for the permission or, in the rationale case, flips the
 * preference through toggleNotifications. That write reaches onSharedPreferenceChanged again while
 * the fragment is resumed.
 */
package com.melvinix.loteria;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscriptions follow the "notification" preference only while this fragment is registered as a
 * listener (from onResume until onPause).
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreate. It stays null until then, and every method below relies on it.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is loaded here, not in onCreatePreferences, which is left empty.
        addPreferencesFromResource(R.xml.preferences);
        activity = getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    public void toggleNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no stored value the default is true below API 33 and false from 33 on, where
        // posting notifications needs a runtime permission.
        boolean notificationsEnabled = prefs.getBoolean("notification", Build.VERSION.SDK_INT < 33);
        // apply() notifies registered listeners, so while resumed this write reaches
        // onSharedPreferenceChanged and changes the subscriptions.
        prefs.edit().putBoolean("notification", !notificationsEnabled).apply();

        // Dropping and reloading the screen rebuilds the preference views so the switch shows the
        // value just written.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes made while paused do not touch
        // subscriptions.
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (s.equals("notification")) {
            // Uses the same API-dependent default as toggleNotifications, so both read the same
            // state for an unset key.
            final boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("notification", Build.VERSION.SDK_INT < 33);

            if (isEnabled) {
                MainActivity.subscribeToTopic(activity, "general");
                MainActivity.subscribeToTopic(activity, "results");

                // The explanation is offered only when turning notifications on.
                showNotificationExplanation();
            } else {
                // Turning off only unsubscribes; the permission itself is left as it is.
                updateTopicSubscription("general");
                updateTopicSubscription("results");
            }
        }
    }

    private void showNotificationExplanation() {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT < 33) {
            return;
        }

        // When the permission is already granted there is nothing to explain, so no dialog
        // appears.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;

        SettingsFragment fragment = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(activity.getLayoutInflater().inflate(R.layout.notification_explanation, null));
        // Not cancelable, so closing it goes through OK and therefore through
        // onExplanationConfirmed.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", (dialog, which) -> fragment.onExplanationConfirmed(dialog, which));

        AlertDialog dialog = builder.create();
        // Message visibility is set when the dialog shows, once its inflated view can be found by
        // id.
        dialog.setOnShowListener(x -> fragment.updateExplanationMessages(dialog, x));
        dialog.show();
    }

    private void onExplanationConfirmed(DialogInterface dialog, int which) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            return;

        // A true rationale check means the user already declined once. OK then flips the
        // preference, normally back to off since the dialog follows turning it on. Otherwise the
        // system prompt is requested with request code 101.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
            toggleNotifications();
        else
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
    }

    private void updateExplanationMessages(AlertDialog dialog, DialogInterface x) {
        // Uses the same rationale check as onExplanationConfirmed, so the visible message matches what OK
        // will do.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Exactly one message is visible: message2 in the rationale case, message1 otherwise.
            dialog.findViewById(R.id.message1).setVisibility(View.GONE);
            dialog.findViewById(R.id.message2).setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.message1).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.message2).setVisibility(View.GONE);
        }
    }

    private void updateTopicSubscription(String topic) {
        // Each topic is unsubscribed on its own, so both failing shows two toasts; the listener
        // runs later, when the task completes.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                // The preference stays off even if unsubscribing fails; the toast only asks the
                // user to try again.
                if (!task.isSuccessful())
                    Toast.makeText(activity, "Error guardando ajustes. Por favor trata otra vez.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
