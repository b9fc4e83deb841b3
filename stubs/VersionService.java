/*
 * Stand-in for the version service that NewVersionChecker asks over HTTPS for the newest release
 * of a utility (getUtilitiesVersions.php?utilityName=NAME). It is not the real service: it answers
 * with the versions given on its command line and listens on 127.0.0.1 only.
 *
 * Start: java stubs/VersionService.java PORT NAME=VERSION ...
 * On first start it makes version-service.p12 in the working folder (keytool), a key for
 * versions.example with the password "changeit". The program reaches it as its HTTPS proxy and
 * trusts that key:
 *   -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
 *   -Djavax.net.ssl.trustStore=version-service.p12 -Djavax.net.ssl.trustStorePassword=changeit
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionService {

    public static void main (String[] args) throws Exception {
        Map<String, String> versions = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            versions.put(pair[0], pair[1]);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(new File("version-service.p12"))));
        server.createContext("/fjscripts/utilities/getUtilitiesVersions.php",
              exchange -> answer(exchange, versions));
        server.start();
        // the proxy side: each CONNECT becomes a tunnel to the HTTPS server above
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50,
              InetAddress.getByName("127.0.0.1"));
        System.out.println("Version service on 127.0.0.1:" + args[0] + " holding " + versions);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
    }

    private static SSLContext tls (File store) throws Exception {
        char[] password = "changeit".toCharArray();
        if (!store.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                  "-alias", "versions", "-keyalg", "RSA", "-validity", "3650",
                  "-dname", "CN=versions.example", "-ext", "SAN=dns:versions.example",
                  "-keystore", store.getPath(), "-storepass", "changeit")
                  .inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(
              KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    private static void tunnel (Socket client, int port) {
        try (Socket service = new Socket("127.0.0.1", port); Socket from = client) {
            InputStream in = from.getInputStream();
            // skip the CONNECT request up to its blank line
            for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == '\r' || c == '\n' ? ends + 1 : 0;
            }
            from.getOutputStream().write(
                  "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(service, from));
            back.start();
            copy(from, service);
            back.join();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copy (Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        }
        catch (IOException e) {
            // the other side closed the tunnel
        }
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
