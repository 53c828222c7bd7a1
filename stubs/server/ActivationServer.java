/*
 * Stand-in for the activation (licence) server, for trying the app on this machine. It listens on
 * 127.0.0.1 (port 8089 unless given, the port of ApiConfig.apiBaseUrl) and answers every POST to
 * /api/activate/<code> with the invalid-code answer: {"status":"invalid_code"}. It never accepts
 * a code, so nothing gets past the activation screen through it.
 *
 * Run: java stubs/server/ActivationServer.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ActivationServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/activate", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try (InputStream in = exchange.getRequestBody()) {
                    while (in.read() != -1) {
                        // the form is read and dropped
                    }
                }
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                byte[] body = "{\"status\":\"invalid_code\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        System.out.println("Activation server stand-in (always refuses) on http://127.0.0.1:" + port + "/api/activate");
    }
}
