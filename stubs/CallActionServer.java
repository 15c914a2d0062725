/*
 * Stand-in for the app's server, which is not here: it takes only what the app calls, POST
 * /api/calls/action with a Bearer token, on this machine's loopback, and shows each action it
 * receives with its body.
 *
 * Start: java stubs/CallActionServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CallActionServer {
    /** Each accepted action as shown: its token, then its body. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public CallActionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/calls/action", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        int status;
        if (!"/api/calls/action".equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (token.isEmpty()) {
            status = 401;
        } else {
            String line = token + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("call action from " + line);
            received.add(line);
            status = 200;
        }
        byte[] answer = (status == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CallActionServer server = new CallActionServer(Integer.parseInt(args[0]));
        System.out.println("listening on http://127.0.0.1:" + server.port() + "/api/calls/action");
    }
}
