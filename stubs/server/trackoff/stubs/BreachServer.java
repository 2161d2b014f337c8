// Stand-in for the breach-lookup server (haveibeenpwned.com, API v2 breachedaccount) that Theft Detection calls:
// answers GET <base><account> from breaches.json beside this file, where each breach lists the accounts it holds.
package trackoff.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class BreachServer {

    public static final String PATH = "/api/v2/breachedaccount/";
    public static final Path DATA = Paths.get("stubs/server/trackoff/stubs/breaches.json");
    /** An email address (one @, a dot in the domain) or a username of letters, digits, '.', '_' and '-'. */
    private static final Pattern ACCOUNT = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+|[\\w.-]+");

    private final HttpServer server;
    private final Path data;
    private final long minIntervalMillis;
    private long last;

    /** Port 0 takes a free one; a request sooner than minIntervalMillis after the one before gets 429. */
    public BreachServer(int port, Path data, long minIntervalMillis) throws IOException {
        this.data = data;
        this.minIntervalMillis = minIntervalMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The value for the app's "server.breaches" setting. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        long now = System.currentTimeMillis();
        boolean tooSoon = last != 0 && now - last < minIntervalMillis;
        last = now;
        JsonArray found = new JsonArray();
        int status;
        String message;
        String account = null;
        try {
            account = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(PATH.length()), "UTF-8").trim();
        } catch (IllegalArgumentException e) {
            // a broken %-escape: no account at all
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            message = "Only GET is served";
        } else if (tooSoon) {
            status = 429;
            message = "Rate limit exceeded: one check every " + minIntervalMillis + " ms";
        } else if (account == null || account.length() > 254 || !ACCOUNT.matcher(account).matches()) {
            status = 400;
            message = "The account is neither an email address nor a username";
        } else {
            try (Reader in = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
                for (JsonElement element : new JsonParser().parse(in).getAsJsonArray()) {
                    JsonObject breach = element.getAsJsonObject().deepCopy();
                    for (JsonElement holder : breach.remove("Accounts").getAsJsonArray()) {
                        if (holder.getAsString().equalsIgnoreCase(account)) {
                            found.add(breach);
                            break;
                        }
                    }
                }
                status = found.size() > 0 ? 200 : 404;
                message = found.size() > 0 ? found.toString() : "No breach holds this account";
            } catch (IOException | RuntimeException e) {
                status = 500;
                message = "Breach data unreadable: " + e;
            }
        }
        // Errors carry a short text too: the JVM's HttpURLConnection gives no error stream for an empty body.
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
