// Stand-in for the browser that shows Dropbox's sign-in page (https://www.dropbox.com/1/connect), which
// the SDK's AuthActivity opens when the Dropbox app is not installed. It loads the page from the host
// in the preference "setting.dropboxUrl" (the local DropboxServer, which signs its user in at once) and
// follows the page's redirect back into the app (db-<app key>://1/connect?...&oauth_token_secret=...),
// as a browser would, then closes. While the preference is not set it loads nothing and just closes.
package com.dropbox.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectPageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri page = getIntent().getData();
        String base = PreferenceManager.getDefaultSharedPreferences(this).getString("setting.dropboxUrl", null);
        if (base == null) {
            finish();
            return;
        }
        String url = base + page.getPath() + "?" + page.getEncodedQuery();
        new Thread(() -> {
            String location = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                location = connection.getHeaderField("Location");
                connection.disconnect();
            } catch (Exception e) {
                // The page could not be loaded: nothing goes back to the app.
            }
            String next = location;
            runOnUiThread(() -> {
                // Only a redirect's Location is passed on. Any other answer, or a failed load,
                // just closes the activity, where a browser would show the page or an error.
                if (next != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
                }
                finish();
            });
        }).start();
    }
}
