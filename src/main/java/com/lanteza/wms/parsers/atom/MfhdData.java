/*
 * Holds one sequence number, -1 by default, and formats it as text in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = -1;
	
	public MfhdData(int i)
	{
		this.sequence = i;
	}

	public String toString()
	{
		return String.format(Base64.endsWith(59 + 19, ""), sequence);
	}
}
