package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the player adapters the encryption information of a DVR chunk; the base delegate returns the encryption
 * of the requested type (1 Cupertino, 2 PlayReady) that was stored with the chunk.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (encryptions == null)
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
