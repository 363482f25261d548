package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.DvrStreamManagerFixture;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrManifestPersisterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void containersLeftWithTheirManifestOnlyAreDeletedAfterAPurge() throws IOException
	{
		DvrStreamManagerFixture manager = new DvrStreamManagerFixture("myStream", 0);
		IDvrStreamStore store = manager.createStore("myStream.0");
		// created as a recordable store creates them, with the class names its configuration gives
		IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(store.getAppInstance(), DvrDefaultFileSystem.class.getName(), folder.getRoot().getPath(), "dvr/_definst_/myStream.0");
		assertTrue(fileSystem.createFileSystem());
		IDvrManifestPersister persister = DvrManifestWriterFactory.createInstance(store.getAppInstance(), DvrManifestPersister.class.getName(), fileSystem, store);

		// container 0: its chunks were purged, its manifest is left; container 1 still holds a chunk; container 2 is empty
		String[] containers = {"0000000000", "0000000001", "0000000002"};
		for (String container : containers)
			assertTrue(fileSystem.createContainer(container));
		File streamDir = new File(fileSystem.getBasePath());
		assertTrue(new File(streamDir, containers[0] + "/" + DvrManifestUtils.createContainerManifestName(containers[0])).createNewFile());
		assertTrue(new File(streamDir, containers[1] + "/" + DvrManifestUtils.createContainerManifestName(containers[1])).createNewFile());
		assertTrue(new File(streamDir, containers[1] + "/9-300").createNewFile());

		persister.purgeIndividualManifests(new TreeSet<String>(Arrays.asList(containers)));

		assertFalse(fileSystem.exists(containers[0]));
		assertFalse(fileSystem.exists(containers[2]));
		assertArrayEquals(new String[] {containers[1]}, fileSystem.listContainers());
		assertTrue(fileSystem.exists(containers[1], "9-300"));
	}
}
