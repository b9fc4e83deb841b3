/*
 * Tests NewVersionChecker against a local HTTPS proxy that stands in for the network. setup makes
 * a key with keytool and uses it for both the proxy's TLS server end and the client's trust. It
 * points the JVM's HTTPS proxy properties at a loopback socket. The proxy thread answers each
 * CONNECT with 200 and then speaks TLS as the server. It replies with the version stored in
 * newest, which checkWith sets before each run. checkWith waits for the checker's DONE state and
 * returns the label that it updated.
 */
package ralratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NewVersionCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSocket proxy;
    private String newest;

    /** A service for versions.example behind an HTTPS proxy on 127.0.0.1, with a key trusted here. */
    @Before
    public void startService () throws Exception {
        File store = new File(tmp.getRoot(), "service.p12");
        // keytool makes an RSA key whose name and SAN match the host the checker asks for. Exit
        // code 0 is required, or the store loaded next would be missing.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
              "-genkeypair", "-alias", "service", "-keyalg", "RSA", "-dname", "CN=versions.example",
              "-ext", "SAN=dns:versions.example", "-keystore", store.getPath(),
              "-storepass", "secret").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("SunX509");
        keyFactory.init(keys, "secret".toCharArray());
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("PKIX");
        // The same store is used as the trust store, so clients using the default factory accept
        // the self-signed certificate of the tunnel's server end.
        trustFactory.init(keys);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
        // This sets the JVM-wide default for HttpsURLConnection, so the checker's connection
        // trusts the test key without any change to the checker.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, and the socket is bound to loopback only.
        proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Connections are served one at a time. Any IOException ends the thread, including the
            // one accept throws once stopService closes the socket.
            while (true) {
                try (Socket socket = proxy.accept()) {
                    // The first head is the proxy's CONNECT request. Its target is ignored, and
                    // the 200 reply opens the tunnel.
                    head(socket.getInputStream());
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    // TLS is layered over the connected plain socket with autoClose set, so
                    // closing inner also closes socket. Server mode makes this end take the server
                    // side of the handshake.
                    SSLSocket inner = (SSLSocket) tls.getSocketFactory().createSocket(socket,
                          null, socket.getPort(), true);
                    inner.setUseClientMode(false);
                    String request = head(inner.getInputStream());
                    // The stored version is sent only to a request that carries Basic
                    // authorization and asks for the ralratix utility on this path. Any other
                    // request gets an empty body.
                    boolean asked = request.contains("Authorization: Basic ") && request.contains(
                          " /fjscripts/utilities/getUtilitiesVersions.php?utilityName=ralratix ");
                    byte[] body = (asked ? newest : "").getBytes();
                    // Content-Length and Connection: close let the client read exactly the body
                    // and stop.
                    inner.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: "
                          + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    inner.getOutputStream().write(body);
                    inner.close();
                }
                catch (IOException closed) {
                    return;
                }
            }
        }).start();
        // From here on, HTTPS requests in this JVM go through the proxy above, whatever host they
        // name.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
    }

    /** Reads a request up to its blank line. */
    private static String head (InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reading one byte at a time consumes nothing past the blank line, so the TLS bytes that
        // follow stay in the stream. End of stream also stops the loop, and what was read so far
        // is returned.
        for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
            head.append((char) c);
        }
        return head.toString();
    }

    @After
    public void stopService () throws IOException {
        // The properties are cleared before the socket closes, so later tests don't try to use a
        // dead port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        proxy.close();
    }

    private JLabel checkWith (String version) throws Exception {
        // The proxy thread reads this field when the checker's request arrives.
        newest = version;
        JLabel label = new JLabel("Version " + RalraTixMain.getVersion());
        NewVersionChecker nvc = new NewVersionChecker(RalraTixMain.version, "ralratix");
        nvc.addLabelListener(label);
        final CountDownLatch done = new CountDownLatch(1);
        // added after the label's listener, so it runs after it
        nvc.addPropertyChangeListener(evt -> {
            if (SwingWorker.StateValue.DONE.equals(evt.getNewValue())) {
                done.countDown();
            }
        });
        nvc.execute();
        // The assertion fails if the checker has not reached DONE within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return label;
    }

    @Test
    public void onlyANewerVersionIsShownInRed () throws Exception {
        // The expected texts take the running version as 1.3. 1.4.0 is newer, so the label gets "
        // Newest: 1.4.0" appended and turns red. 1.2.0 is older, so the label keeps its text and
        // its default colour.
        JLabel newer = checkWith("1.4.0");
        assertEquals("Version 1.3    Newest: 1.4.0", newer.getText());
        assertEquals(Color.red, newer.getForeground());

        JLabel older = checkWith("1.2.0");
        assertEquals("Version 1.3", older.getText());
        assertEquals(new JLabel().getForeground(), older.getForeground());
    }
}
