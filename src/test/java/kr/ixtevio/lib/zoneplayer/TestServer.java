/*
 * Serves fixed bodies over HTTP on the loopback address, so tests can stand in for remote
 * endpoints and then check what was asked for. The constructor binds and starts the server at
 * once. on and fail fill the per-path body and status maps that the handler thread reads, and each
 * request is logged in requests before it is answered. Bodies go out in 16 KB slices with an
 * optional pause, and a Range header makes the answer start part way in.
 */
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

    /**
     * Synchronized because handler threads append while the test thread reads. Each entry is the
     * normalized path, then ?query if there is one, then a space and the Range header if one was
     * sent.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> bodies = new HashMap<>();
    private final Map<String, Integer> statuses = new HashMap<>();
    private final HttpServer server;

    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            java.net.URI uri = exchange.getRequestURI();
            String target = uri.getScheme() == null ? uri.toString() : uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            int mark = target.indexOf('?');
            String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/{2,}", "/");
            String query = mark < 0 ? null : target.substring(mark + 1);
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
            byte[] body = bodies.get(path);
            // All non-digits are dropped, so bytes=100- gives an offset of 100, and bytes=0- gives
            // 0, which is answered as a whole body.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Any offset above zero answers 206, whatever status fail set. The length sent is
                // what remains, which for bytes=100- is 100 bytes short of the full body.
                exchange.sendResponseHeaders(from > 0 ? 206 : statuses.getOrDefault(path, 200), body.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    // For a 40000-byte body sent from 0, the slices start at 0, 16384 and 32768,
                    // and the last one is 7232 bytes long.
                    for (int at = from; at < body.length; at += 16 * 1024) {
                        out.write(body, at, Math.min(16 * 1024, body.length - at));
                        pause(slowMs);
                    }
                } catch (IOException e) {
                    // the client stopped reading
                }
            }
            exchange.close();
        });
        server.start();
    }

    public TestServer() throws IOException {
        this(0);
    }

    /**
     * Milliseconds to wait after each 16 KB of a body, for downloads that take a while.
     */
    public volatile long slowMs;

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public TestServer on(String path, String body) {
        return on(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public TestServer on(String path, byte[] body) {
        bodies.put(path, body);
        statuses.remove(path);
        return this;
    }

    /**
     * Answers the path with an error status and that page.
     */
    public TestServer fail(String path, int status, String page) {
        // on runs first because it clears any status for the path; putting the status afterwards
        // keeps it.
        on(path, page);
        statuses.put(path, status);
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
