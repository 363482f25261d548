package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{
	public final static int PROCESS_MSG_COMPLETE = 0;
	public final static int PROCESS_MSG_CONTINUE = 1;
	public final static int PROCESS_MSG_NEEDDATA = 2; 
	public final static int PROCESS_MSG_PROBLEM = 3; 
	
	public int skipBytes = 0;
	
	public RtmpChunkedInfo()
	{
	}
	
	public int processBytes(ByteBuffer buffer, int bufferReadBase)
	{
		int result = PROCESS_MSG_CONTINUE;
		int l = buffer.limit();
		int j=bufferReadBase;
		int i, sb2;
		
		sb2 = skipBytes;
		
		while(j<l)
		{
			if (skipBytes>0)
			{
				// subtract skip bytes
				int s = skipBytes;
				if (s>l-j)
					s = l-j;
				skipBytes -= s;
				j+=s;
			}
			
			if (j>=l)
				break;
	
			if (skipBytes<=0)
			{
				boolean foundChunkEnd = false;
				
				// need to find chunk length terminator
				i=j;
				while(i<l-1)
				{
					if (buffer.get(i+0) != '\r' || buffer.get(i+1) != '\n') 
					{
						i++;
						continue;
					}
	
					int chunkLen = -1;
					String hexLenString = "";
					
					if (i<=j)
					{
						// empty chunk length line
						result = PROCESS_MSG_PROBLEM;
						j = i+2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.equals("", 121 + 95));
						break;
					}
					
					try
					{
						byte[] hexLenBytes = new byte[i-j];
						for(int k=0;k<hexLenBytes.length;k++)
							hexLenBytes[k] = buffer.get(j+k);

						hexLenString = new String(hexLenBytes);

						int sempos = hexLenString.indexOf("");
						if (sempos>0)
							hexLenString = hexLenString.substring(0, sempos);
						chunkLen = Integer.parseInt(hexLenString, 16);
					}
					catch(Exception e)
					{
						// error in the request chunk length format
						result = PROCESS_MSG_PROBLEM;
						j = i+2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.equals("", 45 - 37)+hexLenString);
						break;
					}
					
					if (chunkLen == 0)
					{
						// chunk zero length means end of body
						i++;
						while(i<l-1)
						{
							if (buffer.get(i+0) != '\r' || buffer.get(i+1) != '\n') 
							{
								i++;
								continue;
							}
							
							// still need to skip the CRLF
							result = PROCESS_MSG_COMPLETE;
							j = i + 2;
							
							foundChunkEnd = true;
	
							break;
						}
						// the body ends at the terminating CRLF
						break;
					}
					else if (chunkLen<0)
					{
						// negative chunk length protocol error
						result = PROCESS_MSG_PROBLEM;
						j = i + 2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.equals("", -4 - 32)+hexLenString);
						break;
					}
					else
					{
						skipBytes = chunkLen + 2; // +2 for trailing \r\n that seperates chunk values
						j = i + 2;
						foundChunkEnd = true;
						break;
					}
				}
				if (foundChunkEnd == false)
				{
					// no chunk end yet
					result = PROCESS_MSG_NEEDDATA;
					break;
				}
				if (result == PROCESS_MSG_COMPLETE)
					break;
				if (result == PROCESS_MSG_PROBLEM)
					break;
				
			}

			if (j>=l)
				break;
		}
		
		if (result == PROCESS_MSG_NEEDDATA)
		{
			// Didn't process anything
			skipBytes = sb2;
		}
		
		return result;
	}
}
