package com.valvotia.nellakharismakemarin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on 127.0.0.1 for the tests: each path answers with its content type and body,
 * any other path with 404. The server answers one request at a time.
 */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();
    private final Set<String> slow = ConcurrentHashMap.newKeySet();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            // The delay comes before any header is sent, so the client sees a slow answer, not an
            // error.
            if (slow.contains(exchange.getRequestURI().getPath())) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            // ISO-8859-1 writes one byte per char, so the file length equals the string length, as
            // the cache tests check.
            byte[] body = page == null ? new byte[0] : page[1].getBytes("ISO-8859-1");
            if (page != null) exchange.getResponseHeaders().add("Content-Type", page[0]);
            // A length of -1 sends no body, while 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves body under path with the given content type and returns its URL. */
    String serve(String path, String type, String body) {
        pages.put(path, new String[]{type, body});
        return url(path);
    }

    /** Lets a path answer only after a while, as a far server does. */
    void slow(String path) {
        slow.add(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
