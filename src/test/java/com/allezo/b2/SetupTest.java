/*
 * Tests the admin set-up. Sending config.jsp a valid form saves config.properties under the
 * content folder, pushes the settings to the Eesy server and redirects to info.jsp, which reports
 * whether the URL and the key work. The tests also check the versions and system settings the
 * plug-in reports when it loads. Last, they check that the sync lock key is shown and sent, and
 * that no properties file stays open.
 */
package com.allezo.b2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** config.jsp sets the connector up against the server, info.jsp shows its status. */
class SetupTest extends HostTestBase {

    @Test
    void configPageSavesAndPushesTheSettings() throws Exception {
        // forcedroles=STAFF shows that a form field reaches the server's settings as well as the
        // saved file.
        final HttpResponse<String> response = configure("forcedroles=STAFF&");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("info.jsp"));
        final String info = get(browser(null), plugin + "info.jsp");
        assertTrue(info.contains("URL: Ok."), info);
        assertTrue(info.contains("Key: Ok."), info);

        final Properties config = new Properties();
        // The file is under plugins/ee-Eesypluginv2/config in the bb.content.dir that HostTestBase
        // set.
        try (FileInputStream in = new FileInputStream(System.getProperty("bb.content.dir")
                + "/plugins/ee-Eesypluginv2/config/config.properties")) {
            config.load(in);
        }
        assertEquals("localhost", config.getProperty("base"));
        assertEquals("secret", config.getProperty("key"));
        // blockurl holds the plug-in's own base URL, which is the same value the test builds as
        // plugin.
        assertEquals(plugin, config.getProperty("blockurl"));
        assertEquals("STAFF", server.settings.get("forcedroles"));
        assertEquals("http", server.settings.get("protocol"));
    }

    @Test
    void wrongKeyIsNotOk() throws Exception {
        // key=wrong comes before the default key=secret and wins, so info.jsp reports the key as
        // not OK.
        configure("key=wrong&");
        assertTrue(get(browser(null), plugin + "info.jsp").contains("Key: Not Ok."));
    }

    @Test
    void settingsLoadReportsTheVersions() throws Exception {
        configure("");
        assertNotNull(server.versions.get("BLACKBOARD"));
        // The connector version sent to the server must equal the version in bb-manifest.xml.
        assertTrue(new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/bb-manifest.xml")))
                .contains("<version value=\"" + server.versions.get("EESYSOFTCONNECTOR") + "\""));
        assertEquals("BBLEARN.dbo.", server.settings.get("system.bbSchemaName"));
        assertEquals("MSSQL", server.settings.get("system.databaseType"));
        assertNotNull(server.settings.get("system.databaseString"));
        assertEquals("true", server.settings.get("enabled.host.localhost"));
        assertEquals(plugin, server.settings.get("b2path.localhost"));
    }

    @Test
    void syncLockKeyIsShownAndSent() throws Exception {
        configure("synclockkey=lock-10&");
        // info.jsp names config.jsp as the source of the key, and the key is also the last one the
        // server received.
        assertTrue(get(browser(null), plugin + "info.jsp").contains("lock-10 (from: config.jsp)"));
        assertEquals("lock-10", server.lastLockKey);
        // Each entry in /proc/self/fd is a link to a file the process has open. No link may end in
        // .properties, so the saved config file must have been closed. Where /proc does not exist,
        // Files.list throws.
        try (Stream<Path> files = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(files.map(SetupTest::target).anyMatch(file -> file.endsWith(".properties")));
        }
    }

    /**
     * An entry that is not a link, or that disappears while being read, gives an empty string,
     * which never matches.
     */
    private static String target(final Path link) {
        try {
            return Files.readSymbolicLink(link).toString();
        } catch (IOException e) {
            return "";
        }
    }
}
