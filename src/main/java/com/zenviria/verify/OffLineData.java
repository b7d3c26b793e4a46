/*
 * Turns a hex string read from a tag into display rows for one of two app codes, each row a map
 * with "Title" and "Content" keys. Any code other than "0001" or "0002" gives an empty list, and
 * an unsupported charset gives null.
 */
package com.zenviria.verify;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OffLineData {
	
	// Builds Title/Content rows from the hex tag data for the given app code
	public static ArrayList getAL(String apps, String vd)
	{
		ArrayList dataGVList= new ArrayList();
		
		try{
			// This branch reads vd up to character 104, so a shorter vd makes substring throw, and
			// that exception is not caught here.
			if (apps.equals("0001"))
			{	
				Map<String, String> itemData = new HashMap<String, String>();
				itemData.put("Title", "酒名");
				// Characters 56 to 88 are 32 hex digits, which decode to 16 bytes read as UTF-8.
				// The 0002 branch decodes the same span as GB2312.
				itemData.put("Content", new String(utility.hexstr2byte(vd.substring(56, 88)),"UTF-8"));
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "酒容量");
				// Numeric fields show the string's digits unchanged, so "0750" displays as "0750
				// ml".
				itemData.put("Content",  vd.substring(88, 92) + " ml");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "酒精度");
				itemData.put("Content",  vd.substring(92, 94) + " °");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "生產日期");
				// Characters 94 to 102 are split into groups of 4, 2 and 2 and joined with
				// slashes.
				itemData.put("Content",  vd.substring(94, 98) + "/" + vd.substring(98, 100) + "/" + vd.substring(100, 102));
				dataGVList.add(itemData); 
								
				itemData = new HashMap<String, String>();
				itemData.put("Title", "保質期");
				itemData.put("Content",  vd.substring(102, 104)+ " 年");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "規格");
				itemData.put("Content",  "瓶");
				dataGVList.add(itemData); 
			}
			else if (apps.equals("0002"))
			{
				// This branch needs at least 106 characters, because it reads the pack code at
				// characters 104 to 106.
				Map<String, String> itemData = new HashMap<String, String>();
				itemData.put("Title", "品名");
				itemData.put("Content", new String(utility.hexstr2byte(vd.substring(56, 88)),"GB2312"));
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "焦油量");
				itemData.put("Content",  vd.substring(88, 90) + " mg");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "烟碱量");
				// The two digits are divided by ten, so "08" gives "0.8 mg". A non-numeric pair
				// throws NumberFormatException, which the catch below does not handle.
				itemData.put("Content",  Double.parseDouble(vd.substring(90, 92))/10 + " mg");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "一氧化碳");
				itemData.put("Content", vd.substring(92, 94) + " mg");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "生產日期");
				itemData.put("Content",  vd.substring(94, 98) + "/" + vd.substring(98, 100) + "/" + vd.substring(100, 102));
				dataGVList.add(itemData); 
								
				itemData = new HashMap<String, String>();
				itemData.put("Title", "保質期");
				itemData.put("Content",  vd.substring(102, 104)+ " 年");
				dataGVList.add(itemData); 
				
				itemData = new HashMap<String, String>();
				itemData.put("Title", "規格");
				// Only "01" maps to a pack; any other code shows "--".
				if(vd.substring(104, 106).equals("01"))
				{
					itemData.put("Content", "包");
				}
				else
					itemData.put("Content", "--");
				dataGVList.add(itemData); 
			}
			
	
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Returning null here tells a charset failure apart from the empty list returned for
			// an unknown app code.
			dataGVList = null;
			
		}
		return dataGVList;
	}


}
