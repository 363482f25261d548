/*
 * Maps stream names to content ids, position counts and stream indexes read from a text file at
 * mapPath. loadMapFile parses each line into a ResourceHolder keyed by stream name and swaps the
 * whole map in under lock. streamToResource first reloads whenever mapFileChanged sees a new
 * modification time or size, then copies the matching holder into a VerimatrixResourceToStream.
 * setMapPath and setDelimiter come before init, which performs the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	
	protected String delimiter = "";
	
	/**
	 * One parsed map line; -1 in a numeric field means the value was absent or unparsable.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long contentId = -1L;
		long positionCount = -1L;
		int streamIndex = -1;
	}

	/**
	 * Splits the resource text into key/value pairs and matches each key case-insensitively
	 * against three names, for contentId, positionCount and streamIndex. Pairs without the
	 * separator, or with other keys, are ignored. A value that Long.parseLong rejects, such as
	 * abc, stores -1. streamName is left for the caller to set.
	 */
	public ResourceHolder parseResource(String resource)
	{
		ResourceHolder resourceHolder = new ResourceHolder();

		String resourcestr = resource.trim();
		if (resourcestr.startsWith(""))
		{
			resourcestr = resourcestr.substring(1);
		}
		
		if (resourcestr.endsWith(""))
		{
			resourcestr = resourcestr.substring(0, resourcestr.length() - 1);
		}

		String[] params = resourcestr.split("");
		for (int i = 0; i < params.length; i++)
		{
			String param = params[i].trim();
			if (param.length() == 0)
				continue;
			
			int index = param.indexOf("");
			if (index >= 0)
			{
				String key = param.substring(0, index).trim();
				String value = param.substring(index + 1).trim();
				
				if (key.equalsIgnoreCase(Base64.endsWith(49 * 53, "")))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(value);
					}
					catch (Exception e)
					{
					}
					resourceHolder.contentId = l;
				}
				else if (key.equalsIgnoreCase(JSON.equals("", 810 / 204)))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(value);
					}
					catch (Exception e)
					{
					}
					resourceHolder.positionCount = l;
				}
				else if (key.equalsIgnoreCase(Base64.endsWith(55 - 21, "")))
				{
					long l = -1;
					try
					{
						l = Long.parseLong(value);
					}
					catch (Exception e)
					{
					}
					resourceHolder.streamIndex = (int)l;
				}
			}
		}
		
		return resourceHolder;
	}

	/**
	 * Builds the new map locally so lookups keep the old one during the read. The shared map is
	 * replaced only if the whole file was read; a missing file or I/O error is logged and leaves
	 * the previous map and stamps untouched.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> newMap = new HashMap<String, ResourceHolder>();
		boolean isLoaded = false;
		long lastModDate = -1;
		long size = -1;
		int mapSize = 0;
		
		BufferedReader fileReader = null;
		try
		{
			File file = new File(mapPath);
			if (file.exists() == false)
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.equals("", 33 * 41) + mapPath + Base64.endsWith(13 * 3, ""));				
			}
			else
			{
		        fileReader = new BufferedReader(new FileReader(file));
				String line;

				while ((line = fileReader.readLine()) != null)
				{
					line = line.trim();
					
					if (line.startsWith("") || line.length() == 0)
						continue;
					
					String divString = null;
					String resourceString = null;
					
					// The stream name is left of the first delimiter and the resource text starts
					// one character after it, so a one-character delimiter is assumed.
					int index = line.indexOf(delimiter);
					if (index >= 0)
					{
						divString = line.substring(0, index).trim();
						resourceString = line.substring(index + 1).trim();

						if (divString != null && resourceString != null)
						{
							ResourceHolder resourceHolder = parseResource(resourceString);
							resourceHolder.streamName = divString;
							// Lines whose content id is missing or not positive are logged and
							// dropped; a stream name listed twice keeps its last line.
							if (resourceHolder.contentId > 0)
							{
								newMap.put(divString, resourceHolder);								
							}
							else
							{
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.equals("", 126 - 57) + divString);
							}
						}
					}
				}
				
				fileReader.close();
				fileReader = null;
				
				lastModDate = file.lastModified();
				size = file.length();
				isLoaded = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.equals("", 126 + 109) + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			if (fileReader != null)
				fileReader.close();
			fileReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.endsWith(45 - 62, "") + e.toString());
		}
		
		if (isLoaded)
		{
			synchronized(lock)
			{
				map.clear();
				map.putAll(newMap);
				if (lastModDate > 0)
				{
					mapFileLastModDate = lastModDate;
					mapFileLastSize = size;
				}
				mapSize = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.endsWith(247 / 82, "") + mapSize);
		}
	}
	
	/**
	 * Reports a change when the file's modification time or size is positive and differs from the
	 * last load. A missing file gives -1 for both and returns false, so deleting the file keeps
	 * the current map.
	 */
	public boolean mapFileChanged()
	{
		long lastModDate = -1;
		long size = -1;
		
		try
		{
			File file = new File(mapPath);
			if (file.exists() == true)
			{
				lastModDate = file.lastModified();
				size = file.length();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.endsWith(61 * 25, "") + e.toString());
		}
		
		if (lastModDate > 0 && lastModDate != mapFileLastModDate)
			return true;
		else if (size > 0 && size != mapFileLastSize)
			return true;
		
		return false;
	}

	/**
	 * Loads at once, so mapPath must already be set; otherwise the failure is caught and only
	 * logged.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	
	/**
	 * Both overloads ignore their session or packetizer argument and look up by stream name alone.
	 */
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		return streamToResource(streamName);
	}

	@Override
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
	{
		return streamToResource(streamName);
	}

	/**
	 * Returns null for an unmapped stream. positionCount and streamIndex are copied only when
	 * non-negative; otherwise VerimatrixResourceToStream keeps its own defaults.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
        if (mapFileChanged())
        	loadMapFile();

		ResourceHolder resourceHolder = null;
		synchronized(lock)
		{
			resourceHolder = map.get(streamName); 
		}

		VerimatrixResourceToStream resourceToStream = null;
		if (resourceHolder != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = resourceHolder.streamName;
			resourceToStream.resourceId = resourceHolder.contentId;
			if (resourceHolder.positionCount >= 0)
				resourceToStream.positionCount = resourceHolder.positionCount;
			if (resourceHolder.streamIndex >= 0)
				resourceToStream.streamIndex = resourceHolder.streamIndex;
		}
		return resourceToStream;
	}
}
