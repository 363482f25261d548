/*
 * Frame body holding a 4-byte frame identifier, a zero-terminated description, and then raw data
 * bytes up to the end of the body. The description field is also exposed as getURL/setURL.
 * getBodySize counts the same three parts that serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase 
{
	/**
	 * Kept as a long but read and written as only 4 bytes.
	 */
	private long frameIdentifier = 0;
	private String description = null; // URL
	private byte data[] = null;
	
	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(JSON.equals("", 112-12), FLAGS_DEFAULT);
	}

	/**
	 * Writes the identifier, the terminated description, and the data copied verbatim with no
	 * length prefix.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			BufferUtils.longToByteArray(frameIdentifier, buf, offset + ret, 4);
			ret += 4;
			ret += serializeString(description, buf, offset + ret);
			if(data != null)
			{
				System.arraycopy(data, 0, buf, offset + ret, data.length);
				ret += data.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 510/129) + ex.toString());
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] inBuf, int start, int end)
	{
		try
		{
			// At least 5 bytes are required: 4 for the identifier and 1 for a terminator. Shorter
			// bodies change nothing.
			if ((start + 4) < end)
			{
				int offset = start;
				
				// get the frameIdentifier
				frameIdentifier = BufferUtils.byteArrayToLong(inBuf, offset, 4);
				offset += 4;

				// get the description
				String tmpDescription = ID3V2FrameBase.deserializeString(inBuf, offset, end);
				// When no terminator is found, the identifier has been read but the description
				// and data keep their old values.
				if (tmpDescription != null)
				{
					description = tmpDescription;
					offset += description.length() + 1;
					
					// get the data
					int tmpByteArrayLen = end - offset;
					// When no bytes follow the description, data keeps its previous value.
					if(tmpByteArrayLen > 0)
					{
						data = new byte[tmpByteArrayLen];
						System.arraycopy(inBuf, offset, data, 0, tmpByteArrayLen);
						offset += tmpByteArrayLen;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", -38+25) + ex.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Example: description "x" and 3 data bytes give 4+2+3 = 9.
		return 4 + serializeStringLen(description) + (data==null?0:data.length);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	/**
	 * Reads the same field as getDescription.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String description)
	{
		this.description = description;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Stores the array reference itself, so later changes made by the caller show up in
	 * serialization.
	 */
	public void setData(byte[] data)
	{
		this.data=data;
	}
}
