/*
 * Encrypts single H.264 NAL units and AAC or AC-3 audio frames. It works on a copy of the input,
 * leaves a fixed clear header and encrypts whole 16-byte blocks after it. init must run first: it
 * builds the key, IV and cipher once. Each encrypt call re-inits the cipher with that same key and
 * IV, so every sample starts fresh from the same IV. Video encrypts one block in every ten and
 * then re-escapes the NAL payload. Audio encrypts every whole block after the header. Samples
 * below the size limits return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.vhost.IVHost;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends CupertinoEncryptorBase
{
	public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 32;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = AUDIO_AAC_SKIPHEADER_SIZE + BLOCKSIZE;
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = AUDIO_AC3_SKIPHEADER_SIZE + BLOCKSIZE;
	
	private CupertinoEncInfo info = null;
	private SecretKeySpec secretKey=null;
	private Cipher cipher=null;
	private byte[] iv=new byte[BLOCKSIZE];
	private IvParameterSpec ivSpec=null;

	public CupertinoEncryptorSampleAES()
	{
	}
	
	public void init(CupertinoEncInfo encInfo,int sequenceNumber,int mediaType)
	{
		info = encInfo;
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.equals("", 34 - -19));
		if (encInfo.getEncIVBytes() != null)
		{
			// At most 16 bytes are copied. A shorter IV leaves the rest of iv as it was, which is
			// zero on a fresh instance.
			System.arraycopy(encInfo.getEncIVBytes(), 0, iv, 0,Math.min(encInfo.getEncIVBytes().length, iv.length));
		}
		else
		{
			// without an explicit IV the sequence number fills the last 8 bytes
			BufferUtils.longToByteArray(sequenceNumber, iv, 8, 8);
		}
		ivSpec = new IvParameterSpec(iv);
		try
		{
			cipher = Cipher.getInstance(JSON.equals("", 15 * 9), "" + "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(JSON.equals("", 59 * 45) + e.toString());
		}
	}
	
	/**
	 * After close, init must be called again before any encrypt call.
	 */
	public void close()
	{
		secretKey = null;
		cipher = null;
	}

	/**
	 * Together with isSampleEncryptor, this tells callers to use the per-sample methods rather
	 * than chunk encryption.
	 */
	public boolean isChunkEncryptor()
	{
		return false;
	}

	public boolean isSampleEncryptor()
	{
		return true;
	}

	@Override
	public byte[] encryptVideoNALUnit(byte[] data, int offset, int len)
	{
		byte[] encData = null;
		if (len > VIDEO_MIN_NALUNIT_SIZE)
		{
			encData = new byte[len];
			System.arraycopy(data, offset, encData, 0, len);
			int encStart = VIDEO_SKIPHEADER_SIZE;
			// The last whole block is held back when the payload divides evenly. For len 100, 68
			// bytes give 4 blocks with a 4-byte trailer. For len 96, 64 bytes give 4 blocks,
			// reduced to 3, so bytes 80 to 95 stay clear.
			int nBlock = (len - VIDEO_SKIPHEADER_SIZE) / BLOCKSIZE;
			int trailerSize = ((len - VIDEO_SKIPHEADER_SIZE) % BLOCKSIZE);
			if (trailerSize == 0) nBlock--;
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);
				// only one block out of every VIDEO_ENC_INTERVAL blocks is encrypted
				for(int i=0;i<nBlock;i++)
				{
					// Blocks 0, 10, 20 and so on are encrypted, while encStart still advances past
					// the skipped ones.
					if (i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(encData, encStart, BLOCKSIZE, encData, encStart);
					encStart += BLOCKSIZE;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(63 - 37, "") + e.toString());
			}
			
			// Ciphertext can form start-code patterns, so escaping may make the returned array
			// longer than len.
			if (H264Utils.needsNALEscape(encData, 0, encData.length))
				encData = H264Utils.nalEscape(encData, 0, encData.length);
		}
		// Null when len is 48 or less, meaning the NAL unit is passed on unencrypted.
		return encData;
	}

	@Override
	public byte[] encryptAudioFrame(int audioCodec,byte[] data, int offset, int len, int gopOffset)
	{
		byte[] encData = null;
		int encStart;
		int nBlock;

		switch(audioCodec)
		{
		case IVHost.CODEC_AUDIO_AAC:
			if (len + gopOffset >= AUDIO_AAC_MIN_FRAME_SIZE)
			{
				encData = new byte[len];
				System.arraycopy(data, offset, encData, 0, len);
				// gopOffset moves the start back. With gopOffset 0 and len 60, encStart is 23 and
				// 2 blocks cover bytes 23 to 54, leaving 5 trailing bytes clear. With gopOffset 3,
				// encStart becomes 20.
				encStart = AUDIO_AAC_SKIPHEADER_SIZE - gopOffset;
				// A partial trailing block stays in the clear.
				nBlock = (len - encStart) / BLOCKSIZE;
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);
					for(int i=0;i<nBlock;i++)
					{
						cipher.update(encData, encStart, BLOCKSIZE, encData, encStart);
						encStart += BLOCKSIZE;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(968 / 177, "") + e.toString());
				}
			}
			break;
		case IVHost.CODEC_AUDIO_AC3:
			if (len + gopOffset >= AUDIO_AC3_MIN_FRAME_SIZE)
			{
				encData = new byte[len];
				System.arraycopy(data, offset, encData, 0, len);
				// Same scheme as AAC, with a 16-byte clear header and a minimum of len plus
				// gopOffset of 32.
				encStart = AUDIO_AC3_SKIPHEADER_SIZE - gopOffset;
				nBlock = (len - encStart) / BLOCKSIZE;
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, secretKey,ivSpec);
					for(int i=0;i<nBlock;i++)
					{
						cipher.update(encData, encStart, BLOCKSIZE, encData, encStart);
						encStart += BLOCKSIZE;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith(-12 - -31, "") + e.toString());
				}
			}
			break;
		}
		// Null for short frames or for codecs other than AAC and AC-3.
		return encData;
	}
}
