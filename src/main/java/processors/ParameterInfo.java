/*
 * Describes one text column by its header name, its position and a map from each distinct value to
 * a small index. isKeyword reports a column holding a single distinct value, and getKeywordValue
 * then returns that value.
 */
package processors;

import java.util.HashSet;
import java.util.TreeMap;

public class ParameterInfo
{
	private String
	 name
	;
	private int
	 position
	;
	private TreeMap<String,Integer>
	 parameterMap
	;

	public String getKeywordValue()
	{
		return(parameterMap.firstKey());
	}
	
	public boolean isKeyword()
	{
		return(parameterMap.size()==1);
	}

	
	public int getPosition()
	{
		return(position);
	}
	
	
	public String getName()
	{
		return(name);
	}

	
	public TreeMap<String,Integer> getTreeMap()
	{
		return(parameterMap);
	}

	
	public ParameterInfo(HashSet<String> col,String aName,int aPosition)
	{
		name=aName;
		parameterMap=getLookupsForColumn(col);
		position=aPosition;
	}
	
	private TreeMap<String,Integer> getLookupsForColumn(HashSet<String> col)
	{
		TreeMap<String,Integer>
		 map=new TreeMap<String,Integer>();

		for(String word:col)
		{
			if(map.get(word)==null)
			{
				// Indices follow the set's iteration order, so three values get 0, 1 and 2.
				map.put(word,map.size());						
			}
		}
		return(map);
	}
}
