/*
 * Exercises PublishingService, which posts the document as a draft to Medium or WordPress.com.
 * Each test starts a MediumServer and a WordPressServer and puts their URLs into preferences, so
 * the service talks to them. Credentials are kept as AesStringCipher-encrypted strings, the same
 * form the settings screen writes. A test either picks an entry in an export popup, which starts
 * the service, or builds the POST intent itself. run then starts the service and polls in real
 * time until two new toasts have appeared (the start message and the outcome) and returns the last
 * one.
 */
package net.ia.iawriter.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.medium.api.MediumServer;
import com.wordpress.api.WordPressServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.editor.EditorActivity;
import net.ia.iawriter.preferences.SettingsActivity;
import net.ia.iawriter.preview.PreviewActivity;

import unnamed.AesStringCipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a draft to Medium and WordPress.com, against the local replacements of both servers. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest {
    /**
     * The post title comes from the heading ("Morning notes"), while the content is sent
     * unchanged, heading included.
     */
    private static final String TEXT = "# Morning notes\n\nThe *first* light.";

    private WriterApplication app;
    private MediumServer medium;
    private WordPressServer wordPress;

    @Before
    public void startServers() throws Exception {
        app = (WriterApplication) RuntimeEnvironment.getApplication();
        medium = new MediumServer();
        wordPress = new WordPressServer();
        // The server URLs must be in preferences before any activity or service reads them.
        app.preferences.edit().putString("setting.mediumUrl", medium.getUrl())
                .putString("setting.wordPressUrl", wordPress.getUrl()).commit();
    }

    @After
    public void stopServers() {
        // Both servers are stopped after every test, because startServers creates new ones each
        // time.
        medium.stop();
        wordPress.stop();
    }

    @Test
    public void publishesMediumDraftFromEditorExportMenu() {
        // The token maps to a user whose id the draft is expected to carry as authorId. The token
        // is stored encrypted, as settings would store it.
        medium.addUser("m-token", new MediumServer.User("5303d74c64f6", "writer", "A Writer",
                "https://medium.com/@writer", "https://images.example/writer.png", true));
        store("setting.mediumToken", "m-token");

        assertEquals(app.getString(R.string.publication_success), publishFromEditor(R.id.publish_medium_item));

        assertEquals(1, medium.posts.size());
        MediumServer.Post post = medium.posts.get(0);
        assertEquals("5303d74c64f6", post.authorId);
        assertEquals("Morning notes", post.title);
        assertEquals(TEXT, post.content);
        assertEquals("markdown", post.contentFormat);
        assertEquals("draft", post.publishStatus);
    }

    @Test
    public void publishesWordPressDraftFromEditorExportMenu() {
        // The token is bound to blog 87654321, and the stored blog id and URL point at that blog,
        // so the post is allowed.
        wordPress.addToken("w-token", "87654321");
        store("setting.wordPressToken", "w-token");
        store("setting.wordPressBlogId", "87654321");
        store("setting.wordPressBlogUrl", "https://writer.wordpress.com");

        assertEquals(app.getString(R.string.publication_success), publishFromEditor(R.id.publish_wordpress_item));

        assertEquals(1, wordPress.posts.size());
        WordPressServer.Post post = wordPress.posts.get(0);
        assertEquals("87654321", post.blogId);
        assertEquals("Morning notes", post.fields.get("title"));
        assertEquals(TEXT, post.fields.get("content"));
        assertEquals("draft", post.fields.get("status"));
    }

    /**
     * The cases run in order on one server, each changing only the stored token. No token, an
     * unknown token, a user whose image is null, and a user whose last flag is false each map to
     * their own message.
     */
    @Test
    public void mediumErrorsShowTheirMessages() {
        assertEquals(app.getString(R.string.medium_missing_token), runService("Medium"));

        store("setting.mediumToken", "unknown");
        assertEquals(app.getString(R.string.medium_invalid_token), runService("Medium"));

        // A /me answer without all five fields.
        medium.addUser("no-image", new MediumServer.User("u2", "plain", "Plain", "https://medium.com/@plain", null, true));
        store("setting.mediumToken", "no-image");
        assertEquals(app.getString(R.string.medium_user_error), runService("Medium"));

        medium.addUser("reader", new MediumServer.User("u3", "reader", "Reader", "https://medium.com/@reader", "i.png", false));
        store("setting.mediumToken", "reader");
        assertEquals(app.getString(R.string.post_permission_error), runService("Medium"));

        // The user stays cached for the token, so the post itself meets the outage.
        medium.unavailable = true;
        assertEquals(app.getString(R.string.medium_server_error), runService("Medium"));
        assertTrue(medium.posts.isEmpty());
    }

    @Test
    public void wordPressErrorsShowTheirMessages() {
        // With a token but no blog id or URL, the service reports wordpress_missing_token. A blog
        // id the token is not bound to gives post_permission_error, and an outage on the right
        // blog gives post_error.
        wordPress.addToken("w-token", "1");
        store("setting.wordPressToken", "w-token");
        assertEquals(app.getString(R.string.wordpress_missing_token), runService("WordPress"));

        store("setting.wordPressBlogId", "2");
        store("setting.wordPressBlogUrl", "https://other.wordpress.com");
        assertEquals(app.getString(R.string.post_permission_error), runService("WordPress"));

        store("setting.wordPressBlogId", "1");
        wordPress.unavailable = true;
        assertEquals(app.getString(R.string.post_error), runService("WordPress"));
        assertTrue(wordPress.posts.isEmpty());
    }

    @Test
    public void exportMenusOfferPublishingOnceCredentialsAreEnteredInSettings() {
        // The editor exists before any credentials are entered, and each call to exportEntries
        // opens its menu afresh. The list therefore follows the settings as they change: Medium
        // needs only its token, while WordPress also needs the blog id and URL.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        List<Integer> entries = exportEntries(editor);
        assertTrue(entries.contains(R.id.export_html_item));
        assertTrue(!entries.contains(R.id.publish_medium_item) && !entries.contains(R.id.publish_wordpress_item));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(settings, "setting.mediumToken", "m-token");
        enter(settings, "setting.wordPressToken", "w-token");
        enter(settings, "setting.wordPressBlogId", "87654321");
        entries = exportEntries(editor);
        assertTrue(entries.contains(R.id.publish_medium_item) && !entries.contains(R.id.publish_wordpress_item));
        // Values entered through settings are stored encrypted, and transform of the stored string
        // gives back the typed token.
        assertEquals("m-token", new AesStringCipher().transform(app.preferences.getString("setting.mediumToken", "")));

        enter(settings, "setting.wordPressBlogUrl", "https://writer.wordpress.com");
        assertTrue(exportEntries(editor).containsAll(Arrays.asList(R.id.publish_medium_item, R.id.publish_wordpress_item)));

        Intent preview = new Intent(app, PreviewActivity.class).putExtra(Intent.EXTRA_TEXT, TEXT);
        entries = exportEntries(Robolectric.buildActivity(PreviewActivity.class, preview).setup().get());
        assertTrue(entries.containsAll(Arrays.asList(R.id.publish_medium_item, R.id.publish_wordpress_item)));

        enter(settings, "setting.mediumToken", "");
        assertTrue(!exportEntries(editor).contains(R.id.publish_medium_item));
    }

    private void store(String key, String value) {
        // Writes the value encrypted, in the same form the settings screen stores.
        app.preferences.edit().putString(key, new AesStringCipher().encrypt(value)).commit();
    }

    /** Types the text into the editor, picks the entry of its export menu and runs the service that starts. */
    private String publishFromEditor(int itemId) {
        // Other services may start as well when the editor opens, so the wait below keeps only a
        // PublishingService intent. If the popup lacks the item, no such intent comes and waitFor
        // fails on its deadline.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        ((TextView) editor.findViewById(R.id.editor)).setText(TEXT);
        ListView list = openExportMenu(editor);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(PublishingService.class.getName())) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        return run(started.get(0));
    }

    private String runService(String target) {
        // Builds the POST intent with the target name and text extras directly, without going
        // through any menu.
        return run(new Intent(app, PublishingService.class).setAction("net.ia.iawriter.POST")
                .putExtra("net.ia.iawriter.TARGET", target).putExtra("net.ia.iawriter.TEXT", TEXT));
    }

    /** Runs the service for the intent and returns the toast that follows "Publishing…". */
    private String run(Intent intent) {
        // The toast count is taken before starting, because toasts from earlier calls in the same
        // test remain. startCommand passes flags 0 and start id 1, and the service is destroyed
        // only after the outcome toast has appeared.
        int shown = ShadowToast.shownToastCount();
        ServiceController<PublishingService> service = Robolectric.buildService(PublishingService.class, intent).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.shownToastCount() >= shown + 2);
        service.destroy();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.start_publishing)));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Each pass drains the main looper and sleeps 10 ms until the condition holds. After 10
        // seconds it fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity's export menu and returns the list the popup shows. */
    private static ListView openExportMenu(Activity activity) {
        // The export popup opens in a window of its own, so the last root registered with
        // WindowManagerGlobal is taken as the popup. Its list is then found by a depth-first
        // search.
        shadowOf(activity).clickMenuItem(R.id.action_export);
        shadowOf(Looper.getMainLooper()).idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        return findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
    }

    private static List<Integer> exportEntries(Activity activity) {
        ListAdapter adapter = openExportMenu(activity).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((android.view.MenuItem) adapter.getItem(i)).getItemId());
        }
        return ids;
    }

    private static ListView findList(View view) {
        // Returns the first ListView in depth-first order, or null when the subtree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Taps the preference in the settings list, types the value into its dialog and confirms. */
    private static void enter(SettingsActivity settings, String key, String value) {
        // Clicking the preference's row opens its edit dialog. The value is put into that dialog's
        // field and saved through the positive button, the same path a user takes. The idle
        // afterwards runs listeners so the menus reflect the change.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        preference.getEditText().setText(value);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
