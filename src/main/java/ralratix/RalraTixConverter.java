/*
 * Wraps the processors package: each constructor converts one input file into an output directory
 * and keeps the resulting file for getResultFile. Which constructor is called decides between the
 * image processor and the text processor. main runs the same processors on fixed sample files as a
 * manual check.
 */
package ralratix;

import java.io.File;

import processors.DataToFCS;
import processors.ImageProcessor;
import processors.StringProcessor;

public class RalraTixConverter {

    static long nanotime = java.lang.System.nanoTime();
    private File fOutputFile;
    public static int usersIterator = 1;

    public File getResultFile () {
        return fOutputFile;
    }

    public static void main (String[] args) throws Exception {
        // Outputs go to the Desktop folder under the user's home directory.
        File defaultDirectory = new File(System.getProperty("user.home") + "/Desktop");

        DataToFCS ip1 = new StringProcessor(new File(
              "c:\\users\\tester\\desktop\\SampleQualityInfo.csv"), defaultDirectory);
        // The existence of the output file is the only check made; its contents must be inspected
        // by hand.
        if (ip1.outputFile().exists()) {
            System.out.println("successful txt execution, inspect conversion manually.");
        }

        ImageProcessor ip2 = new ImageProcessor(new File(
              "testFiles/test1.jpg"), defaultDirectory);
        if (ip2.outputFile().exists()) {
            System.out.println("successful txt execution, inspect conversion manually.");
        }

        ImageProcessor ip3 = new ImageProcessor(new File(
              "testFiles/test1.tif"), defaultDirectory);
        if (ip3.outputFile().exists()) {
            System.out.println("successful txt execution, inspect conversion manually.");
        }

        ImageProcessor ip4 = new ImageProcessor(new File(
              "testFiles/test1.png"), defaultDirectory);
        if (ip4.outputFile().exists()) {
            System.out.println("successful txt execution, inspect conversion manually.");
        }


    }

    public RalraTixConverter (File inputFile, File outputDir) throws Exception {
        ImageProcessor ralratix = new ImageProcessor(inputFile, outputDir);
        // RalraTixPanel marks a conversion successful only when this file is non-null and exists.
        fOutputFile = ralratix.outputFile();
        System.out.println("File converted.");
    }
    
    /**
     * Any third argument selects StringProcessor instead of ImageProcessor, which then guesses
     * comma or tab per line, fills blank cells with 0 and takes each column's maximum as $PnR.
     */
    public RalraTixConverter (File inputFile, File outputDir, String option) throws Exception {
        DataToFCS ralratix = new StringProcessor(inputFile, outputDir);
        fOutputFile = ralratix.outputFile();
        System.out.println("File converted.");
    }

    /**
     * Converts a text file with the window's delimiter ("," "tab" or ";"), $PnR and bias.
     */
    public RalraTixConverter (File inputFile, File outputDir, String delim, int pnr, int bias) throws Exception {
        DataToFCS ralratix = new StringProcessor(inputFile, outputDir, delim, pnr, bias);
        fOutputFile = ralratix.outputFile();
        System.out.println("File converted.");
    }
}
