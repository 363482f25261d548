package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuyDRMStreamNameMapFilesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void append(File file, String line) throws IOException
	{
		try (FileWriter writer = new FileWriter(file, true))
		{
			writer.write(line + "\n");
		}
	}

	@Test
	public void mapFileIsReloadedWhenItChangedCheckingAtMostEveryTwoSeconds() throws IOException
	{
		File file = folder.newFile("buydrmmap.txt");
		append(file, "myStream=myAlias");
		BuyDRMStreamNameMapFiles mapFiles = new BuyDRMStreamNameMapFiles();

		BuyDRMStreamNameMapFile loaded = mapFiles.getMapFile(file);
		append(file, "otherStream=otherAlias");
		BuyDRMStreamNameMapFile reloaded = mapFiles.getMapFile(file);
		assertNotSame(loaded, reloaded);

		assertSame(reloaded, mapFiles.getMapFile(file));
		// checked just now: a change is only seen at the next check
		append(file, "thirdStream=thirdAlias");
		assertSame(reloaded, mapFiles.getMapFile(new File(file.getPath())));
	}
}
