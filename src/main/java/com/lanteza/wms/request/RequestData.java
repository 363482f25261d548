package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A block of request data queued for a client's worker.
 */
public class RequestData
{
	private ByteBuffer msg = null;
	private int size = 0;
	private int streamId = 0;
	private List chunkList = null;

	public RequestData(ByteBuffer msg, int size, int streamId, List chunkList)
	{
		this.msg = msg;
		this.size = size;
		this.streamId = streamId;
		this.chunkList = chunkList;
	}

	public ByteBuffer getMsg()
	{
		return msg;
	}

	public int getSize()
	{
		return size;
	}
}
