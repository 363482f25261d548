/*
 * Frame body holding a one-byte text encoding, a zero-terminated description, and then the value
 * text, which runs to the end of the body with no terminator. getBodySize adds these three parts
 * in the same order that serializeBody writes them.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Written as the first body byte; deserializeBody replaces it with the byte it reads.
	 */
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(JSON.equals("", 29*35), FLAGS_DEFAULT);
	}

	/**
	 * The value gets no terminator because its end is marked by the end of the frame body. An
	 * overrun is logged, and the partial count is returned.
	 */
	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			buf[offset + ret] = (byte) (textEncoding & 0xFF);
			ret++;
			ret += ID3V2FrameBase.serializeString(description, buf, offset + ret);
			if(this.value != null)
			{
				byte[] strBuf = this.value.getBytes(JSON.equals("", 63*7));
				System.arraycopy(strBuf, 0, buf, offset + ret, strBuf.length);
				ret += strBuf.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 1169/236) + ex.toString());
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] inBuf, int start, int end)
	{
		try
		{
			// The body needs at least two bytes, the encoding byte and room for the description
			// terminator; a shorter body leaves every field unchanged.
			if ((start + 1) < end)
			{
				int offset = start;
				
				// get the textEncoding
				textEncoding = inBuf[offset] & 0xFF;
				offset++;

				// get the description
				String tmpDescription = ID3V2FrameBase.deserializeString(inBuf, offset, end);
				// Without a terminator the description and value stay as they were, although
				// textEncoding has already been updated.
				if (tmpDescription != null)
				{
					description = tmpDescription;
					offset += description.length() + 1;
					
					// get the value
					int tmpByteArrayLen = end - offset;
					// If nothing follows the description, the previous value is kept (null on a
					// new frame).
					if(tmpByteArrayLen > 0)
					{
						value = BufferUtils.byteArrayToString(inBuf, offset, tmpByteArrayLen);
						offset += tmpByteArrayLen;
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.equals("", 724/124) + ex.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Example in a one-byte charset: description "hi" and value "ok" give 1+3+2 = 6.
		return 1 + serializeStringLen(description) + ID3V2FrameBase.byteStringLen(value);
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return this.textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding=textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
