package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Plays a stream out over RTP: on each call it takes the packets that are due (from the live source stream,
// or from the RTP stream's media reader paced by the clock) and hands them to the packetizers of the RTP tracks
public class RTPPlayer
{
	public static final long VODBUFFERTIME = 1000;

	private IMediaStreamPlay player = null;
	private Object lock = new Object();

	// live: last packet sequence number sent and the first ones RTP-Info announced
	private long lastSeq = -1;
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;

	// VOD: packets read ahead of the clock, and the clock base
	private PlaylistCursor cursor = new PlaylistCursor();
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	private boolean vodAtEnd = false;
	private long vodStartTime = -1;
	private long vodStartTimecode = 0;

	public RTPPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long targetAudioSeq)
	{
		synchronized(lock)
		{
			this.targetAudioSeq = targetAudioSeq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long targetVideoSeq)
	{
		synchronized(lock)
		{
			this.targetVideoSeq = targetVideoSeq;
		}
	}

	private static int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = player.getParent().getRTPStream();
		return getNextSequence(rtpStream == null ? null : rtpStream.getVideoTrack());
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = player.getParent().getRTPStream();
		return getNextSequence(rtpStream == null ? null : rtpStream.getAudioTrack());
	}

	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			cursor = new PlaylistCursor();
			vodPackets.clear();
			vodAtEnd = false;
			vodStartTime = -1;
		}
	}

	public void resetVODThrottling(long absTimecode)
	{
		synchronized(lock)
		{
			vodStartTime = System.currentTimeMillis();
			vodStartTimecode = absTimecode;
		}
	}

	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, long duration)
	{
		synchronized(lock)
		{
			long startTimecode = vodPackets.isEmpty() ? rtpStream.getVODLastTimeTC() : vodPackets.get(0).getAbsTimecode();
			readVODPackets(rtpStream, startTimecode + duration);
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	private void readVODPackets(RTPStream rtpStream, long maxTimecode)
	{
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || vodAtEnd)
			return;
		if (!vodPackets.isEmpty() && vodPackets.get(vodPackets.size() - 1).getAbsTimecode() >= maxTimecode)
			return;

		cursor.getWriteControl().setMaxTC(maxTimecode);
		mediaReader.writePackets(vodPackets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		if (cursor.getWriteResults().isHitEnd())
			vodAtEnd = true;
	}

	private List<AMFPacket> getVODPackets(RTPStream rtpStream)
	{
		if (vodStartTime < 0)
			resetVODThrottling(rtpStream.getVODStartTimeTC());

		long maxTimecode = vodStartTimecode + (System.currentTimeMillis() - vodStartTime) + VODBUFFERTIME;
		long playLen = rtpStream.getVODPlayLen();
		if (playLen > 0 && maxTimecode > playLen)
			maxTimecode = playLen;

		readVODPackets(rtpStream, maxTimecode);

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		while(!vodPackets.isEmpty() && vodPackets.get(0).getAbsTimecode() < maxTimecode)
			packets.add(vodPackets.remove(0));

		if (!packets.isEmpty())
			rtpStream.setVODLastTimeTC(packets.get(packets.size() - 1).getAbsTimecode());
		return packets;
	}

	private List<AMFPacket> getLivePackets(IMediaStream srcStream)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		List<AMFPacket> playPackets = srcStream.getPlayPackets();
		if (playPackets == null || playPackets.isEmpty())
			return packets;

		if (lastSeq < 0)
		{
			// start where RTP-Info said, else at the newest video key frame, else with the next packet
			long startSeq = -1;
			if (targetAudioSeq >= 0 || targetVideoSeq >= 0)
				startSeq = (targetAudioSeq < 0 || (targetVideoSeq >= 0 && targetVideoSeq < targetAudioSeq)) ? targetVideoSeq : targetAudioSeq;
			else
			{
				for(int i = playPackets.size() - 1; i >= 0; i--)
				{
					AMFPacket packet = playPackets.get(i);
					if (FLVUtils.isVideoKeyFrame(packet))
					{
						startSeq = packet.getSeq();
						break;
					}
				}
			}
			lastSeq = startSeq >= 0 ? startSeq - 1 : playPackets.get(playPackets.size() - 1).getSeq();
		}

		for(AMFPacket packet : playPackets)
		{
			long seq = packet.getSeq();
			if (seq <= lastSeq)
				continue;
			lastSeq = seq;
			if ((packet.getType() == IVHost.CONTENTTYPE_AUDIO && seq < targetAudioSeq) || (packet.getType() == IVHost.CONTENTTYPE_VIDEO && seq < targetVideoSeq))
				continue;
			packets.add(packet);
		}
		return packets;
	}

	public int play(OutputStream outputStream)
	{
		int sent = 0;
		synchronized(lock)
		{
			IMediaStream stream = player.getParent();
			RTPStream rtpStream = stream.getRTPStream();
			if (rtpStream == null || rtpStream.isPaused())
				return 0;

			if (rtpStream.isResetPlayStream())
			{
				reset();
				rtpStream.setResetPlayStream(false);
			}

			IMediaStream packetStream = stream;
			List<AMFPacket> packets = null;
			if (rtpStream.isLive())
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				packetStream = appInstance == null ? null : appInstance.getStreams().getStream(rtpStream.getStreamName());
				if (packetStream == null)
					return 0;
				packets = getLivePackets(packetStream);
			}
			else
				packets = getVODPackets(rtpStream);

			RTPTrack streamTrack = rtpStream.getStreamTrack();
			Set<RTPTrack> usedTracks = new HashSet<RTPTrack>();
			for(AMFPacket packet : packets)
			{
				RTPTrack track = streamTrack;
				if (track == null)
				{
					if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
						track = rtpStream.getAudioTrack();
					else if (packet.getType() == IVHost.CONTENTTYPE_VIDEO)
						track = rtpStream.getVideoTrack();
				}

				IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
				if (packetizer == null)
					continue;

				sent += packetizer.handleAMFPacket(outputStream, packetStream, track, packet, packet.getAbsTimecode());
				usedTracks.add(track);
			}

			for(RTPTrack track : usedTracks)
				sent += track.getRTPPacketizer().flushPackets(outputStream, packetStream, track);
		}
		return sent;
	}
}
