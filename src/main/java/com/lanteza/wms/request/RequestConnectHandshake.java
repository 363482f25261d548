package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake: the 1536 byte blocks that both sides exchange after the version byte.
 * A block carries time, version and random bytes, and for newer players an HMAC-SHA256 digest
 * at a position that the block itself gives.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	/**
	 * Builds the handshake of an RTMPE (encrypted) connection and sets the client's encryption handlers
	 */
	public interface ISecureHandshakeProvider
	{
		public abstract byte[] generateServerHandshake(Client client, byte[] data, int offset, int loc);
	}

	/** RTMPE provider, none by default: then encrypted connections are refused */
	public static ISecureHandshakeProvider rtmpTransportSecureHandshakeProvider = null;

	private static final byte[] KEYRANDOM = {
		(byte)0xF0, (byte)0xEE, (byte)0xC2, (byte)0x4A, (byte)0x80, (byte)0x68, (byte)0xBE, (byte)0xE8,
		(byte)0x2E, (byte)0x00, (byte)0xD0, (byte)0xD1, (byte)0x02, (byte)0x9E, (byte)0x7E, (byte)0x57,
		(byte)0x6E, (byte)0xEC, (byte)0x5D, (byte)0x2D, (byte)0x29, (byte)0x80, (byte)0x6F, (byte)0xAB,
		(byte)0x93, (byte)0xB8, (byte)0xE6, (byte)0x36, (byte)0xCF, (byte)0xEB, (byte)0x31, (byte)0xAE};

	private static final byte[] SERVERKEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEYRANDOM);
	private static final int SERVERKEY_SHORT = 36;
	private static final byte[] PLAYERKEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEYRANDOM);
	private static final int PLAYERKEY_SHORT = 30;

	private static final byte[] SERVERVERSION = {3, 5, 1, 1};
	private static final byte[] PLAYERVERSION = {10, 0, 45, 2};

	private static Random random = new Random();

	/** server block (S1) for players, with digest */
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(SERVERVERSION, SERVERKEY, SERVERKEY_SHORT);
	/** server block (S1) that offers WOWZ version 1 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createWOWZHandshake(1);
	/** block (C1) that this server sends when it connects to another server, with digest */
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(PLAYERVERSION, PLAYERKEY, PLAYERKEY_SHORT);
	/** block (C1) that offers WOWZ version 1 when this server connects to another server */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createWOWZHandshake(1);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("hmac: " + e.toString());
			return new byte[DIGEST_SIZE];
		}
	}

	/**
	 * Digest of a block without its own digest bytes
	 */
	private static byte[] blockDigest(byte[] block, int offset, int loc, byte[] key, int keyLen)
	{
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(block, offset, message, 0, loc);
		System.arraycopy(block, offset + loc + DIGEST_SIZE, message, loc, HANDSHAKE_SIZE - loc - DIGEST_SIZE);
		return hmac(key, keyLen, message, 0, message.length);
	}

	/**
	 * Position of the digest for the two layouts: given by the four bytes at 8 (layout 1) or at 772 (layout 0)
	 */
	private static int digestLocation(byte[] block, int offset, int layout)
	{
		int base = layout == 1 ? 8 : 772;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += block[offset + base + i] & 0xff;
		return (sum % 728) + base + 4;
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		Arrays.fill(block, 0, 4, (byte)0);
		System.arraycopy(version, 0, block, 4, 4);
		int loc = digestLocation(block, 0, 1);
		System.arraycopy(blockDigest(block, 0, loc, key, keyLen), 0, block, loc, DIGEST_SIZE);
		return block;
	}

	private static byte[] createWOWZHandshake(int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		Arrays.fill(block, 0, 4, (byte)0);
		System.arraycopy(WOWZUtils.HANDSHAKEMARKER, 0, block, 4, WOWZUtils.HANDSHAKEMARKER.length);
		block[4 + WOWZUtils.HANDSHAKEMARKER.length] = (byte)wowzVersion;
		return block;
	}

	/**
	 * Version byte that the server answers: the one the client asked for (3 plain, 6 encrypted)
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		return clientType == 6 ? (byte)6 : (byte)3;
	}

	/**
	 * Position of the player's digest in its block, -1 if the block has no valid digest
	 */
	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		for (int layout = 1; layout >= 0; layout--)
		{
			int loc = digestLocation(data, offset, layout);
			byte[] digest = blockDigest(data, offset, loc, PLAYERKEY, PLAYERKEY_SHORT);
			boolean match = true;
			for (int i = 0; i < DIGEST_SIZE && match; i++)
				match = digest[i] == data[offset + loc + i];
			if (match)
				return loc;
		}
		return -1;
	}

	/**
	 * Answer to the player's block (S2): random bytes signed with a key made from the player's digest;
	 * a copy of the player's block when it has no digest
	 */
	public static byte[] generateServerHandshake(byte[] data, int offset, int loc, boolean encrypted)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		if (loc < 0)
		{
			System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
			return block;
		}
		random.nextBytes(block);
		byte[] key = hmac(SERVERKEY, SERVERKEY.length, data, offset + loc, DIGEST_SIZE);
		byte[] digest = hmac(key, key.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/**
	 * Server block (S1) of an encrypted connection, made by the secure handshake provider
	 */
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int loc, boolean encrypted)
	{
		return rtmpTransportSecureHandshakeProvider.generateServerHandshake(client, data, offset, loc);
	}

	/**
	 * Answer of this server, as client, to the other server's block (C2): signed with a key made from
	 * the server's digest, a copy of the server's block when it has no digest
	 */
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		int loc = -1;
		for (int layout = 1; layout >= 0 && loc < 0; layout--)
		{
			int testLoc = digestLocation(data, offset, layout);
			byte[] digest = blockDigest(data, offset, testLoc, SERVERKEY, SERVERKEY_SHORT);
			if (Arrays.equals(digest, Arrays.copyOfRange(data, offset + testLoc, offset + testLoc + DIGEST_SIZE)))
				loc = testLoc;
		}
		if (loc < 0)
		{
			System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
			return block;
		}
		random.nextBytes(block);
		byte[] key = hmac(PLAYERKEY, PLAYERKEY.length, data, offset + loc, DIGEST_SIZE);
		byte[] digest = hmac(key, key.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/**
	 * Answer of this server, as client, to a WOWZ server block (C2): a copy of it
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
		return block;
	}
}
