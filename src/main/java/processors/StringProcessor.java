package processors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import ralratix.RalraTixConverter;

/**
 * Converts comma-, tab- or otherwise delimited text into an FCS file.
 */
public class StringProcessor implements DataToFCS
{
	private boolean
	debug1=false
	,debug2=false
	,debug3=false
	;
	

	private HashSet<ParameterInfo>
	 paramLookups
	;
	
	//TODO make sure delim is consistent throughout process
	//TODO send warning if fields appear to be missing
	
	ArrayList<String[]>
	 dataAsStringArrayList
	;
	
	private String[]
	 fHeader
	;
	

	private ArrayList<float[]>
	 fDataArray
	;

	
	private ArrayList<Integer>
	 keyCols//should be list of keypairs
	;

  	HashMap<String,Integer>
	 usersMap=new HashMap<String,Integer>()
	;

  	private FlowUtil
	 flowy=new FlowUtil()
	;
	
	
	private File
		 fInput
		,fOutputDir
		,fOutputFile
	;
  	/**
  	 * Header padding counts the encoded bytes, so the data start at byte 20048 for any text.
  	 */
  	private static Charset
	 charset=Charset.forName("UTF-8")
	;
  	private int
	 firstDataIndex=1
	,fBias=0
	;
  	//the chosen delimiter and $PnR; null guesses the delimiter per line and takes each column's maximum
  	private String
	 fDelim
	;
  	private Integer
	 fPnR
	;
  	boolean 
	 MIKES=false
	;

	
  	public HashSet<ParameterInfo> getParamLookups()
	{
		return(paramLookups);
	}
	
	
  	public static ByteBuffer encode(CharBuffer cb)
	{
		return(charset.encode(cb));
	}
  	
	/**
	 * Constructor for text file data formats
	 */
	public StringProcessor(
		 File file2Process
		,File outputDir
	)
	{
		if(file2Process.exists())
		{
			fInput=file2Process;
		}
		if(outputDir.exists() && outputDir.isDirectory())
		{
			fOutputDir=outputDir;
		}	
	}

	/**
	 * Constructor with the window's settings: the delimiter ("tab" for a tab), $PnR and bias
	 */
	public StringProcessor(File file2Process, File outputDir, String delimiter, int pnr, int bias)
	{
		this(file2Process, outputDir);
		fDelim="tab".equals(delimiter)?"\t":delimiter;
		fPnR=pnr;
		fBias=bias;
	}

	//turns decimal commas into points and strips spaces and quotes
	public static String cleanup(String aVal)
	{
		// "1,5" becomes "1.5", and "1,000" becomes "1.000" as well.
		aVal=aVal.replace(',', '.');
		aVal=aVal.replace(" ","");
		aVal=aVal.replace("'","");
		return(aVal);
	}

	/**
	 * Returns a double from an input string
	 *  this can be overriden to change the lookup, fill-missing-value etc algorithm
	 */
	public double getDouble(String string)
	{
		return getDouble(string,0.0);
	}

	/**
	 * Returns a double from an input string, allowing an alternative value to be used
	 * if the string is null, empty or "null"; text that is no number is mapped to a user value
	 */
	public double getDouble(String string,double altVal)
	{
		double
		 retVal
		 ;
		
		if ( string == null || string.length() == 0 || "null".equals( string ) ) return altVal;
										
		String cleanPct = string.trim();
		if ( cleanPct.endsWith("%") )
		{
			return getDouble(cleanPct.substring(0, cleanPct.length() -1 ))/100.0;
		}
		
		try 
		{
			retVal = new Double(cleanPct);
		} 
		catch (NumberFormatException nfe)
		{
			String tmp =cleanup(cleanPct); 
			System.out.println("catch 1");
			nfe.printStackTrace();
			try
			{
				retVal = new Double(tmp);
			} catch (NumberFormatException e)
			{
				System.out.println("catch 2");
				nfe.printStackTrace();
				try
				{
					// Unboxing a missing entry throws NullPointerException, which is what sends
					// unseen text to the catch below.
					retVal=usersMap.get(cleanPct);
				}
				catch(NullPointerException npe)
				{
					System.out.println("catch 3");
					nfe.printStackTrace();
					RalraTixConverter.usersIterator+=5;
					usersMap.put(cleanPct, RalraTixConverter.usersIterator);
					retVal=usersMap.get(cleanPct);
				}
			}
		}

		return(retVal);
	}
	
	
	/**
	 * After cleanup, a field that is empty or is only "%" counts as a number.
	 */
	public boolean isNumber(String string)
	{
		string=cleanup(string);
		if("0".equals(string))
		{
			return(true);
		}
		else if ( string != null && !"null".equals( string ) )
		{
			try
			{
				String
					cleanPrc = string.trim()
					;
				if ( cleanPrc.endsWith("%") )
				{
					cleanPrc = cleanPrc.substring(0, cleanPrc.length() -1 );
				}
				if ( cleanPrc.length() != 0 ) new Double( cleanPrc ).doubleValue();
				return(true);
			}
			catch( Exception e )
			{
			}
		}
		return(false);
	}


