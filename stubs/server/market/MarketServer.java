// Stand-in for the outside market server (see the class comment below); run on loopback by tests and the start host.
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the white-noise market server, the API host that
 * com.zenvira.whitenoise.library.market.MarketLiteClient reaches through the service_dev_host setting.
 * It serves GET /api/postcard (the latest post card as {"Results":[{Uid, Label, Description, ImageUrl,
 * Slug}]}), GET /img/postcard.png (the card's image, a small solid PNG made here) and takes
 * POST /api/stats?time=..&checksum=..&user=..&app=..&ver=..&os=..&osver=.. (the JSON stats upload of
 * StatsEngine, accepted when checksum is the upper-case MD5 of "CHECKSUM_SALT" + time + body).
 * Errors answer as the client reads them: {"Type": .., "Message": ..}. Every request is kept in
 * {@link #received} so a test can check what the app sent. Runs on loopback, on any free port.
 */
public class MarketServer {

    /** One request as the server got it. */
    public static class Request {
        public final String method, path, query, body, app, wna;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            app = exchange.getRequestHeaders().getFirst("X-App");
            wna = exchange.getRequestHeaders().getFirst("X-WNA");
            this.body = body;
        }
    }

    public static final String POST_UID = "market-post-1";
    public static final String POST_LABEL = "Thunder Valley";
    public static final String POST_DESCRIPTION = "A new sound: thunder rolling over a quiet valley.";
    public static final String POST_SLUG = "thunder-valley";

    public final List<Request> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MarketServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public MarketServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put in the service_dev_host setting, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Request request = new Request(exchange, body);
        received.add(request);
        String route = request.method + " " + request.path;
        if (route.equals("GET /api/postcard")) {
            send(exchange, 200, "application/json", ("{\"Results\":[{\"Uid\":\"" + POST_UID + "\",\"Label\":\"" + POST_LABEL
                    + "\",\"Description\":\"" + POST_DESCRIPTION + "\",\"ImageUrl\":\"" + url() + "/img/postcard.png\",\"Slug\":\""
                    + POST_SLUG + "\"}]}").getBytes(StandardCharsets.UTF_8));
        } else if (route.equals("GET /img/postcard.png")) {
            send(exchange, 200, "image/png", solidPng(64, 64, 0x3366CC));
        } else if (route.equals("POST /api/stats")) {
            String time = parameter(request.query, "time");
            if (md5("CHECKSUM_SALT" + time + body).equals(parameter(request.query, "checksum"))) {
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                error(exchange, 400, "ChecksumError", "The checksum does not match the upload.");
            }
        } else {
            error(exchange, 404, "NotFound", "No such resource: " + route);
        }
    }

    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        String json = "{\"Type\":\"" + type + "\",\"Message\":\"" + message + "\"}";
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String parameter(String query, String name) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of one colour. */
    static byte[] solidPng(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
