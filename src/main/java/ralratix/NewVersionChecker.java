/*
 * Looks up the latest published version of a named utility on a SwingWorker background thread and
 * hands the result to a label. doInBackground returns the server's version string only when the
 * comparator ranks it above the running version, otherwise null. addLabelListener waits for the
 * DONE state of a worker that was not cancelled and then appends a non-empty result to the label
 * in red. The nested comparator orders dotted major.minor.patch strings numerically.
 */
package ralratix;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

public class NewVersionChecker extends SwingWorker<String, Void> {

    private String fRuntimeVersion;
    private String fUtilName;

    public NewVersionChecker (String runtimeVersion, String utilName) {
        fRuntimeVersion = runtimeVersion;
        fUtilName = utilName;
    }

    /**
     * An I/O failure is printed and cancels the worker, after which the empty response yields
     * null.
     */
    private String newVersionCheck (String runtimeVersion, String utilName) {
        String utilfileVersion = "";
        // produce the URL
         try{
            String data = "";
            String paramName0 = "utilityName";
            String paramVal0 = URLEncoder.encode(utilName, "UTF-8");
            data += "?" + URLEncoder.encode(paramName0, "UTF-8") + "="
                    + paramVal0;

            String userpass = "VERSION_CHECK_USER:VERSION_CHECK_PASSWORD";
            // HTTP Basic credentials: the user:password pair is Base64 encoded for the
            // Authorization header.
            String basicAuth = "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes());

            URL url = new URL("https://versions.example/fjscripts/utilities/getUtilitiesVersions.php"+data);
            URLConnection utilfileConn = url.openConnection();
            utilfileConn.setDoOutput(true);
            utilfileConn.setRequestProperty ("Authorization", basicAuth);

            BufferedReader rd = new BufferedReader(new InputStreamReader(utilfileConn.getInputStream()));
            String line;
            // Lines are joined without separators; the trim below removes surrounding whitespace.
            while ((line = rd.readLine()) != null) {
               utilfileVersion += line;
            }
            rd.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Cancelling makes isCancelled true, so the label listener ignores the outcome
            // although this method still runs to the end.
            cancel(true);
        }

        utilfileVersion = utilfileVersion.trim();
        NewVersionChecker.VersionStringComparator vc = new
                NewVersionChecker.VersionStringComparator();
        // Example: a reply of "1.4.0" against "1.3.0" has equal majors and minor 4 > 3, so "1.4.0"
        // is returned; an equal or older reply gives null.
        if (!utilfileVersion.isEmpty() && vc.compare(utilfileVersion, runtimeVersion) > 0) {
            return utilfileVersion;
        }
        return null;
    }

    @Override
    protected String doInBackground () throws Exception {
        // check for new version
        return newVersionCheck(fRuntimeVersion, fUtilName);
    }

    /**
     * Label text is appended with the latest version text returned from the
     * version checker.
     *
     * @param label the label to update
     */
    public void addLabelListener (final JLabel label) {
        addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange (PropertyChangeEvent evt) {
                // Progress and other state events also arrive here; only DONE on an uncancelled
                // worker reads the result, so get() does not block.
                if (evt.getNewValue().equals(StateValue.DONE) && !isCancelled()) {
                    try {
                        String latestVersion = get();
                        // Null or empty means nothing newer, and the label is left untouched.
                        if (latestVersion == null || latestVersion.isEmpty()) {
                            return;
                        }
                        // Example: "Version 1.3" becomes "Version 1.3    Newest: 1.4.0".
                        label.setText(label.getText() +
                              "    Newest: " + latestVersion);
                        label.setForeground(Color.red);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    catch (ExecutionException ex) {
                        ex.printStackTrace();
                    }
                    label.repaint();
                }
                else {
                    return;
                }
            }
        });
    }

    private static class VersionStringComparator implements Comparator<String> {

        /**
         * Compares numerically, so "1.10.0" ranks above "1.9.0", unlike a string comparison;
         * segments after the third are ignored, and a non-numeric segment, or a missing one that
         * is reached, throws.
         */
        public int compare (final String v1, final String v2) {
            if (v1 == null && v2 == null) {
                return 0;
            }
            else if (v1 == null) {
                return -1;    // a null version compares as smaller than any non-null version
            }
            else if (v2 == null) {
                return 1;
            }

            String[] seg1 = v1.split("\\."), seg2 = v2.split("\\.");  // split each version into major.minor.patch

            // major version comparison
            int m1 = Integer.parseInt(seg1[0]), m2 = Integer.parseInt(seg2[0]);
            if (m1 != m2) {
                return m1 > m2 ? 1 : -1;
            }

            // minor version comparison
            int n1 = Integer.parseInt(seg1[1]), n2 = Integer.parseInt(seg2[1]);
            if (n1 != n2) {
                return n1 > n2 ? 1 : -1;
            }

            // patch version comparison
            Integer r1 = Integer.parseInt(seg1[2]), r2 = Integer.parseInt(seg2[2]);
            return r1.compareTo(r2);
        }
    }
}
