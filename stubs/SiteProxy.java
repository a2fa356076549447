/*
 * Stand-in for the outside sites that Jalvotra names (http://viewer.example/ and
 * http://jpackage.org/), which cannot be reached here. It is not those sites: it serves the plain
 * files under stubs/sites/<host>/ and nothing else, and it is meant to be set as the program's
 * HTTP proxy (Options > Connection, address 127.0.0.1 and the port given here).
 *
 *   java stubs/SiteProxy.java PORT [USER PASSWORD]     (from the project root)
 *
 * It answers proxy requests (absolute URLs) for those two hosts only: a path ending in '/' is the
 * folder's index.html, and a query belongs to the file name (rpm.php?id=1 is a file). Anything
 * else gets 404; nothing is relayed to the outside, and HTTPS (CONNECT) is not served. Started
 * with a user and a password, it answers 407 with a Basic challenge until a request carries them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Set;

public class SiteProxy {

    static final Set<String> HOSTS = Set.of("viewer.example", "jpackage.org");
    static final Path SITES = Paths.get("stubs", "sites").toAbsolutePath();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String credentials = args.length > 2
                ? "Basic " + Base64.getEncoder().encodeToString((args[1] + ':' + args[2]).getBytes(StandardCharsets.UTF_8))
                : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"site proxy\"");
                    exchange.sendResponseHeaders(407, -1);
                    return;
                }
                serve(exchange);
            }
        });
        server.start();
        System.out.println("SiteProxy listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Path file = null;
        if (uri.getHost() != null && HOSTS.contains(uri.getHost().toLowerCase())) {
            String name = uri.getPath().isEmpty() ? "/" : uri.getPath();
            if (name.endsWith("/")) {
                name += "index.html";
            }
            if (uri.getRawQuery() != null) {
                name += '?' + uri.getRawQuery();
            }
            Path root = SITES.resolve(uri.getHost().toLowerCase());
            file = root.resolve(name.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                file = null;
            }
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".xml") ? "text/xml" : "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
