/*
 * Turns a live stream's AMF packets into a sequence of chunks handed to an ISanJoseChunkWriter.
 * handlePacket can reorder packets by arrival time first. handlePacketSorted then reads codec
 * settings and metadata, drops video until a key frame, drops packets whose timecode goes
 * backwards, and wraps each kept packet in a SanJosePacketHolder. handleHolder passes each holder
 * to handleHolderInternal, which writes it to the current chunk, holds it in pendingHolders, or
 * asks for the held holders to be replayed. Chunk breaks fall on video key frames when there is
 * video and on elapsed time otherwise. All of this state lives in unsynchronized instance fields,
 * so one handler serves one stream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	private boolean resetPending = false;
	/**
	 * Video packets are dropped until a key frame arrives, so video written after a start or reset
	 * begins on a key frame. startStream and resetStream set this again.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Holds the last accepted timecode for each type, with -1 meaning none yet. The first packet
	 * is always accepted, and a later packet with a smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * Holds the last decoded AAC config. Its sample rate and samples-per-frame drive the audio
	 * sample clock in handlePacketSorted.
	 */
	private AACFrame aacConfig = null;

	/**
	 * Sample clock for AAC: sampleRate is the rate in use and audioSampleTime counts samples from
	 * timecode zero. Both stay -1 until the first AAC frame after a config.
	 */
	private int sampleRate = -1;
	private long audioSampleTime = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	
	private int videoCodecId = IVHost.CODEC_VIDEO_UNKNOWN;
	private int audioCodecId = IVHost.CODEC_AUDIO_UNKNOWN;
	
	private boolean initialized = false;
	
	private long firstTimecode = -1;

	private int chunkSequence = 1;
	/**
	 * Holds holders back until the stream is initialized or a chunk break is settled. handleHolder
	 * replays them from the front.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Milliseconds of stream time to keep buffering while a codec id is still unknown, measured
	 * from the first holder's timecode.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds. A chunk's end point is rounded up to the next multiple of this
	 * value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Once pendingHolders holds more than this many holders, buffering stops and a flush is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * More key frames than this in one chunk forces a break even before the duration target is
	 * reached.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video chunk boundaries compare the timecode plus the packet's video timecode
	 * offset instead of the plain timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Reordering window passed to the packet sorter. Zero or less skips sorting entirely.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * End time (start plus duration) of the last audio holder seen. A pending break flushes once
	 * this reaches chunkBreakTimecode.
	 */
	private long audioEndTime = -1;
	
	/**
	 * Timecode of the video key frame chosen to open the next chunk. chunkBreakPending stays set
	 * until that chunk is opened.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	
	private long chunkStartTimecode = -1;
	/**
	 * Presentation time of the chunk's first key frame and the boundary it must reach to break.
	 * Both are -1 between chunks.
	 */
	private long chunkStartPts = -1;
	private long chunkEndPts = -1;
	private long keyFrameCount = 0;
	/**
	 * chunkStarted is true once startChunk has run for the current chunk. chunkEndPending puts off
	 * endChunk until the next holder arrives, so endChunk receives that holder's start time.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	
	/**
	 * Must be set before any holder is written, since handleHolderInternal calls it with no null
	 * check.
	 */
	private ISanJoseChunkWriter chunkWriter = null;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	
	private boolean active = true;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info for the current chunk, with flags recording whether it has reached the writer.
	 * Both are cleared at each chunk end, so every chunk gets its own copy.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoWritten = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;
	
	/**
	 * Most recent metadata packet, taken from the stream data or the metadata provider. It is
	 * attached to every holder and written once per chunk.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;
	
	/**
	 * Consecutive dropped packets of each type, reset when a packet of that type is accepted. More
	 * than 10 of either type triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next timecode regression may be logged. It is set false after one warning, so
	 * a run of regressions logs once.
	 */
	private boolean audioRegressWarned = true;
	private boolean videoRegressWarned = true;
	
	/**
	 * Replaced on every reset, which discards any packets it still holds.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Clears drop counters and timecode history, then logs. Unlike resetStream it does not set
	 * resetPending, so no forced chunk break follows.
	 */
	public void startStream(IMediaStream stream)
	{
		this.resetState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(com.lanteza.util.Base64.endsWith(22+32,"")+getStreamPath(stream)+"");
	}

	/**
	 * Runs after a run of timecode regressions. It forgets the last audio and video timecodes so
	 * the next packet of each type is accepted, and waits again for a video key frame. It also
	 * sets resetPending, which forces a break at the next key frame, or at the next holder when
	 * there is no video.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.droppedAudioCount = 0;
		this.droppedVideoCount = 0;
		this.audioRegressWarned = true;
		this.videoRegressWarned = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForVideoKey = true;
		this.resetPending = true;

		this.packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		this.droppedAudioCount = 0;
		this.droppedVideoCount = 0;
		this.audioRegressWarned = true;
		this.videoRegressWarned = true;
		this.lastAudioTimecode = -1;
		this.lastVideoTimecode = -1;
		this.waitingForVideoKey = true;

		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application name, application instance name and stream name with no separator, for log
	 * messages.
	 */
	private final String getStreamPath(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		this.handlePacket(stream, packet, false);
	}

	/**
	 * With sorting off, each packet is handled at once. Otherwise it goes into the sorter stamped
	 * with wall-clock arrival time, and each packet the sorter returns for that time and window is
	 * handled in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isStreaming)
	{
		if (this.packetSortTime<=0)
		{
			this.handlePacketSorted(stream, packet, isStreaming);
		}
		else
		{
			long ts = System.currentTimeMillis();
			this.packetSorter.addPacket(packet, ts);	
			List<AMFPacket> packetList = this.packetSorter.getPackets(ts, this.packetSortTime);
			if (packetList.size()>0)
			{
				for(AMFPacket pkt : packetList)
				{
					this.handlePacketSorted(stream, pkt, isStreaming);	
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isStreaming)
	{
		// Any exception here is logged and ends processing of this packet, but the drop-count
		// check after the try still runs.
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			
			int size = packet.getSize();
			if (size > 0)
			{
				boolean canUsePacket = false;
				boolean isKey = false;
				boolean isCodecConfig = false;

				int videoCodec = IVHost.CODEC_VIDEO_UNKNOWN;
				int audioCodec = IVHost.CODEC_AUDIO_UNKNOWN;

				if (type == IVHost.CONTENTTYPE_DATA)
				{
					try 
					{
						byte[] bData = packet.getData();

						if (bData != null && bData.length > 0)
						{
							// A leading zero byte is skipped before the AMF values are parsed.
							int idx = 0;
							if (bData[0] == 0)
								idx++;
							
							AMFDataList dataList = new AMFDataList(bData, idx, bData.length-idx);
							if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								String val = dataList.getString(0);
								
								// When the first value equals this constant it is removed, so the
								// string after it is the one compared next.
								if (val.equals(com.lanteza.util.Base64.endsWith(116-26,"")))
									dataList.remove(0);
								
								if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									// A match stores this whole packet as the metadata attached to
									// later holders.
									if (dataList.getString(0).equalsIgnoreCase(com.lanteza.util.JSON.equals("",25*53)))
									{
										metaDataPacket = packet;
									}
								}
							}
						}
					} 
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(com.lanteza.util.Base64.endsWith(353/98,"")+e.toString());
					}
				}
				
				// Until a metadata packet is found, the stream's provider is asked on every
				// packet. Only the first packet it returns is kept.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packetList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(packetList, timecode);
						if (packetList.size()>0)
						{
							AMFPacket pkt = packetList.get(0);
							if (pkt != null)
							{
								metaDataPacket = pkt;
							}
						}
					}
				}

				// Before initialization, codec ids come from the stream's publish settings. Each
				// is taken once and then kept.
				if (initialized == false)
				{
					if (videoCodecId == IVHost.CODEC_VIDEO_UNKNOWN)
					{
						int vid = stream.getPublishVideoCodecId();
						if (vid != IVHost.CODEC_VIDEO_UNKNOWN)
						{
							videoCodecId = vid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(com.lanteza.util.JSON.equals("",7*25)+getStreamPath(stream)+com.lanteza.util.Base64.endsWith(12-51,"")+FLVUtils.videoCodecToString(vid));
						}
					}

					if (audioCodecId == IVHost.CODEC_AUDIO_UNKNOWN)
					{
						int aid = stream.getPublishAudioCodecId();
						if (aid != IVHost.CODEC_AUDIO_UNKNOWN)
						{
							audioCodecId = aid;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(com.lanteza.util.JSON.equals("",65+24)+getStreamPath(stream)+com.lanteza.util.Base64.endsWith(33+106,"")+FLVUtils.audioCodecToString(aid));
						}
					}
				}

				if (type == IVHost.CONTENTTYPE_VIDEO)
				{
					// H264 config parsing is chosen by videoCodecId from the publish settings, not
					// by the codec read from this packet.
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
		                   
					isKey = FLVUtils.isVideoKeyFrame(packet);
					
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (isCodecConfig)
					{
						switch(videoCodecId)
						{
						case IVHost.CODEC_VIDEO_H264:
						{
							H264CodecConfigInfo codecConfigInfo = null;
							// The AVCC record starts at byte 5, so a packet of 5 bytes or fewer
							// yields none. The bytes from 5 onward are kept as codec config so
							// addHolderToChunk can rebuild a config frame.
							if (packet.getSize()>5)
								codecConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
							if (codecConfigInfo != null)
							{
								byte[] bConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, bConfig, 0, bConfig.length);
	
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
								videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(codecConfigInfo.width);
								videoCodecInfo.setVideoHeight(codecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(bConfig);
	
								if (needVideoConfig)
								{
									needVideoConfig = false;
								}
							}
							break;
						}
						}
					}
					
					// The first key frame clears waitingForVideoKey. Any video before it is not
					// used.
					if (waitingForVideoKey)
					{
						if (isKey)
						{
							canUsePacket = true;
							waitingForVideoKey = false;
						}
					}
					else
					{
						canUsePacket = true;
					}
				}
				else if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					canUsePacket = true;
					
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	
					if (isCodecConfig && audioCodec == IVHost.CODEC_AUDIO_AAC)
					{
						aacConfig = null;
						// The AAC config starts at byte 2 and needs at least 2 bytes of its own.
						// The bytes from 2 onward are stored as the codec config.
						if (packet.getSize()>=4)
							aacConfig = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
						if (aacConfig != null)
						{
							byte[] bConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, bConfig, 0, bConfig.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
							audioCodecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
							audioCodecInfo.setAudioChannels(aacConfig.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
							audioCodecInfo.setCodecConfig(bConfig);

							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}
					if (audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						// MP3 codec info is built once, from the 4-byte header after the 1-byte
						// tag byte, so at least 5 bytes are needed.
						if (audioCodecInfo == null)
						{
							if (packet.getSize()>=5)
							{
								byte[] header = new byte[4];
								MP3HeaderData mp3Header = new MP3HeaderData();
								
								System.arraycopy(packet.getData(), 1, header, 0, 4);
								int headerMode = 0;

								int headerVal = MP3BufferedDecoder.syncHeader((byte)headerMode, header, mp3Header);
								if (headerVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerVal, headerMode, mp3Header);
									
									// Mode 3 gives one channel. Every other mode, including any
									// value outside 0 to 3, keeps two.
									int mp3Channels = 2;
									switch (mp3Header.h_mode)
									{
										case 0:
											mp3Channels = 2;
											break;
										case 1:
											mp3Channels = 2;
											break;
										case 2:
											mp3Channels = 2;
											break;
										case 3:
											mp3Channels = 1;
											break;
									}

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
									audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
									audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
									audioCodecInfo.setAudioChannels(mp3Channels);
									audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));

									if (needAudioConfig)
									{
										String codecs = audioCodecInfo.toCodecsStr();
										
										// While needAudioConfig is set, an object type other than
										// 34 logs a warning with the codec string. Clearing the
										// flag afterward keeps it to one check.
										if (audioCodecInfo.getAudioObjectType() != 34)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(com.lanteza.util.JSON.equals("",11-26)+getStreamPath(stream)+com.lanteza.util.Base64.endsWith(30+85,"")+codecs+com.lanteza.util.Base64.endsWith(14-(-43),""));
										}
										needAudioConfig = false;
									}
								}
							}
						}
					}
				}
				else if (type == IVHost.CONTENTTYPE_DATA)
				{
					// pass through metadata packets
					canUsePacket = true;
				}
				
				if (canUsePacket)
				{
					if (type == IVHost.CONTENTTYPE_VIDEO)
					{
						// A video timecode below the last accepted one is dropped and counted. An
						// equal timecode passes.
						if (lastVideoTimecode >= 0 && timecode<lastVideoTimecode)
						{
							if (videoRegressWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(com.lanteza.util.JSON.equals("",19*39)+getStreamPath(stream)+com.lanteza.util.JSON.equals("",27*49)+timecode+""+lastVideoTimecode);
								videoRegressWarned = false;
							}
							droppedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							
							if (canUsePacket)
							{
								SanJosePacketHolder videoHolder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_VIDEO, videoCodec, isCodecConfig, timecode);
								videoHolder.setKey(isKey);
								videoHolder.setCodecInfo(videoCodecInfo);
								videoHolder.setMetaDataPacket(metaDataPacket);
		
								this.handleHolder(videoHolder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_AUDIO)
					{
						if (lastAudioTimecode >= 0 && timecode<lastAudioTimecode)
						{
							if (audioRegressWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(com.lanteza.util.Base64.endsWith(370/96,"")+getStreamPath(stream)+com.lanteza.util.JSON.equals("",62+39)+timecode+""+lastAudioTimecode);
								audioRegressWarned = false;
							}
							this.droppedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;
							
							// Default 90 kHz form of the millisecond timecode; for example, 1000
							// ms gives 90000.
							long ptsTimecode = timecode * 90;
							
							if (!isCodecConfig && audioCodec == IVHost.CODEC_AUDIO_AAC && aacConfig != null)
							{
								// The first AAC frame, or a change of rate, re-anchors the sample
								// clock. At 44100 Hz, timecode 1000 gives audioSampleTime 44100.
								if (sampleRate == -1 || this.sampleRate!=aacConfig.getSampleRate())
								{
									this.sampleRate = aacConfig.getSampleRate();
									
									audioSampleTime = Math.round((timecode * sampleRate) / 1000.0);
								}
								else
								{
									// Otherwise the clock advances one frame and is checked
									// against the packet. With 1024 samples, 44100 becomes 45124,
									// which is 1023 ms. A packet at 1023 or 1024 gives diff at
									// most 1, and the 90 kHz value becomes round(45124 * 90000 /
									// 44100) = 92090.
									long lastSampleTime = audioSampleTime + aacConfig.getSampleCount(); 
									long lastAdjustedTime = Math.round((lastSampleTime * 1000.0) / sampleRate);
									
									int diff = (int)Math.abs(lastAdjustedTime - timecode);
									
									if (debugAACTimecodes)
									{
										System.out.println(com.lanteza.util.JSON.equals("",+1104/236)+diff+com.lanteza.util.Base64.endsWith(-16-39,"")+lastAdjustedTime+""+timecode+""+sampleRate);
									}
									
									if (diff <= 1)
									{
										ptsTimecode = Math.round((lastSampleTime * 90000) / (double)sampleRate);
										audioSampleTime = lastSampleTime;
									}
									else
									{
										// A gap of more than 1 ms re-anchors the clock to the
										// packet timecode instead of accumulating error.
										audioSampleTime = Math.round((timecode * sampleRate) / 1000.0);
										if (debugAACTimecodes)
										{
											System.out.println(com.lanteza.util.JSON.equals("",128/42)+audioSampleTime);
										}
									}
								}
							}
							if (canUsePacket)
							{
								SanJosePacketHolder audioHolder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_AUDIO, audioCodec, isCodecConfig, timecode);
								audioHolder.setCodecInfo(audioCodecInfo);
								audioHolder.setMetaDataPacket(metaDataPacket);
								this.handleHolder(audioHolder);
							}
						}
					}
					else if (type == IVHost.CONTENTTYPE_DATA)
					{
						// Data timecodes are checked like audio and video, but skipped data
						// packets do not count toward a reset.
						if (lastDataTimecode >= 0 && timecode<lastDataTimecode)
						{
							// out-of-order data packets are skipped
						}
						else
						{
							lastDataTimecode = timecode;
							
							if (canUsePacket)
							{
								SanJosePacketHolder dataHolder = new SanJosePacketHolder(packet, IVHost.CONTENTTYPE_DATA, -1, false, timecode);
								dataHolder.setMetaDataPacket(metaDataPacket);
								this.handleHolder(dataHolder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(com.lanteza.util.Base64.endsWith(583/91,"")+e.toString());
			e.printStackTrace();
		}
		
		// Eleven or more consecutive drops of either audio or video reset the stream.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(com.lanteza.util.Base64.endsWith(45*49,"")+getStreamPath(stream)+com.lanteza.util.Base64.endsWith(247/56,"")+droppedAudioCount+""+droppedVideoCount+com.lanteza.util.JSON.equals("",97+108));
			this.droppedAudioCount = 0;
			this.droppedVideoCount = 0;
			
			this.resetStream(stream);
		}
	}
	
	/**
	 * Asks handleHolderInternal about the new holder, passing the current pending count as
	 * storedSize. A store result appends the holder to pendingHolders. A flush result replays that
	 * list from the front with storedSize 0, removing each holder that gets written. A holder
	 * still asking to be stored is retried, and after more than 100 consecutive tries the whole
	 * list is discarded.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = this.handleHolderInternal(holder, false, pendingHolders.size());
			
			if (result.store)
			{
				this.pendingHolders.add(holder);
			}
			
			if (result.flush)
			{
				boolean complete = false;
				int retryCount = 0;
				
				// write out the pending holders into the chunk
				while(this.pendingHolders.size()>0 && complete == false)
				{
					holder = this.pendingHolders.get(0);
					
					result = this.handleHolderInternal(holder, true, 0);
					if (!result.store)
					{
						retryCount = 0;
						this.pendingHolders.remove(0);
					}
					else
					{
						retryCount++;
						if (retryCount > 100)
						{
							complete = true;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(com.lanteza.util.Base64.endsWith(49*9,""));
							this.pendingHolders.clear();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(com.lanteza.util.Base64.endsWith(47-(-18),"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Outcome of one handleHolderInternal call. store keeps the holder in pendingHolders instead
	 * of writing it now, and flush asks handleHolder to replay that list.
	 */
	class HandlerHolderResult
	{
		boolean store = false;
		boolean flush = false;
	}

	/**
	 * Works in three stages. It buffers everything until both codec ids are known or a buffering
	 * limit is hit. It then closes any chunk left pending by an earlier call. Finally it applies
	 * break rules chosen by which codec ids are known, and any holder not marked store is written
	 * at once.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean fromPending, int storedSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long startTimecode = holder.getTimecode();
		long endTimecode = (startTimecode + holder.getDuration());
		
		boolean doDrop = false;

		int type = holder.getType();
		int codec = holder.getCodec();
		
		long pktStartTimecode = holder.getTimecode();
		long pktEndTimecode = endTimecode;
		
		long pts = startTimecode;
		long ptsOffset = 0;
		
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			AMFPacket amfPacket = holder.getPacket();
			if (amfPacket != null)
			{
				// The offset is read from the video packet and is added to pts only when
				// chunkBreakOnPTS is set.
				ptsOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
			}
		}
		
		// chunk boundaries use the presentation time when enabled
		if (chunkBreakOnPTS)
			pts += ptsOffset;
		
		// if stream not initialized start storing packets
		if (!initialized)
		{
			boolean storeAndReturn = false;
			
			// if first packet then save off start time
			if (firstTimecode == -1)
			{
				firstTimecode = startTimecode;
			}
			
			// if we have all codec info stop waiting for more packets
			if ((videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN))
			{
				initialized = true;
				
				// add the first packet and process pending
				result.store = true;
				result.flush = true;
				storeAndReturn = true;
			}
			// hit storage limit or have waited too long
			else if (storedSize > this.maxSaveHolderSize || (startTimecode - firstTimecode) > waitForCodecTime)
			{
				initialized = true;

				// add the first packet and process pending
				result.store = true;
				result.flush = true;
				storeAndReturn = true;
			}
			// else store holder and wait for next packet
			else
			{
				// add holder to pending list
				result.store = true;
				storeAndReturn = true;
			}
			
			if (storeAndReturn)
				return result;
		}
		
		// The chunk marked by the previous call's doDrop ends here, at this holder's start time.
		// All per-chunk state is then cleared, so this holder opens the next chunk.
		if (this.chunkEndPending)
		{
			this.endChunk(startTimecode);

			this.audioEndTime = -1;
			this.chunkBreakTimecode = -1;
			this.chunkStartTimecode = -1;
			this.chunkStartPts = -1;
			this.chunkEndPts = -1;
			this.chunkBreakPending = false;
			
			this.chunkAudioCodecInfo = null;
			this.audioCodecInfoWritten = false;
			
			this.chunkVideoCodecInfo = null;
			this.videoCodecInfoWritten = false;
			
			metaDataWritten = false;
			
			this.keyFrameCount = 0;
			this.chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = startTimecode;
		}
		
		// With both audio and video, breaks fall on video key frames. Audio keeps going into the
		// old chunk until it reaches the break time.
		if (this.videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN && this.audioCodecId != IVHost.CODEC_AUDIO_UNKNOWN)
		{
			// set this when we find the start of the next chunk
			boolean foundStart = false;
			
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// if break packet already found then first key on or after break packet starts next segment
				if (chunkBreakPending)
				{
					// After a break is marked, all further video is held back. The first later key
					// frame counts as the start of the next chunk.
					result.store = true;
					foundStart = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean videoCodecBreak = false;
					MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (videoCodecInfo != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))
							videoCodecBreak = true;
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = videoCodecInfo;
					}
					
					if (this.resetPending)
					{
						this.resetPending = false;
						videoCodecBreak = true;
					}
					
					keyFrameCount++;
					
					if (chunkStartPts<0)
					{
						chunkStartPts = pts;
						// start in the next segment range
						chunkEndPts = ((chunkStartPts / chunkDurationTarget)+1) * chunkDurationTarget;
					}

					// > chunk duration threshold so mark this as end of current chunk
					if (videoCodecBreak || keyFrameCount > this.maxChunkKeyCount || pktStartTimecode<chunkStartTimecode || pts>=chunkEndPts)
					{
						chunkBreakTimecode = pktStartTimecode;
						chunkBreakPending = true;
						result.store = true;
					}
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTime = pktEndTimecode;
			}
			
			// The flush happens when too many holders are waiting, a later key frame arrives, or
			// audio has reached the break time. Audio that triggers it is held so it lands in the
			// new chunk behind the held video.
			if (this.chunkBreakPending && (storedSize>this.maxSaveHolderSize||foundStart||this.audioEndTime>=this.chunkBreakTimecode))
			{
				result.flush = true;
				doDrop = true;
				if (type == IVHost.CONTENTTYPE_AUDIO)
				{
					result.store = true;
				}
			}
		}
		else if (this.videoCodecId != IVHost.CODEC_VIDEO_UNKNOWN)
		{
			if (holder.isKey())
			{
				boolean videoCodecBreak = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(videoCodecInfo))
						videoCodecBreak = true;
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = videoCodecInfo;
				}

				if (this.resetPending)
				{
					this.resetPending = false;
					videoCodecBreak = true;
				}

				keyFrameCount++;
				
				if (chunkStartPts<0)
				{
					chunkStartPts = pts;
					// start in the next segment range
					chunkEndPts = ((chunkStartPts / chunkDurationTarget)+1) * chunkDurationTarget;
				}

				// > chunk duration threshold so mark this as end of current chunk
				if (videoCodecBreak || keyFrameCount > this.maxChunkKeyCount || pktStartTimecode<chunkStartTimecode || (pts>=chunkEndPts))
				{
					chunkBreakTimecode = pktStartTimecode;
					chunkBreakPending = true;
					result.store = true;
					result.flush = true;
					doDrop = true;
				}
			}
		}
		else
		{
			// With no video, breaks go by elapsed time. A chunk starting at 0 with a 10000 target
			// breaks on the first holder ending at 10000 or later, or ending before the chunk
			// start. That holder still goes into the old chunk, and the next holder closes it.
			boolean videoCodecBreak = false;

			if (this.resetPending)
			{
				this.resetPending = false;
				videoCodecBreak = true;
			}

			// hit storage limit or have waited too long
			if (videoCodecBreak || storedSize>this.maxSaveHolderSize || pktEndTimecode<chunkStartTimecode || (pktEndTimecode - chunkStartTimecode)>=chunkDurationTarget)
			{
				result.flush = true;
				doDrop = true;
			}
		}
		
		// start or continue sending to chunk writer
		if (!result.store)
		{
			// see if this is the first packet of the chunk
			if (!chunkStarted)
			{
				this.startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (!metaDataWritten)
			{
				AMFPacket mdPacket = holder.getMetaDataPacket();
				if (mdPacket != null)
				{
					// The metadata is wrapped as a data holder stamped with the current holder's
					// timecode.
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(mdPacket, IVHost.CONTENTTYPE_DATA, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					metaDataWritten = true;
				}
			}
			
			if (holder.getType() == IVHost.CONTENTTYPE_AUDIO && chunkAudioCodecInfo == null)
			{
				this.chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			if (chunkAudioCodecInfo != null && !audioCodecInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoWritten = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoWritten = true;
			}
			
			// Types other than audio, video and data are always passed on.
			boolean packetize = true;
			switch(holder.getType())
			{
			case IVHost.CONTENTTYPE_AUDIO:
				if (!chunkWriter.isPacketizeAudio())
					packetize = false;
				break;
			case IVHost.CONTENTTYPE_VIDEO:
				if (!chunkWriter.isPacketizeVideo())
					packetize = false;
				break;
			case IVHost.CONTENTTYPE_DATA:
				if (!chunkWriter.isPacketizeData())
					packetize = false;
				break;
			}
				
			if (packetize)
				this.addHolderToChunk(holder);
		}
		
		// The chunk is marked to end on the next call instead of now, so a holder written in this
		// call still lands in the old chunk. Nothing is marked if no chunk was started.
		if (doDrop)
		{
			if (this.chunkStarted)
			{
				chunkEndPending = true;
				this.chunkStarted = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Opens a chunk with the sequence number and both stream codec ids. It also zeroes the counts
	 * addHolderToChunk uses to find each chunk's first audio and video holder.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkSequence, videoCodecId, audioCodecId, timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	/**
	 * Before the first H264 video holder and the first AAC audio holder of each chunk, a config
	 * frame rebuilt from the stored codec config is written with the same timecode. This gives
	 * every chunk its own decoder setup. The counts grow even when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();

		if (this.chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			if (type == IVHost.CONTENTTYPE_VIDEO && chunkVideoCount == 0 && holder.getCodec() == IVHost.CODEC_VIDEO_H264)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] bConfig = videoCodecInfo.getCodecConfig();
					if (bConfig != null)
					{
						// Restores the 5-byte header that handlePacketSorted skipped when it saved
						// the config. Bytes 2 to 4 stay zero.
						byte[] bFrame = new byte[bConfig.length + 5];
						bFrame[0] = (byte)0x17;
						bFrame[1] = 0;  // codec config
						System.arraycopy(bConfig, 0, bFrame, 5, bConfig.length);
	
						AMFPacket configPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, bFrame.length);
						configPacket.setAbsTimecode(timecode);
						configPacket.addData(bFrame, 0, bFrame.length);
	
						SanJosePacketHolder configHolder = new SanJosePacketHolder(configPacket, IVHost.CONTENTTYPE_VIDEO, IVHost.CODEC_VIDEO_H264, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			if (type == IVHost.CONTENTTYPE_AUDIO && chunkAudioCount == 0 && holder.getCodec() == IVHost.CODEC_AUDIO_AAC)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] bConfig = audioCodecInfo.getCodecConfig();
					if (bConfig != null)
					{
						// Restores the 2-byte header skipped when the AAC config was saved from
						// byte 2.
						byte[] bFrame = new byte[bConfig.length + 2];
						bFrame[0] = (byte)0xAF;
						bFrame[1] = 0;  // codec config
						System.arraycopy(bConfig, 0, bFrame, 2, bConfig.length);
	
						AMFPacket configPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, bFrame.length);
						configPacket.setAbsTimecode(timecode);
						configPacket.addData(bFrame, 0, bFrame.length);
	
						SanJosePacketHolder configHolder = new SanJosePacketHolder(configPacket, IVHost.CONTENTTYPE_AUDIO, IVHost.CODEC_AUDIO_AAC, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}
		
		if (type == IVHost.CONTENTTYPE_VIDEO)
			chunkVideoCount++;
		else if (type == IVHost.CONTENTTYPE_AUDIO)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}
	
	/**
	 * Compared against stream time since the first holder, only while the stream is not yet
	 * initialized.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}
	
	/**
	 * Used when the next chunkEndPts is computed, and at once in the no-video elapsed-time check.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}
	
	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}
	
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be called before the first holder is written.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * When set, the AAC clock checks print to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Checked against the pending list size both while waiting for codecs and while a chunk break
	 * is pending.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime(){
		return packetSortTime;
	}

	/**
	 * Zero or less sends later packets straight to handlePacketSorted.
	 */
	public void setPacketSortTime(int packetSortTime){
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only video holders, since audio and data holders keep an offset of zero.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	
}
