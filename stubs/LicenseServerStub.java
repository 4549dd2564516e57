/*
 * Stand-in for the license server, which can't be had here. It answers LicenseManager's
 * requests (POST /activate, /status and /deactivate with the product key as the body) and
 * refuses every one of them, with a reason that names the key it was given.
 *
 * Run: java stubs/LicenseServerStub.java [port]   (8435 by default)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8435;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String key = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            byte[] reason = ("The product key " + key + " is not licensed").getBytes(StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestURI().getPath() + " " + key + ": refused");
            exchange.sendResponseHeaders(403, reason.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reason);
            }
        });
        server.start();
        System.out.println("License server stand-in on port " + port + ", refusing every key");
    }
}
