package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a chunk is stored: the container (chunk group) and the artifact name inside it, and its size in bytes.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	/**
	 * @return the path of the artifact relative to the stream's file system
	 */
	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

}
