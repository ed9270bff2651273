// Stand-in for the results server behind server_url (an outside server that can't be had here).
// It serves the draws of an editable JSON store (draws.json beside this file), read anew at each
// request: GET / gives every game's draws and the prizes, GET /<game> (/pega/<digits> for Pega)
// gives that game's draws alone, under the same key as in /. Errors answer 404 or 500 with an
// {"error": ...} body.
package resultsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ResultsServer {
    private final Path store;
    private final HttpServer server;

    public ResultsServer(Path store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject draws = new JSONObject(new String(Files.readAllBytes(store), StandardCharsets.UTF_8));
            String game = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").replace("/", "");
            if (game.isEmpty()) {
                body = draws.toString();
            } else if (!game.equals("prizes") && draws.has(game)) {
                body = new JSONObject().put(game, draws.getJSONArray(game)).toString();
            } else {
                status = 404;
                body = "{\"error\": \"no such game\"}";
            }
        } catch (Exception e) {
            status = 500;
            body = "{\"error\": \"store unreadable\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves stubs/resultsserver/draws.json (or the store given first) on port 18089 (or the one given second). */
    public static void main(String[] args) throws IOException {
        Path store = Paths.get(args.length > 0 ? args[0] : "stubs/resultsserver/draws.json");
        new ResultsServer(store, args.length > 1 ? Integer.parseInt(args[1]) : 18089).start();
    }
}
