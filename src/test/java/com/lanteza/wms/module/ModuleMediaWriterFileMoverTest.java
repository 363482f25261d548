package com.lanteza.wms.module;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleMediaWriterFileMoverTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void keepsSourceWhenCopyFails() throws Exception
	{
		File source = folder.newFile("rec.mp4");
		Files.write(source.toPath(), new byte[] {1, 2, 3});
		// the target name is taken by a folder that holds a file: the copy fails and the name still exists
		File target = folder.newFolder("out.mp4");
		new File(target, "other").createNewFile();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = target.getPath();
		mover.extension = ".mp4";
		mover.versionExisting = false;
		mover.deleteSource = true;
		IApplicationInstance appInstance = answer(IApplicationInstance.class, "getVHost", answer(IVHost.class),
				"getApplication", answer(IApplication.class));
		mover.onWriteComplete(answer(IMediaStream.class, "getName", "rec", "getStreams", new MediaStreamMap(appInstance)), source);
		assertTrue(source.exists());
	}
}
