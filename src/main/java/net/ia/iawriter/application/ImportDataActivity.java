/*
 * Imports text shared from another app or opened from a content: or file: URI, then hands it to
 * the editor. onCreate may first ask for the write-storage permission, and the import runs whether
 * or not it is granted. importSharedContent reads the text through readImportedText on a
 * background thread, then on the main thread stores it as the application's pending text, starts
 * EditorActivity as a fresh task stack and finishes this activity.
 */
package net.ia.iawriter.application;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import androidx.core.app.ActivityCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import net.ia.iawriter.editor.EditorActivity;

public class ImportDataActivity extends Activity {

    private void importSharedContent() {
        // Reading a stream can block, so it runs on the shared thread pool; onPostExecute runs
        // back on the main thread, where it can touch the application object and start activities.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return readImportedText();
            }

            @Override
            protected void onPostExecute(String text) {
                ((WriterApplication) getApplication()).setPendingText(text);

                Intent openEditor = new Intent(ImportDataActivity.this, EditorActivity.class);
                // The editor is started through a task stack builder and this activity then
                // finishes, so the importer does not stay in the back stack.
                TaskStackBuilder.create(ImportDataActivity.this).addNextIntent(openEditor).startActivities();
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String readImportedText() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // With no data URI, the text is built from the share extras as Markdown: subject "Notes"
        // and body "hi" give "# Notes\nhi". A body alone gives "\nhi", and with neither extra the
        // result is the empty string.
        if (uri == null) {
            StringBuilder text = new StringBuilder();

            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) {
                text.append("# ").append(subject);
            }

            String body = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (body != null) {
                text.append("\n").append(body);
            }

            return text.toString();
        }

        String scheme = uri.getScheme();
        // Only content: and file: URIs are read; any other scheme gives empty text.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            return "";
        }

        ContentResolver resolver = getContentResolver();
        // The stream is closed by try-with-resources. A null stream or any exception while reading
        // gives empty text. Each line gets "\n" appended, so "\r\n" endings become "\n" and the
        // result always ends with a newline.
        try (InputStream inputStream = resolver.openInputStream(uri)) {
            if (inputStream == null) {
                return "";
            }

            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }

            return text.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // 324 is the request code that onRequestPermissionsResult matches. Returning here
            // defers the import to that callback, so it does not run twice.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        324);
                return;
            }
        }
        importSharedContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 324) {
            // If WRITE_EXTERNAL_STORAGE was granted, the import runs and returns. Otherwise
            // control falls through to the import below, so a denial or another request code still
            // imports exactly once.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        importSharedContent();
                        return;
                    }
                }
            }
        }
        importSharedContent();
    }
}
