/*
 * UpdateServer: a local stand-in for the app's update server (the real one cannot be had).
 * It is not part of the app; it serves this machine's loopback address only.
 *
 *   java stubs/UpdateServer.java DOCUMENT.json [PORT]     (PORT defaults to 8080, 0 picks a free one)
 *
 * - POST /u.php answers 200 with the current contents of DOCUMENT.json (read anew on every request)
 *   and an ETag made from those contents; it answers 304 when If-None-Match names that ETag, and
 *   503 when the document cannot be read.
 * - GET /NAME serves the file NAME from the document's folder, but only if the document names it
 *   (an "img" URL ending in /NAME); anything else is 404.
 * - Every request is logged on standard output, before it is answered, as
 *   "METHOD PATH STATUS [request body]".
 *
 * Point the app at it with the preference pref_update_port = PORT (see UpdateChecker).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/UpdateServer.java DOCUMENT.json [PORT]");
            System.exit(2);
        }
        final Path doc = Path.of(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, doc);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("UpdateServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + doc);
    }

    static void handle(HttpExchange ex, Path doc) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        ex.setAttribute("body", ex.getRequestBody().readAllBytes());
        if (path.equals("/u.php")) {
            if ("POST".equals(method)) {
                answerUpdate(ex, doc);
            } else {
                send(ex, 405, null, null);
            }
        } else if ("GET".equals(method)) {
            answerFile(ex, doc, path);
        } else {
            send(ex, 405, null, null);
        }
    }

    /** The update reply: the document itself, or 304 when the client already holds this version. */
    static int answerUpdate(HttpExchange ex, Path doc) throws Exception {
        byte[] body;
        try {
            body = Files.readAllBytes(doc);
        } catch (IOException e) {
            return send(ex, 503, null, null);
        }
        String etag = '"' + hex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 16) + '"';
        ex.getResponseHeaders().set("ETag", etag);
        String match = ex.getRequestHeaders().getFirst("If-None-Match");
        if (match != null) {
            for (String tag : match.split(",")) {
                if (tag.trim().equals(etag) || tag.trim().equals("*")) {
                    return send(ex, 304, null, null);
                }
            }
        }
        return send(ex, 200, "application/json; charset=utf-8", body);
    }

    /** A file from the document's folder, served only when the document names it. */
    static int answerFile(HttpExchange ex, Path doc, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String text;
        try {
            text = Files.readString(doc).replace("\\/", "/");
        } catch (IOException e) {
            return send(ex, 404, null, null);
        }
        Path file = doc.getParent().resolve(name);
        if (name.isEmpty() || name.startsWith(".") || !text.contains(path + "\"") || !Files.isRegularFile(file)) {
            return send(ex, 404, null, null);
        }
        String type = Files.probeContentType(file);
        return send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    /** Logs the request, then answers it. */
    static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        byte[] request = (byte[]) ex.getAttribute("body");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status
                + (request.length > 0 ? " " + new String(request, StandardCharsets.UTF_8) : ""));
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = body == null || status == 304;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        return status;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
