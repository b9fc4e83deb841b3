/*
 * Turns an image file into an FCS file with one event per pixel. outputFile loads the image
 * through ImageJ and reads its packed pixels. setRGBArraysFromPixels then fills fDataArray and
 * fHeader with x, y, RGB and HSB columns. convertRGBInt writes the FlowUtil header and keywords,
 * pads with spaces to byte 20048, and appends each row as 32-bit floats. The constructor must
 * supply fInput and fOutputDir, and the pixel arrays must be filled before convertRGBInt runs.
 */
package processors;

import ij.ImagePlus;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JProgressBar;

public class ImageProcessor implements DataToFCS
{
	private ArrayList<float[]> fDataArray;
	
	private File
		 fOutputFile
		,fInput
		,fOutputDir
	;
	
	
	private FlowUtil
	 flowy=new FlowUtil()
	;

	
	private	String[]
	 fHeader
	;
	public static HashMap<String,Integer> usersMap=new HashMap<String,Integer>();
	
	
	/**
	 * A missing file or a non-directory output leaves the matching field null, so a later
	 * outputFile call fails on it.
	 */
	public ImageProcessor(File file2Process, File outputDir)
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
	
	
	public File convertRGBInt(File file2Process, File outputDir,int hmm,int wow,JProgressBar progresBar) throws Exception
	{		
		// The column count comes from the first row, so an empty fDataArray throws
		// IndexOutOfBoundsException here.
		int
		 columns=fDataArray.get(0).length
		,rows=fDataArray.size()
		;

		int
		 counter=1
		;
		
		String
		 name=file2Process.getName()
		;
		
		
		// The name is cut at its first dot, so "scan.v2.png" becomes "scan".
		if(name.contains("."))
		{
			name=name.substring(0,name.indexOf("."));
		}
		
		File
		 f=new File(outputDir.getAbsolutePath()+System.getProperty("file.separator")+name+".fcs")		
		;
		
		// The suffix goes before the extension, so a taken name.fcs becomes name_1.fcs, then
		// name_2.fcs.
		while(f.exists())
		{
			f=new File(outputDir.getAbsolutePath()+System.getProperty("file.separator")+name+"_"+counter+".fcs");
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
		
		sb.append(flowy.headerBuffer(columns,rows));
		sb.append(flowy.requiredKeywordBuffer(columns,rows,f.getName(),"F",4));

		
		//used for calculating the max value for each column
		int
		 maxes[]=new int[columns]
		,mins[]=new int[columns]
		;
		for(int x:maxes)
		{
			x=0;
		}
		for(int x:mins)
		{
			x=0;
		}

		// Maxima start at 0 from array creation and only grow. Each is truncated to int, so 254.7
		// gives 254, and mins stay 0.
		for(float[] dataLine:fDataArray)
		{
			int i=0;

			for(float f1:dataLine)
			{
				if(maxes[i]<f1)
				{
					maxes[i]=(int)f1;
				}

				i++;
			}
		}
		// A null pnr makes each column's own maximum its $PnR.
		sb.append(flowy.parameterKeywordBuffer(columns, maxes,mins,getHeader(),null));
		


		//add spaces after keywords until the data segment start, counting encoded bytes
		for(int n=StringProcessor.encode(CharBuffer.wrap(sb)).remaining();n<20048;n++)
		{
			sb.append(" ");
		}
		
		// The bytes written are the same encoding the padding loop counted, so the first event
		// starts at byte 20048.
		fc.write(StringProcessor.encode(CharBuffer.wrap(sb.toString().toCharArray())));
		
		// The FloatBuffer view fills the byte buffer without moving its position, so fc.write
		// sends the whole row. Eight columns make 32 bytes per event, in the buffer's default
		// big-endian order.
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

	    TreeMap<String,Integer>
	     map=new TreeMap<String,Integer>(usersMap)
	     ;
	     
	    TreeSet<Map.Entry<String,Integer>>
	     sortedset = new TreeSet<Map.Entry<String,Integer>>(new Comparator<Map.Entry<String,Integer>>() 
	     {
	    	public int compare(Map.Entry<String,Integer> o1,Map.Entry<String,Integer> o2) 
	    	{
	    		return o1.getValue().compareTo(o2.getValue());
                                  
	    	}
	     });
	
	    sortedset.addAll(map.entrySet());
	 
	    for(Map.Entry<String,Integer> word : sortedset)
	    {
		}

		return(f);
	}
	
	
	/**
	 * Each row is {x, y, value}. Value is HSB brightness × 1000, from 0 to 1000. x advances after
	 * the row is stored, so with width 3 the pixels give (0,0), (1,0), (2,0), (0,1).
	 */
	public void setGrayArrayFromPixels(int[] pixels, int imgWidth)
	{
		fHeader=new String[]{"x location","y location","Value"};

		int[]
		 rgb=new int[3]
		;
		float		 
		 hsv[]=new float[3]
		;

		
		fDataArray=new ArrayList<float[]>();

		int
		  x=0
		 ,y=0
		;

		for(int pixel:pixels)
		{
			// The masks drop the alpha byte and keep red, green and blue, each from 0 to 255.
			rgb[0]=(pixel & 0x00ff0000) >> 16;
			rgb[1]=(pixel & 0x0000ff00) >> 8;
			rgb[2]=(pixel & 0x000000ff);
			
			Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], hsv);
			
			//Value
			int value=Math.round(hsv[2]*1000);
			
			float[] dataRow=new float[]{x,y,value};	
			fDataArray.add(dataRow);
			
			x++;
			if(x%imgWidth==0)
			{
				y++;
				x=0;
			}
		}
	}


	//sets rgb and hsv
	public void setRGBArraysFromPixels(int[] pixels, int imgWidth)
	{
		// The header order must match the order of the values in each dataRow below.
		fHeader=new String[]{"x location","y location","Red","Green","Blue","Hue","Saturation","Value"};

		int[]
		 rgb=new int[3]
		;
		float		 
		 hsv[]=new float[3]
		;

		
		fDataArray=new ArrayList<float[]>();

		int
		  x=0
		 ,y=0
		;

		for(int pixel:pixels)
		{
			rgb[0]=(pixel & 0x00ff0000) >> 16;
			rgb[1]=(pixel & 0x0000ff00) >> 8;
			rgb[2]=(pixel & 0x000000ff);
			
			// Hue is scaled to degrees from 0 to 360, and saturation and value to 0 to 1000. A
			// pure red pixel 0xFFFF0000 gives 255,0,0 and hue 0, saturation 1000, value 1000.
			Color.RGBtoHSB(rgb[0], rgb[1], rgb[2], hsv);
			
			//Hue
			int hue=Math.round(hsv[0]*360);
			//Saturation
			int saturation=Math.round(hsv[1]*1000);
			//Value
			int value=Math.round(hsv[2]*1000);
			
			
			float[] dataRow=new float[]{x,y,rgb[0],rgb[1],rgb[2],hue,saturation,value};	
			fDataArray.add(dataRow);
			
			x++;
			if(x%imgWidth==0)
			{
				y++;
				x=0;
			}
		}
	}
	
	
	public ArrayList<float[]> getFloatArrayFromFile(File aFile, int bgVal) throws Exception
	{
		return(null);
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
		
		// Extensions are matched case-insensitively. Any other file skips conversion and returns
		// fOutputFile as it already stands.
		if(name.toLowerCase().endsWith(".png")||name.toLowerCase().endsWith(".bmp")||name.toLowerCase().endsWith(".jpg")|name.toLowerCase().endsWith(".gif")||name.toLowerCase().endsWith(".tif")||name.toLowerCase().endsWith(".tiff"))
		{
			ImagePlus
			 imgPlus=new ImagePlus(fInput.getAbsolutePath())
			;
			
			BufferedImage
			 bi=imgPlus.getBufferedImage()
			;

			int[]
			 pixels=new int[bi.getWidth()*bi.getHeight()]
			;
			// getRGB fills the array row by row, with a scan width equal to the image width.
			// setRGBArraysFromPixels relies on that order to step x and y.
			bi.getRGB(0,0,bi.getWidth(),bi.getHeight(), pixels, 0, bi.getWidth());
			
			setRGBArraysFromPixels(pixels,bi.getWidth());
			
			fOutputFile=convertRGBInt(fInput, fOutputDir, 0, 0, null);
		}
		return(fOutputFile);
	}
}
