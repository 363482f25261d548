/*
 * Registry of three name-keyed HashMaps: VOD provider definitions, timed text type definitions and
 * output type definitions. Each kind has the same four accessors: the live map, a copied list of
 * names, a lookup by name and a membership test. The class has no add method, so entries go in by
 * changing the map returned from a get...Defs call.
 */
package com.lanteza.wms.timedtext.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TimedTextProviderConfiguration
{
	private  Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new HashMap<String, VODTimedTextProviderItem>();
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new HashMap<String, TimedTextTypeItem>();
	private  Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new HashMap<String, TimedTextOutputTypeItem>();

	
	public  Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}
	
	/**
	 * The name list is a new copy, so later map changes do not reach it. Its order follows HashMap
	 * and is not defined.
	 */
	public List<String> getTimedTextTypeNames()
	{
		return new ArrayList<String>(timedTextTypeDefs.keySet());
	}
	
	/**
	 * Unknown names give null, and HashMap also allows null values. Use containsTimedTextTypeDef
	 * to tell a missing name from one mapped to null; the same holds for the other two kinds.
	 */
	public  TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}
	
	public boolean containsTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.containsKey(name);
	}

	public  Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}
	
	public List<String> getTimedTextOutputTypeNames()
	{
		return new ArrayList<String>(timedTextOutputTypeDefs.keySet());
	}
	
	public  TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}
	
	public boolean containsTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.containsKey(name);
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}
	
	public List<String> getVODTimedTextProviderNames()
	{
		return new ArrayList<String>(vodTimedTextProviderDefs.keySet());
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}
}
