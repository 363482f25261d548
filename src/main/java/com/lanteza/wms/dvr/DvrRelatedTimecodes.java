/*
 * Groups three related timecodes, with -1 marking an unset one, and formats all three for log
 * output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	// audio, video and data timecodes
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}

    public DvrRelatedTimecodes(long a, long v, long d)
    {
        this.a = a; this.v = v; this.d = d;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.endsWith(126 + 104, ""), a, v, d);
    }
}