	/**
	 * Static, so it is shared by all instances and overwritten by every setDelim call.
	 */
	private static String delim;

	
	/**
	 * Drops one trailing delimiter, then splits with limit -1 so empty fields survive. For
	 * example, "a,b,," gives ["a","b",""].
	 */
	private static String[] splitter(String str)
	{
		if(str.endsWith(delim))
		{
			str=str.substring(0, str.length()-1);
		}
		String[] ret= str.split(delim,-1);

		return ret;
	}
	
	
	private void preEnumerationList(File aFile,int bgVal) throws Exception
	{
		countLines(aFile);

		//parse out keywords and key columns
		scanKeywords();
	}
	
	
	/**
	 * The delimiter is chosen per line before trimming.
	 */
	private void countLines(File aFile) throws Exception
	{
		dataAsStringArrayList=new ArrayList<String[]>();

		BufferedReader
		 w = new BufferedReader(new FileReader(aFile))
		 ;


		 String
		  line = null
		  ;

		 while ((line = w.readLine()) != null)
		 {
				setDelim(line);
					
				line = line.trim();
				
				String[]
					fields=splitter(line);	
			 	dataAsStringArrayList.add(fields);
		 }
		w.close();	
	}
	
	
	/**
	 * Needs at least two lines, or three when a marker row is present. If row 1 has fewer than 3
	 * distinct values and one of them is k or p, it is taken as a marker row and data start at
	 * index 2. Without markers, single-valued columns become key columns. With markers, columns
	 * marked k do. Columns whose first data field is not numeric get a lookup.
	 */
	private void scanKeywords()
	{
		paramLookups=new HashSet<ParameterInfo>();	
		keyCols=new ArrayList<Integer>();//should be list of keypairs

		int lineNum=dataAsStringArrayList.size();
		
		String[] fields=dataAsStringArrayList.get(1);	
		Set<String> secondRowValues=new HashSet<String>();
		for(String v:fields)
		{
			secondRowValues.add(v);
		}
		//a second row of few k/p markers marks the columns as keyword or parameter
		if(secondRowValues.size()<3)
		{	
			if(secondRowValues.contains("k")||secondRowValues.contains("K")||secondRowValues.contains("p")||secondRowValues.contains("P"))
			{
				firstDataIndex=2;
				MIKES=true;
			}
    	}
			
		if(MIKES)
		{
			fields=dataAsStringArrayList.get(2);
		}
		
		for(int cc=0;cc<fields.length;cc++)
		{
			HashSet<String> col=new HashSet<String>();
			String
			word=dataAsStringArrayList.get(0)[cc]
			;		
			boolean
			 isPairKeyword=false;
			;
			if(MIKES&&dataAsStringArrayList.get(1)[cc].toLowerCase().equals("k"))
			{
				isPairKeyword=true;
			}
			for(int lp=firstDataIndex;lp<lineNum;lp++)
			{
				if(debug3)System.out.println(lp);
				String[] sp=dataAsStringArrayList.get(lp);
				col.add(sp[cc]);
			}
			ParameterInfo
			pi=new ParameterInfo(col,word,cc)
			;

			if(col.size()==1 && !MIKES)
			{
				keyCols.add(cc);
				paramLookups.add(pi);
			}
			else if(MIKES&&isPairKeyword)
			{
				keyCols.add(cc);
				paramLookups.add(pi);
			}
			
			//columns that aren't numbers get a lookup as well
			try
			{
				Float.parseFloat(fields[cc]);
			}
			catch(NumberFormatException nfe)
			{
				paramLookups.add(pi);
			}
		}
		//TODO pass 1 check, make sure column values are all the same size
	}
	
	
	/**
	 * A chosen delimiter is used as it is. Otherwise more commas than tabs selects comma; else tab
	 * is used, including for a line with neither.
	 */
	private void setDelim(String line)
	{
		if(fDelim!=null)
		{
			delim=fDelim;
		}
		else if(line.split(",", -1).length>line.split("\t", -1).length)
		{
			delim=",";
		}
		else
		{
			delim="\t";
		}


	}
	
