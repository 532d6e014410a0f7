package net.ia.iawriter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ActivityEventLogger;
import unnamed.AppLifecycleHandler;
import unnamed.EventDispatcher;
import unnamed.FileManager;
import unnamed.IntroResources;
import unnamed.Styler;
import unnamed.SyncService;

/**
 * Holds the app-wide objects (storage, styler, sync, event dispatcher),
 * the shared preferences and the state shared between the activities
 */
public class WriterApplication extends Application {
    /**
     * Set at the start of onCreate. It is null before the application has been created.
     */
    private static Context appContext;

    public SharedPreferences prefs;

    public String lastLocation = null;
    public String lastPath = null;

    public int fileCount;
    public int scrollOffset;
    public int firstVisiblePosition;
    
    public FileManager storage;
    
    public Styler viewStyler;
    
    public SyncService sync;
    
    public EventDispatcher bus;

    // easter egg
    public boolean skipNextResume = false;

    // Text waiting to be taken, e.g. imported or intro text
    private String pendingText = null;

    /**
     * Returns the application instance as a static context
     *
     * @return Application context
     */
    public static Context getAppContext() {
        return WriterApplication.appContext;
    }

    /**
     * Reads a raw resource and keeps its text as the pending text
     */
    private void readRawResource(int resource) {
        int i;
        StringBuilder sb = new StringBuilder();

        // Read as characters in chunks of up to 1024, so no character is split between chunks.
        // Any exception discards the whole text. An empty resource leaves the pending text
        // unchanged.
        Resources res = WriterApplication.appContext.getResources();
        InputStreamReader in = new InputStreamReader(res.openRawResource(resource));

        char[] b = new char[1024];
        try {
            while ((i = in.read(b)) != -1) {
                sb.append(b, 0, i);
            }
            in.close();
        } catch (Exception e) {
            sb = null;
        }

        if (sb != null && sb.length() > 0) {
            setPendingText(sb.toString());
        }
    }

    /**
     * Finds the newest intro_NNNN resource and, if it was never shown,
     * marks it as shown and loads its text
     */
    private void showIntroOnFirstRun() {
        Field[] fields = IntroResources.class.getFields();
        // Only fields named "intro_" followed by four digits count. The highest number wins, so
        // intro_0002 beats intro_0001.
        Pattern pattern = Pattern.compile("^intro_(\\d{4})");

        String resourceName = null;

        int highest = 0;
        int version;

        Integer value = 0;

        for (Field field: fields) {
            Matcher matcher = pattern.matcher(field.getName());

            if (matcher.find()) {
                version = Integer.parseInt(matcher.group(1));

                if (version > highest) {
                    highest = version;
                    resourceName = field.getName();
                    try {
                        // The field is static, so the object passed to getInt is ignored. If
                        // reading fails no intro is shown, and a lower-numbered field cannot take
                        // its place because highest keeps the number.
                        value = field.getInt(field);
                    } catch (Exception e) {
                        resourceName = null;
                    }
                }
            }
        }

        // The field name is the preference key, and -1 means never shown. The intro is marked
        // shown before it is read, so it is offered once even if reading fails.
        if (
            resourceName != null
            && this.prefs.getInt(resourceName, -1) == -1
        ) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt(resourceName, 1);
            editor.apply();

            this.readRawResource(value);
        }
    }

    protected String takePendingText() {
        // Reading clears the text, so each pending text is handed out only once.
        String text = this.pendingText;
        this.pendingText = null;
        return text;
    }

    protected void setPendingText(String text) {
        this.pendingText = text;
    }

    /**
     * Checks whether a feature is available on the running Android version
     *
     * @param feature Type of the feature to use
     */
    public boolean supportsFeature(int feature) {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean result = false;
        switch(feature) {
        case 1:
            // Feature 1 holds on API 21 and later, or on releases 4.4.2 to 4.4.4. The dashes
            // around the release keep "4.4" from matching inside "4.4.4". Any other feature number
            // yields false.
            if (
                sdkVersion >= 21
                || (
                    "-4.4.4-;-4.4.3-;-4.4.2-".contains(
                        "-"+Build.VERSION.RELEASE+"-"
                    )
                )
            ) {
                return true;
            }
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because readRawResource reads resources through this static context.
        WriterApplication.appContext = this;

        this.prefs = getSharedPreferences(
                "iawriter_shared_pref",
                Context.MODE_PRIVATE
        );

        this.bus = new EventDispatcher(this);
        this.bus.addListener(new ActivityEventLogger());
        this.bus.addListener(new AppLifecycleHandler(this));


        this.storage = new FileManager(this);
        this.viewStyler = new Styler(this);
        this.sync = new SyncService(this);

        // Runs last, because it needs prefs and may set the pending text.
        this.showIntroOnFirstRun();
    }
}
