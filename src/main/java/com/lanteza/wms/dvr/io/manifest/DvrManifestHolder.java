package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The properties read from the main manifest of a DVR stream (its id and state: can record, can play,
 * encryption, chunk group duration, purge times).
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	private String id;

	public DvrManifestHolder(String id)
	{
		this.id = id;
	}
}
