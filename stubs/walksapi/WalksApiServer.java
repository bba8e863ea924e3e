// Stand-in for the app's walks API server: POST /api/walks/bulk/create on loopback keeps the steps of
// each posted date for the mftoken cookie and answers JSON with all that it holds for that token.
// Run alone: java stubs/walksapi/WalksApiServer.java [port]
package walksapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class WalksApiServer {
    private final Map<String, Map<String, Integer>> stepsByToken = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WalksApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/walks/bulk/create", this::bulkCreate);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Map<String, Integer> steps(String token) {
        return stepsByToken.getOrDefault(token, new TreeMap<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void bulkCreate(HttpExchange exchange) throws IOException {
        String token = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : cookie.split(";")) {
                if (pair.trim().startsWith("mftoken=")) {
                    token = pair.trim().substring("mftoken=".length());
                }
            }
        }
        if (token == null || token.isEmpty()) {
            answer(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        List<String> dates = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            if (name.equals("date[]")) {
                dates.add(value);
            } else if (name.equals("steps_raw[]")) {
                steps.add(value);
            }
        }
        Map<String, Integer> held = stepsByToken.computeIfAbsent(token, t -> new TreeMap<>());
        StringBuilder json = new StringBuilder("{");
        synchronized (held) {
            for (int i = 0; i < Math.min(dates.size(), steps.size()); i++) {
                held.put(dates.get(i), Integer.parseInt(steps.get(i)));
            }
            for (Map.Entry<String, Integer> day : held.entrySet()) {
                json.append(json.length() > 1 ? "," : "").append('"').append(day.getKey()).append("\":").append(day.getValue());
            }
        }
        answer(exchange, 200, json.append('}').toString());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WalksApiServer server = new WalksApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Walks API stand-in listening at " + server.url());
    }
}
