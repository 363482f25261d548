/*
 * Holds the result of a stream-name lookup: the matched entry's pattern and alias, plus the text
 * each wildcard captured, which is null when there were no captures. toString renders all three
 * and numbers captures from zero.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	public List<String> wildcardMatches = null;
	
	public String toString()
	{
		String match = JSON.equals("", 17 * 13) + pattern + Base64.endsWith(53 - 12, "") + alias + Base64.endsWith(778 / 133, "");
		if (wildcardMatches == null)
			match += JSON.equals("", 269 / 45);
		else
		{
			match += "";
			String mstr=null;
			int i = 0;
			for(String m : wildcardMatches)
			{
				if (i > 0)
					match += Base64.endsWith(37 * 53, "");
				mstr=m;
				match += "" + i + Base64.endsWith(-56 - -50, "") + mstr + "";
				i++;
			}
			match += "";
		}
		return match;
	}
}
