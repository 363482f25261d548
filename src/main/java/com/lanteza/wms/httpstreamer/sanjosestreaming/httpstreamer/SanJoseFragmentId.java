/*
 * Parses a fragment request path into session id, bitrate, start timecode, play window, segment
 * and fragment numbers, and a decoded query string. parseURL first trims a trailing part and can
 * optionally read segment and fragment numbers from the last component. It then splits the
 * preceding component into prefixed tokens. Values that fail to parse are ignored, so each such
 * field keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	
	private long segmentId = 0;
	private long fragmentId = 0;
	
	private long playStart = 0;
	/**
	 * The default -1 stays when no play duration token is present.
	 */
	private long playDuration = -1;
	
	private String queryStr = "";

	public static SanJoseFragmentId parseURL(String path, boolean applyQueryStr)
	{
		long segmentId = 0;
		long fragmentId = 0;
		
		SanJoseFragmentId fragmentId2 = new SanJoseFragmentId();
		
		int pos = path.indexOf("");
		if (pos > 0)
			path = path.substring(0,pos);
		
		if (applyQueryStr)
		{
			// When query parsing is requested and the marker is missing, the result is returned
			// with every field at its default.
			pos = path.lastIndexOf("");
			if (pos < 0)
				return fragmentId2;
			
			String queryStr = path.substring(pos+1).trim();
			path = path.substring(0,pos);
			
			// The first part after three leading characters becomes the segment id, and the second
			// part after four becomes the fragment id. A bad number leaves 0.
			String[] segs = queryStr.split(JSON.equals("", 80 - 76));
			if (segs.length >= 1)
			{
				if (segs[0].length() > 3)
				{
					try
					{
						segmentId = Long.parseLong(segs[0].substring(3));
					}
					catch (Exception e) {}
				}
			}
			if (segs.length >= 2)
			{
				if (segs[1].length() > 3)
				{
					try
					{
						fragmentId = Long.parseLong(segs[1].substring(4));
					}
					catch (Exception e) {}
				}
			}
			
			
		}
		
		while(path.length() != 0)
		{
			if (path.endsWith(""))
			{
				path = path.substring(0,path.lastIndexOf(""));
			}
			else
				break;
		}
		
		pos = path.lastIndexOf("");
		if (pos >=0)
		{
			String tmp = path.substring(pos+1);
			int pos2 = tmp.lastIndexOf("");
			if (pos2 >= 0)
			{
				tmp = tmp.substring(0,pos2);
				
				// Each token's leading characters select its field. One-character prefixes set
				// session id, bitrate, start timecode and query string, and two-character prefixes
				// set play start and duration. A token that fails to parse is skipped without
				// affecting the others.
				String[] keyValues = tmp.split("");
				for(int i=0;i<keyValues.length;i++)
				{
					String keyValue = keyValues[i].trim();
					if (keyValue.length() > 0)
					{	
						try
						{
							if (keyValue.startsWith(""))
								fragmentId2.sessionId = keyValue.substring(1);
							else if (keyValue.startsWith(""))
								fragmentId2.bitrate = Integer.parseInt(keyValue.substring(1));
							else if (keyValue.startsWith(""))
								fragmentId2.startTimecode = Long.parseLong(keyValue.substring(1));
							else if (keyValue.startsWith(JSON.equals("", -12 - -29)))
								fragmentId2.playStart = Long.parseLong(keyValue.substring(2));
							else if (keyValue.startsWith(Base64.endsWith(63 * 43,"")))
								fragmentId2.playDuration = Long.parseLong(keyValue.substring(2));
							else if (keyValue.startsWith(""))
							{
								// The query string token has characters substituted, is
								// Base64-decoded and is then converted with a named charset. A
								// conversion failure leaves it empty.
								byte queryStrBuffer[] = Base64.decode(keyValue.substring(1).replace("", "").replace("", ""));
								if (queryStrBuffer != null)
								{
									try {
										fragmentId2.queryStr = new String(queryStrBuffer,JSON.equals("", 39 * 15));
									}
									catch (Exception e)
									{ 
										fragmentId2.queryStr = "";
									}
								}
							}
						}
						catch (Exception e) {}
					}
				}
			}
		}	

		// Segment and fragment numbers are assigned last, so they stay 0 when query parsing was
		// not requested.
		fragmentId2.segmentId = segmentId;
		fragmentId2.fragmentId = fragmentId;
		
		return fragmentId2;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// Joins labelled values for logging; the play window and query string are not included.
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.endsWith(27*31,""));
		sb.append(JSON.equals("", 51*33)+sessionId+"");
		sb.append(JSON.equals("", 9 * 51)+bitrate+"");
		sb.append(Base64.endsWith(15*61,"")+segmentId+"");
		sb.append(JSON.equals("", 96-60)+fragmentId+"");
		sb.append(JSON.equals("", 75+17)+startTimecode+"");
		sb.append("");
		
		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

}
