/*
 * Carries one DVR chunk with its index and type and converts it to and from a binary record: a
 * version byte, index and type as ints, a length int, then the chunk bytes. serialize writes
 * nothing and only logs a warning unless index and type are non-negative and a chunk is set.
 * deserialize fills the fields from a buffer and leaves chunk null when the length is zero. Errors
 * in both directions are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset index or type, which makes serialize skip the record.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;
	
	
	public int getIndex()
	{
		return index;
	}


	public int getType()
	{
		return type;
	}


	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	
	public DvrRawChunkBlock()
	{

	}

	 
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}


	public void serialize(DataOutputStream dataOut)
	{
		try
		{
			if (this.index >= 0 && this.type >=0 && this.chunk != null)
			{
				dataOut.writeByte(1);		// version
		
				dataOut.writeInt(this.index);
				dataOut.writeInt(this.type);
				
				// Null or empty chunk bytes are written as length 0, which deserialize reads back
				// as no chunk.
				byte[] dataBytes = this.chunk.serialize(false);
				if (dataBytes != null && dataBytes.length > 0)
				{
			    
					dataOut.writeInt(dataBytes.length);
					dataOut.write(dataBytes);
				}
				else
					dataOut.writeInt(0);		// empty chunk
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith(60 - -5, "")+index+Base64.endsWith(65 - 19, "")+type+JSON.equals("", 509 / 82)+chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", 82 + 65)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * With valid fields, index 3, type 1 and a 100-byte chunk, the result is 1+4+4+4+100 = 113
	 * bytes. With invalid fields, it is an empty array.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		serialize(new DataOutputStream(byteArrayOutputStream));

		return byteArrayOutputStream.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer dataBuffer)
	{
		try
		{
			// The version byte is read only to skip it; its value is not checked.
			dataBuffer.get();		// version
			
			index = dataBuffer.getInt();
			type = dataBuffer.getInt();

			int dataLength = dataBuffer.getInt();
			if (dataLength > 0)
			{
				// Fails before allocating when the stated length exceeds the bytes left in the
				// buffer.
				if (dataLength > dataBuffer.remaining())
					throw new BufferUnderflowException();

				byte[] dataBytes = new byte[dataLength];
				dataBuffer.get(dataBytes, 0, dataLength);

				chunk = new DvrChunk();
				chunk.deserialize(dataBytes);
			}
		}
		catch(Exception e)
		{
			// Capacity and position show where reading stopped. Fields read before the failure
			// keep their new values.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.equals("", -27 - -6)
					+dataBuffer.capacity()+""+dataBuffer.position()+JSON.equals("", 40 - -13)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith(423 / 122, ""),index,type,chunk);
	}
}