	public ArrayList<float[]> getFloatArrayFromFile(File aFile,int bgVal) throws Exception
	{
		preEnumerationList(aFile,bgVal);
		
		BufferedReader
		 w = new BufferedReader(new FileReader(aFile))
		;
	

		
		 String
		  line = null
		 ;
		 int
		  cc=0
		 ,lineNum=0
		 ,x=0 
		 ;
		 
		 		 
		 boolean	
		 firstLineIsHeader=false
		 ;
		 
		 //PASS  1 -- Count columns
		 //Check the first row. If either of its first two fields is no number
		 //assume it is a header
		 while ((line = w.readLine()) != null)
		 {
			 // This runs only while lineNum is 0. So cc counts the fields of the first line, and
			 // later lines only advance lineNum.
			 for(int c=lineNum;c<1;c++)
			 {
				 line = line.trim();
					setDelim(line);
					
					String[]
					fields=splitter(line);	
				
					 if(lineNum==0)
					 {
						// The first row is a header if either of its first two fields is not a
						// number; a single-column row has only the first.
						if(!isNumber(fields[0])||fields.length>1&&!isNumber(fields[1]))
						{
							firstLineIsHeader=true;	
						 }							
					 }

				 for(@SuppressWarnings("unused")
				 String field:fields)
				 {
					 cc++;
				 }
			 }
			 lineNum++;
		 }
		 
		//make sure we eliminate keyword columns from data
		for(ParameterInfo pi2:paramLookups)
		{
			// Counts the key columns, which the header and data leave out.
			if(keyCols.contains(pi2.getPosition()))
			{
				cc--;
			}
		}

		 // For example, 12 lines with a header and a marker row give 10 data rows.
		 int
		 numberOfDataRows=firstLineIsHeader?lineNum-1:lineNum;
		 

		 if(MIKES)
		 {
			 numberOfDataRows--;
		 }
		 

		 
		 //PASS 1 END
		 w.close();


			//Start PASS 2 Read To End
			w = new BufferedReader(new FileReader(aFile));

			
			fDataArray=new ArrayList<float[]>();
			
			int 
				lineCM=0
				,cv=0;	

			 //number of header and marker rows seen so far
			 int
			 fd=0
			 ;
			 
			 while ((line = w.readLine()) != null)
			 {
				 // lineCM counts the marker row and the data rows, but not the header.
				 if(lineCM>numberOfDataRows)
				 {
					 break;
				 }
				 
				if(debug1)System.out.println(lineCM);
				
				// These lines are not trimmed. delim is left over from the first line, set during
				// pass 1.
				String[]
				fields=splitter(line);	

				cv=0;
				//skip the row of keyword markers that follows the header
				if(MIKES&&fd==1)
				{
					fd++;
					lineCM++;
					continue;
				}
				else if(fd==0&&firstLineIsHeader)
				{
					// Header length is the first line's field count minus the keyword columns.
					fHeader=new String[cc];
					cv=0;


					//add non-key columns to header array
					for(int i=0;i<fields.length;i++)
					{
						if(!keyCols.contains(i))
						{
							fHeader[cv]=fields[i];
							cv++;
						}
					}
					fd++;
					continue;
				}
				
				
				cv=0;
				float[]
				 dataLine=new float[cc]
				 ;	
				
				
					Arrays.fill(dataLine, 0.0f);
				for(int i=0;i<fields.length;i++)
				{
					//if field is not a key column, add to data

					if(!keyCols.contains(i))
					{
						String
						 f=fields[i].replaceAll("\"", "").trim()
						;
						if(debug3)System.out.println(f);	
						try
						{
									
							// After quotes are removed, an empty field or "NULL" takes bgVal.
							dataLine[cv]=f.equals("")||f.equals("NULL")?bgVal:Float.parseFloat(f);

							
							cv++;									
						}
						catch(NumberFormatException nfe)
						{
							//not numeric -> pick the lookup of this column
							ParameterInfo
							 pi=null
							;
							
							ParameterInfo[]
							arr= paramLookups.toArray(new ParameterInfo[0]);
							for(int tt=0;tt<arr.length;tt++)
							{
								if(arr[tt].getPosition()==i)
								{
									pi=arr[tt];
								}
							}
							
							if(pi!=null)
							{
								TreeMap<String,Integer>
								 tm=pi.getTreeMap()
								;
								
								int
								lookupValue=0
								;
								
								try
								{
									lookupValue=tm.get(f);

								}
								catch(NullPointerException npe)
								{
									
								}
									
								dataLine[cv]=lookupValue;
							}	
							cv++;
						}
					}
				
					}
				fDataArray.add(dataLine);

				 lineCM++;
			 }
			 w.close();
	

			 return(fDataArray);
 	}
	
	
	public ArrayList<int[]> getIntDataArray()
	{
		return(null);
	}


