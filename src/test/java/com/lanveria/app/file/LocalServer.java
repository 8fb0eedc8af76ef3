/*
 * Serves in-memory byte arrays over HTTP on a loopback port that the system picks. It logs every
 * GET's Range header and every POST body so tests can inspect them. A single handler on / answers
 * POSTs with 200, unknown paths with 404, and starts at or past the end with 416. Other GETs get
 * 206 with Content-Range, or 200 when there is no range. The lists are concurrent because the
 * handler runs on server threads while tests read them.
 */
package com.lanveria.app.file;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test HTTP server on 127.0.0.1: GET serves files (Range: 206/416, not under /norange or /nolength, which has no length), POST keeps the bodies. */
class LocalServer {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> ranges = new CopyOnWriteArrayList<>();
    final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Any path that starts with /no, such as /norange and /nolength, is handled as if no
            // Range were sent.
            String range = path.startsWith("/no") ? null : ex.getRequestHeaders().getFirst("Range");
            if ("POST".equals(ex.getRequestMethod())) {
                posts.add(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
                ex.sendResponseHeaders(200, -1);
            } else if (files.get(path) == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] file = files.get(path);
                // Strips every non-digit, so bytes=20000- becomes 20000. This fits the single
                // open-ended start that the tests send.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // String.valueOf logs a missing Range as the string "null".
                ranges.add(String.valueOf(range));
                if (from >= file.length) {
                    ex.sendResponseHeaders(416, -1);
                } else {
                    if (range != null) {
                        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
                    }
                    // A length of 0 makes HttpServer use chunked encoding. Otherwise the length is
                    // the count from the start offset, for example 50000 - 20000 = 30000.
                    ex.sendResponseHeaders(range == null ? 200 : 206, path.startsWith("/nolength") ? 0 : file.length - from);
                    ex.getResponseBody().write(file, from, file.length - from);
                }
            }
            ex.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
