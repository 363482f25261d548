package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A live stream published into an application instance whose vhost names one packetizer class, fed through the
// stream's packetizer runner; used by the cupertino, San Jose and Smooth live packetizer tests
public class LiveStreamPublisher
{
	public static final String PACKETIZER = "testpacketizer";
	public static final String STREAM = "myStream";
	// baseline 320x240 SPS and a PPS
	public static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	public static final byte[] PPS = {0x68, (byte)0xCE, 0x38, (byte)0x80};
	public static final byte[] AVC_CONFIG = {0x01, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0x00, (byte)SPS.length,
			SPS[0], SPS[1], SPS[2], SPS[3], SPS[4], SPS[5], SPS[6], SPS[7], 0x01, 0x00, (byte)PPS.length, PPS[0], PPS[1], PPS[2], PPS[3]};
	// AAC LC, 44.1 kHz, stereo
	public static final byte[] AAC_CONFIG = {0x12, 0x10};
	public static final int CTS = 100;

	public static MediaStreamLiveAbstract createStream(Class<?> packetizerClass, int videoCodecId, int audioCodecId)
	{
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, packetizerClass.getName()));
		Map<String, Object> vhostAnswers = new HashMap<String, Object>();
		vhostAnswers.put("getLiveStreamPacketizerList", packetizers);
		vhostAnswers.put("getIdleWorkers", new IdleWorkersUtil());
		vhostAnswers.put("getName", "_defaultVHost_");
		vhostAnswers.put("getHandlerThreadPool", new ThreadPool(null, "test")
		{
			public void execute(Runnable command)
			{
				command.run();
			}
		});
		IVHost vhost = proxy(IVHost.class, vhostAnswers);

		Map<String, Object> appAnswers = new HashMap<String, Object>();
		appAnswers.put("getName", "live");
		appAnswers.put("getVHost", vhost);
		IApplication app = proxy(IApplication.class, appAnswers);

		Map<String, Object> instanceAnswers = new HashMap<String, Object>();
		instanceAnswers.put("getName", "_definst_");
		instanceAnswers.put("getContextStr", "live/_definst_");
		instanceAnswers.put("getVHost", vhost);
		instanceAnswers.put("getApplication", app);
		instanceAnswers.put("getModFunctions", new ModuleFunctions());
		instanceAnswers.put("getStreamKeyPath", System.getProperty("java.io.tmpdir"));
		IApplicationInstance appInstance = proxy(IApplicationInstance.class, instanceAnswers);
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		instanceAnswers.put("getStreams", streams);

		MediaStreamLiveAbstract stream = new MediaStreamLiveAbstract();
		stream.init(streams, 1, new WMSProperties());
		stream.setName(STREAM);
		stream.setPublishVideoCodecId(videoCodecId);
		stream.setPublishAudioCodecId(audioCodecId);
		return stream;
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> iface, final Map<String, Object> answers)
	{
		final Map<String, WMSProperties> properties = new HashMap<String, WMSProperties>();
		return (T)Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (proxy, method, args) ->
		{
			String name = method.getName();
			if (answers.containsKey(name))
				return answers.get(name);
			Class<?> type = method.getReturnType();
			if (type == WMSProperties.class)
				return properties.computeIfAbsent(name, k -> new WMSProperties());
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			if (type == long.class)
				return 0L;
			if (type == double.class)
				return 0.0;
			return null;
		});
	}

	public static LiveStreamPacketizerRunner runner(MediaStreamLiveAbstract stream)
	{
		Map<String, Object> names = new HashMap<String, Object>();
		names.put(PACKETIZER, null);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, null);
		runner.setLiveStreamPacketizers(names);
		return runner;
	}

	// the packetizer the stream's packetizer runner creates and feeds with the packets
	public static ILiveStreamPacketizer publish(MediaStreamLiveAbstract stream, List<AMFPacket> packets)
	{
		LiveStreamPacketizerRunner runner = runner(stream);
		for (AMFPacket packet : packets)
			runner.handlePacket(packet);
		return stream.getStreams().getLiveStreamPacketizer(STREAM, PACKETIZER, false);
	}

	// a serialized repeater item as one message, the way an edge's repeater receiver reads it
	public static byte[] message(DvrRepeaterHolderSerialized serialized)
	{
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
		if (serialized.getData() != null)
			message.write(serialized.getData(), serialized.getDoffset(), serialized.getDlen());
		return message.toByteArray();
	}

	public static AMFPacket packet(int type, long timecode, byte[]... parts)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.write(part, 0, part.length);
		AMFPacket packet = new AMFPacket(type, 1, body.size());
		packet.addData(body.toByteArray(), 0, body.size());
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	// a NAL unit with a 4 byte length prefix and a pattern body
	public static byte[] nalUnit(int header, int len)
	{
		byte[] nal = new byte[4 + len];
		nal[2] = (byte)(len >> 8);
		nal[3] = (byte)len;
		nal[4] = (byte)header;
		for (int i = 5; i < nal.length; i++)
			nal[i] = (byte)(i * 7 + len);
		return nal;
	}

	public static AMFPacket videoFrame(long timecode, boolean key)
	{
		return packet(9, timecode, new byte[]{(byte)(key ? 0x17 : 0x27), 0x01, 0, 0, CTS}, nalUnit(key ? 0x65 : 0x41, key ? 700 : 30 + (int)(timecode / 100) % 7));
	}

	public static AMFPacket audioFrame(int index)
	{
		return packet(8, audioTime(index), new byte[]{(byte)0xAF, 0x01}, new byte[20 + index % 5]);
	}

	public static long audioTime(int index)
	{
		return Math.round(index * 1024 * 1000.0 / 44100);
	}

	// the codec configs, then 10 fps video with a key frame every 2 s and AAC frames of 1024 samples, interleaved by time, up to lastVideoTime
	public static List<AMFPacket> h264AACPackets(long lastVideoTime)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(packet(9, 0, new byte[]{0x17, 0, 0, 0, 0}, AVC_CONFIG));
		packets.add(packet(8, 0, new byte[]{(byte)0xAF, 0x00}, AAC_CONFIG));
		int audioIndex = 0;
		for (long videoTime = 0; videoTime <= lastVideoTime; videoTime += 100)
		{
			while (audioTime(audioIndex) <= videoTime)
				packets.add(audioFrame(audioIndex++));
			packets.add(videoFrame(videoTime, videoTime % 2000 == 0));
		}
		return packets;
	}
}
