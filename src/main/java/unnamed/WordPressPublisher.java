/*
 * Publishes a title and body to a WordPress site as a form-encoded draft post. Every publish first
 * runs loadCredentials, which reads the token, blog id and blog URL from preferences and passes
 * each through AesStringCipher.transform. The blog id goes into the request path. The blog URL is
 * only checked for presence. Failures return false and leave a localized message in error for
 * getError.
 */
package unnamed;

import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

public class WordPressPublisher implements Publisher {
    private WriterApplication application;
    /**
     * token, blogId and blogUrl stay null until loadCredentials finds them.
     */
    private String token = null;
    private String blogId = null;
    private String blogUrl = null;
    private String error = "";

    public WordPressPublisher(WriterApplication app) {
        this.application = app;
    }

    /**
     * Only the bearer header is set here; publish adds the content headers once the form is
     * encoded.
     */
    private HttpURLConnection openConnection(String url, String method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (method.equals("POST")) {
                connection.setDoOutput(true);
            }
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + this.token);
            return connection;
        } catch (Exception e) {
            this.error = WriterApplication.getContext().getString(R.string.malformed_url_error);
        }
        return null;
    }

    /**
     * Returns true only when the token is non-empty and both blog id and blog URL exist. The blog
     * values are read only after a non-empty token. With no token, or a token that transforms to
     * "", the result is false whatever they held before.
     */
    public boolean loadCredentials() {
        this.token = null;

        String protected_token = application.preferences.getString("setting.wordPressToken", null);
        if (protected_token != null) {
            AesStringCipher cipher = new AesStringCipher();
            this.token = cipher.transform(protected_token);
            if (this.token.length() > 0) {
                this.blogId = application.preferences.getString("setting.wordPressBlogId", null);
                if (this.blogId != null) {
                    this.blogId = cipher.transform(this.blogId);
                }
                this.blogUrl = application.preferences.getString("setting.wordPressBlogUrl", null);
                if (this.blogUrl != null) {
                    this.blogUrl = cipher.transform(this.blogUrl);
                }
            }
        }
        return ((this.token != null) && (this.token.length() > 0) && (this.blogId != null) && (this.blogUrl != null));
    }

    @Override
    public boolean publish(String title, String content) {
        boolean success = false;
        if (loadCredentials()) {
            // The base address comes from the setting.wordPressUrl preference, with the public API
            // as default, then the site is chosen by blogId.
            HttpURLConnection connection = openConnection(application.preferences.getString("setting.wordPressUrl", "https://public-api.wordpress.com") + "/rest/v1.1/sites/" + blogId + "/posts/new", "POST");
            if (connection != null) {
                HttpUtils.FormEncoder form = new HttpUtils.FormEncoder();
                form.addParam("title", title);
                form.addParam("content", content);
                form.addParam("status", "draft");

                // If encoding gives null, nothing is sent and the generic post error is set.
                byte[] encoded = form.encode("UTF-8");
                if (encoded != null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Content-Length is the byte count of the encoded form, not its character
                    // count.
                    connection.setRequestProperty("Content-Length", String.valueOf(encoded.length));

                    try {
                        OutputStream stream = connection.getOutputStream();
                        stream.write(encoded);

                        // Only 200 counts as success; 403 gets the permission message and every
                        // other status the generic post error.
                        if (connection.getResponseCode() == 403) {
                            this.error = WriterApplication.getContext().getString(R.string.post_permission_error);
                        } else if (connection.getResponseCode() == 200) {
                            success = true;
                        } else {
                            this.error = WriterApplication.getContext().getString(R.string.post_error);
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        connection.disconnect();
                        this.error = WriterApplication.getContext().getString(R.string.post_error);
                    }
                } else {
                    this.error = WriterApplication.getContext().getString(R.string.post_error);
                }
            } else {
                this.error = WriterApplication.getContext().getString(R.string.post_error);
            }
        } else {
            // The same message covers a missing token, blog id or blog URL.
            this.error = WriterApplication.getContext().getString(R.string.wordpress_missing_token);
        }
        return success;
    }

    @Override
    public String getError() {
        return this.error;
    }
}
