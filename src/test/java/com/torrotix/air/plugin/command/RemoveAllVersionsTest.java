/*
 * Runs the RemoveAllVersions step in a child JVM against an in-process HTTP server on a loopback
 * port. The server answers /environments/versions from a text inventory file with one line per
 * environment|application|component|versions. AH_WEB_URL and AUTH_TOKEN reach the child through
 * the environment map. The tests compare the inventory file and the deploy folders before and
 * after each run.
 */
package com.torrotix.air.plugin.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrotix.ud.server.DeploymentServerStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoveAllVersionsTest {
    /**
     * Fields are split by |, and versions by commas. Only the MyComp line of My App should ever
     * change.
     */
    private static final String INVENTORY = "PROD|My App|MyComp|1.0,2.0\nPROD|My App|Other|9.0\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;
    private Path inventory;
    private final Map<String, String> environment = new HashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        inventory = temp.newFile("inventory.txt").toPath();
        Files.write(inventory, INVENTORY.getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, which is read back for AH_WEB_URL. A backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler gets the token it accepts and the inventory file it reads and rewrites.
        server.createContext("/environments/versions", new DeploymentServerStandIn("secret", inventory));
        server.start();
        environment.put("AH_WEB_URL", "http://localhost:" + server.getAddress().getPort());
        // The value AirPluginTool.getAuthToken reads in the child; here it equals the token the
        // handler accepts.
        environment.put("AUTH_TOKEN", "secret");
        new File(temp.getRoot(), "deploy/res1/MyComp/1.0").mkdirs();
        // Version 2.0 has a subfolder, so removing it needs a recursive delete.
        new File(temp.getRoot(), "deploy/res1/MyComp/2.0/file").mkdirs();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private StepProcess remove(String isDryRun, String applicationName) throws Exception {
        return StepProcess.step(temp.getRoot(), RemoveAllVersions.class, environment, "isDryRun", isDryRun,
                "resourceId", "res1", "applicationName", applicationName, "environmentName", "PROD",
                "componentName", "MyComp", "deployBasePath", new File(temp.getRoot(), "deploy").getPath());
    }

    private String inventory() throws Exception {
        return new String(Files.readAllBytes(inventory), "UTF-8");
    }

    @Test
    public void dryRunListsThenRealRunRemoves() throws Exception {
        StepProcess dryRun = remove("true", "My App");
        assertEquals(dryRun.output, 0, dryRun.exitCode);
        // A dry run lists each version but leaves the inventory and the folders as they were.
        assertTrue(dryRun.output.contains("Versions to be removed:\n-----------------------------------\n1.0\n2.0\n"));
        assertEquals(INVENTORY, inventory());
        assertTrue(new File(temp.getRoot(), "deploy/res1/MyComp/1.0").exists());

        StepProcess run = remove("false", "My App");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output.contains("Removed version:1.0\nRemoved version:2.0\n"));
        // The MyComp line stays with an empty version list, and the Other line is untouched.
        assertEquals("PROD|My App|MyComp|\nPROD|My App|Other|9.0\n", inventory());
        assertEquals(0, new File(temp.getRoot(), "deploy/res1/MyComp").list().length);
    }

    @Test
    public void failsWithoutInputOrToken() throws Exception {
        // An empty application name makes the step fail with exit code 8.
        StepProcess missing = remove("false", "");
        assertEquals(8, missing.exitCode);
        assertTrue(missing.output.contains("Application name is either null or empty"));

        // environment is a field, so the changed token applies to the next call in this test.
        environment.put("AUTH_TOKEN", "wrong");
        StepProcess wrongToken = remove("false", "My App");
        assertEquals(8, wrongToken.exitCode);
        // The server rejects the token with 401, the status EnvironmentClient puts in its message,
        // and nothing is removed.
        assertTrue(wrongToken.output.contains("Server answered 401"));
        assertEquals(INVENTORY, inventory());
        assertTrue(new File(temp.getRoot(), "deploy/res1/MyComp/2.0").exists());
    }
}
