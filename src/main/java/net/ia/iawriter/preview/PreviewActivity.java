/*
 * Shows the text passed in the launching intent as HTML in a WebView, and offers printing, export,
 * publishing and a choice of template for it. onCreate reads the text and sets up the theme and
 * toolbar. Each onResume rebuilds the swipe detector and calls refreshPreview, which cancels any
 * running PreviewRenderTask and starts a new one. The task renders the text through the template
 * chosen in the application settings on a background thread, then loads the HTML and reveals the
 * WebView. The menu handlers and the task share the text and renderTask fields, and picking a
 * template from the menu also calls refreshPreview.
 */
package net.ia.iawriter.preview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.export.HtmlExportService;
import net.ia.iawriter.export.PublishingService;
import net.ia.iawriter.export.WordExportService;

import unnamed.PageTemplateLoader;
import unnamed.PinGuardActivity;
import unnamed.SwipeGestureListener;
import unnamed.TextHelper;

public class PreviewActivity extends PinGuardActivity implements SwipeGestureListener.SwipeListener {
    private WriterApplication application;
    private WebView webView;
    private Handler handler;
    private Tracker tracker;
    /**
     * Null while horizontal swipe is off in the application settings; onResume rebuilds it each
     * time, so a changed setting applies on return.
     */
    private GestureDetector gestureDetector = null;
    private PageTemplateLoader htmlRenderer;
    /**
     * Starts as the EXTRA_TEXT of the intent; a render replaces it with the expanded text, so
     * export actions that run after a render send that version.
     */
    private String text;
    /**
     * The render whose result should be shown, or null when none is pending; refreshPreview
     * replaces it and the task clears it when it finishes.
     */
    private PreviewRenderTask renderTask = null;
    /**
     * True until the first non-empty render, so only that first render hides the WebView behind
     * the loading indicator.
     */
    private boolean showLoading;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector reports the event as handled, the || short-circuits and super is
        // skipped, so a swipe never reaches the views below.
        return (gestureDetector != null ? gestureDetector.onTouchEvent(ev) : false) ||
                super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (WriterApplication)getApplication();
        tracker = application.getTracker();
        // The theme must be set before setContentView, because the layout takes its styles from
        // the active theme when it is inflated.
        int themeResId = application.isNightMode() ?
                (application.isNightModeAbyss() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight) :
                R.style.WriterAppThemeDay;
        setTheme(themeResId);
        setContentView(R.layout.activity_preview);
        webView = (WebView)findViewById(R.id.preview);
        handler = new Handler();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            Spannable spannable = new SpannableString(getString(R.string.preview));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                spannable.setSpan(new TextAppearanceSpan(this, R.style.ActionBarTitle),
                        0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            actionBar.setTitle(spannable);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            Drawable arrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            actionBar.setHomeAsUpIndicator(arrow);
        }

        // The text to preview arrives only through this extra; with no extra the user gets an
        // error toast and the activity is finished.
        text = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        if (text == null) {
            application.showToastFromResource(R.string.load_error_preview, Toast.LENGTH_SHORT);
            finish();
        }

		  /* set hasn't rendered yet */
        showLoading = true;

