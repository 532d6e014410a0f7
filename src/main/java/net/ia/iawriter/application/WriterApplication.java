/*
 * Application object that holds state shared across the process: a static self-reference returned
 * by getContext, the default SharedPreferences, the helper objects built in onCreate, and a
 * one-shot pending-text slot that the importer or the intro loader fills and the editor drains.
 * Settings getters and toggles read and write "setting.*" keys in those preferences. setTheme
 * records the theme id so that getThemeColor can resolve attributes against the current theme.
 * onCreate must set appContext and preferences before applying the theme or loading the intro,
 * since both read them.
 */
package net.ia.iawriter.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ia.iawriter.R;
import net.ia.iawriter.firebase.CollaborationHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import unnamed.AesStringCipher;
import unnamed.Document;
import unnamed.DocxExporter;
import unnamed.FileSystemManager;
import unnamed.MarkdownStyler;
import unnamed.MediumPublisher;
import unnamed.PinGuardActivity;
import unnamed.TypographyMetrics;
import unnamed.WordPressPublisher;

public class WriterApplication extends Application {
    /**
     * One-shot handoff slot: setPendingText fills it, and takePendingText returns it and clears
     * it.
     */
    private String pendingText = null;
    private PinGuardActivity activeEditor = null;
    private Tracker tracker;

    public SharedPreferences preferences;
    public FileSystemManager documentManager;
    public TypographyMetrics typographyMetrics;
    public MarkdownStyler markdownStyler;
    public MediumPublisher mediumPublisher;
    public WordPressPublisher wordPressPublisher;
    public CollaborationHelper collaborationHelper;
    public WebView webView;
    public long startTime;
    public int fileListMode = 1;
    public String lastSearch = "";
    public Document.ListState listState = null;
    public String lastSharedTextId = null;
    public boolean pinCheckPending = false;
    public boolean otherActivityStarted = false;

    /**
     * Null until onCreate runs, so getContext returns null before then.
     */
    private static WriterApplication appContext;
    private static int themeResId;

