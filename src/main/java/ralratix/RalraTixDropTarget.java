/*
 * Adds the files dropped on a component to a RalraTixPanel. The drop is accepted as a copy, the
 * dropped file list goes to the panel's addFile, and adjust is then called on the panel. The drop
 * is reported as complete only when all of that succeeds.
 */
package ralratix;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Adds the files and folders dropped on the input list to the panel, as "Add Input Files..." does.
 */
public class RalraTixDropTarget extends DropTargetAdapter {

    private RalraTixPanel fPanel;

    public RalraTixDropTarget (RalraTixPanel panel) {
        fPanel = panel;
    }

    public void drop (DropTargetDropEvent event) {
        // The drop must be accepted before its data is read. A failure while reading or adding
        // marks the drop as not completed.
        event.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            List<File> files = (List<File>) event.getTransferable()
                  .getTransferData(DataFlavor.javaFileListFlavor);
            fPanel.addFile(new Vector<File>(files));
            fPanel.adjust();
            event.dropComplete(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            event.dropComplete(false);
        }
    }
}
