package com.cynevo.tilawahmuammarza;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP server on this machine for the download tests. Each server's URIs start with a folder
 * of their own, so they never name a file that an earlier run left in the cache folder.
 */
class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final String base;
    private final Map<String, String> types = new HashMap<String, String>();
    private final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
    volatile int requests;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + UUID.randomUUID();
        server.createContext("/", exchange -> {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + exchange.getRequestURI();
            byte[] body;
            synchronized (this) {
                requests++;
                body = bodies.get(uri);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(uri));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Serves the body under the name, such as /a/x.mp3, and gives its URI.
     */
    synchronized String serve(String name, String type, String body) {
        String uri = uri(name);
        types.put(uri, type);
        bodies.put(uri, body.getBytes());
        return uri;
    }

    String uri(String name) {
        return base + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
