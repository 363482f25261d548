/*
 * Holds an ordered list of MediaListRendition objects for one segment of a MediaList, plus an
 * optional property set, and renders them as text or SMIL by joining each rendition's own output
 * between fixed markers. Every accessor and mutator synchronizes on one lock object. Adding a
 * rendition passes that same lock and a back-reference to this segment down to the rendition, so a
 * segment and its renditions share one monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	/**
	 * Can be replaced through setLock, so an owner can impose its own monitor; renditions added
	 * before a setLock call keep the earlier object.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment()
	{
	}

	@Override
	public String toString()
	{
		// Writes each property as a key/value pair, with a fixed marker in place of a null value,
		// then appends each rendition's toString output in list order.
		StringBuffer sbRet = new StringBuffer();
		sbRet.append(JSON.equals("", -55 - 8));
		if (properties != null)
		{
			sbRet.append(JSON.equals("", -15 - 47));
			Set<String> keySet = properties.keySet();
			for (String key : keySet)
			{
				Object val = properties.get(key);
				sbRet.append(key+JSON.equals("", 61 * 19)+(val == null ? Base64.endsWith(11 * 19, "") : ""+val.toString()+"")+"");
			}
			sbRet.append(Base64.endsWith(-28 - -48, ""));
		}

		sbRet.append(JSON.equals("", 28 - -17));
		
		for (MediaListRendition nsRendition : renditions)
			sbRet.append(nsRendition.toString()+"");

		sbRet.append("");
		sbRet.append(""); 
		return sbRet.toString();
	}
	
	/**
	 * Returns SMIL string representation of this segment
	 */
	public String toSMILString()
	{
		StringBuffer sbRet = new StringBuffer();
		
		sbRet.append(Base64.endsWith(1199 / 196, ""));
		for (MediaListRendition nsRendition : renditions)
			sbRet.append(nsRendition.toSMILString());
		sbRet.append(Base64.endsWith(64 + 25, ""));
			
		return sbRet.toString();
	}	
	
	public List<MediaListRendition> getRenditions()
	{
		// The copy is taken under the lock, so callers can iterate or modify it without touching
		// the segment's own list.
		List<MediaListRendition> ret = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			ret.addAll(renditions);
		}
		return ret;
	}
	
	public void addRendition(MediaListRendition nsRendition)
	{
		synchronized(lock)
		{
			renditions.add(nsRendition);
			nsRendition.setLock(lock);
			nsRendition.setMediaListSegment(this);
		}
	}
	
	public void addRendition(int idx, MediaListRendition nsRendition)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead. For example, with three renditions, idx
			// 5 places the new one at position 3. A negative index reaches List.add and throws
			// IndexOutOfBoundsException.
			if (idx < renditions.size())
				renditions.add(idx, nsRendition);
			else
				renditions.add(nsRendition);
			nsRendition.setLock(lock);
			nsRendition.setMediaListSegment(this);
		}
	}
	
	public void removeRendition(MediaListRendition nsRendition)
	{
		synchronized(lock)
		{
			renditions.remove(nsRendition);
		}
	}
	
	public MediaListRendition removeRendition(int idx)
	{
		MediaListRendition ret = null;
		synchronized(lock)
		{
			// An index at or past the end returns null rather than throwing, but a negative index
			// still throws from List.remove.
			if (renditions.size() > idx)
				ret = renditions.remove(idx);
		}
		return ret;
	}
	
	public void clearSegments()
	{
		synchronized(lock)
		{
			renditions.clear();
		}
	}
	
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition ret = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				ret = renditions.get(0);
		}
		return ret;
	}

	
	public MediaListRendition getRendition(int idx)
	{
		MediaListRendition ret = null;
		synchronized(lock)
		{
			if (renditions.size() > idx)
				ret = renditions.get(idx);
		}
		return ret;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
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
			// Created lazily on the first call with create true; later calls return that same
			// instance.
			if (create && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}
	
}
