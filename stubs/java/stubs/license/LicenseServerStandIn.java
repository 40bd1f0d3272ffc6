/*
 * STAND-IN: a local licence server for tries and tests. It is not the real licence service: it answers
 * every licence-key call (activate, validate, deactivate) with HTTP 404 "License key not found", so no
 * key is ever accepted. Point a run at it with -Ddiggo.license.apiBase=http://127.0.0.1:PORT/ .
 */
package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Refusing licence server: {@code java stubs.license.LicenseServerStandIn [port]}. */
public final class LicenseServerStandIn implements AutoCloseable {

    private final HttpServer server;

    private LicenseServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on loopback; port 0 picks a free one. */
    public static LicenseServerStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenseServerStandIn::refuse);
        server.start();
        return new LicenseServerStandIn(server);
    }

    /** The API base to give {@code diggo.license.apiBase}. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] body = "{\"detail\":\"License key not found\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LicenseServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("Licence server stand-in (refuses every key) on " + server.apiBase());
    }
}
