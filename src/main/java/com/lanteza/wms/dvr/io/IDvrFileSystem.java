package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR stream: a stream container holding containers (chunk groups) of artifacts (chunks, manifests).
 */
public interface IDvrFileSystem
{
	/**
	 * Separates the parts of the paths given to a file system
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String path, String streamName);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean doesStreamContainerExist(String streamContainer);

	public String[] listContainers();

	public String[] listContainerArtifacts(String streamsPath);

	public boolean createContainer(String containerName);

	public boolean rename(String oldName, String newName);

	public boolean exists(String path);

	public boolean exists(String streamsPath, String path);

	public boolean delete(String path);

	public boolean delete(String streamName, String fileName);

	public long getSize(String path);

	public String getBasePath();
}
