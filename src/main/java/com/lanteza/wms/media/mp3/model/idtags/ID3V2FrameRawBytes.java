/*
 * Keeps a frame body as opaque bytes. It is the last fallback in ID3V2FrameBase.deserializeFrame,
 * and serializeBody writes the bytes back unchanged. There is no setter, so data is set only by
 * deserializeBody.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	/**
	 * Null until deserializeBody sees a non-empty range.
	 */
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			if(data != null)
			{		
				System.arraycopy(data, 0, buf, offset + ret, data.length);
				ret += data.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(993/159, "") + ex.toString());
		}
		return ret;
	}
	
	@Override
	public void deserializeBody(byte[] inBuf, int start, int end)
	{
		// get the rest
		if(start < end)
		{
			// An empty range leaves data null, so getBodySize returns 0 and nothing is written.
			int tmpByteArrayLen = end - start;
			data = new byte[tmpByteArrayLen];
			System.arraycopy(inBuf, start, data, 0, tmpByteArrayLen);
		}
	}
	
	@Override
	public int getBodySize()
	{
		// A null array counts as an empty body.
		return data==null?0:data.length;
	}	
}
