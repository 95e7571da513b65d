package com.allezo.b2;

import blackboard.standin.Host;

import eesyserver.EesyServer;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the Eesy server replacement and the Blackboard stand-in host with the plug-in, as the README does. */
abstract class HostTestBase {
    static EesyServer server;
    static Host host;
    static String blackboard;
    static String plugin;

    @BeforeAll
    static void start() throws Exception {
        // Set before the host starts, so the config files the plug-in writes go into a new, empty
        // folder for each test class.
        System.setProperty("bb.content.dir", Files.createTempDirectory("bbcontent").toString());
        server = new EesyServer("localhost", "secret");
        server.settings.put("enabled", "true");
        server.start();
        final int port;
        // Opening a socket on port 0 makes the system pick a free port; the socket is closed at
        // once so the host can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = new Host(new File("src/main/webapp"), port);
        blackboard = "http://localhost:" + port + "/";
        plugin = blackboard + "webapps/ee-Eesypluginv2-BBLEARN/";
    }

    @AfterAll
    static void stop() throws Exception {
        // Host can already be null here, because StartStopTest stops the host itself and clears
        // the field.
        if (host != null) {
            host.stop();
            host = null;
        }
        server.stop();
    }

    /** A browser, signed in as the user when one is named. */
    static HttpClient browser(final String user) throws Exception {
        // Each browser has its own CookieManager, so each keeps the sign-in cookie that the login
        // page set and acts as a separate user.
        final HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
                .cookieHandler(new CookieManager()).build();
        if (user != null) {
            get(browser, blackboard + "login?user=" + user);
        }
        return browser;
    }

    static String get(final HttpClient browser, final String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Submits config.jsp as the admin's browser does; the given fields come first and win. */
    static HttpResponse<String> configure(final String fields) throws Exception {
        // The given fields are pasted in front as they are, so they must end with '&'. For
        // example, configure("key=wrong&") sends key=wrong&command=setbase&…&key=secret, and
        // configure("") sends only the defaults.
        final String form = fields + "command=setbase&base=localhost&key=secret&forcedroles=&syncmode=0&proxyHost="
                + "&proxyPort=&synclockkey=";
        return browser(null).send(HttpRequest.newBuilder(URI.create(plugin + "config.jsp"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
