// Stand-in for the VPN service's server (get_endpoints, authenticate_account), on 127.0.0.1 for the tests and the
// start: the locations come from vpn-endpoints.json beside this file; a certificate is an inline .ovpn profile for the ip.
package trackoff.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class VpnServer {

    private final HttpServer server;

    /** Listens on a free port of 127.0.0.1; url() is the base that server.vpn takes. */
    public VpnServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get_endpoints", exchange -> {
            Map<String, String> form = form(exchange);
            answer(exchange, missing(form, "activation_key") != null ? message("Required: activation_key") : endpoints());
        });
        server.createContext("/authenticate_account", exchange -> {
            Map<String, String> form = form(exchange);
            String missing = missing(form, "activation_key", "uuid", "ip");
            if (missing != null) {
                answer(exchange, message("Required: " + missing));
            } else if (!endpoints().matches("(?s).*\"ip\"\\s*:\\s*\"" + Pattern.quote(form.get("ip")) + "\".*")) {
                answer(exchange, message("Error generating cert"));
            } else {
                String profile = "client\\ndev tun\\nproto udp\\nremote " + form.get("ip") + " 1194\\nnobind\\npersist-key\\npersist-tun\\n";
                answer(exchange, "{\"cert\":\"" + profile + "\"}");
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String endpoints() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/trackoff/stubs/vpn-endpoints.json")), StandardCharsets.UTF_8);
    }

    private static String message(String text) {
        return "{\"message\":\"" + text + "\"}";
    }

    /** The first of the names that the form lacks or leaves empty, or null. */
    private static String missing(Map<String, String> form, String... names) {
        for (String name : names) {
            if (form.getOrDefault(name, "").isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
