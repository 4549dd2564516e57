/*
 * Tests LicenseManager against a license server stub run as a child JVM for the whole class. Each
 * test gets its own temporary user.home and has the server property pointed back at the stub, so
 * the stored key and the server URL come only from the test. startStub is public and static so
 * that other test classes can start their own stub.
 */
package com.zalvolin.lm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {

    private static Process stub;
    private static String stubServer;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Starts stubs/LicenseServerStub.java on a free port and returns it once it listens; sets the
     * server setting to it.
     */
    public static Process startStub() throws IOException {
        // Binds port 0 to learn a free port, then releases it for the stub to bind.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/LicenseServerStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, taken as the sign that it listens; stderr
        // is merged, so an error line also ends the wait.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        stubServer = "http://localhost:" + port;
        System.setProperty("zalvolin.license.server", stubServer);
        return process;
    }

    @BeforeClass
    public static void startServer() throws IOException {
        stub = startStub();
    }

    @AfterClass
    public static void stopServer() {
        stub.destroy();
    }

    @Before
    public void pointAtTheStandIn() {
        // Reset before every test, since one test points the server property elsewhere.
        System.setProperty("user.home", home.getRoot().getPath());
        System.setProperty("zalvolin.license.server", stubServer);
    }

    private void storeKey(String key) throws IOException {
        // Writes the key where the test expects the manager to look: .zalvolin/license.key under
        // the temporary home.
        File file = new File(home.getRoot(), ".zalvolin/license.key");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), key.getBytes("UTF-8"));
    }

    @Test
    public void aRefusalThrowsWithTheReasonAndStoresNoKey() {
        try {
            LicenseManager.activate("AAAA-BBBB");
            fail();
        } catch (IOException e) {
            // The stub refuses this key, and the reason must name it.
            assertTrue(e.getMessage(), e.getMessage().contains("AAAA-BBBB"));
        }
        assertNull(LicenseManager.getProductKey());
    }

    @Test
    public void noStoredKeyIsNotLicensedAndAsksNoServer() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            System.setProperty("zalvolin.license.server", "http://localhost:" + server.getLocalPort());
            // With no stored key, isLicensed must return without connecting; accept then times out
            // after 500 ms and the SocketTimeoutException lets the test pass.
            server.setSoTimeout(500);
            assertFalse(LicenseManager.isLicensed(Feature.Debugger));
            server.accept();
            fail("a request was made");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void aStoredKeyThatTheServerRefusesIsNotLicensed() throws IOException {
        storeKey("CCCC-DDDD");
        assertFalse(LicenseManager.isLicensed(Feature.Debugger));
    }

    @Test
    public void deactivateRemovesTheStoredKey() throws IOException {
        storeKey("EEEE-FFFF");
        LicenseManager.deactivate(true);
        assertNull(LicenseManager.getProductKey());
    }
}
