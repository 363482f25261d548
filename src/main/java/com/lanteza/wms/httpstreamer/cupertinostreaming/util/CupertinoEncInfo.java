/*
 * Holds one stream's encryption settings for segmented HTTP delivery: a method code, the key as
 * text and as bytes, a key URL, a key format and format version, an IV, a repeater copy of the key
 * and optional PlayReady key info. Static helpers say which methods appear in a playlist and under
 * which header, turn a method code into a name, and convert a key to and from a repeater form
 * derived from an application name. Instances compare by value, deep-copy through clone, report
 * readiness through isValid, and write themselves to a length-prefixed byte layout.
 * getSerializeSize must predict that layout's exact size before serialize(byte[], int) fills the
 * buffer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{	
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";

	public static final int METHOD_NONE 			= 0;
	public static final int METHOD_AES_128 			= 1;
	public static final int METHOD_SAMPLE_AES  	 	= 2;
	/**
	 * The two PlayReady codes are the ones isValid checks against PlayReadyKeyInfo instead of
	 * against key bytes and URL.
	 */
	public static final int METHOD_ENVELOPE_PLAYREADY= 100;
	public static final int METHOD_CHUNK_PLAYREADY 	= 101;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16, the byte length of every IV that generateEncIVBytes creates.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);
	
	
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	// encryption properties
	private int encMethod = METHOD_NONE;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * When true, the seven-argument constructor or setEncIVRandom fills encIVBytes with fresh
	 * random bytes.
	 */
	private boolean encIVRandom = false;
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * equals, hashCode and clone include this field, but serialize and getSerializeSize leave it
	 * out.
	 */
	private byte[] encRepeaterBytes = null;

	/**
	 * Compared in equals and hashCode and copied by clone, but not serialized and not shown by
	 * toString.
	 */
	private boolean internal = false;
	/**
	 * Created only on demand by getProperties, and left out of equals, hashCode and serialization.
	 */
	private WMSProperties properties = null;
	
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		
		return properties;
	}

	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		// METHOD_NONE and METHOD_ENVELOPE_PLAYREADY return false, so they add no playlist entry.
		return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES || encMethod == METHOD_CHUNK_PLAYREADY;
	}
	
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		// Only the two AES codes use the key header; METHOD_CHUNK_PLAYREADY is routed to the
		// PlayReady header instead.
		return encMethod == METHOD_AES_128 || encMethod == METHOD_SAMPLE_AES;
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod == METHOD_CHUNK_PLAYREADY;
	}

	public static String encMethodToString(int encMethod)
	{
		// This default name is kept for any code outside the five constants, because no case then
		// matches.
		String encMethodName = JSON.equals("", 13 * 3);
		switch (encMethod)
		{
			case METHOD_NONE:			encMethodName = Base64.endsWith(48 - -43, ""); break;
			case METHOD_AES_128:		encMethodName = JSON.equals("", 45 + 119); break;
			case METHOD_SAMPLE_AES:		encMethodName = JSON.equals("", 641 / 145); break;
			case METHOD_ENVELOPE_PLAYREADY: encMethodName = JSON.equals("", 40 + 69); break;
			case METHOD_CHUNK_PLAYREADY: encMethodName = Base64.endsWith(1184 / 245, ""); break;
		}
		return encMethodName;
	}
	
	/**
	 * Leaves the method at METHOD_NONE and the IV at null; clone starts from this state and
	 * overwrites each field.
	 */
	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * Assumes AES-128, and stores the key text and key bytes as given without checking that they
	 * match, unlike setEncKeyBytes.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		
		// Without the flag, encIVBytes stays null and the chunk encryptors derive the IV from the
		// segment sequence instead.
		if (this.encIVRandom)
		{
			generateEncIVBytes();
		}
	}

	/**
	 * Creates a new SecureRandom on every call and replaces any earlier IV with 16 new bytes.
	 */
	private final void generateEncIVBytes()
	{
		SecureRandom rand = new SecureRandom();
		this.encIVBytes = new byte[ENCKEYBYTELENGTH];
		rand.nextBytes(this.encIVBytes);
	}

	/**
	 * Two nulls count as equal and a single null as unequal; otherwise the result comes from
	 * left.equals(right).
	 */
	public static boolean equals(Object left, Object right)
	{
		if (left == null && right == null)
			return true;
		if (left != null && right != null)
			return left.equals(right);

		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo other = (CupertinoEncInfo) obj;

		// properties is not compared, so two instances that differ only there are equal, and
		// hashCode folds the same set of fields.
		return encMethod == other.encMethod && 
				internal == other.internal && 
				StringUtils.equals(encKey, other.encKey) && 
				StringUtils.equals(encUrl, other.encUrl) &&
				StringUtils.equals(encKeyFormat, other.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion, other.encKeyFormatVersion) &&
				encIVRandom == other.encIVRandom && 
				Arrays.equals(encKeyBytes, other.encKeyBytes) && 
				Arrays.equals(encRepeaterBytes, other.encRepeaterBytes) && 
				Arrays.equals(encIVBytes, other.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, other.playReadyKeyInfo);
	}

	@Override
	public int hashCode()
	{
		// Folds each compared field in the same order as equals, with 31 as the multiplier; null
		// fields add 0.
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + (encKey == null ? 0 : encKey.hashCode());
		result = prime * result + (encUrl == null ? 0 : encUrl.hashCode());
		result = prime * result + (encKeyFormat == null ? 0 : encKeyFormat.hashCode());
		result = prime * result + (encKeyFormatVersion == null ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + (encKeyBytes == null ? 0:Arrays.hashCode(encKeyBytes));
		result = prime * result + (encRepeaterBytes == null ? 0:Arrays.hashCode(encRepeaterBytes));
		result = prime * result + (encIVBytes == null ? 0:Arrays.hashCode(encIVBytes));
		result = prime * result + (playReadyKeyInfo == null ? 0:playReadyKeyInfo.hashCode());
		return result;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo newEncryptionInfo = new CupertinoEncInfo();
		newEncryptionInfo.encMethod = encMethod;
		newEncryptionInfo.encKeyFormat = encKeyFormat;
		newEncryptionInfo.encKeyFormatVersion = encKeyFormatVersion;
		newEncryptionInfo.encIVRandom = encIVRandom;
		newEncryptionInfo.encKey = encKey;
		newEncryptionInfo.encUrl = encUrl;
		newEncryptionInfo.internal = internal;	
		// If cloning the PlayReady info throws, the exception is swallowed and the copy keeps a
		// null PlayReady info.
		try{newEncryptionInfo.playReadyKeyInfo = playReadyKeyInfo!=null?(PlayReadyKeyInfo) playReadyKeyInfo.clone():null;}catch(Exception e){}

		// Each byte array gets a new copy, so later edits to this instance's arrays do not reach
		// the clone.
		if(encKeyBytes!=null)
		{
			newEncryptionInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, newEncryptionInfo.encKeyBytes, 0, newEncryptionInfo.encKeyBytes.length);
		}
		
		if(encRepeaterBytes!=null)
		{
			newEncryptionInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, newEncryptionInfo.encRepeaterBytes, 0, newEncryptionInfo.encRepeaterBytes.length);
		}
		
		if(encIVBytes!=null)
		{
			newEncryptionInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, newEncryptionInfo.encIVBytes, 0, newEncryptionInfo.encIVBytes.length);
		}
		
		// The map is copied only if it was created; otherwise the clone builds its own through
		// getProperties when first asked.
		if(properties!=null)
		{
			newEncryptionInfo.properties = new WMSProperties();
			newEncryptionInfo.properties.putAll(properties);
		}

		return newEncryptionInfo;
	}
	
	public boolean isValid()
	{
		// For PlayReady methods, only complete key info counts, and key bytes and URL are ignored.
		if(encMethod==METHOD_ENVELOPE_PLAYREADY || encMethod==METHOD_CHUNK_PLAYREADY)
		{
			if(playReadyKeyInfo!=null)
				return playReadyKeyInfo.isComplete();
			return false;
		}
		// Every other code, METHOD_NONE included, needs both key bytes and a key URL.
		return (encKeyBytes != null && encUrl != null);
	}
	
	public void setEncMethodIfNotSet()
	{
		// Promotes only from METHOD_NONE, so an explicitly set method is never overwritten.
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
		{
			encMethod = METHOD_AES_128;
		}
	}
	
	/**
	 * Hashes the application name plus a fixed suffix, uses the digest as the secret key and
	 * encrypts encryptionKey with it. Any failure is logged and returns null, so callers must
	 * check the result.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey, String repeaterAppName)
	{
		byte[] repeaterKeyBytes = null;
		try
		{
			String securedEncKey = repeaterAppName + JSON.equals("", 27 - -32);
			MessageDigest messageDigest = MessageDigest.getInstance(Base64.endsWith(515 / 137, ""));
			byte[] securedKeyBytes = messageDigest.digest(securedEncKey.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.endsWith(47 * 31, ""));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec skeySpec = new SecretKeySpec(securedKeyBytes, Base64.endsWith(869 / 210, ""));

			Cipher cipher = Cipher.getInstance(JSON.equals("", 10 - -30));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			repeaterKeyBytes = cipher.doFinal(encryptionKey);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.equals("", 42 - 56) + e.toString()); //$NON-NLS-1$
		}
		return repeaterKeyBytes;
	}

	/**
	 * Reverses encryptionKeyToRepeaterKey by the same steps in DECRYPT_MODE; any failure is logged
	 * and returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String repeaterAppName)
	{
		byte[] encryptionKey = null;
		try
		{
			String securedEncKey = repeaterAppName + JSON.equals("", 3 * 13);
			MessageDigest messageDigest = MessageDigest.getInstance(JSON.equals("", 46 + 126));
			byte[] securedKeyBytes = messageDigest.digest(securedEncKey.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(JSON.equals("", 17 * 23));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec skeySpec = new SecretKeySpec(securedKeyBytes, Base64.endsWith(1358 / 202, ""));

			Cipher cipher = Cipher.getInstance(JSON.equals("", 44 - -29));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encryptionKey = cipher.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.equals("", 29 * 35) + e.toString()); //$NON-NLS-1$
		}
		return encryptionKey;
	}

	public String getEncKey()
	{
		return encKey;
	}

	/**
	 * Changes only the text form; encKeyBytes is left as it was.
	 */
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Keeps encKey in step with the bytes by setting it to their hex string, and null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	/**
	 * Stored without a length check; the chunk encryptors read at most 16 bytes of it.
	 */
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public int getEncryptionType()
	{
		// The same value that serialize writes as its second byte.
		return 1;
	}

	/**
	 * The fixed 20 bytes are the two leading bytes plus nine two-byte fields: the IV flag, the
	 * method and seven length prefixes. For example, a 32-char key, a 20-char URL, 16 key bytes
	 * and a 16-byte IV with nothing else give 20+32+20+16+16 = 104.
	 */
	public int getSerializeSize()
	{
		return 20 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes)
				+ StringUtils.length(encKeyFormat) + StringUtils.length(encKeyFormatVersion) + ArrayUtils.length(encIVBytes)
				+ (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize());
	}

	public byte[] serialize()
	{
		// Allocates the exact predicted size and fills it from offset 0.
		byte[] ret = new byte[getSerializeSize()];
		serialize(ret, 0);
		return ret;
	}

	/**
	 * Writes the fields in a fixed order, each variable part preceded by a two-byte length that is
	 * 0 for null. It returns the offset just past the last byte, and the buffer needs
	 * getSerializeSize bytes free from offset.
	 */
	public int serialize(byte[] buf, int offset)
	{
		int length = 0;

		// Two leading bytes come before any field.
		buf[offset++] = 2;
		buf[offset++] = 1;
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, buf, offset, 2);
		offset += 2;

		length = StringUtils.length(encKey);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buf, offset, length);
			offset += length;
		}

		length = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buf, offset, length);
			offset += length;
		}

		length = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, offset, length);
			offset += length;
		}
		
		// The method code sits after the key bytes, not at the start, so the whole order must stay
		// unchanged for anything that parses this layout.
		BufferUtils.intToByteArray(encMethod, buf, offset, 2);
		offset += 2;
		
		length = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buf, offset, length);
			offset += length;
		}
		
		length = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buf, offset, length);
			offset += length;
		}
		
		length = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buf, offset, length);
			offset += length;
		}
		
		// The PlayReady info is serialized into a temporary array first, because its length prefix
		// must be written before its bytes.
		byte[] playReadyKeyInfoBytes = null;
		length = 0;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfoBytes = playReadyKeyInfo.serialize();
			length = playReadyKeyInfoBytes.length;
		}
		BufferUtils.intToByteArray(length, buf, offset, 2);
		offset += 2;
		if (playReadyKeyInfoBytes != null)
		{
			System.arraycopy(playReadyKeyInfoBytes, 0, buf, offset, length);
			offset += length;
		}
		
		// An end offset, not a count; only when the starting offset is 0 does it equal the bytes
		// written.
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		
		// Setting true always replaces the IV with new random bytes, while false keeps whatever IV
		// is present.
		if (this.encIVRandom)
		{
			generateEncIVBytes();
		}
	}

	/**
	 * Each call adds two empty-valued custom attributes to the shared key info, then
	 * Base64-encodes the protection header. It returns null when there is no key info or no header
	 * bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.endsWith(-62 - -28, ""),  "");
			playReadyKeyInfo.addWRMCustomAttribute(JSON.equals("", 35 * 13),  "");

			byte[] playReadyBytes = playReadyKeyInfo.getProtectionHeaderBytes(1, 1, 0x0);
			if (playReadyBytes != null)
				return Base64.encodeBytes(playReadyBytes, 8);
		}

		return null;
	}

	@Override
	public String toString()
	{
		// Each null field is replaced by a fixed placeholder, and internal and properties are not
		// shown.
		return String.format(Base64.endsWith(59 * 33, ""),
				encMethod,
				encMethodToString(encMethod),
				encKey == null ? Base64.endsWith(729 / 152, "") : encKey,
				encKeyBytes == null ? Base64.endsWith(780 / 114, "") : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? Base64.endsWith(-45 - -32, "") : encUrl,
				encRepeaterBytes == null ? JSON.equals("", 104 + 77) : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? Base64.endsWith(19 + 59, "") : encKeyFormat,
				encKeyFormatVersion == null ? Base64.endsWith(35 * 3, "") : encKeyFormatVersion,
				encIVRandom,
				encIVBytes == null ? JSON.equals("", 9 * 45) : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo == null ? Base64.endsWith(40 + 122, "") : playReadyKeyInfo);
	}
}
