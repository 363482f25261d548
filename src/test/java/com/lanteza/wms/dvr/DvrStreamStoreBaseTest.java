package com.lanteza.wms.dvr;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import org.junit.Test;

public class DvrStreamStoreBaseTest
{
	@Test
	public void chunkThatCannotBeStoredGetsNoManifestEntry()
	{
		DvrStreamStoreBase store = new DvrRecordableStreamStore(new DvrStreamManagerFixture("myStream", 60), "myStream");
		store.chunker = new DvrArtifactChunker(store, 600);
		// storage whose chunk folder cannot be created, as on a full disk
		store.fileSystem = answer(IDvrFileSystem.class);

		assertNull(store.addChunk(9, 0, 0, 0, 2000, 0, new DvrChunk()));
	}
}
