package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

/**
 * One vhost with a "live" application in a temporary home folder, set up as the server's
 * StreamTypes.xml and RTP.xml would (their paths are hidden strings, so the tests register the
 * entries the config files name), shared by the RTP and live tests.
 */
public class RTPTestVHost
{
	public static final String APP = "live";
	private static VHost vhost = null;

	public static synchronized VHost get() throws Exception
	{
		if (vhost == null)
		{
			File home = Files.createTempDirectory("vhost").toFile();
			home.deleteOnExit();
			new File(home, APP).mkdir();
			new File(home, APP).deleteOnExit();
			VHost v = new VHost("_defaultVHost_");
			v.init(home.getPath() + File.separator);
			v.getStreamTypes().getStreamDefs().put(APP, new StreamItem(APP, MediaStreamLiveAbstract.class.getName(), MediaStreamLivePlay.class.getName()));
			RTPContext rtpContext = v.getRTPContext();
			addDePacketizer(rtpContext, "rfc3984h264", "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264");
			addDePacketizer(rtpContext, "mpeg4aac", "com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC");
			vhost = v;
		}
		return vhost;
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
	public static RTPStream newStream(String streamName, int mode) throws Exception
	{
		VHost v = get();
		RTPSession session = new RTPSession(streamName + System.nanoTime());
		session.setVHost(v);
		RTPStream stream = new RTPStream(v.getRTPContext(), streamName);
		stream.setSession(session);
		stream.setAppName(APP);
		stream.setAppInstanceName("_definst_");
		stream.setStreamName(streamName);
		stream.setStreamType(APP);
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

	public static ByteArrayOutputStream out()
	{
		return new ByteArrayOutputStream();
	}
}
