// Stand-in for the app's data server (catalog, radar files, voice packs, terms page): serves the files of
// a folder on 127.0.0.1. A folder asked for as <name>.zip is sent as a flat ZIP of the files in <name>/.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DataServer {
    /** The sample folder beside this server. */
    public static final File SAMPLE = new File("stubs/servers/data");
    public static final int PORT = 18080;

    private static HttpServer server;

    public static synchronized void start(File folder, int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.contains("..")) {
            body = null;
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            type = path.endsWith(".json") ? "application/json" : path.endsWith(".csv") ? "text/csv"
                    : path.endsWith(".html") ? "text/html; charset=utf-8" : type;
        } else if (path.endsWith(".zip") && new File(folder, path.substring(0, path.length() - 4)).isDirectory()) {
            body = zip(new File(folder, path.substring(0, path.length() - 4)));
            type = "application/zip";
        }
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        if (body == null) {
            body = ("not found: " + path).getBytes("UTF-8");
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(File directory) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = directory.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 0 ? new File(args[0]) : SAMPLE;
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(folder, port);
        System.out.println("data server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
