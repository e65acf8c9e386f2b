package pyxis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STAND-IN for the PYXIS library server, which can't be had here: a small working replacement of
 * the HTTP APIs the app calls (string resources beacon_config_api, beacon_recommend_api(_2),
 * badge_count_api_url), on loopback port 18080, serving from stubs/pyxis-data.json:
 *   GET  /api/beacons                      beacon settings, id2 -> id3 -> [{id, notifyInterval, boundary, messageType}]
 *   POST /api/beacons/{id}/notice|recommend the notice for beacon setting {id}; adds one to the user's unread count
 *   GET  /api/notices/unread-count         the user's unread count
 * The user is the Bearer access token; tokens are the keys of "unread" in the data file.
 */
public class PyxisStubServer {
    public static final int PORT = 18080;

    private final HttpServer server;
    private final JSONObject data;

    public PyxisStubServer() throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/pyxis-data.json"))) {
            data = (JSONObject) new JSONParser().parse(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/api/beacons", this::beacons);
        server.createContext("/api/notices/unread-count", exchange -> {
            String user = user(exchange);
            if (user != null) reply(exchange, 200, result("success", unread().get(user)));
        });
    }

    public PyxisStubServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject unread() {
        return (JSONObject) data.get("unread");
    }

    private synchronized void beacons(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length == 3 && "GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, result("success", data.get("beacons")));
            return;
        }
        if (path.length != 5 || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, result("error.notFound", null));
            return;
        }
        String user = user(exchange);
        if (user == null) return;
        Object notice = ((JSONObject) data.get("notices")).get(path[3]);
        if (notice == null) {
            reply(exchange, 200, result("success.noRecord", null));
            return;
        }
        unread().put(user, ((Number) unread().get(user)).longValue() + 1);
        reply(exchange, 200, result("success", notice));
    }

    // Bearer token of a known user, or null after answering 401
    private String user(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        if (token != null && unread().containsKey(token)) return token;
        reply(exchange, 401, result("error.unauthorized", null));
        return null;
    }

    private static JSONObject result(String code, Object value) {
        JSONObject json = new JSONObject();
        json.put("success", code.startsWith("success"));
        json.put("code", code);
        json.put("data", value);
        return json;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        new PyxisStubServer().start();
        System.out.println("PYXIS stub server on http://localhost:" + PORT);
    }
}
