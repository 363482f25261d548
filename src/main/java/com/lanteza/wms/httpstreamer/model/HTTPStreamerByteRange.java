/*
 * Holds a byte range as a start offset and a length, where a negative length means the range has
 * no end.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	@Override
	public String toString()
	{
		// The printed end is inclusive: start 100 with length 50 prints 100-149, while a negative
		// length leaves the end blank.
		return JSON.equals("", 37 * 7) + this.rangeStart + "-" + ((rangeLen < 0) ? "" : (this.rangeStart + rangeLen - 1));
	};

	public long getRangeStart()
	{
		return this.rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return this.rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
}
