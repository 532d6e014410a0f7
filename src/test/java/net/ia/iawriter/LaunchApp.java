/*
 * Drives one full launch of the app under Robolectric and reports what appeared. It mounts shared
 * storage, starts local servers for the publishing and storage services, writes their URLs into
 * the app's settings, and then builds the launcher activity found through the package manager. The
 * visible view tree is printed, the decor view is drawn into a PNG, and the servers are stopped.
 */
package net.ia.iawriter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dropbox.api.DropboxServer;
import com.googleapis.drive.DriveServer;
import com.medium.api.MediumServer;
import com.wordpress.api.WordPressServer;
import java.io.FileOutputStream;
import net.ia.iawriter.application.WriterApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Not a unit test (Surefire's default includes skip it): starts the app the way the launcher does,
 * on a device with shared storage, with the local replacements of the outside servers running and
 * the app's settings pointing at them.
 * Run with: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 * (prints the screen's text, writes target/launch.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before any activity starts, so the app sees shared storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediumServer medium = new MediumServer();
        WordPressServer wordPress = new WordPressServer();
        DropboxServer dropbox = DropboxServer.start();
        DriveServer drive = new DriveServer("writer@localhost");
        ((WriterApplication) context).preferences.edit()
                .putString("setting.mediumUrl", medium.getUrl())
                .putString("setting.wordPressUrl", wordPress.getUrl())
                .putString("setting.dropboxUrl", dropbox.getUrl())
                .putString("setting.driveUrl", drive.getUrl())
                .commit();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the test follows whichever activity the
        // launcher would open.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the window has laid out
        // its views before they are measured and drawn.
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        View root = activity.getWindow().getDecorView();
        System.out.println("Launched " + launcher.getName() + " (" + context.getClass().getSimpleName() + ")");
        dump(root, "");
        // The bitmap takes the decor view's laid-out size, which follows from the screen
        // qualifiers in the Config above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
        medium.stop();
        wordPress.stop();
        dropbox.stop();
        drive.stop();
    }

    private static void dump(View view, String indent) {
        // Hidden views and everything beneath them are left out of the dump.
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only views with text or an id are printed, but the children of unprinted groups are
        // still visited, one indent deeper at each level.
        if (!text.isEmpty() || view.getId() != View.NO_ID) {
            String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }
}
