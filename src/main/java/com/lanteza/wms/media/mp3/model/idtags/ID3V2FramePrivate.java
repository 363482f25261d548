/*
 * Frame body holding a zero-terminated owner identifier followed by opaque data bytes up to the
 * end of the body. deserializeBody splits the range at the first zero byte, and serializeBody and
 * getBodySize rebuild and measure that same layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase 
{
	private String ownerIdentifier = null;
	private byte data[] = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.endsWith(351/55, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buf, int offset)
	{
		int ret = 0;
		try
		{
			// A null owner still writes one zero byte, so the data always follows a terminator.
			ret += serializeString(ownerIdentifier, buf, offset + ret);
			if(data != null)
			{
				System.arraycopy(data, 0, buf, offset + ret, data.length);
				ret+=data.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(30+70, "") + ex.toString());
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] inBuf, int start, int end)
	{
		try
		{
			// get the ownerIdentifier
			String tmpOwnerIdentifier = ID3V2FrameBase.deserializeString(inBuf, start, end);
			// Without a zero byte in range, nothing is stored and the owner and data keep their
			// old values.
			if (tmpOwnerIdentifier != null)
			{
				this.ownerIdentifier = tmpOwnerIdentifier;
				// Moves past the owner bytes and their terminator; this assumes one byte per
				// decoded char.
				start += this.ownerIdentifier.length() + 1;
				
				// get the rest
				int tmpByteArrayLen = end - start;
				// An empty tail leaves data unchanged (null on a new frame).
				if(tmpByteArrayLen > 0)
				{
					data = new byte[tmpByteArrayLen];
					System.arraycopy(inBuf, start, data, 0, tmpByteArrayLen);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.endsWith(72+34, "") + ex.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// Example: owner "ab" in a one-byte charset with 4 data bytes gives 3+4 = 7.
		return serializeStringLen(ownerIdentifier) + (data==null?0:data.length);
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data=data;
	}
}
