/*
 * Renders list entries with an icon and a tooltip that reflect a ProcessableFile's processed and
 * successful flags, on top of the default text and selection colouring.
 */
package ralratix;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class RalraTixListCellRenderer extends DefaultListCellRenderer {

    ImageIcon check;
    ImageIcon warn;

    public RalraTixListCellRenderer (ImageIcon check, ImageIcon warn) {
        this.check = check;
        this.warn = warn;
    }

    @Override
    public Component getListCellRendererComponent (JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
        // The default rendering sets the text from the value's toString, here the file path, and
        // sets the selection colours; the icon and tooltip are then set below.
        super.getListCellRendererComponent(list, value, index, isSelected,
              cellHasFocus);

        // Any other value keeps the default rendering unchanged.
        if (!(value instanceof ProcessableFile)) {
            return this;
        }
        else {
            ProcessableFile file = (ProcessableFile) value;

            // A tick is shown only for processed files that succeeded; a processed but
            // unsuccessful file gets the warning icon.
            if (file.getProcessed()) {
                if (file.getSuccessful()) {
                    setIcon(check);
                    setToolTipText("Successfully processed");
                }
                else {
                    setIcon(warn);
                    setToolTipText("Unsucessfully processed");
                }
            }
            else {
                // The renderer is reused for every cell, so unprocessed files must clear the icon
                // and tooltip or the previous cell's mark would show.
                setIcon(null);
                setToolTipText(null);
            }
        }

        return this;
    }

    

}
