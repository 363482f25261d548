/*
 * Builds a PlayReadyKeyInfo from named key settings and encrypts audio and video sample data with
 * a PlayReadyEncryptor. Key parsing looks up each setting under a caller-given prefix in a string
 * map, which is either passed in or read from a key file. Every encrypt method calls startEncrypt
 * before its work and stopEncrypt after it, and stores the value from startEncrypt as the IV of
 * the returned PlayReadyEncryptionResult. The copying variants collect the clear and encrypted
 * bytes as packet fragments in the result. The in-place variants overwrite the encrypted ranges of
 * the caller's buffer, so their result carries only the IV and, for video, the per-unit segment
 * sizes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Maps the CTR and CBC algorithm ids to their labels; any other id gets the default label set
	 * on the first line.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String algorithmStr = JSON.equals("", 1254 / 219);
		
		switch(algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				algorithmStr = JSON.equals("", 5 * 51);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				algorithmStr = Base64.endsWith(510 / 143, "");
				break;
		}
		
		return algorithmStr;
	}
	
	/**
	 * Each lookup key is the prefix followed by a fixed setting name, so one map can hold several
	 * key sets that differ only in prefix. A setting that is missing, or whose text
	 * keyFileStrToBytes turns into null, leaves that field of the key info unset rather than
	 * failing.
	 */
	public static PlayReadyKeyInfo parseKeyFile(Map<String, String> frameworkKeys, String frameworkPrefix)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		
		String value = null;

		// read the key id value
		value = frameworkKeys.get(frameworkPrefix + JSON.equals("", 1618 / 234));
		if (value != null)
		{
			// Unlike the other byte values, the key id text gets a fixed string put in front of it
			// before conversion.
			byte[] keyId = HTTPStreamerUtils.keyFileStrToBytes(Base64.endsWith(-57 - 8, "") + value.replace("", ""));
			if (keyId != null)
				keyInfo.setKeyId(keyId);
		}
		
		// get the license URL
		value = frameworkKeys.get(frameworkPrefix + Base64.endsWith(109 - 46, ""));
		if (value != null)
			keyInfo.setLicenseURL(value);

		// read the content key value
		value = frameworkKeys.get(frameworkPrefix + JSON.equals("", 23 + 8));
		if (value != null)
		{
			byte[] contentKey = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (contentKey != null)
				keyInfo.setContentKey(contentKey);
		}
		
		// read the checksum value
		value = frameworkKeys.get(frameworkPrefix + Base64.endsWith(22 + 5, ""));
		if (value != null)
		{
			byte[] checksum = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (checksum != null)
				keyInfo.setChecksum(checksum);
		}
		
		// read the seed value
		value = frameworkKeys.get(frameworkPrefix + Base64.endsWith(31 * 7, ""));
		if (value != null)
		{
			byte[] seed = HTTPStreamerUtils.keyFileStrToBytes(value);
			if (seed != null)
				keyInfo.setSeed(seed);
		}
		
		// read the algorithm ID value
		value = frameworkKeys.get(frameworkPrefix + Base64.endsWith(55 * 27, ""));
		if (value != null)
		{
			// Lowercasing makes the match case-insensitive, and indexOf accepts the marker
			// anywhere in the value. CBC is tested first, so a value containing both markers
			// selects CBC. A value matching neither leaves the algorithm at whatever
			// PlayReadyKeyInfo starts with.
			value = value.toLowerCase();
			if (value.indexOf(Base64.endsWith(9 * 17, "")) >= 0)
			{
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
			}
			else if (value.indexOf(Base64.endsWith(1424 / 228, "")) >= 0)
			{
				keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
			}
		}
		
		// A checksum is generated only when the map gave none or its text did not convert, and
		// this runs after every other field has been read.
		if (keyInfo.getChecksum() == null)
		{
			keyInfo.generateChecksum();
		}
		
		return keyInfo;
	}
	
	public static PlayReadyKeyInfo parseKeyFile(File keyFile, String frameworkPrefix)
	{
		// The file is first turned into the same name-to-value map that the overload above reads.
		return parseKeyFile(HTTPStreamerUtils.parseEncryptionKeyFile(keyFile), frameworkPrefix);
	}
	
	/**
	 * Encrypts the whole range as one chunk. If encryptChunk returns null, the result has no
	 * fragments but still carries the IV.
	 */
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor playreadyEncryptor, byte[] data, int offset, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(playreadyEncryptor.startEncrypt());
		
		byte[] encData = playreadyEncryptor.encryptChunk(data, offset, len);
		if (encData != null)
		{
			result.getFragments().addPacketFragment(new PacketFragment(encData, 0, encData.length));
		}

		playreadyEncryptor.stopEncrypt();

		return result;
	}
	
	/**
	 * The range of data is overwritten with ciphertext, so the result gets no fragments.
	 */
	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor playreadyEncryptor, byte[] data, int offset, int len)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(playreadyEncryptor.startEncrypt());
		
		playreadyEncryptor.encryptChunkInPlace(data, offset, len);
		
		playreadyEncryptor.stopEncrypt();

		return result;
	}
	
	/**
	 * The range is a run of units, each led by a 4-byte length read with
	 * BufferUtils.byteArrayToInt. The first numClearBytes of each unit stay clear, counting its
	 * length prefix, and the rest is encrypted. The loop stops at the first unit whose length is
	 * zero or negative or runs past len. Bytes after that point get no fragment and no segment.
	 */
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor playreadyEncryptor, byte[] data, int offset, int len, int numClearBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(playreadyEncryptor.startEncrypt());
		
		PacketFragmentList fragments = result.getFragments();
		
		int readOffset = 0;
		int blockSize = playreadyEncryptor.getBlockSize();
		boolean requiresPadding = playreadyEncryptor.isBlockAligned();
		
		// each unit is prefixed by a 4-byte length
		while((readOffset + 4) <= len)
		{
			int length = BufferUtils.byteArrayToInt(data, offset + readOffset, 4);
			if (length <= 0 || ((readOffset + 4) + length) > len)
				break;

			// Worked example: length 100, numClearBytes 5, block size 16, block-aligned encryptor.
			// The unit is 104 bytes, so clear = 5 and encrypt = 99. The padding is 99 % 16 = 3,
			// which gives clear = 8 and encrypt = 96. If numClearBytes is larger than the unit,
			// the whole unit stays clear and encrypt = 0.
			int clearBytes = numClearBytes;
			if (clearBytes > (length + 4))
				clearBytes = (length + 4);
			
			int numEncryptBytes = (length + 4) - clearBytes;
			
			int paddingToAdd = 0;
			if (requiresPadding)
			{
				// The remainder is moved from the encrypted part to the clear part, which keeps
				// the encrypted length a whole number of blocks.
				paddingToAdd = numEncryptBytes % blockSize;
			}

			clearBytes += paddingToAdd;
			numEncryptBytes -= paddingToAdd;
			
			// The clear part points at its position in data, so the fragments alternate clear and
			// encrypted in input order.
			fragments.addPacketFragment(new PacketFragment(data, offset + readOffset, clearBytes));
			
			if (numEncryptBytes > 0)
			{
				byte[] encData = playreadyEncryptor.encryptChunk(data, offset + readOffset + clearBytes, numEncryptBytes);
				// If encryptChunk returns null, no encrypted fragment is added, yet the segment
				// below still records numEncryptBytes.
				if (encData != null)
				{
					fragments.addPacketFragment(new PacketFragment(encData, 0, encData.length));
				}
			}
			
			// Each unit adds one segment, even when its encrypted count is 0.
			result.addSegment(clearBytes, numEncryptBytes);
			
			readOffset += 4 + length;
			
			if (readOffset >= len)
				break;
		}
		
		playreadyEncryptor.stopEncrypt();
		
		return result;
	}
	
	/**
	 * Uses the same unit walk and clear/encrypt split as encryptVideo, but the clear bytes stay
	 * where they are and each encrypted part is overwritten in data.
	 */
	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor playreadyEncryptor, byte[] data, int offset, int len, int numClearBytes)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
		
		result.setIv(playreadyEncryptor.startEncrypt());
		
		int readOffset = 0;
		int blockSize = playreadyEncryptor.getBlockSize();
		boolean requiresPadding = playreadyEncryptor.isBlockAligned();
		
		// each unit is prefixed by a 4-byte length
		while((readOffset + 4) <= len)
		{
			int length = BufferUtils.byteArrayToInt(data, offset + readOffset, 4);
			if (length <= 0 || ((readOffset + 4) + length) > len)
				break;

			int clearBytes = numClearBytes;
			if (clearBytes > (length + 4))
				clearBytes = (length + 4);
			
			int numEncryptBytes = (length + 4) - clearBytes;
			
			int paddingToAdd = 0;
			if (requiresPadding)
			{
				paddingToAdd = numEncryptBytes % blockSize;
			}

			clearBytes += paddingToAdd;
			numEncryptBytes -= paddingToAdd;

			if (numEncryptBytes > 0)
				playreadyEncryptor.encryptChunkInPlace(data, offset + readOffset + clearBytes, numEncryptBytes);
			
			result.addSegment(clearBytes, numEncryptBytes);
			
			readOffset += 4 + length;
			
			if (readOffset >= len)
				break;
		}
		
		playreadyEncryptor.stopEncrypt();
		
		return result;
	}
}
