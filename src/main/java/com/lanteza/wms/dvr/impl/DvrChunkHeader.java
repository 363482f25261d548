package com.lanteza.wms.dvr.impl;

import com.lanteza.util.IPacketFragment;

/**
 * The header of a DVR chunk (its moof and mdat header atoms), written before the media data.
 */
public class DvrChunkHeader
{
	private IPacketFragment headerData = null;

	public IPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(IPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
