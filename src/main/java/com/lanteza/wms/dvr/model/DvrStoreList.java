package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR stores defined for a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> defs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return defs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return defs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return defs.containsKey(name);
	}
}
