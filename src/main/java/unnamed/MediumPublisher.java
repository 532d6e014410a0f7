/*
 * Publishes a title and markdown body to Medium as a draft post. Every public call first runs
 * hasToken, which reloads the stored token from preferences, passes it through
 * AesStringCipher.transform and drops the cached user when the token changes. Publishing needs the
 * user's id, so publish calls fetchUser, which requests the current user once per token and caches
 * it. Failures return false or null and leave a localized message in error for getError. A
 * successful call does not clear that message.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import org.json.JSONObject;

public class MediumPublisher implements Publisher {
    private WriterApplication application;
    /**
     * An empty string means no token is stored.
     */
    private String token = "";
    /**
     * Cached account for the current token; it is reset whenever hasToken sees a different or
     * missing token.
     */
    private MediumUser user = null;
    private String error = "";

    public MediumPublisher(WriterApplication app) {
        this.application = app;
    }

    /**
     * Adds the bearer token and JSON headers to each request. Any exception while opening gives
     * null and sets the malformed URL message, and callers then skip the request.
     */
    private HttpURLConnection openConnection(String url, String method) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (method.equals("POST")) {
                connection.setDoOutput(true);
            }
            connection.setRequestMethod(method);
            connection.setRequestProperty("Host", "api.medium.com");
            connection.setRequestProperty("Authorization", "Bearer " + this.token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            return connection;
        } catch (Exception e) {
            error = WriterApplication.getContext().getString(R.string.malformed_url_error);
        }
        return null;
    }

    /**
     * Re-reads preferences on every call, so a token that was changed or removed elsewhere takes
     * effect here. For example, an empty preference sets token to "", drops the user and returns
     * false. A changed token drops the cached user so the next fetchUser asks the server again.
     */
    public boolean hasToken() {
        String protected_token = application.preferences.getString("setting.mediumToken", "");
        if (protected_token.length() > 0) {
            String new_token = new AesStringCipher().transform(protected_token);
            if (!this.token.equals(new_token)) {
                this.token = new_token;
                this.user = null;
            }
        } else {
            this.token = "";
            this.user = null;
        }
        return (this.token.length() > 0);
    }

    /**
     * Returns true only on HTTP 201. When fetchUser gives null, this returns false and keeps the
     * error message fetchUser set.
     */
    @Override
    public boolean publish(String title, String content) {
        if (hasToken()) {
            if (this.user == null) {
                this.user = fetchUser();
            }
            if (this.user != null) {
                // The base address comes from the setting.mediumUrl preference, with the public
                // API as default, followed by the user's id from fetchUser.
                HttpURLConnection connection = openConnection(application.preferences.getString("setting.mediumUrl", "https://api.medium.com") + "/v1/users/" + this.user.id + "/posts", "POST");
                if (connection != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("contentFormat", "markdown");
                        // Posts are created as drafts.
                        json.put("publishStatus", "draft");
                        json.put("title", title);
                        json.put("content", content);
                        String payload = json.toString();
                        OutputStream stream = connection.getOutputStream();
                        stream.write(payload.getBytes());
                        stream.close();

                        boolean success = false;
                        // 401 means the token was rejected, 403 means posting is not allowed, 201
                        // means the post was created, and any other status is reported as a server
                        // error.
                        if (connection.getResponseCode() == 401) {
                            this.error = WriterApplication.getContext().getString(R.string.medium_invalid_token);
                        } else if (connection.getResponseCode() == 403) {
                            this.error = WriterApplication.getContext().getString(R.string.post_permission_error);
                        } else if (connection.getResponseCode() == 201) {
                            success = true;
                        } else {
                            this.error = WriterApplication.getContext().getString(R.string.medium_server_error);
                        }
                        connection.disconnect();

                        return success;
                    } catch (Exception e) {
                        connection.disconnect();
                        this.error = WriterApplication.getContext().getString(R.string.post_error);
                    }
                }
            }
        } else {
            this.error = WriterApplication.getContext().getString(R.string.medium_missing_token);
        }
        return false;
    }

    @Override
    public String getError() {
        return this.error;
    }

    /**
     * Filled from the data object of the user response.
     */
    public class MediumUser {
        public String id;
        public String username;
        public String name;
        public String url;
        public String imageUrl;
    }

    /**
     * Returns the cached user without a request when one exists for the current token.
     */
    public MediumUser fetchUser() {
        if (hasToken()) {
            if (this.user != null) {
                return this.user;
            } else {
                HttpURLConnection connection = openConnection(application.preferences.getString("setting.mediumUrl", "https://api.medium.com") + "/v1/me", "GET");
                if (connection != null) {
                    try {
                        // Only 200 is parsed; 401 and any other status return null with their own
                        // message.
                        if (connection.getResponseCode() == 401) {
                            this.error = WriterApplication.getContext().getString(R.string.medium_invalid_token);
                        } else if (connection.getResponseCode() == 200) {
                            InputStream responseStream = connection.getInputStream();
                            JSONObject response = new JSONObject(HttpUtils.readStream(responseStream));
                            responseStream.close();
                            JSONObject userData = response.getJSONObject("data");

                            MediumUser user = new MediumUser();
                            // getString throws when a key is missing, so all five fields must be
                            // present; if one is absent, the catch below returns null with the
                            // user error message.
                            user.id = userData.getString("id");
                            user.username = userData.getString("username");
                            user.name = userData.getString("name");
                            user.url = userData.getString("url");
                            user.imageUrl = userData.getString("imageUrl");

                            connection.disconnect();
                            this.user = user;
                            return user;
                        } else {
                            this.error = WriterApplication.getContext().getString(R.string.medium_server_error);
                        }
                        connection.disconnect();
                    } catch (Exception e) {
                        connection.disconnect();
                        this.error = WriterApplication.getContext().getString(R.string.medium_user_error);
                    }
                }
            }
        } else {
            this.error = WriterApplication.getContext().getString(R.string.medium_missing_token);
        }
        return null;
    }
}
