/*
 * Sends one authenticated HTTP request to the deployment server's environment versions endpoint
 * and parses the reply as a JSON array. The base URI and credentials from the constructor are used
 * by every call. deleteAllVersions builds the query URL, sends Basic credentials and turns any
 * status outside 200 to 299 into an IOException that carries the error body. read drains a stream
 * into UTF-8 text and closes it.
 */
package com.torrotix.ud.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jettison.json.JSONArray;

/**
 * Client for the environments of the deployment server.
 */
public class EnvironmentClient {
    private final URI url;
    private final String user;
    private final String password;

    public EnvironmentClient(URI url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Returns the versions of the component in the application's environment, each an object
     * with a name. With delete true the server also removes them from the environment's
     * inventory; otherwise it only lists them.
     */
    public JSONArray deleteAllVersions(String environmentName, String applicationName, String componentName, boolean delete)
            throws Exception {
        String base = url.toString().replaceAll("/+$", "");
        // Each name is form-encoded, so "My App" goes out as "My+App", and an ampersand inside a
        // name cannot split the query.
        URI requestUri = new URI(base + "/environments/versions?environment=" + encode(environmentName)
                + "&application=" + encode(applicationName) + "&component=" + encode(componentName));
        HttpURLConnection connection = (HttpURLConnection) requestUri.toURL().openConnection();
        try {
            // The same URL both lists and removes; only the HTTP method differs.
            connection.setRequestMethod(delete ? "DELETE" : "GET");
            String credentials = user + ":" + password;
            // Basic authentication: user and password joined by a colon, taken as UTF-8 bytes and
            // Base64-encoded.
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request. For an error status the body comes from
            // getErrorStream, which can be null, so read has to accept null.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("Server answered " + status + ": " + read(connection.getErrorStream()));
            }
            // The body must be a JSON array, or the JSONArray constructor throws.
            return new JSONArray(read(connection.getInputStream()));
        }
        finally {
            // Runs on success and on every throw above.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        // A missing error body gives an empty string, so the message reads "Server answered 401:
        // ".
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // The bytes are decoded only after the whole body is read, so a multi-byte character
            // split across two 4096-byte reads still decodes whole.
            return body.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}
