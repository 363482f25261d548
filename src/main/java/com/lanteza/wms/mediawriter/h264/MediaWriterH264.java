/*
 * Records a stream into a MOOV-atom based media file through QTWriterUtils and a shared
 * QTWriterContext. Each writePackets call detects codec configuration once per track from the
 * first buffered packets, interleaves audio, video and data packets by timecode through FLVUtils,
 * rebases timecodes to the first written packet, strips the FLV tag header bytes and hands each
 * payload to its track. The samples go to the stream file and to a companion file set as the
 * context's temporary output. An append call first loads an existing file back into the context,
 * or versions or deletes it. A paused call flushes, writes the MOOV atom, deletes the companion
 * file and notifies the application once; setParent must come before any write, because the write
 * path reads the stream.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Parent stream that supplies the output file, properties, client and append flag;
	 * writePacketsInternal dereferences it directly.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	/**
	 * Filled by putMetaData; after setExtraMetadata, later puts go into the map the caller
	 * supplied.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing file that cannot be appended to is kept as a versioned copy instead
	 * of being deleted.
	 */
	private boolean versionFile = false;

	/**
	 * Each pending flag is cleared once its track is configured, so codec detection runs at most
	 * once per writer.
	 */
	private boolean pendingAudioConfig = true;
	private boolean pendingVideoConfig = true;
	private boolean pendingDataConfig = true;
	/**
	 * Forces the first sample of each track to timecode 0, even when another track set the base
	 * earlier.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * The onTimeCoordInfo sample is written once, before the first data sample.
	 */
	private boolean timeCoordInfoPending = true;
	
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;

	/**
	 * Number of FLV tag bytes skipped before the payload: 1 by default, 2 for AAC (format byte
	 * plus packet type), 5 for H.264 (format byte, packet type and three composition-time bytes).
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private int audioSampleSize = 1;
	/**
	 * Shared across calls, so tracks and their samples accumulate until the MOOV atom is written.
	 */
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every call and kept between calls.
	 */
	private long[] interleaveTimes = new long[3];

	/**
	 * Limits each unsupported-codec warning to one per writer.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first keyframe; skipPackets also
	 * holds back audio during that wait on an append call.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean keyFrameSeen = false;

	/**
	 * Absolute timecode of the first written packet of any type; every later timecode is measured
	 * from it, and timecodeBaseSet makes sure it is set only once.
	 */
	private long baseTimecode = 0;
	private boolean timecodeBaseSet = false;
	private double timeCoordTime = 0.0;
	/**
	 * Largest rebased timecode written so far, in milliseconds.
	 */
	private long durationMillis = 0;
	private boolean debugLogging = false;
	/**
	 * Duration of the file loaded for append; cue point timecodes are shifted by it so they follow
	 * the existing content.
	 */
	private long appendDurationMillis = 0;
	
	/**
	 * Defaults that the stream properties override on the first write.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
    /**
     * Re-armed by each append call and cleared after notifying, so completion is reported once per
     * recording session.
     */
    protected boolean notifyWriteComplete = true;

	/**
	 * True means the properties have not been read yet; it is cleared after the first read.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(Base64.endsWith(10 - -21, ""));
		}		
	}
	
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(JSON.equals("", 513 / 137)+describeClient()+JSON.equals("", -9 - -33)+writerItem);
		}		
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(Base64.endsWith(11 * 57, "") + describeClient() + Base64.endsWith(406 / 104, "") + stream);
		}		
	}
	
	/**
	 * Delegates the write, then clears every list, so the caller's buffers are consumed; cuePoints
	 * may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List cuePoints, boolean append, boolean paused)
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(Base64.endsWith(68 + 49, "")+describeClient()+JSON.equals("", 70 + 4)+append+Base64.endsWith(10 - -44, "")+append);
		}
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, cuePoints, append, paused);
		
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (cuePoints != null)
			cuePoints.clear();
	}
	
	/**
	 * Returns the client id as text, or a fixed fallback string when there is no stream or no
	 * client.
	 */
	private final String describeClient()
	{
		String clientInfo = Base64.endsWith(41 * 31, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientInfo = ""+client.getClientId();
		}
		return clientInfo;
	}
	
	/**
	 * Rebuilds or loads the file on append, configures tracks, writes the interleaved samples and,
	 * when paused, finishes the file. Exceptions during writing are logged, and the files are
	 * still closed afterwards.
	 */
	public void writePacketsInternal(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List cupPoits, boolean append, boolean paused)
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(JSON.equals("", -37 + 39)+describeClient()+Base64.endsWith(572 / 174, "") + append + JSON.equals("", -23 - 57) + append + JSON.equals("", 5 - 51) + stream.isAppend());
		}
        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.equals("", 1287 / 242) + append + JSON.equals("", 62 - -29) + paused + Base64.endsWith(62 - 56, "") + audioPackets.size() + Base64.endsWith(21 * 61, "") + videoPackets.size() + JSON.equals("", 5 * 39) + dataPackets.size());
		File streamFile1 = stream.getStreamFileForWrite();
        // Companion path formed by appending a suffix to the output path; it is opened below and
        // passed to the context as temporary output.
        File streamFile = new File(streamFile1.getAbsolutePath() + JSON.equals("", 125 + 49));
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
                recordData = props.getPropertyBoolean(JSON.equals("", 13 * 59), recordData);
                recordOnMetaData = props.getPropertyBoolean(JSON.equals("", 788 / 178), recordOnMetaData);				
			}
			propertiesLoaded = false;
		}
		boolean isMdat = false;
		// An append call starts a session: the existing file is either continued or replaced.
		if (append)
		{
            WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.equals("", 78 + 60) + streamFile1.getAbsolutePath() + JSON.equals("", 571 / 147) + streamFile.getAbsolutePath());

			// Local copy, so a failed load can force versioning for this call without changing the
			// field.
			boolean versionFile = this.versionFile;
			// Starts as the stream's append flag; it stays true only if loadForAppend succeeds on
			// the existing file.
			isMdat = stream.isAppend();
			notifyWriteComplete = true;
			writerContext.setOutPath(streamFile1.getAbsolutePath());

			// A leftover companion file from an earlier session is removed so the new one starts
			// empty.
			if (streamFile.exists())
			{
				if (debugLogging)
				{
                    WMSLoggerFactory.getLogger(null).info(Base64.endsWith(45 * 45, "")+describeClient()+JSON.equals("", 73 + 101));
				}
				try
				{
					streamFile.delete();
				}
				catch(Exception ei)
				{
					
				}
			}
			
			if (streamFile1.exists())
			{
				// Reads the existing file into the context while writing to the companion file; if
				// either file fails to open, isMdat keeps the stream's value.
				if (isMdat)
				{                	
					RandomAccessFile fipj = null;
					RandomAccessFile fotp = null;

					try
					{
                        fipj = new WowzaRandomAccessFile(streamFile1, JSON.equals("", 601 / 107));
					}
					catch(Exception e)
					{
						fipj = null;
					}
					
					if (fipj != null)
					{
						try
						{
                            fotp = new WowzaRandomAccessFile(streamFile, Base64.endsWith(81 + 32, ""));
						}
						catch(Exception ef)
						{
							fotp = null;
						}
						if (fotp != null)
						{
							// A false result means the existing file cannot be continued, so it is
							// versioned below rather than lost.
							isMdat = QTWriterUtils.loadForAppend(fipj, fotp, writerContext);
							if (!isMdat)
								versionFile = true;
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					// Both files are closed whatever happened above; close errors are ignored.
					if (fotp != null)
					{
						try
						{
							fotp.close();
						}
						catch(Exception ei)
						{}
						fotp = null;
					}
					
					if (fipj != null)
					{
						try
						{
							fipj.close();
						}
						catch(Exception ei)
						{}
						fipj = null;
					}
				}

				// When not continuing the existing data, the old file is moved aside or deleted so
				// that a fresh header can be written to an empty file later.
				if (!isMdat)
				{
					if (versionFile)
                        FileUtils.versionFile(streamFile1); // keep the existing file as a versioned copy
					else
					{
						try
						{
							streamFile1.delete();
						}
						catch(Exception ei)
						{
							
						}
					}
				}
			}
			else
				isMdat = false;
		}
		
		// The first pass looks for an AAC sequence header (second byte 0) anywhere in the buffer
		// and uses it as the config packet for extractAACCodecInfoFromStream.
		if (pendingAudioConfig && audioPackets.size() > 0)
        { // do audio config check
			AMFPacket audioConfigPacket = null;
			for(int i=0,l=audioPackets.size();i<l;i++)
			{
                ByteBuffer audioPacket = (ByteBuffer) audioPackets.get(i);
				if (audioPacket.limit()<2)
					continue;

				byte firstByte = audioPacket.get(0);
				byte secondByte = audioPacket.get(1);
                int audioCodec = FLVUtils.getAudioCodec(firstByte);
				boolean isAudioConfig = (audioCodec==IVHost.CODEC_AUDIO_AAC && secondByte==0); // AAC sequence header
				if (!isAudioConfig)
					continue;
				
				audioConfigPacket = new AMFPacket();
				audioConfigPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				audioConfigPacket.setTimecode(0);
				audioConfigPacket.setAbsTimecode(0);
				audioConfigPacket.setDataBuffer(audioPacket);
				break;
			}

			// Acts only on the first buffered packet and leaves after one pass; an empty first
			// packet leaves pendingAudioConfig set, so detection retries on the next call.
			for(int i=0,l=audioPackets.size();i<l;i++)
			{
				long timecode = ((Long)audioTimecodes.get(0)).longValue();
                ByteBuffer audioPacket = (ByteBuffer) audioPackets.get(0);
				if (audioPacket.limit()<=0)
					break;

                byte firstValue = audioPacket.get(0);
                // The codec is the high nibble of the first byte; for example, 0xAF gives
                // (0xAF>>4)&0x0F = 0xA.
                audioCodecId = ((firstValue)>>4)&0x0F; // set audio codec
				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);
                WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith(-40 - -44, "")+timecode+JSON.equals("", -14 - -18)+Integer.toHexString(audioCodecId)+JSON.equals("", 95 - 22)+audioCodecName+JSON.equals("", 1028 / 207)+audioHeaderLength);		
				
				if (audioCodecId == IVHost.CODEC_AUDIO_AAC)
                {
					audioHeaderLength = 2;
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode, audioConfigPacket);
				}
				else if (audioCodecId == IVHost.CODEC_AUDIO_MP3)
                {
					byte[] audiodata = ((ByteBuffer)audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(audiodata, audioTrack);
				}
				else if (audioCodecId == IVHost.CODEC_AUDIO_SPEEX)
                {
					byte[] audiodata = ((ByteBuffer)audioPackets.get(0)).array();
					if (audioTrack == null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractSpeexCodecInfoFromPacket(audiodata, audioTrack);
				}
                else if (warnAudioCodec)
                { // other
                    WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(59 * 15, "") + audioCodecName);
                    warnAudioCodec = false;
                }
				
				pendingAudioConfig = false;
				break;
			}
		}
		
		// Same two-pass detection for video: the first pass finds an H.264 sequence header, and
		// the second reads the codec from the first packet.
		if (pendingVideoConfig && videoPackets.size() > 0)
        { // do video config check
			AMFPacket videoConfigPacket = null;
			for(int i=0,l=videoPackets.size();i<l;i++)
			{
                ByteBuffer videoPacket = (ByteBuffer) videoPackets.get(i);
				if (videoPacket.limit()<2)
					continue;

				byte firstByte = videoPacket.get(0);
				byte secondByte = videoPacket.get(1);
                int videoCodec = FLVUtils.getVideoCodec(firstByte);
                boolean isVideoConfig = (videoCodec == IVHost.CODEC_VIDEO_H264 && secondByte==0); // H.264 sequence header
				if (!isVideoConfig)
					continue;
					
				videoConfigPacket = new AMFPacket();
				videoConfigPacket.setType(IVHost.CONTENTTYPE_VIDEO);
				videoConfigPacket.setTimecode(0);
				videoConfigPacket.setAbsTimecode(0);
				videoConfigPacket.setDataBuffer(videoPacket);
				break;
			}
				
			for(int i=0,l=videoPackets.size();i<l;i++)
			{
				long timecode = ((Long)videoTimecodes.get(0)).longValue();
                ByteBuffer videoPacket = (ByteBuffer) videoPackets.get(0);
				if (videoPacket.limit()<=0)
					break;

				// The codec is the low nibble; for example, 0x17 gives 7.
				videoCodecId = (((videoPacket.get(0)))&0x0F); // set video codec
				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith(-36 - -15, "") + timecode + Base64.endsWith(1122 / 184, "") + Integer.toHexString(videoCodecId) + JSON.equals("", 363 / 56) + videoCodecName + Base64.endsWith(947 / 181, "") + videoHeaderLength);		
				
				if (videoCodecId == IVHost.CODEC_VIDEO_H264)
                {
					videoHeaderLength = 5;
					if (videoTrack == null)
						videoTrack = writerContext.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode, videoConfigPacket);
				}
                else if (warnVideoCodec)
                {
                    WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith(39 * 15, "") + videoCodecName);
                    warnVideoCodec = false;
				}
				pendingVideoConfig = false;
				break;
			}
		}
		
		// The data track is given two data type names, sample type 3 and a timescale of 1000, so
		// its sample times count milliseconds.
		if (pendingDataConfig && dataPackets.size() > 0)
        { // do data config
			if (dataTrack == null)
				dataTrack = writerContext.getDataTrack();
			
			if (dataTrack != null)
			{
				QTWriterContextTrackCodecConfig codecConfigInfo = new QTWriterContextTrackCodecConfig();
                codecConfigInfo.addDataType(JSON.equals("", 61 * 39));
                codecConfigInfo.addDataType(Base64.endsWith(49 + 88, ""));
				dataTrack.addCodecConfig(codecConfigInfo);
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
				
				pendingDataConfig = false;
			}
		}
		
        // During an append with keyframe waiting, audio is held back only when more than two video
        // packets are buffered; the first video keyframe ends the skipping.
        if (append && waitForVideoKeyFrame)
		{
			skipPackets = videoPackets.size()>2;
		}

		RandomAccessFile outputStream = null;
		RandomAccessFile fotp = null;
		
		try
		{
            // Both files are positioned at their end, so each call appends after the previous
            // call's output.
            outputStream = new WowzaRandomAccessFile(streamFile1, Base64.endsWith(61 - 32, ""));
			outputStream.seek(outputStream.length());
            fotp = new WowzaRandomAccessFile(streamFile, JSON.equals("", 1116 / 197));
			fotp.seek(fotp.length());
			writerContext.setTmpOut(fotp);
			// The header is written only for a fresh file, not when continuing a loaded one.
			if (append && !isMdat)
				QTWriterUtils.writeNewFileHeader(outputStream, writerContext);
			
			// this interleaves the streams based on timecode
			List packets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, cupPoits, interleaveTimes);
			for(int i=0, l=packets.size(); i<l; i++)
			{
				AMFPacket packet = (AMFPacket)packets.get(i);
				
				// Rebases to the first written packet, clamping earlier packets to 0.
				long timecode = packet.getAbsTimecode()-baseTimecode;
				if (timecode < 0)
					timecode = 0;
				
				int packetType = packet.getType();
			
				// skip data packets when data recording is off, and onMetaData packets unless they are recorded too
				if (packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3)
				{
					// Data packets are dropped when recordData is off; onMetaData packets are also
					// dropped unless recordOnMetaData is on.
					if (!recordData || !recordOnMetaData && FLVUtils.isOnMetadataPacket(packet))
						continue;
				}
                
				byte[] outOfStreamPacket = packet.getData();
                int packetSize = packet.getSize();
				// Empty packets carry nothing to write.
				if(packetSize <= 0)
					continue;
				
				int firstByte = packet.getFirstByte();
				
				if (packetType == IVHost.CONTENTTYPE_DATA0 || packetType == IVHost.CONTENTTYPE_DATA3)
                { // cue point and other data tracks
                    
					// A data packet can set the time base if it is the first packet written.
					if (!timecodeBaseSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
					
					// add onTimeCoordInfo packet before the first data packet
					if (timeCoordInfoPending)
					{
                        // dataTrack is assumed present here, because the data config block created
                        // it when data packets arrived.
                        byte[] firstDataBuffer = dataTrack.getOnTimeCoordInfoPacket(timeCoordTime);
						if (firstDataBuffer != null)
                            dataTrack.addPacket(outputStream, firstDataBuffer, 0, firstDataBuffer.length, false, dataTrack.millisToTimecode(0));
						timeCoordInfoPending = false;
					}
					
					// update CUE point timecodes
					AMFPacket updatedCuepointPacket = FLVUtils.updateOnCuePointTimecode(packet, timecode+appendDurationMillis);
					if (updatedCuepointPacket != null)
					{
                        packet = updatedCuepointPacket;
                        outOfStreamPacket = packet.getData();
                        packetSize = packet.getSize();
					}
										
                    dataTrack.addPacket(outputStream, outOfStreamPacket, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					if (timecode > durationMillis)
                        durationMillis = timecode;
				}
				else if (packetType == IVHost.CONTENTTYPE_AUDIO)
                {
					int audioCodec = FLVUtils.getAudioCodec(firstByte);
					// Only codecs configured above are written; audioTrack exists for exactly
					// these.
					if (audioCodec == IVHost.CODEC_AUDIO_AAC || audioCodec == IVHost.CODEC_AUDIO_MP3 || audioCodec == IVHost.CODEC_AUDIO_SPEEX)
                    {
                        if (packetSize >= 2)
                        {
                            int secondByte = packet.getSecondByte();
                            if (audioCodec == IVHost.CODEC_AUDIO_AAC)
                            { // do not write AAC config packet
                                // For AAC, only raw frames (second byte 1) are written; the
                                // sequence header was already consumed as config.
                                if (secondByte != 1)
                                    continue;
                            }
                        }
                        
                        // do not write frames if seeking for the first video keyframe
                        if (skipPackets)
                            continue;
                        
                        if (!timecodeBaseSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							timecodeBaseSet = true;
						}
						// For example, if video at absolute time 1000 set the base, the first
						// audio packet at 1040 would rebase to 40 but is written at 0.
						if (firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						
						// The payload starts after the tag header; audio samples are never marked
						// as sync.
						audioTrack.addPacket(outputStream, outOfStreamPacket, audioHeaderLength, packetSize-audioHeaderLength, false, audioTrack.millisToTimecode(timecode));

						if (timecode > durationMillis)
                            durationMillis = timecode;
					}
					else
					{
						if (warnAudioCodec)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
                            WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.equals("", 7 - -43) + audioCodecName);
							warnAudioCodec = false;
						}
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					if (videoCodec == IVHost.CODEC_VIDEO_H264)
                    {

                        if (packetSize >= 2)
						{
                            int secondByte = packet.getSecondByte();
							
							// A two-byte packet with these frame-type bits and a packet type of 0
							// or 1 carries no picture.
							if (packetSize == 2 && (firstByte&0x50) == 0x50 && (secondByte==0 || secondByte==1))
								continue; // skip video info/command frame

							// Only AVC NAL unit packets (second byte 1) are written; sequence
							// headers and end markers are dropped.
							if (videoCodec == IVHost.CODEC_VIDEO_H264 && secondByte != 1)
								continue; // write only AVC NAL unit packets
						}
						
						int frameType = FLVUtils.getFrameType(firstByte);

						boolean isKeyFrame = (frameType == FLVUtils.FLV_KFRAME);
						// keyFrameSeen is never reset, so only the writer's first keyframe is
						// awaited.
						if (waitForVideoKeyFrame && !keyFrameSeen)
						{
							if (isKeyFrame)
							{
								keyFrameSeen = true;
								skipPackets = false; // end skipping packets since we have seen a keyframe
							}
							else
							{ // do not write packets if we have not seen a keyframe yet.
								continue;
							}
						}						

						if (!timecodeBaseSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							timecodeBaseSet = true;
						}
						
						if (firstVideoPacket)
						{
							timecode = 0;
							firstVideoPacket = false;						
						}

						// The composition offset is the difference in track units; for example,
						// timecode 40 with an offset of 80 gives millisToTimecode(120) -
						// millisToTimecode(40).
						long timeCompositionOffset = 0;
						if (videoCodec == IVHost.CODEC_VIDEO_H264)
						{
							if (packetSize > 5)
							{
								long videoTimeOffset = FLVUtils.getVideoTimecodeOffset(outOfStreamPacket);
								if (videoTimeOffset != 0)
                                    timeCompositionOffset = videoTrack.millisToTimecode(timecode + videoTimeOffset) - videoTrack.millisToTimecode(timecode);
							}
						}
						// The sync flag follows the FLV frame type, so keyframes are marked as
						// sync samples.
						videoTrack.addPacket(outputStream, outOfStreamPacket, videoHeaderLength, packetSize-videoHeaderLength, isKeyFrame, videoTrack.millisToTimecode(timecode), timeCompositionOffset);
						if (timecode > durationMillis)
                            durationMillis = timecode;
					}
					else
					{
						if (warnVideoCodec)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.equals("", 110 + 37) + videoCodecName);
							warnVideoCodec = false;
						}
					}
				}
			}
			
			// A paused call ends the recording: buffered companion data is flushed into the output
			// before the MOOV atom.
			if (paused)
			{
				QTWriterUtils.flush(outputStream, fotp, writerContext);
				// write the MOOV atom at the end of the file
				QTWriterUtils.writeMOOVAtom(outputStream, writerContext);
			}
		}
		catch(Exception ei)
		{
            WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.endsWith(14 - -4, "") + streamFile1.getPath() + JSON.equals("", 3 * 19) + ei.toString());
			ei.printStackTrace();
		}

		if (outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch(Exception ei)
			{}
			outputStream = null;
		}

		if (fotp != null)
		{
			try
			{
				fotp.close();
			}
			catch(Exception ei)
			{}
			fotp = null;
		}
		
		// Runs after both files are closed, so the companion file can be deleted and listeners see
		// a finished file.
		if (paused)
		{
			try
			{
				if (streamFile.exists())
					streamFile.delete();
			}
			catch(Exception ef)
			{
				
			}
			
			if (stream != null)
			{
                // The notification goes out only once per session, through the application
                // instance that owns the stream.
                if (notifyWriteComplete)
                {
                    stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile1);
                    notifyWriteComplete = false;
                }
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}
	
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(JSON.equals("", 39 * 3)+describeClient()+"");
		}		
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
		{
            WMSLoggerFactory.getLogger(null).info(Base64.endsWith(-57 - -25, "")+describeClient()+Base64.endsWith(755 / 232, "")+versionFile);
		}
		
		this.versionFile = versionFile;
	}
	
	/**
	 * Adds to whichever map is currently held, including one set by setExtraMetadata.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Covers only this writer's samples, measured from the base timecode; appendDurationMillis is
	 * not included.
	 */
	public long getDuration()
	{
		return durationMillis;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * The first write may still replace this with the stream's property value.
	 */
	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	/**
	 * Takes effect only while data recording is on; otherwise every data packet is dropped anyway.
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
