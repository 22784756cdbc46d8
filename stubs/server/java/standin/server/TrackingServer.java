/*
 * Stand-in for the tracking server (the real one commands GPS trackers and children's watches and is
 * not available here). A small HTTP server on 127.0.0.1: each call is a POST to /<Method> with
 * form-encoded UTF-8 fields and the reply body is the result text (JSON or a bare number). It keeps
 * its state in memory (Model, loaded from the seed file) and computes every reply from the request
 * and that state (Api). GET /data/<file> serves the pages, images, voice files and update package
 * from the data folder beside the seed file; uploaded insurance photos go to a temporary folder
 * served under /data/uploads/.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class TrackingServer {
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dataDir, uploadDir;
    private final Api api;
    /** The in-memory state. Tests may change it before a call (synchronize on it). */
    public final Model model;
    public final int port;

    private TrackingServer(int port, File seedFile) throws IOException {
        model = Model.load(seedFile);
        File parent = seedFile.getAbsoluteFile().getParentFile();
        dataDir = new File(parent, "data").toPath().toAbsolutePath().normalize();
        uploadDir = Files.createTempDirectory("standin-uploads");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        this.port = http.getAddress().getPort();
        api = new Api(model, "http://127.0.0.1:" + this.port + "/data/", uploadDir);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the given seed file. */
    public static TrackingServer start(int port, File seedFile) {
        try {
            return new TrackingServer(port, seedFile);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (Stream<Path> s = Files.walk(uploadDir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) {
        File seed = new File(args.length > 0 ? args[0] : "stubs/server/seed.json");
        TrackingServer s = start(8090, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));   // removes the upload folder on exit
        System.out.println("Stand-in tracking server on http://127.0.0.1:" + s.port + "/ (seed " + seed + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/data/")) {
                serveFile(ex, URLDecoder.decode(path.substring(6), StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String result;
            synchronized (model) {
                result = api.call(path.substring(1), params);
            }
            if (result == null) send(ex, 404, "text/plain; charset=utf-8", "unknown method".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "text/plain; charset=utf-8", result.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path base = name.startsWith("uploads/") ? uploadDir : dataDir;
        Path f = base.resolve(name.startsWith("uploads/") ? name.substring(8) : name).normalize();
        if (!f.startsWith(base) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(f.getFileName().toString()), Files.readAllBytes(f));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "amr" -> "audio/amr";
            case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
