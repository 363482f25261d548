package com.lanteza.wms.module;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleCoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final List<IMediaStream> initStreams = new ArrayList<IMediaStream>();

	public static class Reader extends MediaReaderMP3
	{
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
			initStreams.add(stream);
		}

		public long getDuration()
		{
			return 4000;
		}

		public void close()
		{
		}
	}

	private IClient client() throws Exception
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", Reader.class.getName()));
		IVHost vhost = answer(IVHost.class, "getStreamTypes", new StreamList(), "getMediaReaders", readers);
		IApplication app = answer(IApplication.class, "getVHost", vhost, "getConfigPath", folder.getRoot().getPath() + "/none.xml",
				"getApplicationPath", folder.getRoot().getPath(), "getName", "app");
		Constructor<ApplicationInstance> ctor = ApplicationInstance.class.getDeclaredConstructor(String.class, IApplication.class);
		ctor.setAccessible(true);
		ApplicationInstance appInstance = ctor.newInstance("_definst_", app);
		return answer(IClient.class, "getAppInstance", appInstance, "getVHost", vhost);
	}

	private static AMFDataList request(String... names)
	{
		AMFDataMixedArray array = new AMFDataMixedArray();
		for (int i = 0; i < names.length; i++)
			array.put(String.valueOf(i), names[i]);
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add(array);
		return params;
	}

	@Test
	public void mixedArrayReadsEachNamedStream() throws Exception
	{
		initStreams.clear();
		ModuleCore.getStreamLength(client(), null, request("one.mp3", "two.mp3"));
		assertEquals(2, initStreams.size());
	}

	@Test
	public void mixedArrayHandsTheReaderItsStream() throws Exception
	{
		initStreams.clear();
		ModuleCore.getStreamLength(client(), null, request("one.mp3"));
		assertEquals("one", initStreams.get(0).getName());
	}
}
