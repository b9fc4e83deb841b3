/*
 * Builds the converter's main window: the user picks or drops input files, chooses an output
 * directory and enters $PnR, delimiter and bias, then converts every listed file on a SwingWorker
 * thread. adjust is the single place that derives validity from the file list, output directory
 * and text fields, setting the tick or warning icons and deciding which buttons are enabled; each
 * action handler and each text edit ends by calling it. During a conversion, freeze mode disables
 * the buttons, and each ProcessableFile's processed and successful flags are set so the list
 * renderer can mark it. The version checker's label listener is attached to the version label at
 * construction.
 */
package ralratix;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class RalraTixPanel extends JPanel implements ActionListener {

    private ArrayList<JButton> fButtons;
    private JButton inputButton;
    private JButton outputButton;
    private JButton convertButton;
    private JButton openOutputButton;
    private JButton removeInputButton;
    private JLabel outputText;
    private JLabel inputIconLabel;
    private JLabel outputIconLabel;
    private JLabel textIconLabel;
    private JLabel pnrLabel;
    private JLabel biasLabel;
    private JLabel delimLabel;
    private JScrollPane inputScroll;
    private JList inputJList;
    private JTextField pnrText;
    private JTextField biasText;
    private JComboBox delimCombo;
    private JLabel versionLabel;
    private JFileChooser inputChooser;
    private JFileChooser outputChooser;
    /**
     * Backs the JList through setListData in adjust and is iterated by the conversion worker;
     * addFile keeps duplicate paths out.
     */
    private Vector<ProcessableFile> fFileList;
    /**
     * Null until a directory is chosen; adjust treats null as no output set.
     */
    private File outputDir;
    private ImageIcon checkIcon;
    private ImageIcon warnIcon;
    private Desktop desktop;
    private JProgressBar progressBar;
    private boolean isValidInput;
    private boolean isValidOutput;
    /**
     * While true, adjust disables every button in fButtons and skips its usual enabling logic.
     */
    private boolean freezeButtonMode;
    private boolean isValidPnR;
    private boolean isValidBias;

    public RalraTixPanel (NewVersionChecker nvc) {

        // init must run first because install lays out the components it creates; adjust then sets
        // the initial icons and keeps Convert disabled until all inputs are valid.
        init();
        install();
        adjust();
        // the version check may be actually run before the GUI shows.
        nvc.addLabelListener(versionLabel);

    }

    private void init () {
        isValidPnR = false;
        freezeButtonMode = false;
        isValidOutput = false;
        isValidBias = false;
        isValidInput = false;
       
        if (Desktop.isDesktopSupported()) {
            // desktop stays null where the Desktop API is unsupported; install then leaves out the
            // open-folder button, whose handler calls desktop.
            desktop = Desktop.getDesktop();
        }
        fFileList = new Vector<ProcessableFile>();
        outputDir = null;
        fButtons = new ArrayList<JButton>();
        // Every button is also kept in fButtons so freeze mode can disable them all in one loop.
        fButtons.add(inputButton = new JButton("Add Input Files..."));
        fButtons.add(removeInputButton = new JButton(getImageIcon("img/"
              + "delete-icon.png")));
        fButtons.add(outputButton = new JButton("Set Output Directory..."));
        fButtons.add(convertButton = new JButton("Convert"));
        fButtons.add(openOutputButton = new JButton(getImageIcon("img/"
              + "folder-icon.png")));
        removeInputButton.setToolTipText("Remove selected input files");
        openOutputButton.setToolTipText("Browse to output folder with the "
              + "system explorer");
        inputButton.addActionListener(this);
        outputButton.addActionListener(this);
        convertButton.addActionListener(this);
        openOutputButton.addActionListener(this);
        removeInputButton.addActionListener(this);
        inputChooser = new JFileChooser();
        inputChooser.setMultiSelectionEnabled(true);
        inputChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        outputChooser = new JFileChooser();
        outputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // the maximum size of a text field 
        Dimension maxTextFieldSize = new Dimension(Integer.MAX_VALUE, 25);

        // These display names are mapped in convert to the delimiter strings passed to the
        // converter.
        String[] delimOptions = {"comma", "tab", ";"};
        delimCombo = new JComboBox(delimOptions);
        delimCombo.setToolTipText("A regular expression delimiting columns in"
              + " the source data");
        delimCombo.setMaximumSize(maxTextFieldSize);
        pnrText = new JTextField();
        pnrText.setMaximumSize(maxTextFieldSize);
        pnrText.setToolTipText("The number of possible values (range) of the"
              + " nth parameter.");

        // force the pnr text field to accept integers only
        pnrText.setDocument(new IntegerDocument());
        
        
        // Any edit of either text field re-runs adjust, so the tick icon and the Convert button
        // follow the fields as the user types.
        final class TextInputListener implements DocumentListener {

            public void changedUpdate (DocumentEvent e) {
                adjust();
            }

            public void insertUpdate (DocumentEvent e) {
                adjust();
            }

            public void removeUpdate (DocumentEvent e) {
                adjust();
            }
        }
        pnrText.getDocument().addDocumentListener(new TextInputListener());
        biasText = new JTextField();
        biasText.setMaximumSize(maxTextFieldSize);
        biasText.setToolTipText("The value to use in case of a blank cell "
              + "in the source spreadsheet (else 0 )");
        // force the bias text field to accept integers only
        biasText.setDocument(new IntegerDocument());
        biasText.getDocument().addDocumentListener(new TextInputListener());
        checkIcon = getImageIcon("img/tick-icon_24.png");
        warnIcon = getImageIcon("img/warning-icon_24.png");
        inputIconLabel = new JLabel(warnIcon);
        outputIconLabel = new JLabel(warnIcon);
        // One icon reports on both text fields together.
        textIconLabel = new JLabel(warnIcon);
        outputText = new JLabel("[Select Directory]");
        delimLabel = new JLabel("Delimiter");
        pnrLabel = new JLabel("$PnR");
        pnrLabel.setToolTipText(pnrText.getToolTipText());
        biasLabel = new JLabel("Bias");
        biasLabel.setToolTipText(biasText.getToolTipText());
        versionLabel = new JLabel("Version " + RalraTixMain.getVersion());
        inputJList = new JList();
        inputJList.setCellRenderer(new RalraTixListCellRenderer(
              getImageIcon("img/tick-icon_16.png"), getImageIcon(
              "img/warning-icon_16.png")));
        inputJList.setAutoscrolls(false);
        inputScroll = new JScrollPane(inputJList);
        
        inputJList.setDropMode(DropMode.INSERT);
                
        // Drag-and-drop onto the list is handled by RalraTixDropTarget, which receives this
        // panel.
        DropTarget dt = new DropTarget(inputJList, DnDConstants.ACTION_COPY_OR_MOVE, 
                new RalraTixDropTarget(this), true, null);
        inputJList.setDropTarget(dt);
        
        progressBar = new JProgressBar();
        progressBar.setVisible(false);

    }

    /**
     * A relative path resolves against this class's package on the classpath; a missing resource
     * is reported on stderr and yields null, leaving the button or label without an icon.
     */
    private ImageIcon getImageIcon (String path) {
        URL url = this.getClass().getResource(path);
        if (url != null) {
            return new ImageIcon(url);
        }
        else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    private void install () {


        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        Box outputPanel = Box.createHorizontalBox();
        outputPanel.add(outputIconLabel);
        outputPanel.add(outputButton);
        // The open-folder button is placed only when the desktop can open folders.
        if (desktop != null) {
            outputPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            outputPanel.add(openOutputButton);
            outputPanel.add(Box.createHorizontalGlue());
        }

        outputPanel.add(Box.createHorizontalGlue());

        add(outputPanel);
        Box outputLabelPanel = Box.createHorizontalBox();
        // A spacer the size of the icon label indents the path text so it lines up with the button
        // beside the icon.
        outputLabelPanel.add(Box.createRigidArea(
              outputIconLabel.getPreferredSize()));
        outputLabelPanel.add(outputText);
        outputLabelPanel.add(Box.createHorizontalGlue());
        add(outputLabelPanel);



        add(Box.createRigidArea(new Dimension(0,20)));
        Box inputPanel = Box.createHorizontalBox();
        inputPanel.add(inputIconLabel);
        inputPanel.add(inputButton);
        inputPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        inputPanel.add(removeInputButton);
        inputPanel.add(Box.createHorizontalGlue());
        
        add(inputPanel);

        Box inputLabelPanel = Box.createHorizontalBox();
        // Sized from the output icon label, so the file list lines up with the output path above.
        inputLabelPanel.add(Box.createRigidArea(
              outputIconLabel.getPreferredSize()));
        inputLabelPanel.add(inputScroll);
        add(inputLabelPanel);
        add(Box.createRigidArea(new Dimension(0,20)));

        Box textLabelPanel = Box.createHorizontalBox();
        textLabelPanel.add(textIconLabel);
        textLabelPanel.add(pnrLabel);
        textLabelPanel.add(Box.createRigidArea(new Dimension(5,0)));
        textLabelPanel.add(pnrText);
        textLabelPanel.add(Box.createRigidArea(new Dimension(10,0)));
        textLabelPanel.add(delimLabel);
        textLabelPanel.add(Box.createRigidArea(new Dimension(5,0)));
        textLabelPanel.add(delimCombo);
        textLabelPanel.add(Box.createRigidArea(new Dimension(10,0)));
        textLabelPanel.add(biasLabel);
        textLabelPanel.add(Box.createRigidArea(new Dimension(5,0)));
        textLabelPanel.add(biasText);
        textLabelPanel.add(Box.createRigidArea(new Dimension(10,0)));
        textLabelPanel.add(Box.createHorizontalGlue());
        textLabelPanel.add(convertButton);
        add(textLabelPanel);

        add(Box.createVerticalStrut(10));

        Box versionLabelPanel = Box.createHorizontalBox();
        versionLabelPanel.add(versionLabel);
        versionLabelPanel.add(Box.createHorizontalGlue());
        add(versionLabelPanel);
        
        add(Box.createVerticalStrut(10));
        
        
        add(progressBar);



    }

    /**
     * Sets the freeze mode; leaving it re-enables the 'addInputFile' and
     * 'setOutputFolder' buttons
     * @param reverse true to freeze the buttons
     */
    private void setFreezeButtonMode (boolean reverse) {
        freezeButtonMode = reverse;
        if (!reverse) {
            inputButton.setEnabled(true);
            outputButton.setEnabled(true);
        }
    }

    public void adjust () {

        isValidInput = !fFileList.isEmpty();
        isValidOutput = outputDir != null;
        // IntegerDocument keeps each field either empty or a parseable integer, so non-empty is
        // enough for the parse in convert to succeed.
        isValidPnR = pnrText.getText().length() > 0;
        isValidBias = biasText.getText().length() > 0;
        if (isValidPnR && isValidBias) {
            textIconLabel.setIcon(checkIcon);
        }
        else {
            textIconLabel.setIcon(warnIcon);
        }
        if (isValidInput) {
            inputIconLabel.setIcon(checkIcon);
        }
        else {
            inputIconLabel.setIcon(warnIcon);
        }
        if (isValidOutput) {
            outputIconLabel.setIcon(checkIcon);
        }
        else {
            outputIconLabel.setIcon(warnIcon);
        }
        // The list view is rebuilt from fFileList on each call, so additions, removals and new
        // flags show up.
        inputJList.setListData(fFileList);

        //files affected by freeze mode
        if (freezeButtonMode) {
            // All five buttons, Convert included, are disabled, and the visibility settings below
            // are skipped.
            for (JButton button : fButtons) {
                button.setEnabled(false);
            }
            return;
        }
        // The open-folder and remove buttons are hidden, not just disabled, while they have
        // nothing to act on; Convert needs all four conditions.
        openOutputButton.setEnabled(isValidOutput);
        openOutputButton.setVisible(isValidOutput);
        removeInputButton.setEnabled(isValidInput);
        removeInputButton.setVisible(isValidInput);
        convertButton.setEnabled(
              isValidInput && isValidOutput && isValidPnR && isValidBias);
    }

    /**
     * Adds files, recursing into directories, and clears every processed flag so old marks vanish
     * once the list changes. It does not refresh the view; actionPerformed calls adjust
     * afterwards.
     */
    public void addFile (Vector<File> fileList) {

        for (ProcessableFile file : fFileList) {
            file.setProcessed(false);
        }

        for (File file : fileList) {
            if (file == null) {
                continue;
            }
            if (file.isDirectory()) {
                // listFiles returns null for an unreadable directory, which is then skipped.
                // Example: a directory holding a.csv and sub/b.png adds both files.
                if (file.listFiles() != null) {
                    addFile(new Vector(Arrays.asList(file.listFiles())));
                } 
            }
            else {
                ProcessableFile checkFile = new ProcessableFile(file.getAbsolutePath());  
                // File equality compares pathnames, so a file already listed under the same
                // absolute path is not added twice.
                if (!fFileList.contains(checkFile)) {
                    fFileList.addElement(new
                        ProcessableFile(file.getAbsolutePath()));
                }
                
                
            }
        }

    }


    /**
     * Settings are read here on the event thread and captured in locals that the worker uses.
     */
    public void convert () {
        for (ProcessableFile file : fFileList) {
            file.setProcessed(false);
        }
       
        setFreezeButtonMode(true);
        int pnr = Integer.parseInt(pnrText.getText());
        String temp = delimCombo.getSelectedItem().toString();
        String delim = "";
        // Example: "comma" becomes ","; "tab" is passed on as the word tab, and ";" is passed
        // unchanged.
        if (temp.equals("comma")) {
            delim = ",";
        }
        else if (temp.equals("tab")) {
            delim = "tab";
        }
        else if (temp.equals(";")) {
            delim = ";";
        }
        // The bias is passed to text conversions as the fill value.
        int fill = Integer.valueOf(biasText.getText().trim());
        final String delimiter = delim;
        progressBar.setVisible(true);
        progressBar.setStringPainted(true);
        inputJList.clearSelection();



        new SwingWorker() {

            public Object doInBackground () {

                // Each file is converted, text files with the settings, then marked successful when
                // its result file exists. The repaint lets the renderer show its mark.
                for (ProcessableFile file : fFileList) {
                    try {
                        String name = file.getName().toLowerCase();
                        // The choice is made by lowercased extension: "Data.TXT" becomes
                        // "data.txt" and takes the text path with the user's settings, while any
                        // other name, such as an image, goes to the image converter.
                        RalraTixConverter converter = name.endsWith(".csv") || name.endsWith(".txt")
                              ? new RalraTixConverter(file, outputDir, delimiter, pnr, fill)
                              : new RalraTixConverter(file, outputDir);
                        File result = converter.getResultFile();
                        // A conversion counts as successful only when it produced a result file
                        // that exists on disk.
                        file.setSuccessful(result != null && result.exists());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        file.setSuccessful(false);   
                    }
                    // Processed is set after success, even after an exception, so the renderer
                    // shows either a tick or a warning for each converted file.
                    file.setProcessed(true);
                    // the effect of setProcessed trickles into the JList
                    // repainting here will draw the checkmarks
                    inputJList.repaint();             
                } 
                return null;

            }

            @Override
            protected void done () {
                // Buttons and list data change on the event thread, once the files are done.
                setFreezeButtonMode(false);
                adjust();

                // The bar stays visible showing Done until the next file selection hides it.
                progressBar.setString("Done");

            }
        }.execute();
    }

    public void actionPerformed (ActionEvent e) {
       
        // Dispatches on the button that fired; whichever branch runs, adjust at the end refreshes
        // icons, list and buttons.
        if (e.getSource().equals(inputButton)) {
            int choice = inputChooser.showOpenDialog(this);
            // The bar is shown, indeterminate, only while the chosen files are added, which may
            // walk whole directory trees.
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
            if (choice == JFileChooser.APPROVE_OPTION) {
                addFile(new Vector(Arrays.asList(inputChooser.getSelectedFiles())));
            }
            progressBar.setIndeterminate(false);
            progressBar.setVisible(false);
        }
        else if (e.getSource().equals(outputButton)) {
            outputChooser.showOpenDialog(this);
            // The path label changes only when a directory was returned; outputDir itself takes
            // whatever the chooser reports.
            outputDir = outputChooser.getSelectedFile();
            if (outputDir != null) {
                outputText.setText(outputDir.getAbsolutePath());
            }
        }
        else if (e.getSource().equals(convertButton)) {
            convert();
        }
        else if (e.getSource().equals(openOutputButton)) {
            try {
                // open throws IllegalArgumentException when the directory does not exist and
                // IOException when it cannot be opened; both show a message instead.
                desktop.open(outputDir);
            }
            catch (IOException | IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(this, "Could not open " + outputDir);
            }
        }
        else if (e.getSource().equals(removeInputButton)) {
            Object[] selectedItems = inputJList.getSelectedValues();
            for (Object tempFile : selectedItems) {
                // Removal uses equals, so each selected ProcessableFile is dropped by its path.
                fFileList.remove(tempFile);
            }
        }
        adjust();
    }

    /**
     * Filters the numeric fields: each insertion or removal is applied only if the resulting text
     * is empty or parses as an int, and is otherwise silently dropped.
     */
    private class IntegerDocument extends PlainDocument {

        public IntegerDocument () {
        }

        /**
         * Only accepts insertions that leave the text a valid integer
         */
        public void insertString (int offset, String str, AttributeSet attr)
              throws BadLocationException {
            if (str == null) {
                return;
            }
            int newLength = getLength();
            String newString;
            // The prospective text is built by splicing the insertion into the current text.
            // Example: "12" with "-" at offset 0 gives "-12", accepted; "x" at the end gives
            // "12x", rejected.
            if (newLength == 0) {
                newString = str;
            }
            else {
                String oldString = getText(0, newLength);
                StringBuffer buffer = new StringBuffer(oldString);
                buffer.insert(offset, str);
                newString = buffer.toString();
            }
            try {
                // checkInput throws NumberFormatException on rejection, including values beyond
                // int range such as "2147483648", so super.insertString is skipped and the field
                // keeps its old text.
                checkInput(newString);
                super.insertString(offset, str, attr);
            }
            catch (Exception exception) {
            }
        }

        /**
         * Only accepts removals that leave the text empty or a valid integer
         */
        public void remove (int offset, int len)
              throws BadLocationException {
            int newLength = getLength();
            String oldString = getText(0, newLength);
            String temp = oldString.substring(0, offset);
            // This is the text left after cutting len characters at offset. Example: removing one
            // character at offset 0 from "12" leaves "2"; removing all of it leaves "", which is
            // allowed.
            temp += oldString.substring(len + offset, newLength);
            try {
                checkInput(temp);
                super.remove(offset, len);
            }
            catch (Exception exception) {
            }
        }

        private int checkInput (String newString)
              throws NumberFormatException {
            int i = 0;
            // Empty text counts as valid and yields 0; anything else must parse as an int within
            // its range.
            if (newString.length() > 0) {
                i = Integer.parseInt(newString);
            }
            return i;
        }
        
    }
}
