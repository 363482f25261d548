package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.crypto.NullCipher;

import org.junit.Test;

public class PlayReadyUtilsTest
{
	static PlayReadyKeyInfo keyInfo()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setKeyId(new byte[16]);
		keyInfo.setContentKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		return keyInfo;
	}

	// The name of the block cipher is a hidden string, so init() leaves the encryptor without one; an identity block
	// cipher stands in for it, so that the encryptor's own counter mode and sub sample handling run.
	private static PlayReadyEncryptor withIdentityCipher(PlayReadyEncryptor encryptor) throws Exception
	{
		Field cipher = PlayReadyEncryptor.class.getDeclaredField("cipher");
		cipher.setAccessible(true);
		assertNull(cipher.get(encryptor));
		cipher.set(encryptor, new NullCipher());
		return encryptor;
	}

	// a video packet: a 5 byte header, then NAL units each prefixed by its 4 byte length
	static byte[] videoPacket(int... nalLengths)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x17, 1, 0, 0, 0}, 0, 5);
		for (int nalLength : nalLengths)
		{
			out.write(new byte[] {0, 0, (byte)(nalLength >> 8), (byte)nalLength}, 0, 4);
			for (int i = 0; i < nalLength; i++)
				out.write(i * 7 + nalLength);
		}
		return out.toByteArray();
	}

	// encrypt the packet's NAL units as the smooth packetizer does, decrypt them as the HTTP reader does
	private static byte[][] encryptAndDecryptVideo(byte[] packet) throws Exception
	{
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo());
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(withIdentityCipher(encryptor), packet, 5, packet.length - 5, 5);
		byte[] encrypted = result.getFragments().toByteArray();

		List<PlayReadySubSampleInfo> segments = result.getSegments();
		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(keyInfo());
		withIdentityCipher(decryptor).startDecrypt(result.getIv());
		byte[] decrypted = encrypted.clone();
		decryptor.decryptChunk(decrypted, 0, decrypted.length, segments.toArray(new PlayReadySubSampleInfo[segments.size()]));
		decryptor.stopDecrypt();
		return new byte[][] {encrypted, decrypted};
	}

	@Test
	public void videoSampleEncryptedWithClearNalHeadersDecryptsWithItsSubSamples() throws Exception
	{
		byte[] packet = videoPacket(20, 100);
		byte[] nalUnits = Arrays.copyOfRange(packet, 5, packet.length);
		byte[][] encryptedDecrypted = encryptAndDecryptVideo(packet);
		byte[] encrypted = encryptedDecrypted[0];

		assertEquals(nalUnits.length, encrypted.length);
		// the length, the NAL header and what doesn't fill a whole block stay clear: (8 clear, 16 encrypted), (8, 96)
		assertArrayEquals(Arrays.copyOfRange(nalUnits, 0, 8), Arrays.copyOfRange(encrypted, 0, 8));
		assertArrayEquals(Arrays.copyOfRange(nalUnits, 24, 32), Arrays.copyOfRange(encrypted, 24, 32));
		assertFalse(Arrays.equals(Arrays.copyOfRange(nalUnits, 32, 128), Arrays.copyOfRange(encrypted, 32, 128)));
		assertArrayEquals(nalUnits, encryptedDecrypted[1]);

		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo());
		withIdentityCipher(encryptor);
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptVideo(encryptor, packet, 5, packet.length - 5, 5);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptVideo(encryptor, packet, 5, packet.length - 5, 5);
		assertEquals(2, first.getSegments().size());
		assertEquals(8, first.getSegments().get(1).bytesClear);
		assertEquals(96, first.getSegments().get(1).bytesEncrypted);
		// each sample has its own initialization vector
		assertEquals(8, first.getIv().length);
		assertFalse(Arrays.equals(first.getIv(), second.getIv()));
	}

	@Test
	public void audioSampleIsEncryptedWholeAndDecryptsWithoutSubSamples() throws Exception
	{
		byte[] packet = new byte[39];
		for (int i = 0; i < packet.length; i++)
			packet[i] = (byte)(i * 13);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo());
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(withIdentityCipher(encryptor), packet, 2, 37);
		byte[] encrypted = result.getFragments().toByteArray();
		assertEquals(37, encrypted.length);
		assertFalse(Arrays.equals(Arrays.copyOfRange(packet, 2, 39), encrypted));

		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(keyInfo());
		withIdentityCipher(decryptor).startDecrypt(result.getIv());
		decryptor.decryptChunk(encrypted, 0, encrypted.length, null);
		assertArrayEquals(Arrays.copyOfRange(packet, 2, 39), encrypted);
	}

	@Test
	public void nalUnitTooShortToEncryptLeavesTheOthersDecryptable() throws Exception
	{
		// an access unit delimiter (2 bytes) stays all clear: its sub sample has no encrypted bytes
		byte[] packet = videoPacket(2, 40, 2, 60);
		byte[][] encryptedDecrypted = encryptAndDecryptVideo(packet);
		assertArrayEquals(Arrays.copyOfRange(packet, 5, packet.length), encryptedDecrypted[1]);
	}

	@Test
	public void videoSampleEncryptedInPlaceDecryptsWithItsSubSamples() throws Exception
	{
		// as the smooth streamer encrypts the samples of a file
		byte[] packet = videoPacket(2, 40, 100);
		byte[] sample = packet.clone();
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo());
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideoInPlace(withIdentityCipher(encryptor), sample, 5, sample.length - 5, 5);
		assertEquals(3, result.getSegments().size());
		assertFalse(Arrays.equals(packet, sample));

		List<PlayReadySubSampleInfo> segments = result.getSegments();
		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(keyInfo());
		withIdentityCipher(decryptor).startDecrypt(result.getIv());
		decryptor.decryptChunk(sample, 5, sample.length - 5, segments.toArray(new PlayReadySubSampleInfo[segments.size()]));
		assertArrayEquals(packet, sample);
	}
}
