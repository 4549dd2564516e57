package com.zalvolin.lm;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps the product key that the license server accepted, in a file under the user's home. What
 * that key is licensed for, when it expires and its package are the server's answer for it.
 * The server is found through the zalvolin.license.server system property.
 */
public final class LicenseManager {
    private static final String SERVER_PROPERTY = "zalvolin.license.server";
    /**
     * Used when the system property is unset.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8435";

    private LicenseManager() {
    }

    public static boolean isLicensed(Feature feature) {
        String key = getProductKey();
        if (key == null) {
            return false;
        }
        try {
            // Each name must match an entry exactly, case included; a missing features property
            // yields no match.
            return Arrays.asList(status(key).getProperty("features", "").split(",")).contains(feature.name());
        } catch (IOException e) {
            // An unreachable server or a refused status counts as unlicensed.
            return false;
        }
    }

    public static void reportUnlicensed(Feature feature) {
        System.err.println("The " + feature + " feature needs a license. Activate one in the License Manager.");
    }

    /**
     * Sends the key to the license server and stores it once the server grants it.
     *
     * @throws IOException with the server's reason when it refuses the key
     */
    public static void activate(String key) throws IOException {
        // Throws on any refusal, so the key is stored only after a 200 answer.
        request("activate", key);
        File file = keyFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes the stored key; with release the server is told first that the key is free.
     */
    public static void deactivate(boolean release) {
        String key = getProductKey();
        try {
            if (release && key != null) {
                request("deactivate", key);
            }
        } catch (IOException e) {
            System.err.println("The license server did not release the key: " + e.getMessage());
        }
        // The local key is deleted even when the release failed.
        keyFile().delete();
    }

    /**
     * The stored key, or null when none is stored.
     */
    public static String getProductKey() {
        try {
            // Whitespace around the key, such as a trailing newline, is dropped; a missing or
            // unreadable file gives null.
            return new String(Files.readAllBytes(keyFile().toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    public static Date getExpireDate() throws IOException {
        LocalDate date = LocalDate.parse(status(getProductKey()).getProperty("expires"));
        // The date becomes midnight at its start in the system's default time zone.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static String getPackage() throws IOException {
        return status(getProductKey()).getProperty("package");
    }

    private static File keyFile() {
        // .zalvolin/license.key under the user.home directory.
        return new File(System.getProperty("user.home"), ".zalvolin/license.key");
    }

    /**
     * The server's answer for the key: features (comma separated), expires (yyyy-MM-dd) and
     * package, as properties.
     */
    private static Properties status(String key) throws IOException {
        if (key == null) {
            throw new IOException("No product key is stored");
        }
        Properties status = new Properties();
        status.load(new StringReader(request("status", key)));
        return status;
    }

    private static String request(String action, String key) throws IOException {
        // Read on every request, so a changed property takes effect at once.
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        // Each action is a path under the server's URL; the key is the plain-text POST body.
        HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/" + action))
                .POST(HttpRequest.BodyPublishers.ofString(key)).build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // Any status but 200, redirects included, fails with the response body as the message.
            if (response.statusCode() != 200) {
                throw new IOException(response.body());
            }
            return response.body();
        } catch (ConnectException e) {
            throw new IOException("The license server at " + server + " cannot be reached", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, since send() threw InterruptedException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
