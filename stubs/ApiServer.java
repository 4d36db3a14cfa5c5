// Stand-in for the API server that the webapps watcher calls; see the class comment below.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stand-in for the API server that the webapps watcher (watcher) calls. That server is this
 * system's own and cannot be had, so this small replacement serves what the watcher reads:
 * <ul>
 *   <li>GET {api}: the wars found in warsDir as a JSON list of apps (id, war, warSize, warMd5,
 *   contextPath, enabled), size and md5 computed from the files; x.war has id x and context
 *   path /x, ROOT.war has context path /;</li>
 *   <li>GET {api}/{id}/war: that war's bytes;</li>
 *   <li>GET /api/apollo/license: the bytes of licenseFile, 404 while it is absent.</li>
 * </ul>
 * It prints each request's path and the auth scheme it came with. It makes and checks no key.
 *
 * Run: java stubs/ApiServer.java port warsDir licenseFile [api, default /api/apollo/webapps]
 */
public class ApiServer {

    static final String LICENSE_PATH = "/api/apollo/license";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path warsDir = Paths.get(args[1]);
        Path licenseFile = Paths.get(args[2]);
        String api = args.length > 3 ? args[3] : "/api/apollo/webapps";

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                System.out.println(exchange.getRequestMethod() + " " + path + " auth: "
                        + (auth == null ? "none" : auth.split(" ")[0]));
                if (path.equals(api)) {
                    send(exchange, 200, "application/json", listApps(warsDir).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith(api + "/") && path.endsWith("/war")) {
                    String id = path.substring(api.length() + 1, path.length() - "/war".length());
                    Path war = warsDir.resolve(id + ".war");
                    sendFile(exchange, id.contains("/") ? null : war);
                } else if (path.equals(LICENSE_PATH)) {
                    sendFile(exchange, licenseFile);
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("API stub on http://localhost:" + port + api + " serving " + warsDir.toAbsolutePath()
                + ", license " + licenseFile.toAbsolutePath());
    }

    static String listApps(Path warsDir) throws IOException {
        List<String> apps = new ArrayList<>();
        try (Stream<Path> files = Files.list(warsDir)) {
            for (Path war : (Iterable<Path>) files.sorted()::iterator) {
                String name = war.getFileName().toString();
                if (!name.endsWith(".war") || !Files.isRegularFile(war)) {
                    continue;
                }
                String id = name.substring(0, name.length() - ".war".length());
                String contextPath = "ROOT".equals(id) ? "/" : "/" + id;
                byte[] bytes = Files.readAllBytes(war);
                apps.add(String.format("{\"id\":\"%s\",\"war\":\"%s\",\"warSize\":%d,\"warMd5\":\"%s\","
                        + "\"contextPath\":\"%s\",\"enabled\":true}", id, name, bytes.length, md5(bytes), contextPath));
            }
        }
        return "[" + String.join(",", apps) + "]";
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (file != null && Files.isRegularFile(file)) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
