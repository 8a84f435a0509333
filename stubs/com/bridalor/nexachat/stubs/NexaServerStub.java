package com.bridalor.nexachat.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the NexaChat web server, on loopback, for the calls the app makes: POST
 * /api/chat/send, POST /api/call/reject/{callId} and GET /uploads/profiles/{file}. It listens on
 * the port of the nexachat.webAppUrl system property.
 */
public final class NexaServerStub implements AutoCloseable {
    /** Each sent message as receiverId and messageText. */
    public final List<String[]> messages = new CopyOnWriteArrayList<>();
    public final List<String> rejectedCallIds = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String token;
    private final File profiles;

    public NexaServerStub(String token, File profiles) throws IOException {
        this.token = token;
        this.profiles = profiles;
        int port = URI.create(System.getProperty("nexachat.webAppUrl")).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/chat/send", this::send);
        server.createContext("/api/call/reject/", this::reject);
        server.createContext("/uploads/profiles/", this::profileImage);
        server.start();
    }

    private void send(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, new byte[0]);
            return;
        }
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!(body.get("receiverId") instanceof Number)) throw new IllegalArgumentException("receiverId");
            messages.add(new String[] {String.valueOf(body.getLong("receiverId")), body.getString("messageText")});
        } catch (Exception badBody) {
            answer(exchange, 400, new byte[0]);
            return;
        }
        answer(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private void reject(HttpExchange exchange) throws IOException {
        rejectedCallIds.add(exchange.getRequestURI().getPath().substring("/api/call/reject/".length()));
        answer(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private void profileImage(HttpExchange exchange) throws IOException {
        File file = new File(profiles, exchange.getRequestURI().getPath().substring("/uploads/profiles/".length()));
        if (!file.isFile()) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
