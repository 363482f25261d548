package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class PlayReadyEncryptorTest
{
	@Test
	public void cbcChunkThatFailsToEncryptIsNotReturnedInTheClear()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CBC);
		keyInfo.setContentKey(new byte[16]);
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		byte[] plain = "thirty-two bytes of clear media!".getBytes();

		// no IV yet (startEncrypt not called), so the CBC encryption throws
		assertFalse(Arrays.equals(plain, encryptor.encryptChunk(plain, 0, plain.length)));
	}
}
