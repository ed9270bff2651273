/*
 * Places a new SettingsFragment in the activity's content view only on first creation. After a
 * recreation the fragment manager restores the existing fragment, so the savedInstanceState check
 * avoids adding a second copy.
 */
package com.melvinix.loteria;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, which shows R.xml.preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
