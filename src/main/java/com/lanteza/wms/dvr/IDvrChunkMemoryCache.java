package com.lanteza.wms.dvr;

/**
 * In memory cache of the chunks of a DVR store.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);

	public void addToCache(DvrManifestChunkEntry manifestEntry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestEntry);
}
