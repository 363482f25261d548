package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;

/**
 * One RTMP message as it is read from the client: its header values and its body,
 * which may arrive in several chunks (partial until the whole body is in).
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		message = null;
	}

	public byte[] getData()
	{
		return data.toByteArray();
	}

	public boolean isPartial()
	{
		return data.size() < size;
	}

	/**
	 * Deserializes the body; AMF3 messages (17 and 15) start with one byte that is skipped.
	 * @return body as AMF data list
	 */
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			byte[] bytes = getData();
			int offset = (type == IVHost.CONTENTTYPE_FUNCTION3 || type == IVHost.CONTENTTYPE_DATA3) && bytes.length > 0 ? 1 : 0;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
