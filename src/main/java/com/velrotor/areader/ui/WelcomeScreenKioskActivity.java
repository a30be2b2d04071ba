/*
 * Extends the kiosk screen to show a one-time welcome dialog, displayed in a web dialog with
 * content from a string resource, and skips the dialog when that string is empty.
 */
package com.velrotor.areader.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.ui.KioskActivity;

public class WelcomeScreenKioskActivity extends KioskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean welcomeScreenShown = prefs.getBoolean("welcome_screen_shown", false);

        if (!welcomeScreenShown) {
            String content = Application.getVolatileResources().getString(be.pellatix.red.mobile.android.tvf.R.string.depers_groep_welcome_screen);
            if (!TextUtils.isEmpty(content)) {
                WebDialogFragment.newInstance(content)
                        .show(getSupportFragmentManager(), "welcome_screen");
            }
        }

        // The flag is written on every launch, including a first launch where the content was
        // empty, so the dialog is offered at most once while these preferences persist.
        prefs.edit()
                .putBoolean("welcome_screen_shown", true)
                .apply();
    }
}
