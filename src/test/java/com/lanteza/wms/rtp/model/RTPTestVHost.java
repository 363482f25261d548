package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One vhost with a "live" application in a temporary home folder, shared by the RTP and stream tests.
 * The names in StreamTypes.xml and RTP.xml are read through hidden strings, so the tests register
 * the entries those files would hold: the live stream type, a capture stream type, the H.264 depacketizer.
 */
public class RTPTestVHost
{
	public static final String APP = "live";
	public static final String CAPTURE = "capture";
	private static VHost vhost = null;
	private static AtomicInteger sessionIds = new AtomicInteger(1000);

	public static synchronized VHost get() throws Exception
	{
		if (vhost == null)
		{
			Path home = Files.createTempDirectory("vhost");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(home.toFile())));
			new File(home.toFile(), APP).mkdir();
			VHost v = new VHost("_defaultVHost_");
			v.init(home + File.separator);
			v.getStreamTypes().getStreamDefs().put(APP, new StreamItem(APP, MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
			v.getStreamTypes().getStreamDefs().put(CAPTURE, new StreamItem(CAPTURE, CaptureMediaStream.class.getName(), null));
			RTPContext rtpContext = v.getRTPContext();
			addDePacketizer(rtpContext, "rfc3984h264", "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264");
			vhost = v;
		}
		return vhost;
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	private static void addDePacketizer(RTPContext rtpContext, String id, String className)
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem(id, className);
		item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
		rtpContext.getDePacketizerList().put(id, item);
	}

	public static IApplicationInstance appInstance() throws Exception
	{
		return get().getApplication(APP).getAppInstance("_definst_");
	}

	/** an RTP stream of an RTSP session, as RTSPRequestAdapter makes it for ANNOUNCE (publish) or DESCRIBE (play) */
	public static RTPStream newStream(String streamName, int mode, String streamType) throws Exception
	{
		VHost v = get();
		RTPSession session = new RTPSession(String.valueOf(sessionIds.incrementAndGet()));
		session.setVHost(v);
		session.setAppInstance(appInstance());
		RTPStream stream = new RTPStream(v.getRTPContext(), streamName);
		stream.setSession(session);
		stream.setAppName(APP);
		stream.setAppInstanceName("_definst_");
		stream.setStreamName(streamName);
		stream.setStreamType(streamType);
		stream.setMode(mode);
		stream.setRTSP(true);
		return stream;
	}

	/** a publishing track whose depacketizer RTPContext picks, set up for RTP interleaved on the RTSP connection */
	public static RTPTrack newPublishTrack(RTPStream stream, String trackId, int trackType, int timescale)
	{
		RTPTrack track = new RTPTrack(trackId);
		stream.addTrack(track);
		track.setTrackType(trackType);
		track.setTimescale(timescale);
		track.setInterleaved(true);
		track.setRTPDePacketizerName(stream.getRTPContext().getDePacketizerName(track));
		return track;
	}

	/** hands each interleaved RTP/RTCP frame ($, channel, length, data) to the track's message handlers */
	public static void deliverInterleaved(byte[] data, RTPTrack track)
	{
		int pos = 0;
		while (pos + 4 <= data.length)
		{
			int channel = data[pos + 1] & 0xFF;
			int len = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			if (channel % 2 == 0)
				track.getRTPMessageHandler().handleMessage(null, data, pos + 4, len);
			else
				track.getRTCPMessageHandler().handleMessage(null, data, pos + 4, len);
			pos += 4 + len;
		}
	}
}
