/*
 * Keeps the settings screen in step with the stored preferences. onCreate themes the window, adds
 * the settings fragment and routes the credential preferences to onPreferenceChange, which writes
 * their values through AesStringCipher itself. Between onResume and onPause the activity listens
 * to the shared preferences. Switching PIN protection on opens PinProtectActivity in its define
 * mode, and a change to either night setting rethemes the application and recreates this screen,
 * whose onCreate then picks the new theme through themeId.
 */
package net.ia.iawriter.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.pinprotect.PinProtectActivity;

import unnamed.AesStringCipher;
import unnamed.PinGuardActivity;
import unnamed.SettingsFragment;

/**
 * Hosts the settings. Switching the PIN on asks for a new PIN, a night mode change sets the app's
 * theme, and the publishing credentials are stored encrypted under the keys the publishers read.
 */
public class SettingsActivity extends PinGuardActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {
    /**
     * Preferences whose edits go through onPreferenceChange. Each key must exist in the fragment's
     * preferences, since onCreate calls a method on whatever findPreference returns.
     */
    private static final String[] ENCRYPTED_KEYS = {
        "setting.mediumToken", "setting.wordPressToken", "setting.wordPressBlogId", "setting.wordPressBlogUrl"
    };

    private WriterApplication application;
    private SettingsFragment fragment;

    /**
     * Abyss only counts when night mode is on: night on and abyss off gives WriterAppThemeNight,
     * and night off gives WriterAppThemeDay whatever abyss is.
     */
    private int themeId() {
        return application.isNightMode() ?
                (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) :
                R.style.WriterAppThemeDay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        application = (WriterApplication) getApplication();
        // Android applies a theme set before super.onCreate to the window being created, so
        // recreate() depends on this line to show a new night setting.
        setTheme(themeId());
        super.onCreate(savedInstanceState);

        fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // Runs the replace at once instead of on a later pass, so the fragment is attached before
        // the loop below asks it for preferences.
        getFragmentManager().executePendingTransactions();
        for (String key : ENCRYPTED_KEYS) {
            fragment.findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only from resume to pause means that changes made while another screen is on
        // top, such as the PIN screen, are not handled here.
        application.preferences.registerOnSharedPreferenceChangeListener(this);
        // Leaving the PIN screen before the PIN is confirmed switches the protection off again.
        ((CheckBoxPreference) fragment.findPreference("setting.pinProtect"))
                .setChecked(application.preferences.getBoolean("setting.pinProtect", false));
    }

    @Override
    protected void onPause() {
        application.preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Stores the credential encrypted instead of the plain text the preference would keep.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        application.preferences.edit()
                .putString(preference.getKey(), new AesStringCipher().encrypt((String) newValue))
                .apply();
        // false tells the preference not to store newValue itself, so the cipher text written
        // above is the only stored value. That edit also reaches onSharedPreferenceChanged, which
        // ignores these keys.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only switching protection on asks for a PIN; switching it off needs nothing here.
        if ("setting.pinProtect".equals(key) && preferences.getBoolean(key, false)) {
            application.otherActivityStarted = true;
            Intent intent = new Intent(this, PinProtectActivity.class);
            intent.putExtra("definePin", true);
            startActivity(intent);
        } else if ("setting.nightMode".equals(key) || "setting.nightModeAbyss".equals(key)) {
            application.setTheme(themeId());
            // Recreation runs onCreate again, which reads the new theme through themeId.
            recreate();
        }
    }
}
