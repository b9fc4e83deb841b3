package ralratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NewVersionCheckerTest {

    private HttpServer server;
    private String newest;

    @Before
    public void startServer () throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fjscripts/utilities/getUtilitiesVersions.php", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            boolean asked = auth != null && auth.startsWith("Basic ")
                  && new String(Base64.getDecoder().decode(auth.substring(6))).contains(":")
                  && "utilityName=ralratix".equals(exchange.getRequestURI().getQuery());
            byte[] body = (asked ? newest : "").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopServer () {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private JLabel checkWith (String version) throws Exception {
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
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return label;
    }

    @Test
    public void onlyANewerVersionIsShownInRed () throws Exception {
        JLabel newer = checkWith("1.4.0");
        assertEquals("Version 1.3    Newest: 1.4.0", newer.getText());
        assertEquals(Color.red, newer.getForeground());

        JLabel older = checkWith("1.2.0");
        assertEquals("Version 1.3", older.getText());
        assertEquals(new JLabel().getForeground(), older.getForeground());
    }
}
