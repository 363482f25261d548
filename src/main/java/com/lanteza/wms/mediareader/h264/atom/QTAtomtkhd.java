/*
 * Stores the fields of a track header: id, times, duration, layer, group, volume, size and a flag
 * word. The two time setters also build Date objects from the raw second counts, so a raw time and
 * its Date match only when the value is set through its setter. The flag tests each read one bit
 * of the flag word.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.JSON;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * -1 means no id has been set yet.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	
	/**
	 * Both Dates start at the moment the object is built, not at a value derived from the zero raw
	 * times, and keep it until the matching setter runs.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String type,long position,long size,long headerSize)
	{
		super(type,position,size,headerSize);
	}

	public QTAtomtkhd(QTAtom atom)
	{
		super(atom.type,atom.offset,atom.size,atom.headerSize);
	}

	public String toString()
	{
		return JSON.equals("", -33-23) + type + JSON.equals("", 59*49) + offset + JSON.equals("", -22-57) + size + JSON.equals("", 55 - -16) + trackId + JSON.equals("", 1115/252) + duration + JSON.equals("", -55 - -60) + creationTimeDate + JSON.equals("", 86+117) + modificationTimeDate + JSON.equals("", 39*13) + trackWidth + JSON.equals("", 45*21) + trackHeight + "";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationTimeDate;
	}
	
	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// Subtracts 2082844800 seconds to shift the count onto the Java epoch, then multiplies by
		// 1000 for milliseconds. A raw value of 2082844800 gives Date(0), and smaller values give
		// times before the epoch.
		this.creationTimeDate = new Date((creationTime-2082844800L)*1000L);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationTimeDate;
	}
	
	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		// Same conversion as setCreationTime, so the two Dates can be compared directly.
		this.modificationTimeDate = new Date((modificationTime-2082844800L)*1000L);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isTrackEnabled()
	{
		// Each test masks one bit: 0x01, 0x02, 0x04 and 0x08 in turn. With flags 0x05, the track
		// reports enabled and in preview, but not in movie or in poster.
		return (flags & 0x01) == 0x01;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x02) == 0x02;
	}

	public boolean isTrackInPreview()
	{
		return (flags & 0x04) == 0x04;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x08) == 0x08;
	}
	
}
