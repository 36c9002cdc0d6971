/*
 * Stand-in, on this machine, for the servers the app talks to: Wikipedia's API and its images
 * (Pictures), Wikimedia Commons' recordings (Sounds) and the update server (UpdateCheck).
 * It answers from the files beside it: photos/TITLE.png, sounds/NAME, latest.txt.
 * Run: java stubs/WikiServer.java PORT (0 takes a free port); the first line it prints is its port.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WikiServer {
    static final Path HOME = Path.of(System.getProperty("stubs", "stubs"));

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        server.createContext("/", WikiServer::answer);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void answer(HttpExchange x) throws IOException {
        String path = decode(x.getRequestURI().getRawPath());
        if (path.equals("/w/api.php")) {
            String title = "";
            // Only the titles parameter is read; every other query parameter, which Wikipedia's
            // API acts on, is ignored here.
            for (String p : x.getRequestURI().getRawQuery().split("&"))
                if (p.startsWith("titles=")) title = decode(p.substring(7));
            String file = title.replace(' ', '_') + ".png";
            String page = Files.exists(HOME.resolve("photos").resolve(file))
                    ? "\"1\":{\"title\":\"" + title + "\",\"thumbnail\":{\"source\":\"http://"
                        + x.getRequestHeaders().getFirst("Host") + "/images/" + file
                        + "\"},\"pageimage\":\"" + file + "\"}"
                    : "\"-1\":{\"title\":\"" + title + "\",\"missing\":\"\"}";
            send(x, 200, ("{\"query\":{\"pages\":{" + page + "}}}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Special:FilePath paths are served as the file itself, where Wikimedia Commons answers
        // with a redirect.
        Path file = path.startsWith("/images/") ? HOME.resolve("photos").resolve(path.substring(8))
                : path.startsWith("/wiki/Special:FilePath/")
                        ? HOME.resolve("sounds").resolve(path.substring(23))
                : path.equals("/app/latest.txt") ? HOME.resolve("latest.txt") : null;
        if (file != null && Files.isRegularFile(file))
            send(x, 200, Files.readAllBytes(file));
        else send(x, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange x, int code, byte[] body) throws IOException {
        x.sendResponseHeaders(code, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
