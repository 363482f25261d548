package com.lanteza.wms.httpstreamer.dvrrepeater;

import static com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPublisher.proxy;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// the chunks a DVR repeater edge asks for, as onDvrChunk loads them into the response holder
public class HTTPStreamerAdapterDvrChunkStreamerTest
{
	@Test
	public void eachBlockCarriesTheTypeOfItsChunk() throws Exception
	{
		Map<String, Object> storeAnswers = new HashMap<String, Object>();
		storeAnswers.put("getDvrChunkByIndex", new DvrChunk());
		Map<String, Object> managerAnswers = new HashMap<String, Object>();
		managerAnswers.put("getStreamStore", proxy(IDvrStreamStore.class, storeAnswers));

		Method load = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("loadDvrChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		load.setAccessible(true);
		DvrRawChunksHolder holder = (DvrRawChunksHolder)load.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), proxy(IDvrStreamManager.class, managerAnswers), "myStream", new ArrayList<Integer>(Arrays.asList(8, 9)), 3, 4);

		List<DvrRawChunkBlock> blocks = holder.getBlockList();
		assertEquals(4, blocks.size());
		for (int i = 0; i < blocks.size(); i++)
		{
			assertEquals(3 + i / 2, blocks.get(i).getIndex());
			assertEquals(i % 2 == 0 ? 8 : 9, blocks.get(i).getType());
		}
	}
}
