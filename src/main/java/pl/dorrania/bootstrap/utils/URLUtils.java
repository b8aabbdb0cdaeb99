/*
 * Wraps java.net for the program's HTTP needs: parsing constant addresses, fetching a JSON object
 * with GET and probing a URL with HEAD. Both requests go through open, which only configures the
 * connection; getResponseCode is what actually sends the request. Failures never escape the
 * request methods: they become an empty Optional or false.
 */
package pl.dorrania.bootstrap.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import org.json.JSONObject;

import pl.dorrania.bootstrap.Log;

public class URLUtils {
    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * For addresses known to be well formed; a malformed one is a programming error.
     */
    public static URL constantURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + url, e);
        }
    }

    public static URI constantURI(String uri) {
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Malformed URI: " + uri, e);
        }
    }

    public static Optional<JSONObject> getJSONFromURL(URL url) {
        // Logs failures by default.
        return getJSONFromURL(url, true);
    }

    /**
     * Empty when the request fails, the answer is not 2xx or the body is not a JSON object.
     */
    public static Optional<JSONObject> getJSONFromURL(URL url, boolean logErrors) {
        try {
            HttpURLConnection connection = open(url, "GET");
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 gives 2 and passes, 304 gives 3
            // and is refused.
            if (code / 100 != 2) {
                if (logErrors) Log.println("Request to " + url + " answered " + code);
                return Optional.empty();
            }
            // The whole body is buffered before parsing.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                IOUtils.copy(input, body);
            }
            // The body is decoded as UTF-8; a body that is not a JSON object throws, and the catch
            // below turns that into an empty result.
            return Optional.of(new JSONObject(StringUtils.getString(body.toByteArray())));
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            if (logErrors) Log.error("Unable to read JSON from " + url + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    public static boolean testConnection(URL url) {
        try {
            HttpURLConnection connection = open(url, "HEAD");
            // No body is read, so the status code alone decides.
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpURLConnection open(URL url, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Skips any cached response, so each call reaches the server.
        connection.setUseCaches(false);
        return connection;
    }
}
