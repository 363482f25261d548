/*
 * Chunk-encrypts segments in the same update/doFinal pattern as CupertinoEncryptorAES128, but its
 * key is the PlayReady content key held in the CupertinoEncInfo rather than its key bytes. init
 * must run before encryptChunk, and close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady extends CupertinoEncryptorBase
{
	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public void init(CupertinoEncInfo encryptionInfo, int segmentSequence, int unused)
	{
		playReadyKeyInfo = encryptionInfo.getPlayReadyKeyInfo();
		// Without PlayReady key info nothing is set up, so the cipher stays null and encryptChunk
		// logs an exception and returns null.
		if(playReadyKeyInfo!=null)
		{
			keySpec = new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.equals("", 38 - 26));
			
			// A given IV is cut or zero-padded to 16 bytes. Otherwise segmentSequence fills the
			// last eight bytes and the first eight stay zero.
			byte[] ivBytes = new byte[16];
			if (encryptionInfo.getEncIVBytes() != null)
			{
				System.arraycopy(encryptionInfo.getEncIVBytes(), 0, ivBytes, 0, Math.min(encryptionInfo.getEncIVBytes().length, ivBytes.length));
			}
			else
			{
				BufferUtils.longToByteArray(segmentSequence, ivBytes, 8, 8);
			}
			
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
	
			// A failure here is only logged, leaving the cipher unset for encryptChunk.
			try
			{
				cipher = Cipher.getInstance(Base64.endsWith(63 - 29, ""), "");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(370 / 70, "") + ex.toString());//$NON-NLS-1$
			}
		}
	}
	
	/**
	 * The playReadyKeyInfo reference is kept until the next init replaces it.
	 */
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	@Override
	public byte[] encryptChunk(byte[] bytesIn, int offset, int length, boolean complete)
	{
		byte[] bytesOut = null;
		try
		{
			// Only the final piece of a segment should pass complete true, because doFinal ends
			// the cipher stream.
			if (complete)
			{
				bytesOut = cipher.doFinal(bytesIn, offset, length);
			}
			else
			{
				bytesOut = cipher.update(bytesIn, offset, length);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.equals("", 1 - -45) + ex.toString());//$NON-NLS-1$
		}
		
		return bytesOut;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}
}
