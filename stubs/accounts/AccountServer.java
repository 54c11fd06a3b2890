/*
 * Stand-in for the account (sign-in) server that the app logs in to and asks for the expiry date.
 * A small JDK HTTP server on this machine's loopback, answering from its data file (accounts.txt
 * beside this one). Run from the project root: java stubs/accounts/AccountServer.java 8080
 *   POST /login  (form: username, password) -> 200 {"servers":[...]}, or 401 when refused
 *   GET  /expiry?username=NAME             -> 200 the user's expiry date, or 404 for no such user
 */
package accounts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class AccountServer {
    /** Starts the server; port 0 takes a free one, which getAddress().getPort() tells. */
    public static HttpServer start(int port, Path data) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        StringJoiner servers = new StringJoiner(",", "{\"servers\":[", "]}");
        for (String line : Files.readAllLines(data)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                users.put(f[1], f);
            } else if (f[0].equals("server")) {
                servers.add(String.format("{\"id\":\"%s\",\"location\":\"%s\",\"ip\":\"%s\",\"icon\":\"%s\"}",
                        f[1], f[2], f[3], f[4]));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            String[] user = users.get(form.get("username"));
            boolean known = user != null && user[2].equals(form.get("password"));
            reply(exchange, known ? 200 : 401, known ? servers.toString() : "login refused");
        });
        server.createContext("/expiry", exchange -> {
            String[] user = users.get(form(exchange.getRequestURI().getRawQuery()).get("username"));
            reply(exchange, user == null ? 404 : 200, user == null ? "no such user" : user[3]);
        });
        server.start();
        return server;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/accounts/accounts.txt"));
        System.out.println("Account server stand-in on port " + server.getAddress().getPort());
    }
}
