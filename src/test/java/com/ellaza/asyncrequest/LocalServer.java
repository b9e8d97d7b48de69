/*
 * A JUnit rule that starts an HttpServer on a free loopback port before each test and stops it
 * afterwards. Tests build addresses with url(). Every request passes through the single handler,
 * which counts the path in hits before choosing the image, a status code or the echo as the
 * answer.
 */
package com.ellaza.asyncrequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A server on this machine for the library tests: /image.png serves the app's 320x180 frame
 * picture, /status/N answers code N, and any other path echoes the request back as text
 * ("METHOD path?query", then "X-Test: value", then the body). It counts the requests per path.
 */
public class LocalServer extends ExternalResource {

    /**
     * A concurrent map, because it is written from the server's thread while the tests read it.
     */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer mServer;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port, and 10 is the backlog of pending connections.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    @Override
    protected void after() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        mServer.stop(0);
    }

    public String url(String path) {
        // Valid only after before() has run, since the port is read from the server's bound
        // address.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Counting happens before anything else, so image and status requests are counted too.
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int code = 200;
        byte[] body;
        if (path.equals("/image.png")) {
            // The path is relative to the working directory, so the tests must run from the module
            // root.
            body = Files.readAllBytes(Paths.get("src/main/res/drawable-nodpi/default_frame.png"));
        } else {
            if (path.startsWith("/status/")) {
                // substring(8) skips the eight characters of "/status/", so "/status/404" answers
                // 404. A non-numeric rest throws NumberFormatException.
                code = Integer.parseInt(path.substring(8));
            }
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            // The body is read in full even on status paths, so the echo always includes it.
            ex.getRequestBody().transferTo(in);
            String query = ex.getRequestURI().getRawQuery();
            // A missing X-Test header prints as "null", which the tests expect when they set none.
            body = (ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + "\nX-Test: "
                    + ex.getRequestHeaders().getFirst("X-Test") + "\n" + in.toString(StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
        }
        // Passing the exact length sends the body with a fixed length instead of chunks.
        ex.sendResponseHeaders(code, body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
