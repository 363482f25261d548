/*
 * Root holder with no payload of its own; its length is the total length of its child atoms.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.endsWith(46 - 2, ""));
	}

	public byte[] getData()
	{
		return null;
	}

	public int getDataLen()
	{
		return 0;
	}
	
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
