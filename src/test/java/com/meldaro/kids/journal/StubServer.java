package com.meldaro.kids.journal;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Serves the server stand-in's folder, stubs/server, on the loopback port that the app's
 * server_address setting names. A missing file answers 404.
 */
public class StubServer {
    public static final int PORT = 8765;
    private static HttpServer server;
    /** When set, answers send no content length (chunked), as some servers do; stop() clears it. */
    public static boolean noLength;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final File root = new File("stubs/server").getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(root, uri.getPath());
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : noLength ? 0 : data.length);
                if (!head) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        noLength = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
