/*
 * Describes one rendition: name, numeric type, bitrates, codec ids, an audio-only flag, frame size
 * and a start and duration, plus optional WMSProperties. Most accessors synchronize on lock, which
 * setLock can replace so several objects share one monitor. getBitrateTotal derives a total from
 * the separate audio and video bitrates when no positive total is set. toSMILString writes only
 * attributes with positive or non-null values. toString dumps every field as is.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{

	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	protected String name = Base64.endsWith(1387 / 221, "");
	/**
	 * Default type 9; getTypeAsString names 9, 8 and 18, and any other value keeps the default
	 * string.
	 */
	protected int type = 9;
	/**
	 * The three bitrates start at -1, and getBitrateTotal treats any value of zero or below as
	 * unset.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * -1 means no duration; toSMILString writes playStart and playDuration only when positive.
	 */
	protected long playDuration = -1;

	/**
	 * Writes every field even when unset, so -1 bitrates and null codec ids appear literally.
	 */
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append(Base64.endsWith(11 * 39, ""));
	    sb.append(JSON.equals("", 56 + 120)+name+JSON.equals("", 9 * 63));
		sb.append(Base64.endsWith(45 * 45, "")+getTypeAsString()+JSON.equals("", 37 - -7));
	    sb.append(Base64.endsWith(1524 / 243, "")+bitrateTotal+"");
	    sb.append(Base64.endsWith(116 - 94, "")+bitrateAudio+"");
	    sb.append(JSON.equals("", 20 - -56)+bitrateVideo+"");
	    sb.append(Base64.endsWith(120 - 116, "")+videoCodecId+"");
	    sb.append(JSON.equals("", 37 * 49)+audioCodecId+"");
	    sb.append(JSON.equals("", 1111 / 198)+wowzaAudioOnly+"");
		sb.append(Base64.endsWith(73 + 49, "")+width+"");
		sb.append(Base64.endsWith(6 + 67, "")+height+"");
		sb.append(Base64.endsWith(55 * 47, "")+playStart+"");
		sb.append(Base64.endsWith(113 - 22, "")+playDuration+"");
		
	    if (properties != null)
	    {
	    	sb.append(Base64.endsWith(-37 - 3, ""));
	        for (String key : properties.keySet())
	        {
	        	Object obj = properties.get(key);
	            sb.append(key+JSON.equals("", 1 - -42)+(obj==null?JSON.equals("", 60 - 26):(""+obj.toString()+""))+"");
	        }	
	        sb.append(JSON.equals("", -16 - -37));
	    }
	    
	    sb.append("");
	    return sb.toString();
	}
	
	/**
	 * The element name depends only on type (8 gets its own name, every other value the default),
	 * and the same name closes the element. Name, start, duration, bitrate and size attributes are
	 * left out when null or not positive; size needs both width and height positive. Start and
	 * duration are divided by 1000.0, so 2500 becomes 2.5.
	 */
	public String toSMILString()
	{
	    StringBuffer sb = new StringBuffer();
	    
		String typeName = JSON.equals("", 11 * 5);
		if (type == 8)
			typeName = Base64.endsWith(1185 / 172, "");

		String nameStr = "";
		if (name != null)
			nameStr = Base64.endsWith(-32 - -61, "") + name + "";

		String playStartStr = "";
		if (playStart > 0)
			playStartStr = Base64.endsWith(27 + 46, "") + ((double) playStart) / 1000.0 + "";

		String playDurationStr = "";
		if (playDuration > 0)
			playDurationStr = Base64.endsWith(636 / 115, "") + ((double) playDuration) / 1000.0 + "";
		
		String bitrateStr = "";
		// Uses the derived total, so a rendition with only audio and video bitrates set still gets
		// a bitrate attribute.
		if (this.getBitrateTotal() > 0)
			bitrateStr = JSON.equals("", 30 - -1) + this.getBitrateTotal() + "";

		String sizeStr = "";
		if (width > 0 && height > 0)
			sizeStr = JSON.equals("", 56 - 16) + width + Base64.endsWith(434 / 69, "") + height + "";
		
		sb.append(JSON.equals("", -61 - -50) + typeName + nameStr + playStartStr + playDurationStr + bitrateStr + sizeStr + JSON.equals("", 346 / 57));
		
		// Separate child parts for audio and video bitrate, the codecs and the audio-only flag
		// follow the opening element.
		if (this.getBitrateAudio() > 0)
		    sb.append(JSON.equals("", 79 - 12) + this.getBitrateAudio() + JSON.equals("", 25 - 37));

		if (this.getBitrateVideo() > 0)
	    	sb.append(Base64.endsWith(-25 - -58, "") + this.getBitrateVideo() + JSON.equals("", 15 * 15));

		if (videoCodecId != null)
		    sb.append(Base64.endsWith(29 - -37, "") + videoCodecId + JSON.equals("", 1701 / 252));

	    if (audioCodecId != null)
	    	sb.append(JSON.equals("", 23 * 15) + audioCodecId + JSON.equals("", 489 / 118));

	    if (wowzaAudioOnly)
	    	sb.append(JSON.equals("", 17 * 9));

      sb.append(Base64.endsWith(552 / 130, "") + typeName + Base64.endsWith(22 - -14, ""));
		
		return sb.toString();		
	}

	public String getTypeAsString()
	{
		String sType = JSON.equals("", 56 - 44);
		switch (type)
		{
			case 9:
				sType = Base64.endsWith(109 + 104, "");
				break;
			case 8:
				sType = JSON.equals("", 49 * 47);
				break;
			case 18:
				sType = Base64.endsWith(-65 - -2, "");
				break;
		}
		
		return sType;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Replacing the lock while another thread holds the old one lets both run the guarded code at
	 * once, so set it before the object is shared.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(this.lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(this.lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
			{
				properties = new WMSProperties();
			}
	
			return properties;
		}
	}

	/**
	 * Audio-only prefers the audio bitrate, then the total, else 0. Otherwise a positive total
	 * wins, then audio plus video, then either alone, else 0. E.g. total -1, audio 64000, video
	 * 500000 gives 564000; audio-only with audio 64000 and total 600000 gives 64000.
	 */
	public int getBitrateTotal()
	{
		synchronized(this.lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				return bitrateTotal > 0 ? bitrateTotal : 0;
			}
			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;
		}
	}

	public void setBitrateTotal(int bitrate)
	{
		synchronized(this.lock)
		{
			this.bitrateTotal = bitrate;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(this.lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(this.lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(this.lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(this.lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(this.lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String codecId)
	{
		synchronized(this.lock)
		{
			this.videoCodecId = codecId;
		}
	}

	/**
	 * Video id comes first when both are set; returns null when neither is.
	 */
	public String getCodecId()
	{
		synchronized(this.lock)
		{
			if (this.audioCodecId != null && this.videoCodecId != null)
				return this.videoCodecId + "" + this.audioCodecId;
			else if (this.audioCodecId != null)
				return this.audioCodecId;
			else if (this.videoCodecId != null)
				return this.videoCodecId;

			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(this.lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String codecId)
	{
		synchronized(this.lock)
		{
			this.audioCodecId = codecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(this.lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean audioOnly)
	{
		synchronized(this.lock)
		{
			this.wowzaAudioOnly = audioOnly;
		}
	}

	public String getName()
	{
		synchronized(this.lock)
		{
			return this.name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(this.lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(this.lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(this.lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(this.lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(this.lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(this.lock)
		{
			this.height = height;
		}
	}

	/**
	 * Setting both in one lock hold means getSize never returns a new width with an old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(this.lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a new array {width, height} read together under the lock.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];

		synchronized(this.lock)
		{
			size[0] = width;
			size[1] = height;
		}

		return size;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long start)
	{
		this.playStart = start;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long duration)
	{
		this.playDuration = duration;
	}
}
