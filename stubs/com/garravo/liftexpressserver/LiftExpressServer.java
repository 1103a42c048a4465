// Stand-in for the LiftExpress server and the iSales ticketing API, which can't be had here.
// GET {api}/status answers 200; POST {api}/scan (lift, employee, code, turnstile, epc, rssi, time)
// and POST {isales}/validate (siteId, apiKey, lift, employee, code) check the code against a
// ticket file (code,holder,first day,last day,rides left or "unlimited") and answer
// {"type","text","image"}. iSales refuses a wrong site id or API key with 401.
// Start: java -cp target/classes com.garravo.liftexpressserver.LiftExpressServer PORT TICKETFILE [SITEID APIKEY]
package com.garravo.liftexpressserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class LiftExpressServer {
    public static final String API_PATH = "/api";
    public static final String ISALES_PATH = "/isales";

    private final Map<String, String[]> tickets = new HashMap<>();
    private final String siteId;
    private final String apiKey;
    private final HttpServer server;

    public LiftExpressServer(int port, Path ticketFile, String siteId, String apiKey) throws IOException {
        for (String line : Files.readAllLines(ticketFile, StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f.length == 5 && !line.startsWith("#")) {
                tickets.put(f[0].trim(), new String[]{f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim()});
            }
        }
        this.siteId = siteId;
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if ("GET".equals(ex.getRequestMethod()) && path.equals(API_PATH + "/status")) {
            send(ex, 200, "{\"status\":\"ok\"}");
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals(API_PATH + "/scan")) {
            send(ex, 200, check(form.get("code")));
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals(ISALES_PATH + "/validate")) {
            if (siteId.equals(form.get("siteId")) && apiKey.equals(form.get("apiKey"))) {
                send(ex, 200, check(form.get("code")));
            } else {
                send(ex, 401, verdict("E", "iSales: wrong site id or API key"));
            }
        } else {
            send(ex, 404, verdict("E", "Not found: " + path));
        }
    }

    private synchronized String check(String code) {
        String[] t = code == null ? null : tickets.get(code);
        if (t == null) {
            return verdict("E", "Unknown ticket " + code);
        }
        LocalDate today = LocalDate.now();
        if (today.isBefore(LocalDate.parse(t[1])) || today.isAfter(LocalDate.parse(t[2]))) {
            return verdict("E", t[0] + "\r\nNot valid today (" + t[1] + " to " + t[2] + ")");
        }
        if ("unlimited".equals(t[3])) {
            return verdict("G", t[0] + "\r\nUnlimited rides");
        }
        int rides = Integer.parseInt(t[3]);
        if (rides <= 0) {
            return verdict("W", t[0] + "\r\nNo rides left");
        }
        t[3] = String.valueOf(rides - 1);
        return verdict("G", t[0] + "\r\nRides left: " + t[3]);
    }

    private static String verdict(String type, String text) {
        return "{\"type\":\"" + type + "\",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n") + "\",\"image\":\"\"}";
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        LiftExpressServer s = new LiftExpressServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? args[2] : "1", args.length > 3 ? args[3] : "demo-key");
        System.out.println("LiftExpress stand-in on http://127.0.0.1:" + s.getPort() + API_PATH
                + " (iSales: " + ISALES_PATH + ")");
    }
}
