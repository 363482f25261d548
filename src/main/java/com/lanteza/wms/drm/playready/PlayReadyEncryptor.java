/*
 * Encrypts and decrypts media bytes with a content key from a PlayReadyKeyInfo, in one of two
 * modes. In counter mode the keystream is built here by encrypting counterBlock. In the chained
 * block mode the Cipher itself processes whole blocks. init or initDecrypt must run first to set
 * the algorithm id, key spec and Cipher. startEncrypt or startDecrypt then loads 8 IV bytes into
 * counterBlock and resets the counter, and the chunk methods consume keystream in call order.
 * counterBlock, blockCounter, keyStream and keyStreamPos carry over between calls without
 * synchronization, so the chunks of one sample must be passed in sequence on one thread.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static flag cleared by the first initProvider call, so provider registration is attempted
	 * once per class load, even if it failed.
	 */
	public static boolean initProvider = true;
	/**
	 * Counter-mode IV length, which fills bytes 0-7 of the counter block; the 16-byte size is used
	 * for the chained-mode IV.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	
	private javax.crypto.spec.SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Random start value drawn in init; the no-argument startEncrypt turns it into the IV and then
	 * increments it, so successive samples get different IVs.
	 */
	private long nonce = 0;
	/**
	 * Index of the next keystream block, written into the tail bytes of counterBlock.
	 */
	private int blockCounter = 0;
	private byte[] iv = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int blockSize = 16;
	/**
	 * Bytes 0-7 hold the IV and bytes 12-15 the block counter; bytes 8-11 are never written and
	 * stay zero.
	 */
	private byte[] counterBlock = new byte[16];

	/**
	 * Holds the last cipher output block; keyStreamPos counts keystream bytes used since the last
	 * start, which lets encryptChunkCTRChunk resume mid-block on its next call.
	 */
	private byte[] keyStream = new byte[16];
	private int keyStreamPos = 0;

	
	/**
	 * A registration failure is only logged at info level, and the flag is still cleared, so
	 * registration is not retried.
	 */
	public static void initProvider()
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.equals("", 12 + 55)+e.toString());
			}
			initProvider = false;
		}
	}
	
	/**
	 * Same setup as init but without drawing a nonce, since the IV is supplied later through
	 * startDecrypt. Counter mode initialises the cipher in encrypt mode because decryption XORs
	 * the same keystream. The chained mode defers cipher init to each chunk, where the IV is
	 * known. Errors and unknown ids are only logged, leaving cipher as it was.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		initProvider();

		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, JSON.equals("", 1215 / 209));

		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR :
					cipher = Cipher.getInstance(JSON.equals("", 897 / 170), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC :
					cipher = Cipher.getInstance(JSON.equals("", 37 * 53), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 55 * 3) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(62 - 41, "") + e.toString());
		}
	}
	
	/**
	 * Prepares for encryption: draws 8 random bytes as the nonce, then builds the key spec and
	 * cipher as initDecrypt does. An unknown id is only logged and leaves cipher as it was.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		initProvider();
		SecureRandom rand = new SecureRandom();
		byte[] nonceBytes = new byte[8];
		rand.nextBytes(nonceBytes);
		nonce = BufferUtils.byteArrayToLong(nonceBytes);
		
		byte[] key = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(key, Base64.endsWith(3 - 33, ""));

		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR :
					cipher = Cipher.getInstance(JSON.equals("", 60 - 55), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC :
					cipher = Cipher.getInstance(Base64.endsWith(23 * 15, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 63 * 3) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 550 / 99) + e.toString());
		}
		
	}

	
	/**
	 * Counter mode gets the nonce as 8 bytes; the chained mode gets 16 bytes with the nonce
	 * written into both halves. Any other id returns null.
	 */
	private final byte[] buildIv(long nonce)
	{
		byte[] ret = null;
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR :
				ret = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(nonce, ret, 0, CTR_IVSIZESMALL);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				ret = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(nonce, ret, 0, 8);
				BufferUtils.longToByteArray(nonce, ret, 8, 8);
				break;
			default:
				break;
		}
		return ret;
	}


	/**
	 * Requires init to have set a known algorithm id, because buildIv returns null otherwise.
	 */
	public byte[] startEncrypt()
	{
		iv = buildIv(nonce);
		// Only 8 bytes go into counterBlock even for a 16-byte IV; the chained path reads this.iv
		// instead.
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		nonce++;
		blockCounter = 0;
		keyStreamPos = 0;
		return iv;
	}
	
	/**
	 * Uses a caller-supplied IV of at least 8 bytes and leaves nonce unchanged.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
		this.iv = iv;
		System.arraycopy(this.iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
		keyStreamPos = 0;
		return iv;
	}

	/**
	 * Resets only counterBlock and blockCounter; this.iv and keyStreamPos keep their previous
	 * values.
	 */
	public void startDecrypt(byte[] iv)
	{
		System.arraycopy(iv, 0, counterBlock, 0, 8);
		blockCounter = 0;
	}
	
	public void stopEncrypt()
	{
		
	}

	public void stopDecrypt()
	{
		
	}

	/**
	 * Copies the chunk, then passes only whole 16-byte blocks to doFinal, so for len 40 the first
	 * 32 bytes are replaced and the last 8 keep the copied input. The cipher is re-initialised
	 * with this.iv on each call, so every chunk starts a new chain. Returns null on any cipher
	 * error.
	 */
	private final byte[] cbcEncrypt(byte[] bytes, int offset, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(bytes, offset, ret, 0, ret.length);
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.iv));
			int blocks = len - (len % 16);
			cipher.doFinal(bytes, offset, blocks, ret, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 3 + 54) + e.toString());
			ret = null;
		}
		return ret;
	}

	/**
	 * Same rounding down to whole blocks as cbcEncrypt, but writes over the input; errors are only
	 * logged.
	 */
	private final void cbcEncryptInPlace(byte[] bytes, int offset, int len)
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(this.iv));
			int cnt = len - (len % 16);
			cipher.doFinal(bytes, offset, cnt, bytes, offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 47 * 59) + e.toString());
		}
	}


	/**
	 * Allocates an output array of len bytes and writes from index 0.
	 */
	public byte[] encryptChunkCTRChunk(byte[] bytes, int offset, int len)
	{
		byte[] outbytes = new byte[len];
		return encryptChunkCTRChunk(bytes, offset, len, outbytes, 0);
	}
	
	/**
	 * Byte-wise counter mode that can stop anywhere inside a block. A new keystream block is made
	 * only when keyStreamPos reaches a multiple of blockSize. Two 10-byte calls therefore use
	 * bytes 0-9 of block 0, then bytes 10-15 of block 0 and 0-3 of block 1. On error it logs and
	 * returns the partly filled buffer.
	 */
	public byte[] encryptChunkCTRChunk(byte[] inbytes, int inPos, int len, byte[] outbytes, int outPos)
	{
		try
		{
			int pos = 0;

			while (pos < len)
			{
				if(keyStreamPos % blockSize == 0)
				{
					// The counter is stored most significant byte first in the last four bytes.
					counterBlock[12] = (byte) ((blockCounter >> 24) & 0x0FF);
					counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
					counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
					counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
					cipher.update(counterBlock, 0, 16, keyStream, 0);
					blockCounter++;
				}
				
				outbytes[outPos] = (byte)(keyStream[keyStreamPos % blockSize] ^ inbytes[inPos]);
				outPos++;
				inPos++;
				keyStreamPos++;
				pos++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(13 * 7, "")+e.toString());
			e.printStackTrace();
		}
		
		return outbytes;
	}
	
	/**
	 * Block-wise counter mode into a new array: each pass encrypts counterBlock, XORs up to
	 * blockSize bytes and advances the counter. It ignores keyStreamPos, and a partial last block
	 * drops its unused keystream. For len 20 starting at counter n, blocks n and n+1 are used and
	 * blockCounter ends at n+2.
	 */
	private final byte[] ctrEncrypt(byte[] bytes, int offset, int len)
	{
		byte[] ret = new byte[len];
		try
		{
			int pos = 0;
			int wLen;

			counterBlock[12] = (byte) ((blockCounter >> 24) & 0x0FF);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
			counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
			counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
			
			// runs at least once, so the counter advances even for an empty chunk
			do
			{
				wLen = blockSize;
				
				if(pos + wLen > len)
					wLen = len - pos;
				
				cipher.update(this.counterBlock, 0, 16, keyStream, 0);
				for(int i=0; i<wLen; i++)
				{
					// The output is indexed by pos, while offset, which advances each pass,
					// indexes the input.
					ret[pos + i] = (byte)(keyStream[i] ^ bytes[offset + i]);
				}
				
				blockCounter++;
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0x0FF);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
				counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
				counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
				
				pos += wLen;
				offset += wLen;
			}
			while (pos < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 124 + 66)+e.toString());
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Same block stepping as ctrEncrypt, but XORs over the input in place.
	 */
	private final void ctrEncryptInPlace(byte[] bytes, int offset, int len)
	{
		try
		{
			int pos = 0;
			int wLen;

			counterBlock[12] = (byte) ((blockCounter >> 24) & 0x0FF);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
			counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
			counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
			
			do
			{
				wLen = blockSize;
				
				if(pos + wLen > len)
					wLen = len - pos;
				
				cipher.update(this.counterBlock, 0, 16, keyStream, 0);
				for(int i=0; i<wLen; i++)
				{
					bytes[offset + i] = (byte)(keyStream[i] ^ bytes[offset + i]);
				}
				
				blockCounter++;
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0x0FF);
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
				counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
				counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
				
				pos += wLen;
				offset += wLen;
			}
			while (pos < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.equals("", 110 - 5)+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Decrypts only the encrypted spans of consecutive sub samples, each laid out as bytesClear
	 * clear bytes followed by bytesEncrypted encrypted bytes. Skipping clear bytes moves pos
	 * without using keystream, so keystream runs on across spans. For {2 clear, 3 enc} then {1
	 * clear, 4 enc}, bytes 2-4 and 6-9 take keystream bytes 0-6 of one block, then the loop stops.
	 */
	private final void ctrDecryptSubSamples(byte[] bytes, int offset, int len, PlayReadySubSampleInfo[] infos)
	{
		try
		{
			int pos = 0;
			int wLen;
			int sampleCnt = 0;
			int sampleBytes = 0;			
			
			// Only bytes 13-15 are refreshed here, so byte 12 keeps whatever was last written.
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
			counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
			counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
			
			// Starts after the first sub sample's clear bytes, so infos must have at least one
			// entry.
			pos = infos[sampleCnt].bytesClear;
			
			do
			{
				wLen = blockSize;
				
				if(pos + wLen > len)
					wLen = len - pos;
				
				cipher.update(this.counterBlock, 0, 16, keyStream, 0);
				for(int i=0; i<wLen; i++)
				{
					// on to the next sub sample once this one's encrypted bytes are done, or when it has none
					while(sampleBytes >= infos[sampleCnt].bytesEncrypted && ++sampleCnt < infos.length)
					{
						sampleBytes = 0;
						pos += infos[sampleCnt].bytesClear;
					}
					if(sampleCnt >= infos.length)
						break;
					bytes[offset + pos + i] = (byte)(keyStream[i] ^ bytes[offset + pos + i]);
					sampleBytes++;
				}
				
				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
				counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
				counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
				
				// Adding wLen keeps pos + i continuous into the next block, because i restarts at
				// 0.
				pos += wLen;
				
				if(sampleCnt >= infos.length)
					break;
			}
			while (pos < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(3 * 31, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Whole-range counter-mode decrypt in place: each pass XORs one block of keystream over the
	 * bytes, and a partial last block drops its unused keystream.
	 */
	private final void ctrDecryptInPlace(byte[] bytes, int offset, int len)
	{
		try
		{
			int pos = 0;
			int wLen;

			counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
			counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
			counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
			
			do
			{
				wLen = blockSize;
				
				if(pos + wLen > len)
					wLen = len - pos;
				
				cipher.update(this.counterBlock, 0, 16, keyStream, 0);
				for(int i=0; i<wLen; i++)
				{
					bytes[offset + pos + i] = (byte)(keyStream[i] ^ bytes[offset + pos + i]);
				}
				
				blockCounter++;
				counterBlock[13] = (byte) ((blockCounter >> 16) & 0x0FF);
				counterBlock[14] = (byte) ((blockCounter >> 8)  & 0x0FF);
				counterBlock[15] = (byte) ((blockCounter >> 0)  & 0x0FF);
				
				pos += wLen;
			}
			while (pos < len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.endsWith(806 / 137, "")+e.toString());
			e.printStackTrace();
		}
	}	
	
	/**
	 * Dispatches on algorithmId; an unknown id returns null.
	 */
	public byte[] encryptChunk(byte[] bytes, int offset, int len)
	{
		byte[] ret = null;
		
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR :
				ret = ctrEncrypt(bytes, offset, len);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				ret = cbcEncrypt(bytes, offset, len);
				break;
			default:
				break;
		}
		return ret;
	}
	
	public void encryptChunkInPlace(byte[] bytes, int offset, int len)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR :
				ctrEncryptInPlace(bytes, offset, len);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				// Encrypts into a copy and copies it back; when cbcEncrypt returns null the input
				// is left untouched.
				byte[] tmp = cbcEncrypt(bytes, offset, len);
				if(tmp != null)
					System.arraycopy(tmp, 0, bytes, offset, tmp.length);
				break;
			default:
				break;
		}
	}

	/**
	 * Dispatches on algorithmId; an unknown id leaves the bytes unchanged.
	 */
	public void decryptChunk(byte[] bytes, int offset, int len)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR :
				ctrDecryptInPlace(bytes, offset, len);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				cbcEncryptInPlace(bytes, offset, len);
				break;
			default:
				break;
		}
	}

	/**
	 * A null subSampleInfos treats the whole range as encrypted; the sub-sample layout applies
	 * only to counter mode.
	 */
	public void decryptChunk(byte[] bytes, int offset, int len, PlayReadySubSampleInfo[] subSampleInfos)
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR :
				if(subSampleInfos == null)
					ctrDecryptInPlace(bytes, offset, len);
				else
					ctrDecryptSubSamples(bytes, offset, len, subSampleInfos);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				cbcEncryptInPlace(bytes, offset, len);
				break;
			default:
				break;
		}
	}
	
		
	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	/**
	 * Changes only the dispatch id; the cipher built by init is not rebuilt.
	 */
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	/**
	 * Returns true for every algorithm id.
	 */
	public boolean isBlockAligned()
	{
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CBC :
				return true;
			default:
				return true;
		}
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Values above 16 would index past keyStream in encryptChunkCTRChunk, since keyStream holds 16
	 * bytes.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
	
}
