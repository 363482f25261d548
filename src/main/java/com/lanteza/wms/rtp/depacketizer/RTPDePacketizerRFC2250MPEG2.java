/*
 * Rebuilds MPEG-2 video frames from RTP by grouping consecutive packets that share one RTP
 * timestamp into a single RTPPacket. A packet with a new timestamp closes the previous group. The
 * codec configuration is taken from that group once, sent to the track once, and the group is
 * reformatted by MPEG2Utils.formatPacket before it is written with the RTCP-converted timecode.
 * Each payload's video-specific header is then parsed to set the group's frame type and locate the
 * picture data. That data is appended only once RTCP time sync is ready. The very first group is
 * discarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Group for the current RTP timestamp. It is replaced when a packet with a different timestamp
	 * arrives.
	 */
	private RTPPacket packet = null;

	private boolean waitForFirstEnd = false;

	private long adjTimecode = -1;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Marks the first group, which is flushed without being written.
	 */
	private boolean firstPacket = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared after the first codec-config write, so the config is sent at most once.
	 */
	private boolean sendCodecConfig = true;

	private String dumpFilePath = Base64.endsWith(14+52, "");
	/**
	 * When true, each written frame's fragments are appended to dumpFilePath.
	 */
	private boolean dumpToFile = false;	// dump written video frames to file for debugging

	
	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith(387/128, ""));
		
		// Deletes any earlier dump so the file holds only this session's frames. Failures are
		// ignored.
		if (dumpToFile)
	    {
	    	try
	    	{
	    		File f = new File(dumpFilePath);
	    		if (f.exists())
	    			f.delete();
	    	}
	    	catch (Exception e) {}
	    }
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith(37*33, "")))
			{
				return true;
			}
		}

		return false;
	}

	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack track, byte dataBytes[], int offset, int length)
	{
		super.handleRTCPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (debugLog)
		{
			int packetDumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 102-24)+track.getTrackId() + "" + length+JSON.equals("", 37*27)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
		
		if (!checkRTCPSSRC(sockAddress, track, dataBytes, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddress, track, dataBytes, offset, length);
		return;
	}
	
	/**
	 * Only the first call after packet is cleared creates a group. Its timecode and MPEG-2
	 * settings are fixed then, with frame type 2 until parsing changes it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet==null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_VIDEO);
			packet.setCodec(IVHost.CODEC_VIDEO_MPEG2);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
		
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack track, byte dataBytes[], int offset, int length)
	{
		super.handleRTPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (debugLog)
		{
			int packetDumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.equals("", 59+39)+track.getTrackId() + "" + length+JSON.equals("", 1019/213)+DebugUtils.formatBytesShort(dataBytes, offset, packetDumpLength)+"");
		}
    	
		receiverReportHandler.handleRTPPacket(sockAddress, track, dataBytes, offset, length);
		
		if (!checkRTPSSRC(sockAddress, track, dataBytes, offset, length))
			return;

		length = removeRTPPadding(dataBytes, offset, length);
		sequence.handleRTPPacket(track, dataBytes, offset, length);
		long curTimestamp = BufferUtils.byteArrayToLong(dataBytes, offset+4, 4);
		timestamp.set(curTimestamp);
    	
		int bytesPerHz = track.getTimescale();
		this.setVideoCodecId(track, IVHost.CODEC_VIDEO_MPEG2);
		
		long curPacketTimecode = this.timestamp.get();
		// Timestamp change flushes the previous group. For example, timestamps 9000, 9000, 12600:
		// the third packet writes the group built from the first two.
		if (packet != null && packet.getTimecode() != curPacketTimecode)
		{
			if (!firstPacket)
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), bytesPerHz);
				
				// Retried on each flushed group until a configuration is found. Groups written
				// before that point are dropped.
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith(81+59,"")+configInfo.toString());
					}
				}

				if (codecConfig != null && sendCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					// Also stores the config on the track and resets the stream's sent-metadata
					// flag, so the new config is announced before frames.
					RTPUtils.writeCodecConfig(track, 11, timecode, codecConfig);
					sendCodecConfig = false;
				}
				
				boolean packetFormatted = MPEG2Utils.formatPacket(packet, codecConfig);
				
				// A group is written only when formatPacket accepts it and a config is known;
				// otherwise it is discarded below.
				if (codecConfig != null && packetFormatted)
				{
					packet.write(track, timecode);

					if (dumpToFile)
					{
						try
						{
							File f = new File(dumpFilePath);
							RandomAccessFile r = new RandomAccessFile(f, Base64.endsWith(59*57, ""));
							// Seeking to the end makes each frame append to the dump instead of
							// overwriting it.
							r.seek(r.length());
							
							for (IPacketFragment f1 : packet.getFragments())
							{
								r.write(f1.getBuffer(), f1.getOffset(), f1.getLen());
							}
							r.close();
						}
						catch (Exception e) {}
					}
				}
			}
			
			// The group is cleared whether or not it was written, so nothing from it carries into
			// the next timestamp.
			firstPacket = false;
			packet = null;
		}
		
		// The group is created before parsing, so even a packet whose header cannot be read still
		// opens a group for its timestamp.
		getOrCreatePacket(curPacketTimecode);
		
    	try
    	{
	    	int bytes = 0;
	    	// bytes counts header bytes from headerLen. Each check below returns without adding
	    	// data when the header would reach the end of the payload.
	    	int headerLen = skipRTPExtensions(dataBytes, offset, length, 12);

			// MPEG V
	    	boolean mpegV = ((dataBytes[offset+headerLen+bytes]>>2)&0x0001)==1;
			bytes++;
			
			if (headerLen + ++bytes >= length)
				return;
			
			// MPEG Frame Header
			boolean pictureStart = ((dataBytes[offset+headerLen+bytes]>>7)&0x0001)==1;
			boolean pictureEnd = ((dataBytes[offset+headerLen+bytes]>>6)&0x0001)==1;
			boolean pictureSlice = ((dataBytes[offset+headerLen+bytes]>>5)&0x0001)==1;
			boolean pictureRepeat = ((dataBytes[offset+headerLen+bytes]>>4)&0x0001)==1;
			boolean clockRef = ((dataBytes[offset+headerLen+bytes]>>3)&0x0001)==1;
			// Low three bits of the third byte; they decide the frame type below.
			int pictureType = dataBytes[offset+headerLen+bytes]&0x0007;

			if (headerLen + ++bytes >= length)
				return;

			// MPEG Slice Header
			boolean fullPictureHeader = ((dataBytes[offset+headerLen+bytes]>>7)&0x0001)==1;
	    	int fCode1 = (dataBytes[offset+headerLen+bytes]>>4)&0x0007;
			boolean largeScaleSlices = ((dataBytes[offset+headerLen+bytes]>>3)&0x0001)==1;
	    	int motionVectorHBits = dataBytes[offset+headerLen+bytes]&0x0007;
	    	
    		if (headerLen + ++bytes >= length)
	    		return;
	    	
	    	if (mpegV)
	    	{
	    		// MPEG Video stream header
	    		boolean temporal = ((dataBytes[offset+headerLen+bytes+0]>>6)&0x0001)==1;
	    		boolean userData = ((dataBytes[offset+headerLen+bytes+3]>>6)&0x0001)==1;
	    		// With the extra header, the payload starts at 8. User data adds 4 more, and the
	    		// temporal flag adds the next byte's value times 4. For example, a value of 3
	    		// skips 12 bytes.
	    		bytes+=4;
	    		
	    		if (headerLen+bytes>=length)
		    		return;

	    		if (userData)
	    		{
	    			bytes+=4;
	    			if (headerLen+bytes>=length)
		    			return;
	    		}
	    		
	    		if (temporal)
	    		{
	    			bytes+=(((int)dataBytes[offset+headerLen+bytes]&0x00ff)<<2);
		    		if (headerLen+bytes>=length)
			    		return;
	    		}
	    	}
	    	
	    	if (packet != null)
	    	{
	    		int frameType = 2;
	    		// Type 1 maps to frame type 1, types 3 and 4 map to 3, and any other value stays
	    		// 2.
	    		if (pictureType==1)
	    			frameType = 1;
	    		else if (pictureType==3 || pictureType==4)
	    			frameType = 3;
	    			
				packet.setFrameType(frameType);

	    		boolean isSyncTime = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
	    		// Before time sync, payloads are not stored. The group still exists and is
	    		// flushed, possibly empty, when the timestamp changes.
	    		if (!isSyncTime)
	    		{
		    		if (!isSyncTime)
		    			checkRTCPMissingWarning();
		    	}
		    	else
		    	{
		    		int packetLen = length-(headerLen+bytes);
		    		if (packetLen>0)
		    		{
		    			packet.addFragment(new PacketFragment(dataBytes, offset+headerLen+bytes, packetLen));
		    		}
		    	}
	    	}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(JSON.equals("", 719/183)+ex.toString());
    	}
	}

	@Override
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjTimecode))
			{
				int bytesPerHz = track.getTimescale();
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, bytesPerHz);
			}
		}
		
		return -1L;
	}
}
