package processors;

import java.io.File;
import java.util.ArrayList;

/**
 * A source of FCS events: reads its input into rows and writes them out as an FCS file.
 */
public interface DataToFCS
{
	public ArrayList<float[]> getFloatArrayFromFile(File aFile, int bgVal) throws Exception;

	public ArrayList<int[]> getIntDataArray();

	public String[] getHeader();

	public File outputFile() throws Exception;
}
