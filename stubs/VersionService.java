/*
 * Stand-in for the version service that NewVersionChecker asks for the newest release of a
 * utility (getUtilitiesVersions.php?utilityName=NAME). It is not the real service: it answers with
 * the versions given on its command line and listens on 127.0.0.1 only.
 *
 * Start: java stubs/VersionService.java PORT NAME=VERSION ...
 * The program reaches it as its HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class VersionService {

    public static void main (String[] args) throws IOException {
        Map<String, String> versions = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            versions.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(
              new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/fjscripts/utilities/getUtilitiesVersions.php",
              exchange -> answer(exchange, versions));
        server.start();
        System.out.println("Version service on 127.0.0.1:" + args[0] + " holding " + versions);
    }

    private static void answer (HttpExchange exchange, Map<String, String> versions)
          throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String name = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            if (pair.length == 2 && pair[0].equals("utilityName")) {
                name = URLDecoder.decode(pair[1], "UTF-8");
            }
        }
        String version = versions.get(name);
        byte[] body = (version == null ? "" : version).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
