/*
 * Groups the parsed parts of one timed-text document: keyed maps of styles, regions and
 * per-language renditions, a property bag, a name, type fields and a map from data-track name to
 * index. The map operations synchronize on lock. Adds ignore empty keys and null values, a put
 * with an existing key replaces its entry, and the key-list methods return copies taken under the
 * lock. The data-track methods synchronize on the object itself instead.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class TimedTextRepresentation
{
	private static final Class<TimedTextRepresentation> logClass = TimedTextRepresentation.class;
	protected String name = null;
	protected String sourceType = null;
	/**
	 * Fixed at construction; there is a getter but no setter.
	 */
	protected String timedTextType = null;
	protected Map<String, TimedTextStyle> styles = new HashMap<String, TimedTextStyle>();
	protected Map<String, TimedTextRegion> regions = new HashMap<String, TimedTextRegion>();
	protected Map<String, TimedTextLanguageRendition> renditions = new HashMap<String, TimedTextLanguageRendition>();
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by the object's own monitor through synchronized methods, not by lock.
	 */
	private HashMap<String, Integer> dataTrackIndexes = new HashMap<String, Integer>();
	protected Object lock = new Object();

	public TimedTextRepresentation(String timedTextType)
	{
		this.timedTextType = timedTextType;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return this.properties;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return this.name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public TimedTextLanguageRendition getLanguageRendition(String lang)
	{
		synchronized (lock)
		{
			// A null or empty map returns null, the same result as a missing key.
			if (renditions == null || renditions.isEmpty())
				return null;
			return renditions.get(lang);
		}
	}

	public void addLanguageRendition(String key, TimedTextLanguageRendition rs)
	{
		synchronized (lock)
		{
			// A null or empty key, or a null rendition, is silently ignored; an existing key is
			// overwritten.
			if (StringUtils.isEmpty(key) || rs == null)
				return;

			renditions.put(key, rs);
		}
	}

	public void removeLanguageRendition(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			renditions.remove(key);
		}
	}

	public List<String> getLanguageKeys()
	{
		// The keys are copied under the lock, so the caller can iterate the list while other
		// threads change the map.
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(renditions.keySet());
		}
		return keys;
	}

	public void clearLanguageRenditions()
	{
		synchronized (lock)
		{
			renditions.clear();
		}
	}

	public TimedTextStyle getStyle(String key)
	{
		synchronized (lock)
		{
			if (styles == null || styles.isEmpty())
				return null;
			return styles.get(key);
		}
	}

	public void addStyle(String key, TimedTextStyle s)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || s == null)
				return;

			styles.put(key, s);
		}
	}

	public void removeStyle(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			styles.remove(key);
		}
	}

	public List<String> getStyleKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(styles.keySet());
		}
		return keys;
	}

	public void clearStyles()
	{
		synchronized (lock)
		{
			styles.clear();
		}
	}

	public TimedTextRegion getRegion(String key)
	{
		synchronized (lock)
		{
			if (regions == null || regions.isEmpty())
				return null;
			return regions.get(key);
		}
	}

	public void addRegion(String key, TimedTextRegion r)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key) || r == null)
				return;

			regions.put(key, r);
		}
	}

	public void removeRegion(String key)
	{
		synchronized (lock)
		{
			if (StringUtils.isEmpty(key))
				return;

			regions.remove(key);
		}
	}

	public List<String> getRegionKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (lock)
		{
			keys.addAll(regions.keySet());
		}
		return keys;
	}

	public void clearRegions()
	{
		synchronized (lock)
		{
			regions.clear();
		}
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	/**
	 * sourceType and timedTextType are read and written without any lock.
	 */
	public void setSourceType(String sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public synchronized Map<String, Integer> getSourceDataTracksInfo()
	{
		// Returns the map itself, not a copy, so reads and writes through it happen outside this
		// object's monitor.
		return dataTrackIndexes;
	}

	public synchronized void addDataTrackIndex(String name, int index)
	{
		this.dataTrackIndexes.put(name, index);
	}

	public synchronized int getDataTrackIndex(String name)
	{
		// The name must have been added first. For an unknown name, get returns null and unboxing
		// it to int throws NullPointerException.
		return this.dataTrackIndexes.get(name);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(41 * 61, ""), Base64.endsWith(1102 / 206, ""), this.name, com.lanteza.util.StringUtils.toStringList(this.properties));
	}

}
