// Replacement of the Eesy server, which can't be had here: a small working server with only the endpoints that the
// plug-in calls, for running and testing it on this machine. It is not the real server.
package eesyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: EesyServer DOMAIN KEY [instructions=FILE] [loader=FILE] [NAME=VALUE ...]; listens on port 80 of this machine.
 * The instructions file holds one JSON object a line: {"id":1,"method":"executeQuery","arguments":"{...}"}.
 */
public class EesyServer {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private static final Pattern RESPONSE = Pattern.compile("/rest/connector/sync/instructions/(\\d+)/response");

    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final Map<String, String> versions = new ConcurrentHashMap<>();
    public final Map<Integer, String> responses = new ConcurrentHashMap<>();
    public final List<String> instructions = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile String loader;
    public volatile String lock;
    public volatile String lastLockKey;
    private final String domain;
    private final String key;
    private HttpServer server;

    public EesyServer(final String domain, final String key) {
        this.domain = domain;
        this.key = key;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String method = exchange.getRequestMethod();
        final Map<String, String> params = new HashMap<>();
        final String query = exchange.getRequestURI().getRawQuery();
        for (final String pair : query == null ? new String[0] : query.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (params.containsKey("lockkey")) {
            lastLockKey = params.get("lockkey");
        }
        final Matcher response = RESPONSE.matcher(path);
        int status = 200;
        String out = "";
        if (path.equals("/rest/serverInfo/hostName")) {
            out = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        } else if (!domain.equals(params.get("domain"))
                || path.startsWith("/rest/connector/") && !key.equals(params.get("key"))) {
            status = 403;
        } else if (path.equals("/GetBbLoader.jsp")) {
            status = loader == null ? 404 : 200;
            out = loader == null ? "" : loader;
        } else if (path.startsWith("/rest/connector/settings/") && method.equals("PUT")) {
            settings.put(path.substring(25), params.get("value"));
            System.out.println("setting " + path.substring(25) + " = " + params.get("value"));
        } else if (path.startsWith("/rest/connector/settings/")) {
            status = settings.containsKey(path.substring(25)) ? 200 : 404;
            out = settings.getOrDefault(path.substring(25), "");
        } else if (path.startsWith("/rest/connector/versions/") && method.equals("PUT")) {
            versions.put(path.substring(25), params.get("value"));
            System.out.println("version " + path.substring(25) + " = " + params.get("value"));
        } else if (path.equals("/rest/connector/log") && method.equals("POST")) {
            log.add(params.get("message"));
            System.out.println("log: " + params.get("message"));
        } else if (path.equals("/rest/connector/sync/lock") && method.equals("DELETE")) {
            lock = null;
        } else if (path.equals("/rest/connector/sync/lock")) {
            final boolean granted = lock == null || lock.equals(params.get("lockkey"));
            lock = granted ? params.get("lockkey") : lock;
            out = String.valueOf(granted);
        } else if (path.equals("/rest/connector/sync/ready")) {
            System.out.println("connector ready");
        } else if (path.equals("/rest/connector/sync/instructions")) {
            final List<String> waiting = new ArrayList<>();
            for (final String instruction : instructions) {
                final Matcher id = ID.matcher(instruction);
                if (id.find() && !responses.containsKey(Integer.valueOf(id.group(1)))) {
                    waiting.add(instruction);
                }
            }
            out = "{\"instructions\":[" + String.join(",", waiting) + "]}";
        } else if (response.matches() && method.equals("POST")) {
            responses.put(Integer.valueOf(response.group(1)), body);
            System.out.println("response " + response.group(1) + ": " + body);
        } else {
            status = 404;
        }
        final byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    public static void main(final String[] args) throws IOException {
        final EesyServer server = new EesyServer(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            final String[] nameValue = args[i].split("=", 2);
            if (nameValue[0].equals("instructions")) {
                server.instructions.addAll(Files.readAllLines(Paths.get(nameValue[1])));
            } else if (nameValue[0].equals("loader")) {
                server.loader = new String(Files.readAllBytes(Paths.get(nameValue[1])), StandardCharsets.UTF_8);
            } else {
                server.settings.put(nameValue[0], nameValue[1]);
            }
        }
        server.start();
        System.out.println("Eesy server replacement for domain " + args[0] + " on port 80");
    }
}
