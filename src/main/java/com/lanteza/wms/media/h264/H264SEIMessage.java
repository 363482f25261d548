package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private long payloadLen = 0;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	// number of bytes of a value in the SEI form: 0xFF bytes followed by the remainder
	private static int variableLengthSize(long value)
	{
		return (int)(value / 255) + 1;
	}

	// writes a value in the SEI form and returns the number of bytes written
	public static int writeVariableLength(long value, byte[] buffer, int offset)
	{
		int size = 0;
		while (value >= 255)
		{
			buffer[offset + size++] = (byte)0xFF;
			value -= 255;
		}
		buffer[offset + size++] = (byte)value;
		return size;
	}

	// size of the message as written: payload type, payload size and payload
	public int getSize()
	{
		return variableLengthSize(payloadType) + variableLengthSize(payloadLen) + (int)payloadLen;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public long getPayloadLen()
	{
		return payloadLen;
	}
}
