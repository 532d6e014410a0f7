/*
 * Drives the PIN screen in its two modes and the lock check that guarded screens run when they
 * resume. openPinScreen starts PinProtectActivity with the "definePin" extra choosing between
 * defining a PIN and unlocking. type clicks the digit keys, and resumeAfter pauses a guarded
 * KickstarterNagActivity and backdates app.startTime before resuming it. The tests share the
 * application's preferences and its pinCheckPending and otherActivityStarted flags, which tie the
 * guard to the PIN screen. The order of steps matters: a PIN must be defined and the switch set
 * before a guarded screen locks.
 */
package net.ia.iawriter.pinprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.utilities.KickstarterNagActivity;

import unnamed.AesStringCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Defining a PIN, the lock of guarded screens after a pause, unlocking, and the guard's time rules. */
@RunWith(RobolectricTestRunner.class)
public class PinProtectActivityTest {
    private WriterApplication app;

    @Before
    public void setUp() {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume, so the screen is ready for clicks when it is
     * returned.
     */
    private PinProtectActivity openPinScreen(boolean definePin) {
        Intent intent = new Intent(app, PinProtectActivity.class).putExtra("definePin", definePin);
        return Robolectric.buildActivity(PinProtectActivity.class, intent).setup().get();
    }

    /**
     * Each digit key is found by a view tag equal to its digit, and the keys are clicked in the
     * order of the string.
     */
    private static void type(PinProtectActivity pin, String digits) {
        for (char c : digits.toCharArray()) {
            pin.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    /** Resumes a guarded screen after a pause that began pausedMillis ago; returns the PIN request it started, if any. */
    private Intent resumeAfter(ActivityController<KickstarterNagActivity> guarded, long pausedMillis) {
        guarded.pause();
        // Set between pause and resume, so the resume check sees a pause of exactly pausedMillis,
        // whatever pause itself recorded.
        app.startTime = System.currentTimeMillis() - pausedMillis;
        guarded.resume();
        // Returns null when no activity was started and consumes the intent, so each call sees
        // only the request from its own resume.
        return shadowOf(guarded.get()).getNextStartedActivity();
    }

    @Test
    public void definedPinLocksAGuardedScreenAfterAPauseAndOnlyTheRightPinUnlocks() {
        // Four digits and next ask for the confirmation, and the same four digits and next finish
        // the screen.
        PinProtectActivity define = openPinScreen(true);
        type(define, "1234");
        define.findViewById(R.id.next).performClick();
        type(define, "1234");
        define.findViewById(R.id.next).performClick();
        assertTrue(define.isFinishing());
        // The preference holds the PIN in another form, and getPinCode gives the plain digits
        // back.
        assertNotEquals("1234", app.preferences.getString("setting.pinProtectPin", ""));
        assertEquals("1234", app.getPinCode());
        app.preferences.edit().putBoolean("setting.pinProtect", true).commit();

        ActivityController<KickstarterNagActivity> guarded = Robolectric.buildActivity(KickstarterNagActivity.class).setup();
        // A 3 s pause stays below the limit. After 11 s the guard asks for the PIN in unlock mode,
        // and since the extra reads false against a default of true it must have been set.
        assertNull(resumeAfter(guarded, 3000));
        Intent request = resumeAfter(guarded, 11000);
        assertEquals(PinProtectActivity.class.getName(), request.getComponent().getClassName());
        assertFalse(request.getBooleanExtra("definePin", true));

        PinProtectActivity unlock = Robolectric.buildActivity(PinProtectActivity.class, request).setup().get();
        assertEquals(app.getString(R.string.pin_input_pin), ((TextView) unlock.findViewById(R.id.input_prompt)).getText().toString());
        // The fourth digit starts the check without pressing next. A wrong PIN shows a toast,
        // keeps the screen open and resets the first dot to its empty image.
        type(unlock, "9999");
        assertEquals(app.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        assertEquals(R.drawable.pin_empty_dark, shadowOf(unlock.findViewById(R.id.pin1).getBackground()).getCreatedFromResId());
        type(unlock, "1234");
        assertTrue(unlock.isFinishing());
        // Unlocking clears the pending flag, so the next resume, even with no pause, starts
        // nothing.
        assertFalse(app.pinCheckPending);
        assertNull(resumeAfter(guarded, 0));
    }

    @Test
    public void definingNeedsFourDigitsAndAMatchingConfirmationAndLeavingSwitchesTheLockOff() {
        // The switch is on before defining starts, so the test can show that closing the screen
        // turns it off.
        app.preferences.edit().putBoolean("setting.pinProtect", true).commit();
        PinProtectActivity define = openPinScreen(true);
        TextView prompt = define.findViewById(R.id.input_prompt);
        // Three digits and next are refused with a toast, and the prompt stays on defining.
        type(define, "123");
        define.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.pin_complete_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pin_define_pin), prompt.getText().toString());

        // The three digits typed before are kept, so one more makes "1234" complete and next moves
        // on to the confirmation.
        type(define, "4");
        define.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.pin_confirm_pin), prompt.getText().toString());
        // A confirmation that differs shows a toast and goes back to defining, without finishing
        // the screen.
        type(define, "4321");
        define.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.pin_no_match), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pin_define_pin), prompt.getText().toString());
        assertFalse(define.isFinishing());

        // Closing without a confirmed PIN switches protection off and leaves no stored PIN.
        define.findViewById(R.id.close).performClick();
        assertTrue(define.isFinishing());
        assertFalse(app.preferences.getBoolean("setting.pinProtect", true));
        assertEquals("", app.getPinCode());
        assertFalse(app.isPinProtected());
    }

    @Test
    public void guardAsksAfterTenSecondsButGivesThirtySecondsAfterAnExternalActivity() {
        app.preferences.edit().putBoolean("setting.pinProtect", true)
                .putString("setting.pinProtectPin", new AesStringCipher().encrypt("2468")).commit();
        ActivityController<KickstarterNagActivity> guarded = Robolectric.buildActivity(KickstarterNagActivity.class).setup();
        // The process starts locked: startTime is 0.
        assertTrue(app.pinCheckPending);
        // Clears the lock from the process start and drops the PIN request the setup resume
        // started, so the checks below see only their own requests.
        app.pinCheckPending = false;
        shadowOf(guarded.get()).clearNextStartedActivities();

        // 9 s is under the ten-second limit.
        assertNull(resumeAfter(guarded, 9000));
        // After an external activity the limit becomes thirty seconds, so 25 s passes, and that
        // return clears the flag again.
        app.otherActivityStarted = true;
        assertNull(resumeAfter(guarded, 25000));
        assertFalse(app.otherActivityStarted);
        app.otherActivityStarted = true;
        // 31 s is past even the longer limit.
        assertEquals(PinProtectActivity.class.getName(), resumeAfter(guarded, 31000).getComponent().getClassName());

        // Leaving the PIN screen without the PIN keeps asking, even right away.
        assertTrue(app.pinCheckPending);
        // The pending flag is still set because the PIN screen was never completed, so a resume
        // with no pause asks again.
        assertEquals(PinProtectActivity.class.getName(), resumeAfter(guarded, 0).getComponent().getClassName());

        // The grace is for one return only.
        app.pinCheckPending = false;
        // Without the flag the normal ten-second limit applies again, and 15 s asks.
        assertEquals(PinProtectActivity.class.getName(), resumeAfter(guarded, 15000).getComponent().getClassName());

        // Without a complete PIN the switch alone does not lock.
        app.pinCheckPending = false;
        app.preferences.edit().putString("setting.pinProtectPin", "").commit();
        // With an empty PIN the switch is on but nothing is asked, even after 60 s.
        assertNull(resumeAfter(guarded, 60000));
    }
}
