// Stand-in for the live-report server (R.string.kazaaliveApiUrl): on 127.0.0.1 it keeps the reports it
// receives (POST /api/report) and answers a live query (POST /api/live) with the reports near the asked position.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs one JDK HttpServer on the loopback address, started at most once; every /api/ request goes
 * to serve, which reads latitude, longitude, type and bearing from the body by regex rather than
 * by parsing JSON. A report is stored in a shared list guarded by that list's lock and is then
 * answered like a live query, so the reply already includes the new report; any other request,
 * including a non-POST or one without coordinates, gets a 404 JSON error.
 */
public final class LiveServer {
    public static final int PORT = 18081;
    /** Reports within this many metres of the asked position are answered. */
    public static final double NEAR = 5000;

    /** One report: position in degrees, bearing in degrees, the reported type. */
    public static final class Report {
        public final double latitude, longitude, bearing;
        public final int type;

        Report(double latitude, double longitude, double bearing, int type) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.bearing = bearing;
            this.type = type;
        }
    }

    private static final List<Report> reports = new ArrayList<>();
    private static HttpServer server;

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", LiveServer::serve);
        server.start();
    }

    /** The reports received so far. */
    public static List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public static void clear() {
        synchronized (reports) {
            reports.clear();
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        double latitude = number(body, "latitude"), longitude = number(body, "longitude");
        String answer = null;
        if (!"POST".equals(exchange.getRequestMethod()) || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            answer = null;
        } else if (path.equals("/api/report") && !Double.isNaN(number(body, "type"))) {
            synchronized (reports) {
                reports.add(new Report(latitude, longitude, number(body, "bearing"), (int) number(body, "type")));
            }
            answer = near(latitude, longitude);
        } else if (path.equals("/api/live")) {
            answer = near(latitude, longitude);
        }
        byte[] bytes = (answer == null ? "{\"error\":\"not found: " + path + "\"}" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"radars":[{"latitude":..,"longitude":..,"type":..},..]} with the reports near the position. */
    private static String near(double latitude, double longitude) {
        StringBuilder json = new StringBuilder("{\"radars\":[");
        for (Report report : reports()) {
            if (metres(latitude, longitude, report.latitude, report.longitude) <= NEAR) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(String.format(java.util.Locale.ROOT,
                        "{\"latitude\":%.7f,\"longitude\":%.7f,\"type\":%d}", report.latitude, report.longitude, report.type));
            }
        }
        return json.append("]}").toString();
    }

    private static double number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371009.0 * 2 * Math.asin(Math.sqrt(a));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("live server on http://127.0.0.1:" + port + "/api/");
    }
}
