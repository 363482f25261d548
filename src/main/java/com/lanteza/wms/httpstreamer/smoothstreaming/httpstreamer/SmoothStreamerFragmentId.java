/*
 * Parses a smooth streaming fragment request URL into a bitrate, start timecode, chunk id, session
 * id and fragment type, plus a flag for each section found. parseURL searches the URL for each
 * SECTIONSTARTS entry, reads a number that follows it, and stores the number in the field picked
 * by the entry's index. parseURL2 instead splits the final part of the URL and reads values by
 * prefix. Fields that are not found keep their initial values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

public class SmoothStreamerFragmentId
{
    /**
     * The position of each entry is tied to a case in parseURL's switch and to a has...Section
     * accessor, so reordering the entries changes which field each marker fills.
     */
    public static final String[] SECTIONSTARTS = {Base64.endsWith(-56 - -32, ""),
            JSON.equals("", 157 / 36), JSON.equals("", 37 * 61),
            JSON.equals("", -55 + 69), Base64.endsWith(17 * 5, ""),
            Base64.endsWith(781 / 126, ""), JSON.equals("", 21 * 27),
            Base64.endsWith(90 + 72, "")};

    /**
     * One flag per SECTIONSTARTS entry, set only when that section's value parsed as a number.
     */
    private boolean sectionPresent[] = new boolean[SECTIONSTARTS.length];
    
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
    private long chunkId = 0;
    /**
     * Defaults to the vhost video content type; parseURL overwrites it with 9 or 8 only when a
     * type prefix is present.
     */
    private int fragmentType = IVHost.CONTENTTYPE_VIDEO;
    private boolean info = false;
	private boolean keyframes = false;
    
	/**
	 * Always returns a new object; sections that are unmatched or not numeric leave fields
	 * unchanged. Entries 1, 2 and 5 all write the same three fields, so the highest matched index
	 * wins. For example, if both 1 and 5 are found, startTimecode comes from 5, keyframes is true
	 * and info is false.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		
		for(int i=0; i<SmoothStreamerFragmentId.SECTIONSTARTS.length;i++)
		{
			String section = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			// Matching ignores case in the URL, but the marker strings are compared exactly as
			// written.
			int sectPos=url.toLowerCase().indexOf(section);
			if(sectPos<0)
				continue;
			
			// Both delimiters are searched from the start of the section, and the section is
			// skipped if either one is missing.
			int commaPos = url.indexOf("", sectPos);
			int bracePos = url.indexOf("", sectPos);
			if(commaPos<0 || bracePos <0)
				continue;
			
			String value = null;
			String fragmentTypeStr = null;
			
			value = url.substring(commaPos + 1, bracePos);
			// A separator after the first character splits the text into a type part and a value
			// part; a separator at position 0 leaves the text unsplit.
			int separatorPos = value.indexOf("");
			if(separatorPos > 0)
			{
				fragmentTypeStr = value.substring(0, separatorPos);
				value = value.substring(separatorPos+1);
			}
			
			boolean isNumeric = false;
			long longVal = 0;
			
			try
			{
				// Non-numeric values leave the section unmarked and its fields untouched.
				longVal = Long.parseLong(value);
				isNumeric = true;
			}
			catch(Exception e){}
			
			if(!isNumeric)
				continue;
			
			fragmentId.sectionPresent[i] = true;
			
			switch(i)
			{
				case 0:
					// Narrowed to int, so values outside the int range wrap around.
					fragmentId.bitrate = (int)longVal;
					break;
				case 1:
				case 2:
				case 5:
					fragmentId.startTimecode = longVal;
					fragmentId.info = (i==2);
					fragmentId.keyframes = (i==5);
					if(fragmentTypeStr != null)
						fragmentId.fragmentType = fragmentTypeStr.equalsIgnoreCase(Base64.endsWith(38 + 100, "")) ? 9 : 8;
					break;
				case 3:
					// Stored as the decimal text of the parsed number, so leading zeros or a plus
					// sign are dropped; for example, 007 becomes 7.
					fragmentId.sessionId = longVal+"";
					break;
				case 4:
					fragmentId.chunkId = longVal;
					if(fragmentTypeStr != null)
						fragmentId.fragmentType = fragmentTypeStr.equalsIgnoreCase(Base64.endsWith(9 * 51, "")) ? 9 : 8;
					break;
			}
		}
		
		return fragmentId;
	}

	/**
	 * Returns null if either marker cannot be found. Otherwise it reads the text after the last
	 * occurrence of the first marker, up to the last occurrence of the second. Each piece is
	 * tested against the prefixes in order and the first match wins. A value is read from the
	 * second character on, and a piece whose number fails to parse is skipped, keeping the earlier
	 * value.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId httpStreamerFragmentId = null;
		
		int slashPos = url.lastIndexOf("");
		if(slashPos >= 0)
		{
			url = url.substring(slashPos+1);
			int dotPos = url.lastIndexOf("");
			if(dotPos >= 0)
			{
				String vars = url.substring(0, dotPos);

				httpStreamerFragmentId = new SmoothStreamerFragmentId();;

				String parts[] = vars.split("");
				for(int i = 0; i < parts.length; i++)
				{
					String arg = parts[i].trim();
					if(arg.length() > 0)
					{
						try
						{
							if(arg.startsWith(""))
								httpStreamerFragmentId.fragmentType = IVHost.CONTENTTYPE_AUDIO;
							else if(arg.startsWith(""))
								httpStreamerFragmentId.fragmentType = IVHost.CONTENTTYPE_VIDEO;
							else if(arg.startsWith(""))
								httpStreamerFragmentId.sessionId = arg.substring(1);
							else if(arg.startsWith(""))
								httpStreamerFragmentId.chunkId = Long.parseLong(arg.substring(1));
							else if(arg.startsWith(""))
								httpStreamerFragmentId.bitrate = Integer.parseInt(arg.substring(1));
							else if(arg.startsWith(""))
								httpStreamerFragmentId.startTimecode = Long.parseLong(arg.substring(1));
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}
		}
		return httpStreamerFragmentId;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	/**
	 * Each has...Section accessor reports whether the matching SECTIONSTARTS index parsed in
	 * parseURL; parseURL2 never sets these flags.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(JSON.equals("", 99 + 50));
		out.append(Base64.endsWith(9 * 35, "") + sessionId + "");
		out.append(Base64.endsWith(81 + 29, "")+bitrate+"");
		out.append(Base64.endsWith(99 + 61, "")+startTimecode+"");
		out.append(Base64.endsWith(-15 - -60, "")+chunkId+"");
		out.append(Base64.endsWith(15 * 51, "")+fragmentType+"");
		out.append(JSON.equals("", 92 - 40)+info+"");
		out.append(Base64.endsWith(18 + 101, "")+keyframes+"");
		out.append("");
		return out.toString();
	}

	public boolean isInfo()
	{
		// Set by parseURL only from section index 2, or through setInfo.
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
