/*
 * Tests RalraTixConverter through the FCS files it writes. Two helpers read such a file at fixed
 * offsets: keywords parses the text segment into a map, and events decodes the data segment into
 * floats. Each test writes a text or image input into a temporary folder and converts it. It then
 * checks parameter counts, names, ranges and the event values row by row.
 */
package ralratix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RalraTixConverterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The keywords of the text segment, which starts at byte 58 and uses | as delimiter. */
    static Map<String, String> keywords (File fcs) throws IOException {
        byte[] bytes = Files.readAllBytes(fcs.toPath());
        // The text segment is taken as the bytes from 58 up to 20048, with surrounding whitespace
        // trimmed.
        String[] text = new String(bytes, 58, 20048 - 58, "UTF-8").trim().split("\\|");
        Map<String, String> keywords = new HashMap<String, String>();
        // Starting at index 1 skips what precedes the first delimiter. The i + 1 bound drops a
        // last name that has no value.
        for (int i = 1; i + 1 < text.length; i += 2) {
            keywords.put(text[i], text[i + 1]);
        }
        return keywords;
    }

    /** The big-endian floats of the data segment, row after row. */
    static float[] events (File fcs) throws IOException {
        byte[] bytes = Files.readAllBytes(fcs.toPath());
        // ByteBuffer is big-endian by default, so the floats decode in FCS byte order. Trailing
        // bytes short of a whole float are not read.
        FloatBuffer floats = ByteBuffer.wrap(bytes, 20048, bytes.length - 20048).asFloatBuffer();
        float[] values = new float[floats.remaining()];
        floats.get(values);
        return values;
    }

    private File input (String name, String text) throws IOException {
        File file = new File(tmp.newFolder(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void textSettingsSplitFillAndRange () throws Exception {
        File out = tmp.newFolder("out");
        // The converter gets ";" as separator, 1024 as range and 7 as fill. The expected rows show
        // empty and NULL cells both become 7: 1;2 gives 1,2, ;5 gives 7,5 and 3;NULL gives 3,7.
        // The range and fill also appear in $PnR and as "Linear,n,7" in $PnD.
        File fcs = new RalraTixConverter(input("run.csv", "Size;Area\n1;2\n;5\n3;NULL\n"), out,
              ";", 1024, 7).getResultFile();

        Map<String, String> keywords = keywords(fcs);
        assertEquals("2", keywords.get("$PAR"));
        assertEquals("3", keywords.get("$TOT"));
        assertEquals("1024", keywords.get("$P1R"));
        assertEquals("1024", keywords.get("$P2R"));
        assertEquals("Linear,1,7", keywords.get("$P1D"));
        assertEquals("Linear,2,7", keywords.get("$P2D"));
        assertArrayEquals(new float[] {1, 2, 7, 5, 3, 7}, events(fcs), 0f);
    }

    @Test
    public void textWithWordAndKeywordColumnsGoesToTheOutputFolder () throws Exception {
        File out = tmp.newFolder("out");
        File fcs = new RalraTixConverter(input("cells.csv", "Size,Plate,Marker,Type\n"
              + "1.5,P1,CD4,Tc\n2.25,P1,CD8,Bc\n0.5,P1,CD4,NK\n"), out, "csv").getResultFile();

        // The result is expected to keep the input's base name with an fcs extension, inside the
        // given output folder.
        assertEquals(new File(out, "cells.fcs"), fcs);
        Map<String, String> keywords = keywords(fcs);
        assertEquals("3", keywords.get("$PAR"));
        assertEquals("Size", keywords.get("$P1S"));
        assertEquals("Marker", keywords.get("$P2S"));
        // Plate has the single value P1 in every row. It is expected as a keyword rather than a
        // parameter, which leaves 3 parameters.
        assertEquals("P1", keywords.get("Plate"));
        assertEquals("2", keywords.get("$P1R"));
        float[] events = events(fcs);
        assertArrayEquals(new float[] {1.5f, 2.25f, 0.5f},
              new float[] {events[0], events[3], events[6]}, 0f);
        // each word gets its own code of its column's table: 0 and 1 for Marker, 0 to 2 for Type
        assertEquals(1f, events[1] + events[4], 0f);
        // The third row's Marker is CD4, like the first row's, so it must get the same code.
        assertEquals(events[1], events[7], 0f);
        // Three different Type words coded 0, 1 and 2 sum to 3. The inequality rules out repeated
        // codes that happen to add up to 3.
        assertEquals(3f, events[2] + events[5] + events[8], 0f);
        assertNotEquals(events[2], events[5], 0f);
    }

    @Test
    public void headerlessTextGetsParNames () throws Exception {
        File out = tmp.newFolder("out");
        // The first line is all numbers, so no header is expected. Parameters are named Par1 and
        // Par2, and all three lines become events.
        File fcs = new RalraTixConverter(input("plain.txt", "1,10\n2,20\n3,30\n"), out, "txt")
              .getResultFile();

        Map<String, String> keywords = keywords(fcs);
        assertEquals("Par1", keywords.get("$P1S"));
        assertEquals("Par2", keywords.get("$P2S"));
        assertEquals("3", keywords.get("$TOT"));
        assertArrayEquals(new float[] {1, 10, 2, 20, 3, 30}, events(fcs), 0f);
    }

    @Test
    public void tabRowsEndingInATabUnderNonAsciiNames () throws Exception {
        // A tab at the end of each row must not add a third, empty parameter.
        File fcs = new RalraTixConverter(input("tabs.txt", "Größe\tFläche\t\n1\t2\t\n3\t4\t\n"),
              tmp.newFolder("out"), "txt").getResultFile();

        assertEquals("2", keywords(fcs).get("$PAR"));
        // the data start at byte 20048 however many bytes the names take
        assertArrayEquals(new float[] {1, 2, 3, 4}, events(fcs), 0f);
    }

    @Test
    public void markerRowLeavesOutJustTheKColumns () throws Exception {
        // a k column with several values, then a p column with a single word
        File k = new RalraTixConverter(input("k.csv", "Size,Plate,Area\np,k,p\n1,A,5\n2,B,6\n"),
              tmp.newFolder("k"), "csv").getResultFile();
        // The second line marks each column p or k. The k column Plate has differing values, so it
        // is dropped: Area becomes the second parameter and the rows are 1,5 and 2,6.
        assertEquals("Area", keywords(k).get("$P2S"));
        assertArrayEquals(new float[] {1, 5, 2, 6}, events(k), 0f);

        File p = new RalraTixConverter(input("p.csv", "Size,Run,Area\np,p,p\n1,R1,5\n2,R1,6\n"),
              tmp.newFolder("p"), "csv").getResultFile();
        // The p column Run stays a parameter even with the single word R1, which is coded 0 in
        // every row.
        assertEquals("Run", keywords(p).get("$P2S"));
        assertArrayEquals(new float[] {1, 0, 5, 2, 0, 6}, events(p), 0f);
    }

    @Test
    public void aFileThatFailsIsNotReportedAsConverted () throws Exception {
        File out = tmp.newFolder("out");
        try {
            // With a header and no data rows, the constructor is expected to throw
            // IndexOutOfBoundsException rather than return a result.
            new RalraTixConverter(input("empty.csv", "Size,Area\n"), out, ",", 1024, 0);
            fail("a header without data rows was taken as converted");
        }
        catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void imagePixelsKeepTheirOwnCoordinates () throws Exception {
        Color[] colours = {Color.RED, Color.GREEN, Color.BLUE,
              Color.WHITE, Color.BLACK, new Color(128, 128, 128)};
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < colours.length; i++) {
            // Pixel i is at x = i % 3 and y = i / 3, so the colours fill the first row and then
            // the second.
            image.setRGB(i % 3, i / 3, colours[i].getRGB());
        }
        File png = new File(tmp.newFolder(), "dots.png");
        ImageIO.write(image, "png", png);

        File fcs = new RalraTixConverter(png, tmp.newFolder("out")).getResultFile();

        Map<String, String> keywords = keywords(fcs);
        assertEquals("8", keywords.get("$PAR"));
        assertEquals("6", keywords.get("$TOT"));
        // Each row holds the pixel's x and y, then its red, green and blue, then three values the
        // test fixes per colour. With 8 parameters and 6 pixels, there are 48 floats in row-major
        // pixel order.
        assertArrayEquals(new float[] {
              0, 0, 255, 0, 0, 0, 1000, 1000,
              1, 0, 0, 255, 0, 120, 1000, 1000,
              2, 0, 0, 0, 255, 240, 1000, 1000,
              0, 1, 255, 255, 255, 0, 0, 1000,
              1, 1, 0, 0, 0, 0, 0, 0,
              2, 1, 128, 128, 128, 0, 0, 502}, events(fcs), 0f);
    }
}