    /**
     * Resolves the attribute against the last theme passed to setTheme to get a resource id, then
     * loads that color. The TypedArray is recycled before the color lookup because only the id is
     * needed.
     */
    public static int getThemeColor(int colorAttrId) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(themeResId, new int[]{colorAttrId});
        int attributeResourceId = a.getResourceId(0, 0);
        a.recycle();
        return getContext().getResources().getColor(attributeResourceId);
    }

    /**
     * Reads the raw resource as UTF-8, adding "\n" after each line. On any failure the builder is
     * dropped and pending text stays unchanged, as it also does for an empty resource.
     */
    private void loadRawResource(int resourceId) {
        StringBuilder sb = new StringBuilder();
        try {
            Resources res = appContext.getResources();
            InputStream in_s = res.openRawResource(resourceId);

            BufferedReader br = new BufferedReader(new InputStreamReader(in_s, "UTF-8"));
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        } catch (Exception e) {
            sb = null;
        }

        if (sb != null && sb.length() > 0) {
            setPendingText(sb.toString());
        }
    }
    public static WriterApplication getContext() {
        return appContext;
    }
    private void showIntroOnFirstRun() {
        // Scans R.raw field names for intro_ followed by four digits and keeps the highest number.
        // With intro_0003 and intro_0012 it picks intro_0012 (12 > 3). A stored value of -1 means
        // that name was never shown, so it is marked 1 and its text becomes pending text. Each new
        // higher-numbered intro therefore shows once.
        Pattern pattern = Pattern.compile("^intro_(\\d{4})");

        int resourceId = 0;
        int lastNumber = 0;

        String preferenceName = null;
        for (Field f : R.raw.class.getFields()) {
            Matcher m = pattern.matcher(f.getName());
            if (!m.find()) {
                continue;
            }

            int number = Integer.parseInt(m.group(1));
            if (number > lastNumber) {
                lastNumber = number;
                preferenceName = f.getName();

                try {
                    // Reads the static field's value. On failure the name is cleared while
                    // lastNumber stays raised, so no intro shows unless a higher-numbered field
                    // follows.
                    resourceId = f.getInt(f);
                } catch (Exception e) {
                    preferenceName = null;
                }
            }
        }

        if (preferenceName != null && preferences.getInt(preferenceName, -1) == -1) {
            Editor editor = preferences.edit();
            editor.putInt(preferenceName, 1);
            editor.apply();
            loadRawResource(resourceId);
        }
    }
    /**
     * Returns null when nothing is pending, and clears the slot so the text is consumed only once.
     */
    public String takePendingText() {
        String text = pendingText;
        pendingText = null;
        return text;
    }
    public void showToastFromResource(int resourceId, int duration) {
        showToast(appContext.getText(resourceId).toString(), duration);
    }
    public void setActiveEditor(PinGuardActivity editor) {
        activeEditor = editor;
    }
    public void setPendingText(String pendingText) {
        this.pendingText = pendingText;
    }
    public void showToast(String message, int duration) {
        Toast toast = Toast.makeText(appContext, message, duration);
        // The toast is pinned to the top, offset by the toast_top dimension.
        toast.setGravity(Gravity.TOP, 0, (int) getResources().getDimension(R.dimen.toast_top));
        toast.show();
    }
    public void setIconicInfoDisplayed(boolean displayed) {
        Editor editor = preferences.edit();
        editor.putBoolean("setting.iconicInfoDisplayed", displayed);
        editor.apply();
    }
    public void setPreviewTemplate(int template) {
        Editor editor = preferences.edit();
        editor.putInt("setting.previewTemplate", template);
        editor.apply();
    }
    /**
     * Clears only when the same instance is passed, so an older editor finishing after a newer one
     * registered does not erase the newer reference.
     */
    public void clearActiveEditor(PinGuardActivity editor) {
        if (activeEditor == editor)
            activeEditor = null;
    }
    public boolean hasPendingText() {
        return pendingText != null;
    }
    public PinGuardActivity getActiveEditor() {
        return activeEditor;
    }
    public boolean isNightMode() {
        return preferences.getBoolean("setting.nightMode", false);
    }
    public boolean isNightModeAbyss() {
        return preferences.getBoolean("setting.nightModeAbyss", false);
    }
    public boolean isPinProtected() {
        // Protection counts only when the flag is on and the decoded PIN is exactly four
        // characters long.
        return preferences.getBoolean("setting.pinProtect", false) && getPinCode().length() == 4;
    }
    /**
     * An empty stored value returns "" without calling the cipher; otherwise the stored string is
     * passed through AesStringCipher.transform.
     */
    public String getPinCode() {
        String value = preferences.getString("setting.pinProtectPin", "");
        if (value.length() == 0) {
            return "";
        }
        return new AesStringCipher().transform(value);
    }
    /**
     * Writes the flipped flag, then reapplies the theme. The Abyss theme is used only when night
     * mode is on and the Abyss flag is set, the same choice onCreate makes.
     */
    public void toggleNightMode() {
        boolean nightMode = !isNightMode();
        Editor editor = preferences.edit();
        editor.putBoolean("setting.nightMode", nightMode);
        editor.apply();
        setTheme(nightMode ? (isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) : R.style.WriterAppThemeDay);
    }
    public boolean isFocusMode() {
        return preferences.getBoolean("setting.focusMode", false);
    }
    public void toggleFocusMode() {
        boolean focusMode = !isFocusMode();
        Editor editor = preferences.edit();
        editor.putBoolean("setting.focusMode", focusMode);
        editor.apply();
    }
    public boolean isWordCount() {
        return preferences.getBoolean("setting.wordCount", false);
    }
    public void toggleWordCount() {
        boolean wordCount = !isWordCount();
        Editor editor = preferences.edit();
        editor.putBoolean("setting.wordCount", wordCount);
        editor.apply();
    }
    public int getPreviewTemplate() {
        return preferences.getInt("setting.previewTemplate", 0);
    }
    public boolean isIconicInfoDisplayed() {
        return preferences.getBoolean("setting.iconicInfoDisplayed", false);
    }
    /**
     * Order matters: appContext and preferences come first because isNightMode, the helpers and
     * showIntroOnFirstRun depend on them.
     */
    @Override public void onCreate() {
        super.onCreate();

        appContext = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setTheme(isNightMode() ? (isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) : R.style.WriterAppThemeDay);
        startTime = 0L;
        documentManager = new FileSystemManager(this);
        typographyMetrics = new TypographyMetrics(this);
        markdownStyler = new MarkdownStyler(this);
        mediumPublisher = new MediumPublisher(this);
        wordPressPublisher = new WordPressPublisher(this);
        collaborationHelper = new CollaborationHelper(this);

        DocxExporter.clearExportCache();
        showIntroOnFirstRun();
    }

    /**
     * Unlike the other flags, this one defaults to true.
     */
    public boolean isHorizontalSwipe() {
        return preferences.getBoolean("setting.horizontalSwipe", true);
    }

    /**
     * Synchronized lazy creation, so concurrent first callers share one tracker built from
     * R.xml.global_tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics factory = GoogleAnalytics.getInstance(this);
            tracker = factory.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Both onCreate and toggleNightMode go through this method, which keeps themeResId in step for
     * getThemeColor.
     */
    @Override public void setTheme(int resourceId) {
        super.setTheme(resourceId);
        themeResId = resourceId;
    }
}
