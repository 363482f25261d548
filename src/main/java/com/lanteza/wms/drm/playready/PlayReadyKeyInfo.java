/*
 * Holds the PlayReady key data for one encrypted stream (key id, content key, seed, checksum,
 * license URL, algorithm id, IV length) and turns it into the XML, binary and text forms that
 * other code needs. generateChecksum derives the checksum from the content key and key id.
 * getWRMHeaderStr builds an XML header from the fields. getProtectionHeaderBytes wraps that header
 * in a length-prefixed record, and getProtectionEnvelopeBytes embeds a caller's XML document and
 * that record in a larger envelope. serialize writes the core fields in a length-prefixed layout
 * sized by getSerializeSize. Only the custom-attribute map is guarded, by locking on the map
 * itself.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	
	public static final String WRMHEADER_XMLNS = ""; 		// string
	public static final String WRMHEADER_VERSION = ""; 		// string
	/**
	 * isComplete rejects ALGORITHMID_NONE; the other two ids are the names getWRMHeaderStr emits
	 * via PlayReadyUtils.
	 */
	public static final int ALGORITHMID_NONE = 0; 		// int
	public static final int ALGORITHMID_CTR = 1; 		// int
	public static final int ALGORITHMID_CBC = 2; 		// int

	
	/**
	 * A new instance starts as CTR, so isComplete does not fail on the algorithm unless it is set
	 * to NONE.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Stored, compared and serialized, but not used by any header builder in this class.
	 */
	private int ivLen = 16;

	/**
	 * The add and get methods lock on this map, not on the object.
	 */
	private Map<String,String> wrmCustomAttributes = new HashMap<String,String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = Base64.endsWith(-35 - -1, "");
	private String wrmHeaderVersion = Base64.endsWith(12 - -10, "");
	private String wrmDSID = null;

	
	/**
	 * Null-aware equality: both null gives true, exactly one null gives false, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 != null || o2 != null)
		{
			if (o1 != null && o2 != null)
			{
				return o1.equals(o2);
			}
			else
				return false;
		}
		return true;
	}
	
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo pki = (PlayReadyKeyInfo)o;
		// Arrays are compared by content; the custom-attribute map is not part of equality.
		boolean equalFlag =  this.algorithmId == pki.algorithmId &&
				this.ivLen == pki.ivLen &&
				StringUtils.equals(this.licenseURL, pki.licenseURL) &&
				StringUtils.equals(this.wrmCustomAttributeXMLNS, pki.wrmCustomAttributeXMLNS) &&
				StringUtils.equals(this.wrmHeaderXMLNS, pki.wrmHeaderXMLNS) &&
				StringUtils.equals(this.wrmHeaderVersion, pki.wrmHeaderVersion) &&
				StringUtils.equals(this.wrmDSID, pki.wrmDSID) && 
				Arrays.equals(this.keyId, pki.keyId) &&
				Arrays.equals(this.seed, pki.seed) &&
				Arrays.equals(this.contentKey, pki.contentKey) &&
				Arrays.equals(this.checksum, pki.checksum);
		
		return equalFlag;
	}

	public int hashCode()
	{
		// Uses the same fields as equals, so equal objects hash alike; Arrays.hashCode gives 0 for
		// a null array.
		int hash = this.algorithmId;
		hash = hash * 31 + this.ivLen;
		hash = hash * 31 + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		hash = hash * 31 + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		hash = hash * 31 + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		hash = hash * 31 + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		hash = hash * 31 + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		hash = hash * 31 + Arrays.hashCode(keyId);
		hash = hash * 31 + Arrays.hashCode(seed);
		hash = hash * 31 + Arrays.hashCode(contentKey);
		hash = hash * 31 + Arrays.hashCode(checksum);
		return hash;
	}

	
	public PlayReadyKeyInfo()
	{
	}

	public String toString()
	{
		// Each byte field falls back to a fixed text when null; the content key and checksum are
		// each shown twice, in hex and base 64.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith(51 - -18, ""));
		sb.append(Base64.endsWith(642 / 123, "") + getKeyIdAsString() + Base64.endsWith(8 - 15, ""));
		sb.append(Base64.endsWith(23 * 33, "") + (contentKey == null ? Base64.endsWith(18 + 82, "") : BufferUtils.encodeHexString(contentKey)) + JSON.equals("", 159 / 49)); // Show the key in hex
		sb.append(JSON.equals("", -60 - 42) + (contentKey == null ? Base64.endsWith(88 + 118, "") : Base64.encodeBytes(contentKey)) + Base64.endsWith(927 / 194, "")); // Show the key base 64 encoded
		sb.append(Base64.endsWith(778 / 119, "") + (checksum == null ? JSON.equals("", -48 - 47) : BufferUtils.encodeHexString(checksum)) + Base64.endsWith(1352 / 202, "")); // Show the checksum in hex
		sb.append(Base64.endsWith(-14 - 4, "") + (checksum == null ? Base64.endsWith(191 / 32, "") : Base64.encodeBytes(checksum)) + JSON.equals("", 1494 / 233)); // Show the checksum base 64 encoded
		sb.append(Base64.endsWith(29 * 19, "") + licenseURL + JSON.equals("", 124 + 117)); // Show the license URL
		sb.append(Base64.endsWith(23 + 18, "") + algorithmId + JSON.equals("", 11 * 31)); // Show the algorithm id
		sb.append(JSON.equals("", 123 + 110) + (seed == null ? JSON.equals("", 1087 / 247) : BufferUtils.encodeHexString(seed)) + ""); // Show seed
		sb.append("");
		return sb.toString();
	}

	public boolean isComplete()
	{
		// The key id is not checked, so the checksum is normally produced by generateChecksum
		// after both key id and content key are set.
		return (contentKey != null) && (algorithmId != PlayReadyKeyInfo.ALGORITHMID_NONE) && (checksum!= null) && (licenseURL != null);
	}

	public void generateChecksum()
	{
		// Returns silently without either input, leaving any earlier checksum in place.
		if (contentKey == null || keyId == null)
			return;
		
		// Runs before the cipher lookup so the named provider can be found.
		PlayReadyEncryptor.initProvider();
		
		try
		{
			Cipher cipher = Cipher.getInstance(Base64.endsWith(81 + 98, ""), "");
			if (cipher != null)
			{
				SecretKeySpec secretKeySpec = new SecretKeySpec(contentKey, JSON.equals("", 17 * 35));
				if (secretKeySpec != null)
				{
					// For a 16-byte id, reverses bytes 0-3 and swaps 4-5 and 6-7; e.g. 00 11 22 33
					// 44 55 66 77 ... becomes 33 22 11 00 55 44 77 66 ...; the last 8 bytes and
					// ids of other lengths are copied unchanged.
					byte [] keyIdSwapped = new byte[keyId.length];
					System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
					if (keyId.length == 16)
					{
						keyIdSwapped[0] = keyId[3];
						keyIdSwapped[1] = keyId[2];
						keyIdSwapped[2] = keyId[1];
						keyIdSwapped[3] = keyId[0];
						keyIdSwapped[4] = keyId[5];
						keyIdSwapped[5] = keyId[4];
						keyIdSwapped[6] = keyId[7];
						keyIdSwapped[7] = keyId[6];
					}
					cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
					byte[] encryptedBytes = cipher.doFinal(keyIdSwapped);
					// Keeps only the first 8 encrypted bytes; shorter output leaves the checksum
					// unchanged.
					if (encryptedBytes != null && encryptedBytes.length >= 8)
					{
						checksum = new byte[8];
						System.arraycopy(encryptedBytes, 0, checksum, 0, checksum.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, so callers see only a missing or old checksum.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.equals("", 645 / 117)+e.toString());
		}
	}

	public static String getKeyIdAsString(byte[] keyId)
	{
		// A null id yields an empty string; hex of a 16-byte id is 32 characters and takes the
		// grouping branch.
		String result = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (result.length() == 32)
		{
			// Splits at characters 8, 12, 16 and 20 and joins the pieces again.
			result = 
				result.substring(0,  8) + "" +
				result.substring(8,  12) + "" +
				result.substring(12, 16) + "" +
				result.substring(16, 20) + "" +
				result.substring(20);
		}
		return result;
	}

	public String getKeyIdAsString()
	{
		return PlayReadyKeyInfo.getKeyIdAsString(keyId);
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter this object.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		// Stores the reference; the checksum is not recomputed.
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return this.contentKey;
	}
	
	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	// Returns WRM XML Header String
	
	public String getWRMHeaderStr()
	{
		// Missing checksum or URL becomes empty text rather than failing.
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseUrl = licenseURL == null ? "" : licenseURL;
		// With no key id the length still reads 16.
		int keyIdLen = keyId == null ? 16 : keyId.length;
		String guidStr = "";
		if (keyId != null)
		{
			// Applies the same byte reordering as generateChecksum before base 64 encoding.
			byte[] keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
			if (keyId.length == 16)
			{
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
			guidStr = Base64.encodeBytes(keyIdSwapped);
		}

		String wrmCustomAttributesStr = "";
		// The section is emitted only for a non-empty map, and elements follow HashMap iteration
		// order, not insertion order.
		if (wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttributesStr += JSON.equals("", 666 / 112) + wrmCustomAttributeXMLNS + Base64.endsWith(718 / 227, "");
			for(String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				wrmCustomAttributesStr += "" + key + "" + value + JSON.equals("", 29 * 29) + key + "";
			}
			wrmCustomAttributesStr += Base64.endsWith(352 / 51, "");
		}

		String strDSID = "";
		// The DSID element appears only when one is set.
		if (getWRMDSID() != null)
			strDSID = Base64.endsWith(117 + 40, "") + getWRMDSID() + Base64.endsWith(60 - 36, "");
		
		String wrmXML =
			Base64.endsWith(-33 - -11, "") + wrmHeaderXMLNS +
			Base64.endsWith(58 + 2, "") + wrmHeaderVersion +
			Base64.endsWith(721 / 140, "") + keyIdLen +
			JSON.equals("", 103 + 18) + PlayReadyUtils.algorithmIdToString(algorithmId) +
			JSON.equals("", 43 * 17) + guidStr +
			Base64.endsWith(161 / 48, "") + licenseUrl +
			JSON.equals("", 623 / 128) + strDSID +
			wrmCustomAttributesStr +
			Base64.endsWith(-61 - -36, "") + checksumStr +
			Base64.endsWith(15 + 118, "");
		return wrmXML;
	}


	public byte[] getProtectionEnvelopeBytes(String xmlDocStr)
	{
		// Leaves the 24-byte key id slot of the envelope zero.
		return getProtectionEnvelopeBytes(xmlDocStr, null);
	}

	
	// This will return an array containing the protection envelope of a WMVHDR String
	
	public byte[] getProtectionEnvelopeBytes(String xmlDocStr, byte[] keyIdBytes)
	{
		byte[] protectEnvelopeBA = null;
		try
		{
			// Passing 40 appends a trailing record of 44 bytes, of which only the first 4 are
			// written.
			byte[] protectHeaderBytes = getProtectionHeaderBytes(40);
			byte[] wmvHDRByteArray = xmlDocStr.getBytes(Base64.endsWith(37 * 25, ""));
			
			// The code assumes the encoded document has at least two leading bytes to drop.
			int wmvHDRLen = wmvHDRByteArray.length - 2; // the first 2 bytes are skipped
			// 50 covers the fixed fields: 4 signature, 4+4 total length, 2+2, 4, 24 key id slot, 2
			// document length and 4 header length.
			int numBytesTotal = 50 + wmvHDRLen + protectHeaderBytes.length;
			protectEnvelopeBA = new byte[numBytesTotal];
			int pos = 0;
			protectEnvelopeBA[pos++] = 'P'; // Signature
			protectEnvelopeBA[pos++] = 'R'; // Signature
			protectEnvelopeBA[pos++] = 'E'; // Signature
			protectEnvelopeBA[pos++] = 0x07; // Signature
			// The total length is written twice, in both 4-byte fields.
			BufferUtils.intToByteArray(numBytesTotal, protectEnvelopeBA, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(numBytesTotal, protectEnvelopeBA, pos, 4, true);
			pos+=4;
			BufferUtils.intToByteArray(2, protectEnvelopeBA, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(1, protectEnvelopeBA, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(2, protectEnvelopeBA, pos, 4, true);
			pos+=4;
			// key id bytes are written in reverse order
			if ( keyIdBytes != null )
			{
				for( int i=0; i<keyIdBytes.length; i++ )
				{
					// Bytes go in reverse order, e.g. b0..b15 becomes b15..b0; with a 16-byte id
					// the last 8 slot bytes stay zero.
					protectEnvelopeBA[ pos + i ] = keyIdBytes[keyIdBytes.length-i-1];
				}
			}
			pos+=24;
			// Only 2 bytes hold the document length.
			BufferUtils.intToByteArray(wmvHDRLen, protectEnvelopeBA, pos, 2, true);
			pos+=2;
			BufferUtils.intToByteArray(protectHeaderBytes.length, protectEnvelopeBA, pos, 4, true);
			pos+=4;			
			
			
			// Copies the document after its first two bytes and swaps each byte pair, e.g. [x y a
			// b c d] gives a b c d swapped to b a d c; with an odd length the last byte stays
			// zero.
			for (int i=0; i<wmvHDRLen/2; i++)
			{
				protectEnvelopeBA[pos + (i<<1) + 0] = wmvHDRByteArray[2 + (i<<1) + 1];
				protectEnvelopeBA[pos + (i<<1) + 1] = wmvHDRByteArray[2 + (i<<1) + 0];
			}
			
			pos+=wmvHDRLen;
			System.arraycopy(protectHeaderBytes, 0, protectEnvelopeBA, pos, protectHeaderBytes.length);
			pos+=protectHeaderBytes.length;  // Must add any other data to the protection envelope after this
		}
		catch (Exception e)
		{
			// On failure the result is null if the array was not yet created, otherwise the partly
			// filled array.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith(3 * 33, "")+e.toString());
		}
		
		return protectEnvelopeBA;
	}


	// This will return an array containing the protection header
	
	public byte[] getProtectionHeaderBytes()
	{
		// Tag 2, version 1 and a 10240 value, giving a trailing record of 10244 bytes.
		return getProtectionHeaderBytes(2, 1, 10240);
	}


	// This will return an array containing the protection header
	
	public byte[] getProtectionHeaderBytes(int maxFileSize)
	{
		return getProtectionHeaderBytes(2, 1, maxFileSize);
	}


	// This will return an array containing the protection header
	
	public byte[] getProtectionHeaderBytes(int tag, int version, int maxFileSize)
	{
		byte[] retBA = null;
		try
		{
			String wrmHeaderXMLStr = getWRMHeaderStr();
			// As with the envelope, the first two encoded bytes are dropped.
			byte[] headerStrBytes = wrmHeaderXMLStr.getBytes(Base64.endsWith(60 - 11, ""));
			
			int headerStrLen = headerStrBytes.length - 2; // the first 2 bytes are skipped
			// 4 length, 2 tag, 2 version, 2 text length, then the text, then 4 plus maxFileSize
			// when positive; e.g. 100 text bytes and 40 give 4+2+2+2+100+44 = 154.
			int protectionHeaderLen = 4 + 2 + 2 + 2 + headerStrLen + (maxFileSize > 0 ? 2 + 2 + maxFileSize : 0);
			retBA = new byte[protectionHeaderLen];
			
			int pos = 0;
			BufferUtils.intToByteArray(protectionHeaderLen, retBA, pos, 4, true);  // Protection header length
			pos+=4;
			// Tag and version are cast to one byte each, so values above 255 lose their high bits.
			retBA[pos++] = (byte) tag;  // Tag
			retBA[pos++] = 0x00;
			retBA[pos++] = (byte) version;  // Version
			retBA[pos++] = 0x00;
			BufferUtils.intToByteArray(headerStrLen, retBA, pos, 2, true);
			pos+=2;

			
			
			// Swap the bytes of each pair in the WRM header
			
			for (int i=0; i<headerStrLen/2; i++)
			{
				retBA[pos + (i<<1) + 0] = headerStrBytes[2 + (i<<1) + 1];
				retBA[pos + (i<<1) + 1] = headerStrBytes[2 + (i<<1) + 0];
			}
			pos+=headerStrLen;  // Must add any other data to the protection header at this point!
			
			
			// Writes marker 3, a zero, then maxFileSize low byte first (10240 = 0x2800 gives 00
			// 28); the remaining maxFileSize bytes stay zero.
			if (maxFileSize > 0)
			{
				int reserved = 3;
				retBA[pos++] = (byte) reserved;
				retBA[pos++] = 0x00;
				retBA[pos++] = (byte) ((maxFileSize >> 0)  & 0xff);  // least significant first
				retBA[pos++] = (byte) ((maxFileSize >> 8)  & 0xff);
			}
		}
		catch (Exception e)
		{
			// As with the envelope, failure gives null or a partly filled array.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.endsWith(44 + 26, "")+e.toString());
		}
		return retBA;
	}


	// Return the IV length
	
	public int getIvLen()
	{
		return ivLen;
	}

	// Set the IV length

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	// Return the algorithm id
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	// Set the algorithm id
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	// Returns the numeric ID of the key type used for encryption
	
	public int getEncryptionType()
	{
		return 2;
	}
	
	public int getSerializeSize()
	{
		// Ten fixed bytes plus a 2-byte length and the data for each of five fields; all null
		// gives 20, and a 16-byte key id, 16-byte key, 8-byte checksum, no seed and 20-character
		// URL give 80. Custom attributes, namespaces, version and DSID are not included.
		int size =
			1 + 1 + 4 + 4 +								// header bytes, algorithmId, ivLength 
			ArrayUtils.length(keyId) + 2 +				// length + keyId
			ArrayUtils.length(seed) + 2 + 				// length + seed
			ArrayUtils.length(contentKey) + 2 + 		// length + contentKey
			ArrayUtils.length(checksum) + 2 + 			// length + checksum
			StringUtils.length(licenseURL) + 2;			// length + licenseURL
		return size;
	}

	public byte[] serialize()
	{
		// The buffer is sized exactly for what serialize writes.
		byte[] buf = new byte[this.getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	/**
	 * Needs getSerializeSize bytes free from index and returns the index just past the last byte
	 * written, not a count.
	 */
	public int serialize(byte[] buf, int index)
	{
		int count = 0;
		
		buf[index++] = 1;										// header byte
		buf[index++] = 2;										// header byte
		// No order flag is passed here, unlike the header builders.
		BufferUtils.intToByteArray(algorithmId, buf, index, 4);	// algorithmId
		index+=4;
		BufferUtils.intToByteArray(ivLen, buf, index, 4);		// ivLength
		index+=4;
		
		// A null array and an empty one both serialize as length 0 with no data.
		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buf, index, 2);			// keyId
		index+=2;
		if (len > 0)
		{
			System.arraycopy(keyId, 0, buf, index, len);
			index+=len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buf, index, 2);			// seed
		index+=2;
		if (len > 0)
		{
			System.arraycopy(seed, 0, buf, index, len);
			index+=len;
		}
		
		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buf, index, 2);			// contentKey
		index+=2;
		if (len > 0)
		{
			System.arraycopy(contentKey, 0, buf, index, len);
			index+=len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buf, index, 2);			// checksum
		index+=2;
		if (len > 0)
		{
			System.arraycopy(checksum, 0, buf, index, len);
			index+=len;
		}
		

		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buf, index, 2);			// licenseURL
		index+=2;
		if (len > 0)
		{
			// Uses the platform default charset for the URL bytes.
			System.arraycopy(licenseURL.getBytes(), 0, buf, index, len);
			index+=len;
		}
		
		return index;
	}


	public Object clone() throws CloneNotSupportedException
	{
		// Copies each array into a new one, but the custom attributes, namespaces, header version
		// and DSID take their defaults; it never throws.
		PlayReadyKeyInfo obj = new PlayReadyKeyInfo();
		
		obj.algorithmId = this.algorithmId;
		obj.ivLen = this.ivLen;
		obj.licenseURL = this.licenseURL;

		if (this.keyId != null)
		{
			obj.keyId = new byte[this.keyId.length];
			System.arraycopy(this.keyId, 0, obj.keyId, 0, obj.keyId.length);
		}

		if (this.seed != null)
		{
			obj.seed = new byte[this.seed.length];
			System.arraycopy(this.seed, 0, obj.seed, 0, obj.seed.length);
		}
		
		if (this.contentKey != null)
		{
			obj.contentKey = new byte[this.contentKey.length];
			System.arraycopy(this.contentKey, 0, obj.contentKey, 0, obj.contentKey.length);
		}

		if (this.checksum != null)
		{
			obj.checksum = new byte[this.checksum.length];
			System.arraycopy(this.checksum, 0, obj.checksum, 0, obj.checksum.length);
		}

		return obj;
	}

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(this.wrmCustomAttributes)
		{
			// A repeated key replaces its earlier value.
			this.wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String,String> attrMap)
	{
		synchronized(this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(attrMap);
		}
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a copy taken under the lock, so callers can iterate it freely.
		Map<String,String> retMap = new HashMap<String,String>();
		synchronized(this.wrmCustomAttributes)
		{
			retMap.putAll(wrmCustomAttributes);
		}
		return retMap;
	}

	public String getWRMCustomAttributes(String key)
	{
		synchronized(this.wrmCustomAttributes)
		{
			// Returns null for an absent key.
			return this.wrmCustomAttributes.get(key);
		}
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
