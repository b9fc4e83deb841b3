package processors;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ralratix.RalraTixMain;

public class FlowUtil
{
	private boolean
		 firstLineHasHeader=false
		;
	public boolean getFirstLineHasHeader()
	{
		return(firstLineHasHeader);
	}

	
	/**
	 * Builds the $PnS, N, G, R, B and D keywords for each header entry. maxes and mins must have
	 * at least as many entries as the header. A pnr, when given, is every parameter's $PnR in place
	 * of its maximum.
	 */
	public StringBuffer parameterKeywordBuffer(int numberOfParameters, int[] maxes, int[] mins, String header[], Integer pnr)
	{
		String[]
		 headerArray
		;
		StringBuffer
		 sb=new StringBuffer("")
		
		;


		int params=0;
		
		if(header==null)
		{
			headerArray=new String[numberOfParameters];
			for(int c=0;c<headerArray.length;c++)
			{
				headerArray[c]="Par"+(params+c+1);
			}
		}
		else
		{
			headerArray=header;
			// This edits the caller's header array in place. A name with fewer than two non-digit
			// characters becomes the stripped text plus "_Parameter", so "A1" becomes
			// "A_Parameter".
			for(int c=0;c<numberOfParameters;c++)
			{
				String stripped=headerArray[c].replaceAll("[\\d]", "");
				//if less than 2 chars long without digits
				if(stripped.length()<2)
				{
					headerArray[c]=stripped+"_Parameter";
				}
			}	
		}

		for(String headerName:headerArray)
		{
			if(params>numberOfParameters+1)
			{
				break;
			}
			


			// The range is the absolute maximum and the display minimum is clamped at 0, so a max
			// of -7 gives range 7.
			int
			 max1=Math.abs(maxes[params])
			,min1=Math.max(0,mins[params]/*can't be below 0*/)
			;
			sb.append
			(
				 "$P"+(params+1)+"S|"+headerName
				+"|$P"+(params+1)+"N"+"|Parameter_"+(params+1)+"|"
			);


			sb.append
			(
				 "$P"+(params+1)+"G|1|"
			);
			sb.append
			(
				 "$P"+(params+1)+"R|"+ (pnr==null?max1:pnr) +"|"
				+"$P"+(params+1)+"B|32|"
			);
			sb.append
			(
				 "$P"+(params+1)+"D|Linear,"+ min1 +","+max1+"|"
			);


			
			params++;
		}

		//return parameter string keywords
		return(sb);
	}


	public StringBuffer requiredKeywordBuffer(int numberOfParameters,int totalFileLines, String aFilename, String aDatatype,int aBytecount)
	{
		StringBuffer
		 sb=new StringBuffer("")
		;		
		sb.append
		(
			 "|$TOT|"+totalFileLines+"|"
		);
		sb.append		
		(
			"$PAR|"+numberOfParameters+"|"


		);
		
		sb.append
		(
			 "$BYTEORD|4,3,2,1|"
		);
		sb.append
		(
			"$DATATYPE|"+ aDatatype +"|"
		);
		sb.append
		(
			"$MODE|L|"
		);		

		
		// end is the last data byte: 20048 + parameters × lines × bytes - 1. For example, 3
		// parameters, 10 lines and 4 bytes give 20167.
		int
		 start=20048
		,end=start+numberOfParameters*totalFileLines*aBytecount-1
		;
		sb.append
		(
			"$BEGINDATA|"+start+"|"
		);

		sb.append
		(
			"$ENDDATA|"+end+"|"
		);
		
		sb.append
		(
			 "$BEGINANALYSIS|0|"
		);
		sb.append		
		(
			"$ENDANALYSIS|0|"
		);
		
		sb.append
		(
			"$BEGINSTEXT|58|"
		);
		sb.append
		(
			"$ENDSTEXT|"+start+"|"
		);

		

		sb.append("$COM|FlowJo LLC|");
		sb.append("$FIL|"+aFilename+"|");
		sb.append("$NEXTDATA|0|");

		Calendar
		 now=new GregorianCalendar()
		;
		now.setTime(new Date());

		sb.append
		(
			"$DATE"+"|"
			+(now.get(Calendar.MONTH)+1)
			+"-"+now.get(Calendar.DAY_OF_MONTH)
			+"-"+now.get(Calendar.YEAR)
			+"|"
		);


		sb.append ("$CYT|FlowJo RalraTix v "+RalraTixMain.version+"|");


		return(sb);
	}

	
	/**
	 * Fixed-width header: the version, four spaces, then offsets in 8-character right-aligned
	 * fields. The data end assumes 4 bytes per value.
	 */
	public StringBuffer headerBuffer(int parNum, int lineNum)
	{
		StringBuffer
		 sb=new StringBuffer("")
		;		
		sb.append
		(
			"FCS3.0"
		);
		sb.append
		(
			"    "
		);
		//text segment start
		sb.append
		(
			"      58"
		);
		//text segment end
		sb.append
		(
			"   20047"
		);
		//data segment start
		sb.append
		(
			"   20048"
		);
		
		//data segment end (its last byte), right aligned in 8 chars
		String
		 fill="        "+( parNum*lineNum*4+20047 )
		;
		// Only the last eight characters are kept. For example, 2 parameters and 100 lines give
		// 800 + 20047 = "   20847".
		sb.append
		(
			fill.substring(fill.length()-8,fill.length())
		);

		//analysis segment start and end
		sb.append
		(
			"       0"
		);
		sb.append
		(
			"       0"
		);
		return(sb);
	}
}
