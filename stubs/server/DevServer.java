/*
 * Stand-in for the game's web servers during a run: the update and download host (downloadFile,
 * updateAPK, FileUnZip, patches) and the upload endpoints (head, question and feedback images,
 * crash dumps, log files). Plain JDK HTTP server, bound to 127.0.0.1 only.
 *   java stubs/server/DevServer.java PORT DIR
 * GET /name serves DIR/name, with Range (206 for a range, 416 when it starts past the end).
 * POST to any path stores the upload under DIR/uploads: each file part of a multipart/form-data
 * body under its file name, any other body as one file named after the path's last part.
 * The answer to an upload is {"result":1,"files":[stored names]}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DevServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/DevServer.java PORT DIR");
            System.exit(2);
        }
        final File root = new File(args[1]).getCanonicalFile();
        new File(root, "uploads").mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    upload(exchange, new File(root, "uploads"));
                } else {
                    serve(exchange, root);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("DevServer on http://127.0.0.1:" + args[0] + "/ serving " + root);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long count = end - start + 1;
        exchange.sendResponseHeaders(code, count <= 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            OutputStream out = exchange.getResponseBody();
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
                count -= len;
            }
        }
    }

    private static void upload(HttpExchange exchange, File dir) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        List<String> stored = new ArrayList<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (type != null && type.startsWith("multipart/form-data") && b >= 0) {
            byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim())
                    .getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headStart = pos + delimiter.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, delimiter, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                Matcher m = FILENAME.matcher(new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8));
                if (m.find()) {
                    stored.add(store(dir, m.group(1), body, headEnd + 4, next - 2));
                }
                pos = next;
            }
        } else {
            String path = exchange.getRequestURI().getPath();
            stored.add(store(dir, path.substring(path.lastIndexOf('/') + 1), body, 0, body.length));
        }
        StringBuilder json = new StringBuilder("{\"result\":1,\"files\":[");
        for (int i = 0; i < stored.size(); i++) {
            json.append(i > 0 ? "," : "").append('"').append(stored.get(i)).append('"');
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes body[from, to) to dir under the name's last part, numbered when it is taken. */
    private static String store(File dir, String name, byte[] body, int from, int to) throws IOException {
        name = name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "upload" + name;
        }
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, i + "_" + name);
        }
        Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, from, Math.max(from, to)));
        System.out.println("stored " + file + " (" + (to - from) + " bytes)");
        return file.getName();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
