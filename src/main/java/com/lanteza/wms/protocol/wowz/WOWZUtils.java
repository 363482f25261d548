package com.lanteza.wms.protocol.wowz;

/**
 * Reads the WOWZ protocol version that one side offers in the version field of its handshake block:
 * three marker bytes and the version.
 */
public class WOWZUtils
{
	public static final byte[] HANDSHAKEMARKER = {0x7f, 0x7f, 0x7f};

	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		for (int i = 0; i < HANDSHAKEMARKER.length; i++)
		{
			if (handshake[offset + 4 + i] != HANDSHAKEMARKER[i])
				return 0;
		}
		return handshake[offset + 4 + HANDSHAKEMARKER.length] & 0xff;
	}

	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return getWOWZClientVersion(handshake, offset);
	}
}
