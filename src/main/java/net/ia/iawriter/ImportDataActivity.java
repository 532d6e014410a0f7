/*
 * Takes text handed in by another app and opens the editor with it. readImportedText builds the
 * text from the launching intent, and onCreate stores it as the application's pending text.
 * EditorActivity is then started with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above
 * an existing editor instance in the task.
 */
package net.ia.iawriter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A placeholder activity that fills the app with the text in the intent it
 * was called with and launches the editor afterwards
 */
public class ImportDataActivity extends Activity {
    /**
     * Tells whether a file URI points into the app's own data directory
     */
    private boolean isInsideAppData(Uri uri) {
        // Canonical paths resolve "..", and links before the comparison. With data directory
        // "/d/app", "/d/app/files/a" counts as inside and "/d/app2/a" does not, because the
        // separator is appended before the prefix test. A null path or an I/O error counts as
        // inside, so such a URI is not read.
        String path = uri.getPath();
        if (path == null) {
            return true;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Get the text from the intent, or return an empty string if the data
     * cannot be read
     */
    private String readImportedText() {
        String importedText = "";
        Intent intent = this.getIntent();
        Uri uri = intent.getData();

        // Without a URI the text comes from the share extras: subject "Hi" with text "Body" gives
        // "# Hi\nBody", text alone gives "\nBody", and neither gives "".
        if (uri == null) {
            StringBuilder sb = new StringBuilder();
            String subject;
            String text;

            subject = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT);
            if (subject != null) {
                sb.append("# ").append(subject);
            }

            text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
            if (text != null) {
                sb.append("\n").append(text);
            }

            importedText = sb.toString();
        } else {
            String scheme = uri.getScheme();

            // Only content URIs, and file URIs outside the app's data directory, are read; any
            // other scheme leaves the text empty.
            if (
                ContentResolver.SCHEME_CONTENT.equals(scheme)
                || (
                    ContentResolver.SCHEME_FILE.equals(scheme)
                    && !this.isInsideAppData(uri)
                )
            ) {
                try (InputStream input = this.getContentResolver().openInputStream(uri)) {

                    if (input != null) {
                        StringBuilder sb = new StringBuilder();
                        BufferedReader reader = new BufferedReader(
                            new InputStreamReader(input)
                        );

                        String tmp;
                        while ((tmp = reader.readLine()) != null) {
                            // Each line gets "\n" appended, so "\r\n" endings become "\n" and the
                            // result always ends with a newline.
                            sb.append(tmp).append("\n");
                        }

                        // The text is assigned only after the whole stream is read, so any
                        // exception leaves it empty.
                        importedText = sb.toString();
                    }
                } catch (Exception e) {
                }
            }
        }

        return importedText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WriterApplication app = (WriterApplication) getApplication();

        String importedText = this.readImportedText();
        app.setPendingText(importedText);

        Intent intent = new Intent(this, EditorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
