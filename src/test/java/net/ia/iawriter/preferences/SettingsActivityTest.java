/*
 * Works the settings screen through its list rows and checks that each change reaches the
 * application's getters, the publishers, the theme or the PIN screen. click finds a row by
 * preference key in the fragment's ListView and clicks it. enter fills an edit-text preference's
 * dialog and confirms it. The tests share the controller built in setUp, and the PIN test pauses
 * and resumes it around the PIN screen.
 */
package net.ia.iawriter.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.pinprotect.PinProtectActivity;

import unnamed.AesStringCipher;
import unnamed.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen writes the keys the app reads, asks for a PIN, sets the theme, stores credentials encrypted. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private WriterApplication app;
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        // setup() brings the activity up to resumed, so the fragment's list already has its rows.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    /**
     * The settings fragment sits in android.R.id.content. Clicking a row acts as a user tap: a
     * checkbox toggles and an edit-text preference opens its dialog. An unknown key fails the test
     * with the key as the message.
     */
    private Preference click(String key) {
        SettingsFragment fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                return (Preference) item;
            }
        }
        fail(key);
        return null;
    }

    private void enter(String key, String value) {
        ((EditTextPreference) click(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work after confirming, so the change listeners have stored the value
        // before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinSwitchAsksForANewPinAndIsOffAgainWhenThatIsLeft() {
        // One tap turns the switch on at once and starts the PIN screen in define mode.
        CheckBoxPreference pin = (CheckBoxPreference) click("setting.pinProtect");
        assertTrue(app.preferences.getBoolean("setting.pinProtect", false));
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PinProtectActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("definePin", false));

        // The settings screen is paused while the PIN screen runs and resumed after it is closed,
        // as in real use. The checkbox then shows the switch that closing turned off.
        controller.pause();
        PinProtectActivity define = Robolectric.buildActivity(PinProtectActivity.class, request).setup().get();
        define.findViewById(R.id.close).performClick();
        controller.resume();
        assertFalse(pin.isChecked());
        assertFalse(app.isPinProtected());
    }

    @Test
    public void screenWritesTheKeysTheAppReads() {
        click("setting.horizontalSwipe");
        // One tap leaves the key the application reads set to false.
        assertFalse(app.isHorizontalSwipe());
    }

    @Test
    public void publishingCredentialsAreStoredEncryptedForThePublishers() {
        // No Medium token is present before the first enter.
        assertFalse(app.mediumPublisher.hasToken());
        enter("setting.mediumToken", "medium-token");
        enter("setting.wordPressToken", "wp-token");
        enter("setting.wordPressBlogId", "4711");
        enter("setting.wordPressBlogUrl", "https://blog.example.org");

        String stored = app.preferences.getString("setting.wordPressBlogUrl", "");
        // The blog URL is stored as ciphertext, and transform turns it back into the entered text.
        assertNotEquals("https://blog.example.org", stored);
        assertEquals("https://blog.example.org", new AesStringCipher().transform(stored));
        // Both publishers read the stored values through the encryption.
        assertTrue(app.mediumPublisher.hasToken());
        assertTrue(app.wordPressPublisher.loadCredentials());

        AesStringCipher cipher = new AesStringCipher();
        // Umlauts, a dash and a check mark across several blocks come back unchanged. PINs that
        // differ in one digit give different ciphertexts.
        String plain = "ä ö ü – ✓ and a longer line over several cipher blocks";
        assertEquals(plain, cipher.transform(cipher.encrypt(plain)));
        assertNotEquals(cipher.encrypt("1234"), cipher.encrypt("1235"));
    }

    @Test
    public void nightModeSetsTheAppThemeWithAbyssInSettingsAndTheEditorMenuTogglesIt() {
        // Both colours come from resources, so the checks below compare against the values the
        // themes use.
        int abyss = app.getResources().getColor(R.color.editor_blind_abyss);
        int night = app.getResources().getColor(R.color.editor_blind_night);
        // Abyss is switched on before night mode. Once night mode is on, abyss selects the blind
        // colour, and turning abyss off switches to the night colour at once.
        click("setting.nightModeAbyss");
        click("setting.nightMode");
        assertEquals(abyss, WriterApplication.getThemeColor(R.attr.editor_blind));
        click("setting.nightModeAbyss");
        assertEquals(night, WriterApplication.getThemeColor(R.attr.editor_blind));

        // The editor's menu item flips the same app-wide night mode: first off, then on again.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_night_mode);
        assertFalse(app.isNightMode());
        shadowOf(editor).clickMenuItem(R.id.action_night_mode);
        assertTrue(app.isNightMode());
    }
}