	public String[] getHeader()
	{
		return(fHeader);
	}
	
	
	public File outputFile() throws Exception
	{
		
		String
		 name=fInput.getName()
		;
		File
		 outFile=null
		;
		
		if(name.toLowerCase().endsWith(".csv")||name.toLowerCase().endsWith(".txt"))
		{
			// Both extensions are four characters long, so "run.txt" becomes "run".
			name=name.substring(0,(name.length())-(".csv".length()));
			outFile=new File(fOutputDir.getAbsolutePath()+File.separator + name+".fcs");
			try
			{
				// Empty or "NULL" fields take the bias.
				getFloatArrayFromFile(fInput,fBias);
				
				int
				 counter=0
				;

				File
				 f=outFile
				;
				// The counter starts at 0 here: name_0.fcs, then name_1.fcs.
				while(f.exists())
				{
					f=new File(fOutputDir.getAbsolutePath()+File.separator + name+"_"+counter+".fcs");
					counter++;
				}
				f.setWritable(true);

				FileOutputStream
				 fos=new FileOutputStream(f)
				;		

				FileChannel
				 fc=fos.getChannel()
				;
			
				StringBuffer
				 sb=new StringBuffer("")
				;		
				
				int
				 columns=fDataArray.get(0).length
				,rows=fDataArray.size()
				;
				
				sb.append(flowy.headerBuffer(columns,rows));
				sb.append(flowy.requiredKeywordBuffer(columns,rows,f.getName(),"F",4));
				

				
				//used for calculating the max and min value for each column
				int
				 maxes[]=new int[columns]
				,mins[]=new int[columns]

				;

				// The extreme start values let the first row set both bounds.
				Arrays.fill(maxes, Integer.MIN_VALUE);
				Arrays.fill(mins, Integer.MAX_VALUE);

				for(float[] dataLine:fDataArray)
				{
					
					if(dataLine.length!=columns)
						System.out.println("data inconsistency detected! for " + dataLine.toString() + "\n");
					for(int i=0;i<columns;i++)
					{
						if(maxes[i]<dataLine[i])
						{
							// The cast truncates, so 3.7 is recorded as 3.
							maxes[i]=(int)dataLine[i];
						}
						
						if(mins[i]>dataLine[i])
						{
							mins[i]=(int)dataLine[i];
						}
					}
				}
				
				StringBuffer
				 paramKeyword=flowy.parameterKeywordBuffer(columns, maxes,mins,getHeader(),fPnR)
				 
				;
				//single-valued columns are written as keywords

				for(ParameterInfo pi:paramLookups)
				{
					// Keyword columns are appended as name|value pairs after the parameter
					// keywords.
					if(pi.isKeyword())
					{
						paramKeyword.append(pi.getName()+"|"+pi.getKeywordValue()+"|");
					}
				}

				sb.append(paramKeyword);

				//add spaces after keywords until the data segment start, counting encoded bytes
				for(int n=encode(CharBuffer.wrap(sb)).remaining();n<20048;n++)
				{
					sb.append(" ");
				}


				fc.write(encode(CharBuffer.wrap(sb.toString().toCharArray())));
				
				for(float[] eventRow:fDataArray)
				{
					ByteBuffer
					 buffer=ByteBuffer.allocate(eventRow.length * 4);

					FloatBuffer
					 fb=buffer.asFloatBuffer()
					;
					fb.put(eventRow);
					fc.write(buffer);
				}		
				fc.close();
				try
				{
					if(fos!=null)
					{
						fos.close();
					}
				}
				catch(IOException ie)
				{
				}
							    	    
			   }
			   catch(Exception e)
			   {
				   // Failures are printed and passed on to the caller.
				   e.printStackTrace();
				   throw e;
			   }
		}

		return(outFile);
	}	
}
