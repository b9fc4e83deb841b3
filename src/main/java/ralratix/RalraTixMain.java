package ralratix;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class RalraTixMain {

    public static String version = "1.3";
   

    /**
     * @return version in a string form
     */
    public static String getVersion () {
        return version;
    }

    private static void createAndShowGUI (NewVersionChecker nvc) {

        JFrame frame = new JFrame("Text To FCS");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        RalraTixPanel content = new RalraTixPanel(nvc);
        content.setOpaque(true);
        frame.setContentPane(content);
        frame.setMinimumSize(new Dimension(600, 500));
        frame.pack();
        frame.setVisible(true);
        
    }

    public static void main (String[] args) {


        SwingUtilities.invokeLater(new Runnable() {

            public void run () {
                javaCheck();
                // check for new version
                NewVersionChecker nvc = new NewVersionChecker(version,
                      "ralratix");
                nvc.execute();
                //method to create GUI
                createAndShowGUI(nvc);

            }
        });
    }

    public static void javaCheck () {
        String jvrs = System.getProperty("java.runtime.version");
        if (jvrs.charAt(2) < '\u0006') {
            JOptionPane.showMessageDialog(null,
                  "This version requires Java 1.6 or higher to run");
            System.exit(0);
        }

    }
}
