/*
 * Tests RalraTixPanel by driving its private widgets through reflection, without showing a window.
 * drop calls the input list's DropTarget directly with a synthetic event carrying a file list.
 * listed reads back what the list shows. The tests check that drops add each file once, and that
 * the convert button needs an output folder, both numbers and at least one input. They also check
 * that the number fields filter input, and that conversion marks each file processed and
 * successful or not while the buttons stay disabled.
 */
package ralratix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RalraTixPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RalraTixPanel panel;

    @Before
    public void buildPanel () {
        panel = new RalraTixPanel(new NewVersionChecker(RalraTixMain.version, "ralratix"));
    }

    /**
     * The field names are the panel's private names. Renaming one breaks these tests with
     * NoSuchFieldException.
     */
    private Field field (String name) throws Exception {
        Field field = RalraTixPanel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object get (String name) throws Exception {
        return field(name).get(panel);
    }

    /** Drops the files on the list as a file manager does. */
    private void drop (final File... files) throws Exception {
        // The panel is expected to have installed a drop target on the list. Calling drop runs its
        // handler without a real drag.
        DropTarget target = ((JList) get("inputJList")).getDropTarget();
        final Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors () {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported (DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }
            public Object getTransferData (DataFlavor flavor) {
                return Arrays.asList(files);
            }
        };
        // The event is subclassed because its context has no real transfer to read.
        // getTransferable returns the files built above.
        target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
              DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable () {
                return transferable;
            }
        });
    }

    private Object[] listed () throws Exception {
        ListModel model = ((JList) get("inputJList")).getModel();
        Object[] files = new Object[model.getSize()];
        for (int i = 0; i < files.length; i++) {
            files[i] = model.getElementAt(i);
        }
        return files;
    }

    private File file (File dir, String name) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void droppedFilesJoinOnceAndConvertNeedsAllSettings () throws Exception {
        File dir = tmp.newFolder("in");
        File a = file(dir, "a.csv");
        File b = file(dir, "sub/b.png");
        // Dropping the folder is expected to add b from its subfolder. Dropping a again must not
        // add a duplicate, so the list holds exactly 2 files.
        drop(dir);
        drop(a);
        assertEquals(2, listed().length);
        assertTrue(Arrays.asList(listed()).containsAll(Arrays.asList(a, b)));

        JButton convert = (JButton) get("convertButton");
        assertFalse(convert.isEnabled());
        // Setting outputDir by reflection fires nothing. The button is expected to enable only
        // after the number fields are filled in as well.
        field("outputDir").set(panel, tmp.newFolder("out"));
        ((JTextField) get("pnrText")).setText("1024");
        assertFalse(convert.isEnabled());
        ((JTextField) get("biasText")).setText("0");
        assertTrue(convert.isEnabled());

        ((JList) get("inputJList")).setSelectedValue(a, false);
        ((JButton) get("removeInputButton")).doClick();
        assertArrayEquals(new Object[] {b}, listed());
        ((JList) get("inputJList")).setSelectedValue(b, false);
        ((JButton) get("removeInputButton")).doClick();
        assertEquals(0, listed().length);
        assertFalse(convert.isEnabled());
    }

    @Test
    public void numberFieldsRefuseNonIntegers () throws Exception {
        for (String name : new String[] {"pnrText", "biasText"}) {
            JTextField text = (JTextField) get(name);
            text.setText("12");
            // The document must refuse the inserted letter, so the text stays "12".
            text.getDocument().insertString(2, "a", null);
            assertEquals("12", text.getText());
        }
    }

    @Test
    public void convertWritesFcsFilesAndMarksEachFile () throws Exception {
        File dir = tmp.newFolder("in");
        Files.write(new File(dir, "data.csv").toPath(), "Size,Area\n1,2\n3,4\n".getBytes());
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png",
              new File(dir, "image.png"));
        // notes.doc is expected to be marked processed but not successful.
        file(dir, "notes.doc");
        File out = tmp.newFolder("out");
        drop(new File(dir, "data.csv"), new File(dir, "image.png"), new File(dir, "notes.doc"));
        field("outputDir").set(panel, out);
        ((JTextField) get("pnrText")).setText("1024");
        ((JTextField) get("biasText")).setText("0");

        final JButton convert = (JButton) get("convertButton");
        // Entries are listed in drop order, so index 2 is notes.doc.
        final ProcessableFile last = (ProcessableFile) listed()[2];
        final boolean[] frozen = new boolean[1];
        // the buttons come back on the event thread: while it is held they stay frozen
        SwingUtilities.invokeAndWait(() -> {
            convert.doClick();
            try {
                for (int i = 0; i < 600 && !last.getProcessed(); i++) {
                    Thread.sleep(100);
                }
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            frozen[0] = !convert.isEnabled();
        });
        JProgressBar bar = (JProgressBar) get("progressBar");
        // Once the event thread is released, the test waits up to 60 seconds for the progress bar
        // to read "Done".
        for (int i = 0; i < 600 && !"Done".equals(bar.getString()); i++) {
            Thread.sleep(100);
        }
        assertTrue(frozen[0]);
        assertTrue(convert.isEnabled());

        assertTrue(new File(out, "data.fcs").exists());
        assertTrue(new File(out, "image.fcs").exists());
        List<Object> files = Arrays.asList(listed());
        boolean[] successful = new boolean[files.size()];
        for (int i = 0; i < successful.length; i++) {
            assertTrue(((ProcessableFile) files.get(i)).getProcessed());
            successful[i] = ((ProcessableFile) files.get(i)).getSuccessful();
        }
        // data.csv and image.png convert, and notes.doc is expected to fail.
        assertTrue(Arrays.equals(new boolean[] {true, true, false}, successful));
    }
}
