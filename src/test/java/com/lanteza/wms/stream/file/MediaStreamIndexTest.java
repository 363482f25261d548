package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaStreamIndexTest
{
	@Test
	public void aCloneEndsWhereTheFilledEntriesEnd()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);
		index.indexFileSet(2, 400);

		MediaStreamIndex clone = index.clone();
		assertEquals(3, clone.getLength());
		assertEquals(400, clone.indexFileLast());
		assertEquals(400, clone.indexFileGet(9000));
	}
}
