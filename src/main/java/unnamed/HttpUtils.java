/*
 * Small networking helpers. readStream drains a stream into one string. FormEncoder collects
 * parameters and builds a URL-encoded form body. isNetworkAvailable asks the connectivity service,
 * reached through the application context, whether an active network is connected. readStream and
 * encode report failure through their return value rather than by throwing.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ia.iawriter.application.WriterApplication;

public class HttpUtils
{

    /**
     * Joins the lines with nothing between them, so line breaks are lost: "a\nb" yields "ab". The
     * stream is not closed here, so the caller keeps ownership of it.
     */
    public static String readStream(InputStream in)
    {
        InputStreamReader is = new InputStreamReader(in);
        BufferedReader br = new BufferedReader(is);
        StringBuilder sb = new StringBuilder();
        String read;

        try {
            while ((read = br.readLine()) != null) {
                sb.append(read);
            }
            return sb.toString();
        } catch (Exception e) {
            // An I/O error discards any partial text and returns "".
            return "";
        }
    }

    public static class FormEncoder
    {
        /**
         * Insertion order sets the order of pairs in the body. Adding a key twice replaces its
         * value but keeps its first position.
         */
        Map<String, String> params;

        public FormEncoder()
        {
            params = new LinkedHashMap<>();
        }

        public void addParam(String key, String value)
        {
            this.params.put(key, value);
        }

        /**
         * Builds pairs as key=value joined by '&', URL-encoding both sides; e.g. a="x y" and b="1"
         * give "a=x+y&b=1". A null value is written as the text "null", and an empty map gives an
         * empty array.
         */
        public byte[] encode(String encoding)
        {
            try {
                StringBuilder data = new StringBuilder();
                boolean first = true;

                // construct the query string from map of params
                for (Map.Entry<String, String> entry : this.params.entrySet()) {
                    if (!first) {
                        data.append('&');
                    }
                    data.append(URLEncoder.encode(entry.getKey(), encoding)).append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
                    first = false;
                }

                return data.toString().getBytes(encoding);

            } catch (Exception e) {
                // An unsupported encoding name ends here, so callers must check for null.
                return null;
            }
        }
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) WriterApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // Returns false when the service is missing, when no network is active, or when a network
        // exists but is not yet connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