        htmlRenderer = new PageTemplateLoader();
    }

    /**
     * Called only from the PDF export entry, which the export menu shows only from KitKat on,
     * where PrintManager exists.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void printPreview() {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager)getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter;

        // From Lollipop on, the adapter takes the export title as the document name; older
        // releases only have the no-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(getString(R.string.export_title));
        }
        else {
            printAdapter = webView.createPrintDocumentAdapter();
        }

        // An empty PrintAttributes builder passes no preferences, leaving page size and margins to
        // the system print dialog.
        printManager.print(getString(R.string.export_title), printAdapter, new PrintAttributes.Builder().build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_preview, menu);
        return true;
    }

    /**
     * Maps an export menu id to the action label sent to analytics; any other id, such as the
     * hidden collaboration entry, yields "None". For example, export_html_item gives
     * "Export-HTML".
     */
    private String exportLabel(int id) {
        String label = "None";

        switch(id) {
            case R.id.export_pdf_item:
                label = "Export-PDF";
                break;
            case R.id.export_html_item:
                label = "Export-HTML";
                break;
            case R.id.export_plain_item:
                label = "Export-Plain";
                break;
            case R.id.publish_medium_item:
                label = "Publish-Medium";
                break;
            case R.id.publish_wordpress_item:
                label = "Publish-Wordpress";
                break;
            case R.id.export_word_item:
                label = "Export-Word";
                break;
        }

        return label;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_export) {
            // The popup is anchored to the toolbar's export button, so it opens beneath that icon.
            final PopupMenu popup = new PopupMenu(this, findViewById(R.id.action_export));
            Menu menu = popup.getMenu();
            MenuInflater inflater = popup.getMenuInflater();

            inflater.inflate(R.menu.export_menu, menu);

            /* deactivate collaboration export entry */
            menu.findItem(R.id.export_collaborate_item).setVisible(false);

            /* show PDF export entry only where printing is available */
            menu.findItem(R.id.export_pdf_item).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

            /* hide Medium export entry if disabled */
            menu.findItem(R.id.publish_medium_item).setVisible(application.mediumPublisher.hasToken());

            /* hide WordPress export entry if disabled */
            menu.findItem(R.id.publish_wordpress_item).setVisible(application.wordPressPublisher.loadCredentials());

            // The tracking event goes out before the action runs, so it is sent even when the
            // share intent later fails.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Send tracking event
                    tracker.send(new HitBuilders.EventBuilder()
                                                  .setCategory("Action")
                                                  .setAction(exportLabel(item.getItemId()))
                                                  .build());
		    application.otherActivityStarted = true;
                    Intent i;

                    switch(item.getItemId()) {
                        case R.id.export_plain_item:
                            // ACTION_SEND throws when no app on the device can receive plain text,
                            // so the failure turns into a toast and not a crash.
                            try {
                                i = new Intent();
                                i.setAction(Intent.ACTION_SEND);
                                i.putExtra(Intent.EXTRA_TEXT, text);
                                i.setType("text/plain");
                                startActivity(i);
                            }
                            catch (Exception e) {
                                application.showToastFromResource(R.string.no_action_send, Toast.LENGTH_SHORT);
                            }

                            break;
                        case R.id.export_pdf_item:
                            printPreview();

                            break;
                        case R.id.export_word_item:
                            i = new Intent(PreviewActivity.this, WordExportService.class);
                            i.setAction("net.ia.iawriter.POST");
                            i.putExtra("net.ia.iawriter.TEXT", text);

                            // The Word file is named after the first paragraph of the text; when
                            // that is empty the export title is used instead.
                            String name = application.markdownStyler.firstParagraph(text);
                            name = name.length() == 0 ? getResources().getString(R.string.export_title) : name;

                            i.putExtra("net.ia.iawriter.NAME", name);
                            startService(i);

                            break;
                        case R.id.export_html_item:
                            i = new Intent(PreviewActivity.this, HtmlExportService.class);
                            i.setAction("net.ia.iawriter.POST");
                            i.putExtra("net.ia.iawriter.TEMPLATE_ID", application.getPreviewTemplate());
                            i.putExtra("net.ia.iawriter.TEXT", text);
                            startService(i);

                            break;
                        case R.id.publish_medium_item:
                            i = new Intent(PreviewActivity.this, PublishingService.class);
                            i.setAction("net.ia.iawriter.POST");
                            i.putExtra("net.ia.iawriter.TARGET", "Medium");
                            i.putExtra("net.ia.iawriter.TEXT", text);
                            startService(i);

                            break;
                        case R.id.publish_wordpress_item:
                            i = new Intent(PreviewActivity.this, PublishingService.class);
                            i.setAction("net.ia.iawriter.POST");
                            i.putExtra("net.ia.iawriter.TARGET", "WordPress");
                            i.putExtra("net.ia.iawriter.TEXT", text);
                            startService(i);

                            break;
                    }

                    return true;
                }
            });

            popup.show();
            return true;
        }
        else if (id == R.id.action_select_template) {
            PopupMenu popup = new PopupMenu(this, findViewById(R.id.action_select_template));
            Menu menu = popup.getMenu();
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.templates_menu, menu);

            // All four entries are first made non-checkable, then only the one matching the stored
            // template index gets a check mark; an index outside 0 to 3 leaves none checked.
            menu.findItem(R.id.modern_item).setCheckable(false);
            menu.findItem(R.id.classic_item).setCheckable(false);
            menu.findItem(R.id.manuscript_item).setCheckable(false);
            menu.findItem(R.id.iconic_item).setCheckable(false);

            switch(application.getPreviewTemplate()) {
                case 0:
                    menu.findItem(R.id.modern_item).setCheckable(true);
                    menu.findItem(R.id.modern_item).setChecked(true);
                    break;
                case 1:
                    menu.findItem(R.id.classic_item).setCheckable(true);
                    menu.findItem(R.id.classic_item).setChecked(true);
                    break;
                case 2:
                    menu.findItem(R.id.manuscript_item).setCheckable(true);
                    menu.findItem(R.id.manuscript_item).setChecked(true);
                    break;
                case 3:
                    menu.findItem(R.id.iconic_item).setCheckable(true);
                    menu.findItem(R.id.iconic_item).setChecked(true);
                    break;
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Indices 0 to 2 break out and reach the shared refreshPreview below. The
                    // iconic case refreshes on its own, shows its info dialog only the first time,
                    // and returns early. Any other id returns without storing or refreshing
                    // anything.
                    switch(item.getItemId()) {
                        case R.id.modern_item:
                            application.setPreviewTemplate(0);
                            break;
                        case R.id.classic_item:
                            application.setPreviewTemplate(1);
                            break;
                        case R.id.manuscript_item:
                            application.setPreviewTemplate(2);
                            break;
                        case R.id.iconic_item:
                            application.setPreviewTemplate(3);

                            refreshPreview();

                            // The flag is set before the dialog is shown, so the dialog appears
                            // only on the first selection of this template, even if it is
                            // dismissed at once.
                            if (!application.isIconicInfoDisplayed()) {
                                application.setIconicInfoDisplayed(true);

                                AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                                Spannable spannable = new SpannableString(getText(R.string.iconic_title));
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    spannable.setSpan(new TextAppearanceSpan(PreviewActivity.this, R.style.DialogTitle),
                                            0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                builder.setTitle(spannable);
                                builder.setMessage(getResources().getString(R.string.iconic_text));        
                                builder.setPositiveButton(R.string.iconic_ok, null);

                                builder.show();
                            }

                            return true;
                        default:
                            return true;
                    }

                    refreshPreview();

                    return true;
                }
            });

            popup.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        /* set reverse animation for activity finish */
        overridePendingTransition(R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Passing null drops every pending callback and message on this handler, so none of them
        // runs while the activity is paused.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        /* make sure animations are set on resume */
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        // Send tracking info
        tracker.setScreenName("Preview");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Rebuilt on each resume so that a change to the horizontal swipe setting takes effect
        // here.
        gestureDetector = (application.isHorizontalSwipe()) ?
                new GestureDetector(this, new SwipeGestureListener(this)):null;

        // start preview rendering
        refreshPreview();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the activity itself go through the same detector, so swipes over
        // empty space are caught too.
        return (gestureDetector != null && gestureDetector.onTouchEvent(ev)) ||
                super.onTouchEvent(ev);
    }

    @Override
    public boolean onSwipeLeft() {
        // Returning false leaves the gesture unconsumed, so only a right swipe acts, closing the
        // preview.
        return false;
    }

    @Override
    public boolean onSwipeRight() {
        finish();		
        return true;
    }

    @Override
    public boolean onSwipeUp() {
        return false;
    }

    @Override
    public boolean onSwipeDown() {
        return false;
    }

    /**
     * cancel(false) does not interrupt a render already running; it only sees to it that its
     * onCancelled runs and its onPostExecute does not. renderTask is replaced before the old task
     * can report, which is how onCancelled tells an old task from the current one.
     */
    private void refreshPreview() {
        if (renderTask != null) {
            renderTask.cancel(false);
        }

        renderTask = new PreviewRenderTask();
        renderTask.execute();
    }

    /* background task rendering the text into the selected preview template */

    class PreviewRenderTask extends AsyncTask < Void, Void, String > {
        /**
         * Runs on the UI thread before the background work, so the indicator appears before any
         * rendering starts.
         */
        protected void onPreExecute() {
            if (showLoading) {
                webView.setVisibility(View.GONE);
                findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
            }
        }

        protected String doInBackground(Void... nothing) {
            // A task cancelled before it was scheduled skips all work; its empty result then goes
            // to onCancelled, not onPostExecute.
            if (!isCancelled()) {
                String html;

                // The expansion needs the open document as context, so the text is expanded only
                // when a current file is set.
                if (application.documentManager.getCurrentFile() != null) {
                    text = application.markdownStyler.expandFile(text, application.documentManager.getCurrentFile());
                }

                // Template indices 0 to 3 map to the sans, serif, mono and iconic template
                // folders; any other value yields an empty string, which onPostExecute reports as
                // a load error.
                switch(application.getPreviewTemplate()) {
                    case 0:
                    html = htmlRenderer.renderTemplate(application, "template_sans/local.tpl.html", text);
                    break;
                    case 1:
                    html = htmlRenderer.renderTemplate(application, "template_serif/local.tpl.html", text);
                    break;
                    case 2:
                    html = htmlRenderer.renderTemplate(application, "template_mono/local.tpl.html", text);
                    break;
                    case 3:
                    html = htmlRenderer.renderTemplate(application, "template_iconic/local.tpl.html", text);
                    break;
                    default:
                    return "";
                }

                return html;
            } else {
                return "";
            }
        }

        protected void onPostExecute(String html) {
            // An empty result means no template matched, so this branch never loads blank HTML
            // into the view.
            if (html.length() > 0) {
                showLoading = false;
                // With the asset root as base URL, relative links in the template HTML, such as
                // stylesheets or images, resolve to files bundled in the app.
                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);

                webView.setWebViewClient(new WebViewClient() {

                    // Web links open in an outside app through ACTION_VIEW, and returning true
                    // keeps the WebView from navigating away from the preview. Any other URL
                    // returns false and the WebView loads it itself.
                    boolean openExternalUrl(WebView view, Uri uri) {
                        if (uri != null && TextHelper.isWebUrl(uri.toString())) {
                            Context context = view.getContext();
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                            return true;
                        } else {
                            return false;
                        }
                    }

                    // From Nougat on, the WebView calls the WebResourceRequest form of this
                    // method; older releases call the String form below, and both go to
                    // openExternalUrl.
                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return openExternalUrl(view, request.getUrl());
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return openExternalUrl(view, Uri.parse(url));
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                // The indicator is hidden here as well, or a failed first render would leave it
                // spinning over a hidden view.
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                application.showToastFromResource(R.string.load_error_preview, Toast.LENGTH_SHORT);
            }

            // Cleared here so that the next refreshPreview has no finished task to cancel.
            renderTask = null;
        }

        /**
         * AsyncTask calls this on the UI thread in place of onPostExecute once cancel was
         * requested, whether or not the background work finished.
         */
        protected void onCancelled(String result) {
            // Restores the visible WebView, so a cancelled first render does not leave the
            // indicator showing. A render that replaced this one keeps the indicator and its
            // reference.
            if (renderTask == this) {
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                renderTask = null;
            }
        }

    }
}
