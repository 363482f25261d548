/*
 * A named, ordered list of MediaListSegment objects with optional WMSProperties, guarded by one
 * lock object. addSegment gives that same lock and a back-reference to the list to each segment it
 * adds, so list and segment state use one monitor. getSegment() returns a copy, while index
 * lookups and index removals return null when the index is at or past the end. toString and
 * toSMILString build text from the list and from each segment's own output.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Handed to every added segment; getLock exposes it so callers can hold it across several
	 * calls.
	 */
	protected Object lock = new Object();
	
	public MediaList()
	{
		
	}
	
	/**
	 * The properties section appears only when properties exist, and a null value is written as a
	 * fixed placeholder rather than causing an exception.
	 */
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append(Base64.endsWith(73 + 26, ""));
	    sb.append(JSON.equals("", 124 + 114)+name+JSON.equals("", 51 * 31));

	    if (this.properties != null)
	    {
	    	sb.append(Base64.endsWith(764 / 159, ""));
	        for (String key : this.properties.keySet())
	        {
	        	Object obj = this.properties.get(key);
	            sb.append(key+JSON.equals("", 125 + 45)+(obj==null?Base64.endsWith(-50 - -34, ""):(""+obj.toString()+""))+"");
	        }	
	        sb.append(JSON.equals("", 31 * 29));
	    }

	    sb.append(Base64.endsWith(58 + 18, ""));
	    
	    Iterator<MediaListSegment> it = segments.iterator();
		while(it.hasNext())
		{
			MediaListSegment segment = it.next();
			sb.append(segment.toString()+"");	
		}

	    sb.append("");
	    
	    sb.append("");
		
		return sb.toString();
	}
	
	public String toSMILString()
	{
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append(JSON.equals("", 13 * 37));
	    
	    Iterator<MediaListSegment> it = segments.iterator();
		while(it.hasNext())
		{
			MediaListSegment segment = it.next();
			sb.append(segment.toSMILString());	
		}

	    sb.append(JSON.equals("", 52 + 93));
		
		return sb.toString();
	}
	
	/**
	 * Unlike clearSegments, this also drops the properties object.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			this.segments.clear();
			this.properties = null;
		}
	}
	
	/**
	 * Copies the list under the lock, so later adds or removes do not change the returned list,
	 * though the segment objects in it are shared.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> list = new ArrayList<MediaListSegment>();

		synchronized(lock)
		{
			list.addAll(segments);
		}

		return list;
	}
	
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * An index at or past the end appends; a negative index makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * The removed segment keeps the lock and list reference set by addSegment.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * Returns null when index is at or past the end; a negative index makes ArrayList.remove
	 * throw.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment ret = null;
		
		synchronized(lock)
		{
			if (segments.size() > index)
			{
				ret = segments.remove(index);
			}
		}
		
		return ret;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment ret = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
			{
				ret =segments.get(0);
			}
		}
		return ret;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment ret = null;
		synchronized(lock)
		{
			if (segments.size() > index)
			{
				ret =segments.get(index);
			}
		}
		return ret;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * Creating inside the lock means concurrent callers with create set all get the same instance.
	 */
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
	
	public String getName()
	{
		synchronized(lock)
		{
			return this.name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

}
