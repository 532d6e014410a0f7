/*
 * Checks through Robolectric that opening the editor starts KickstarterNagActivity, that the
 * nag_dismiss button finishes it, and that a later editor launch no longer starts it while
 * KickstarterNagActivity.isNagDismissed() reports true. The dismissal has to carry over from the
 * first editor build to the second one.
 */
package net.ia.iawriter.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.ia.iawriter.R;
import net.ia.iawriter.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor shows the campaign screen once; it closes with its button and is not shown again. */
@RunWith(RobolectricTestRunner.class)
public class KickstarterNagActivityTest {

    /**
     * Pops started intents until the queue is empty or the campaign screen turns up. Other started
     * screens are skipped, and null means the screen was never started. The popped intents are
     * used up, so a second call on the same editor returns null.
     */
    private static String nextScreen(EditorActivity editor) {
        Intent next;
        while ((next = shadowOf(editor).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(KickstarterNagActivity.class.getName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void campaignScreenIsShownOnceFromTheEditor() {
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertEquals(KickstarterNagActivity.class.getName(), nextScreen(editor));

        KickstarterNagActivity nag = Robolectric.buildActivity(KickstarterNagActivity.class).setup().get();
        nag.findViewById(R.id.nag_dismiss).performClick();
        assertTrue(nag.isFinishing());

        EditorActivity again = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertNull(nextScreen(again));
        assertTrue(KickstarterNagActivity.isNagDismissed());
    }
}
