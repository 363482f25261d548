package com.lanteza.wms.mediawriter.webm;

// an EBML master element whose size is written once its children are
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}
