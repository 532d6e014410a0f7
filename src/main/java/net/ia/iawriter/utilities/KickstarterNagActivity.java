/*
 * Shows a one-time campaign message with a single button that finishes the screen. The static pair
 * below reads and sets a boolean preference, which defaults to not dismissed, and that preference
 * decides whether the screen is still due.
 */
package net.ia.iawriter.utilities;

import android.os.Bundle;
import android.view.View;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.PinGuardActivity;

/**
 * One-time campaign screen: a short message and a button that closes it. The editor marks it
 * dismissed as it starts it, so it is shown once.
 */
public class KickstarterNagActivity extends PinGuardActivity {
    private static final String NAG_DISMISSED_KEY = "setting.kickstarterNagDismissed";

    /**
     * Stays false until markNagDismissed has stored true; nothing here resets it.
     */
    public static boolean isNagDismissed() {
        return WriterApplication.getContext().preferences.getBoolean(NAG_DISMISSED_KEY, false);
    }

    public static void markNagDismissed() {
        WriterApplication.getContext().preferences.edit().putBoolean(NAG_DISMISSED_KEY, true).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriterApplication app = (WriterApplication) getApplication();
        // Unlike the settings screen, the theme is set after super.onCreate but still before
        // setContentView, so the inflated layout uses it.
        setTheme(app.isNightMode()
                ? (app.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight)
                : R.style.WriterAppThemeDay);
        setContentView(R.layout.activity_kickstarter_nag);

        findViewById(R.id.nag_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
