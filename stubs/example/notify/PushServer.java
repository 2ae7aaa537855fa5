package example.notify;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server at http://notify.example/push/core.php, on a local port: it keeps
 * each request and answers 400 to one it can't take.
 */
public class PushServer {
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public PushServer() throws IOException {
        server.createContext("/push/core.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = URLDecoder.decode(pair, StandardCharsets.UTF_8).split("=", 2);
                form.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            received.add(form);
            boolean ok = "register".equals(form.get("action")) && form.keySet().containsAll(List.of("id", "key", "os", "package"));
            exchange.sendResponseHeaders(ok ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
