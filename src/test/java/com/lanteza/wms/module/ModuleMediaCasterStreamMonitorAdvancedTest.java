package com.lanteza.wms.module;

import static com.lanteza.io.ScheduledRandomAccessReaderWrapperTest.answer;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	private static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.addAll(Arrays.asList(names));
		return group;
	}

	@Test
	public void resetsEveryStreamOfLinkedNameGroups()
	{
		final Set<String> reset = new TreeSet<String>();
		IApplicationInstance noApp = answer(IApplicationInstance.class);
		final MediaStreamMap streams = new MediaStreamMap(noApp);
		streams.addNameGroup(group("b", "z"));
		streams.addNameGroup(group("b", "c"));
		final MediaCasterStreamMap casters = new MediaCasterStreamMap(noApp)
		{
			public MediaCasterStreamItem getMediaCaster(final String name)
			{
				return new MediaCasterStreamItem(1)
				{
					public IMediaCaster getMediaCaster()
					{
						return (IMediaCaster)Proxy.newProxyInstance(IMediaCaster.class.getClassLoader(), new Class<?>[] {IMediaCaster.class},
								(proxy, method, args) -> {
									if (method.getName().equals("forceReset"))
										reset.add(name);
									return null;
								});
					}
				};
			}
		};
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.streamMonitorResetNameGroups = true;
		module.badStreams.add(answer(IMediaCaster.class, "getStream", answer(IMediaStream.class, "getName", "z", "getExt", "")));

		module.onValidateMediaCastersStop(answer(IApplicationInstance.class, "getStreams", streams, "getMediaCasterStreams", casters));
		assertEquals("[b, c, z]", reset.toString());
	}
}
