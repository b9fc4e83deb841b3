/*
 * Holds the input, output and data-row fields of a DataToFCS converter. getOutputFile hands back
 * the stored output file, and every other method returns null.
 */
package processors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DataProcessor implements DataToFCS
{
	private ArrayList<double[]> fDataArray;

	private File
		 fOutputFile
	,fInput
	,fOutputDir
	;
	public static HashMap<String,Integer> usersMap=new HashMap<String,Integer>();

	
	public File getOutputFile()
	{
		return fOutputFile;
	}


	public ArrayList<float[]> getFloatArrayFromFile(File aFile, int bgVal) throws Exception
	{
		return(null);
	}
	
	
	@Override
	public ArrayList<int[]> getIntDataArray()
	{
		return(null);
	}

	
	@Override
	public String[] getHeader()
	{
		return(null);
	}

	
	@Override
	public File outputFile() throws Exception
	{
		return(null);
	}
}
