/*
 * Starts the storage list on mounted storage and checks its entries by display name, in order. It
 * then follows the activity the list started into the editor and checks for a heading. Running the
 * application's onCreate again takes the place of a second process start, after which the list
 * must start nothing.
 */
package net.ia.iawriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.filelist.FileListActivity;

import unnamed.FileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app starts to its storage list, and the first start opens the intro in the editor once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsStoragesAndOpensIntroOnFirstRunOnly() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class).setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Names are read from the adapter, so items beyond the visible rows count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileSystem) list.getAdapter().getItem(i)).getDisplayName());
        }
        assertEquals(Arrays.asList("Documents", "External storage", "Dropbox", "Google Drive", "Open from…", "Shared texts"), names);
        // The first row's view must show the same name, so the adapter's data is also what is
        // drawn.
        assertEquals("Documents", ((TextView) list.getChildAt(0).findViewById(R.id.fs_name)).getText().toString());

        // On the first run the list itself starts the editor with the intro.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started).setup().get();
        String text = ((TextView) editor.findViewById(R.id.editor)).getText().toString();
        // The text must begin with a level-one heading; on failure the editor's text is the
        // assertion message.
        assertTrue(text, text.startsWith("# "));

        // A second start of the process finds the intro already shown.
        WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
        app.onCreate();
        // Clears intents left over from the first run, so the null check sees only what the second
        // list starts.
        shadowOf(app).clearNextStartedActivities();
        FileListActivity second = Robolectric.buildActivity(FileListActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
