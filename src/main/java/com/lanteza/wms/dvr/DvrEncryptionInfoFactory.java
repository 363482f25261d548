/*
 * Rebuilds encryption metadata objects from the byte form stored in DVR chunk headers. A leading
 * version byte and type byte select the layout: type 1 yields a CupertinoEncInfo and type 2 yields
 * a PlayReadyKeyInfo. A type-1 record of version 2 or later may embed a complete type-2 record,
 * which is decoded by calling deserialize again. Variable-length fields are a signed 16-bit length
 * followed by that many bytes, and a zero length means the field is absent. Any failure while
 * reading is logged and turned into a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private final static Class<DvrEncryptionInfoFactory> loggerClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] encBytes)
	{
		// ByteBuffer's default big-endian order applies to every multi-byte field read below.
		ByteBuffer bb = ByteBuffer.wrap(encBytes);
		return deserialize(bb);
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		short flagValues = 0;
		try 
		{
			byte version = bb.get();
			byte type = bb.get();
			// Versions below 2 carry no flags. From version 2 on, a 16-bit flag word follows the
			// type byte, and its lowest bit sets the short-URL option.
			if(version >= 2)
			{
				flagValues = bb.getShort();
			}
			
			switch(type)
			{
			case 1:
	        	String keyUrl=null;
	        	String infoKeyIDEntryName=null;
	        	byte[] keyLocationBytes=null;
	        	byte[] keyIDBytes= null;
	        	// Lengths are read as signed shorts, so a value of zero or below leaves the field
	        	// null and consumes no bytes. Strings here are decoded with the platform default
	        	// charset.
	        	int keyLocationLength = bb.getShort();
	        	if(keyLocationLength > 0)
	        	{
	        		keyLocationBytes = new byte[keyLocationLength];
	        		bb.get(keyLocationBytes, 0, keyLocationLength);
	        		keyUrl = new String(keyLocationBytes);
	        	}
	        	
	        	int idNameLength = bb.getShort();
	        	if(idNameLength > 0)
	        	{
	        		byte[] keyIDEntryNameBytes = new byte[idNameLength];
	        		bb.get(keyIDEntryNameBytes, 0, idNameLength);
	        		infoKeyIDEntryName = new String(keyIDEntryNameBytes);
	        	}
	        	
	        	int keyIDLength = bb.getShort();
	        	if(keyIDLength > 0)
	        	{
	                keyIDBytes = new byte[keyIDLength];
	        		bb.get(keyIDBytes, 0, keyIDLength);
	        	}
	
	        	// Version 1 records end after the three fields above.
	        	if(version < 2)
	        		return new CupertinoEncInfo(keyUrl, keyIDBytes, infoKeyIDEntryName);
	
	        	boolean isShortUrl = (flagValues & 1) == 1;
	        	
	        	short shortUrlType = bb.getShort();
	        	String shortID=null;
	        	int shortIDLength = bb.getShort();
	        	if(shortIDLength > 0)
	        	{
	        		byte[] shortIDBytes = new byte[shortIDLength];
	        		bb.get(shortIDBytes, 0, shortIDLength);
	        		shortID = new String(shortIDBytes);
	        	}
	        	
	        	String localLicenseFile=null;
	        	int localLicenseFileLength = bb.getShort();
	        	if(localLicenseFileLength > 0)
	        	{
	        		byte[] localLicenseFileBytes = new byte[localLicenseFileLength];
	        		bb.get(localLicenseFileBytes, 0, localLicenseFileLength);
	        		localLicenseFile = new String(localLicenseFileBytes);
	        	}

	        	byte[] encIVBytes=null;
	        	int encIVLength = bb.getShort();
	        	if(encIVLength > 0)
	        	{
	        		encIVBytes = new byte[encIVLength];
	        		bb.get(encIVBytes, 0, encIVLength);
	        	}
	
	        	PlayReadyKeyInfo prk = null;
				// The nested PlayReady bytes carry their own version and type header. Anything
				// that does not decode to a PlayReadyKeyInfo is dropped, and hlsInfo is returned
				// without it.
				int prkLen = bb.getShort();
				if (prkLen > 0)
				{
					byte[] prkBytes = new byte[prkLen];
					bb.get(prkBytes, 0, prkLen);
					IDvrEncryptionInfo prkD = DvrEncryptionInfoFactory.deserialize(prkBytes);
					if (prkD != null && prkD instanceof PlayReadyKeyInfo)
					{
						prk = (PlayReadyKeyInfo) prkD;
					}
				}
	        	
	        	CupertinoEncInfo hlsInfo = new CupertinoEncInfo(shortUrlType, keyUrl, keyIDBytes, infoKeyIDEntryName, shortID, localLicenseFile, isShortUrl);
	        	if (prk != null)
	        	{
	        		hlsInfo.setPlayReadyKeyInfo(prk);
	        	}
	    		if(encIVBytes != null)
	    		{
	            	hlsInfo.setEncIVBytes(encIVBytes);
	    		}
	    		return hlsInfo;
			case 2:
				
				// The type 2 layout is two 4-byte ints for algorithm id and IV length, then key
				// id, seed, content key, checksum and license URL, each with a 2-byte length
				// prefix.
				int alogorithmId = bb.getInt();
	        	
	        	int ivLen = bb.getInt();
	        	
	        	byte[] prkKeyBytes = null;
	        	int keyLen = bb.getShort();
	        	if(keyLen > 0)
	        	{
	        		prkKeyBytes = new byte[keyLen];
	        		bb.get(prkKeyBytes, 0, keyLen);
	        	}
	        	
	        	byte[] prkSeedBytes = null;
	        	int seedLen = bb.getShort();
	        	if(seedLen > 0)
	        	{
	        		prkSeedBytes = new byte[seedLen];
	        		bb.get(prkSeedBytes, 0, seedLen);
	        	}

	        	byte[] prkContentKeyBytes = null;
	        	int contentKeyLen = bb.getShort();
	        	if(contentKeyLen > 0)
	        	{
	        		prkContentKeyBytes = new byte[contentKeyLen];
	        		bb.get(prkContentKeyBytes, 0, contentKeyLen);
	        	}
	
	        	byte[] prkChecksumBytes = null;
	        	int checksumLen = bb.getShort();
	        	if(checksumLen > 0)
	        	{
	        		prkChecksumBytes = new byte[checksumLen];
	        		bb.get(prkChecksumBytes, 0, checksumLen);
	        	}
	
	        	String licenseUrl = null;
	        	int licenseUrlLen = bb.getShort();
	        	if(licenseUrlLen > 0)
	        	{
	        		byte[] prkLicenseUrlBytes = new byte[licenseUrlLen];
	        		bb.get(prkLicenseUrlBytes, 0, licenseUrlLen);
	        		licenseUrl = new String(prkLicenseUrlBytes);
	        	}

				PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
	        	playReadyKeyInfo.setAlgorithmId(alogorithmId);
	        	playReadyKeyInfo.setIvLen(ivLen);
	        	playReadyKeyInfo.setKeyId(prkKeyBytes);
	        	playReadyKeyInfo.setSeed(prkSeedBytes);
	        	playReadyKeyInfo.setContentKey(prkContentKeyBytes);
	        	playReadyKeyInfo.setChecksum(prkChecksumBytes);
	        	playReadyKeyInfo.setLicenseURL(licenseUrl);

	        	return playReadyKeyInfo;
			}
		} 
		catch (Exception ex) 
		{
			// Truncated input surfaces here as a buffer underflow and is logged along with the
			// stack trace, after which the method returns null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith(25 + 117, "")+ex.toString());
			ex.printStackTrace();
		}
			
		// Also reached for any type other than 1 or 2, since those fall out of the switch without
		// returning.
		return null;
	}
}
