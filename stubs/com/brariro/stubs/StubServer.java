/*
 * Stand-in for the servers the app talks to, for tests and tries on this machine:
 *  - the NeoOffice activation server (POST /portal/api/lizenz/aktivieren): it reads the posted key
 *    and always refuses it (HTTP 403, {"ok": false, "error": ...}); it never issues a licence;
 *  - the update feed (GET /download/latest.json): it serves stubs/latest.json.
 * HTTPS on 127.0.0.1:443 with the key store the build makes (target/stub.p12); stubs/hosts points
 * activation.example and updates.example here.
 */
package com.brariro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final Pattern KEY = Pattern.compile("\"key\"\\s*:\\s*\"([^\"\\\\]*)\"");

    private final HttpsServer server;

    private StubServer(HttpsServer server) {
        this.server = server;
    }

    /** Starts both stand-ins; the key store comes from -Dstub.keystore / -Dstub.password. */
    public static StubServer start() throws Exception {
        char[] password = System.getProperty("stub.password", "scangate-stub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/portal/api/lizenz/aktivieren", StubServer::activate);
        server.createContext("/download/latest.json", exchange -> send(exchange, 200,
                Files.readAllBytes(Paths.get("stubs", "latest.json"))));
        server.start();
        return new StubServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    /** Always refuses: this stand-in has no licences to give. */
    private static void activate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher key = KEY.matcher(body);
        String refused = key.find() ? key.group(1) : "";
        send(exchange, 403, ("{\"ok\": false, \"error\": \"Der Produktschlüssel " + refused
                + " ist nicht freigeschaltet.\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** For a try by hand: runs until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins on https://127.0.0.1:443 (activation.example, updates.example)");
    }
}
