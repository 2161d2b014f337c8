// Stand-in for the search-suggestion server (suggestqueries.google.com, client=firefox) that the browser's address bar
// asks: answers GET /complete/search?q=<query> with ["<query>",["word",...]], the lines of suggest-words.txt beside
// this file that start with the query (case ignored).
package trackoff.stubs;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class SuggestServer {

    public static final String PATH = "/complete/search";
    public static final Path DATA = Paths.get("stubs/server/trackoff/stubs/suggest-words.txt");
    /** At most this many suggestions per answer, as a suggestion list stays short. */
    private static final int MAX = 10;

    private final HttpServer server;
    private final Path data;

    /** Port 0 takes a free one. */
    public SuggestServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The value for the app's "server.suggest" setting. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = null;
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) {
                try {
                    query = URLDecoder.decode(pair.substring(2), "UTF-8");
                } catch (IllegalArgumentException e) {
                    // a broken %-escape: no query at all
                }
            }
        }
        int status;
        String message;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            message = "Only GET is served";
        } else if (query == null) {
            status = 400;
            message = "No q parameter";
        } else {
            try {
                String prefix = query.trim().toLowerCase(Locale.ROOT);
                JsonArray words = new JsonArray();
                // Suggestions are read from the fixed word list on every request and kept in file
                // order, up to MAX of them, unlike the real suggestion service, which draws its
                // suggestions from its own search data and ranks them itself.
                for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                    String word = line.trim();
                    if (!word.isEmpty() && words.size() < MAX && word.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        words.add(word);
                    }
                }
                JsonArray answer = new JsonArray();
                answer.add(query);
                answer.add(words);
                status = 200;
                message = answer.toString();
            } catch (IOException | RuntimeException e) {
                status = 500;
                message = "Word list unreadable: " + e;
            }
        }
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
