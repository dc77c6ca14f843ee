package kr.ixtevio.lib.zoneplayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * A loopback HTTP server for tests: answers each path with the body set for it (404 otherwise)
 * and keeps every request's path and query.
 */
public class TestServer implements AutoCloseable {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final HttpServer server;

    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            java.net.URI uri = exchange.getRequestURI();
            String target = uri.getScheme() == null ? uri.toString() : uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            int mark = target.indexOf('?');
            String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/{2,}", "/");
            String query = mark < 0 ? null : target.substring(mark + 1);
            requests.add(path + (query == null ? "" : "?" + query));
            byte[] body = bodies.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public TestServer() throws IOException {
        this(0);
    }

    public TestServer on(String path, String body) {
        return on(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer on(String path, byte[] body) {
        bodies.put(path, body);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
