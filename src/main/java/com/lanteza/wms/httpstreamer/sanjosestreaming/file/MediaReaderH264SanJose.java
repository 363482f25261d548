/*
 * Prepares an MP4/H.264 file for segmented HTTP streaming and serves its chunks. indexFile reads
 * settings once, works out track bitrates and video dimensions, and splits the play range into
 * index items: at video keyframes when the file has them, otherwise into fixed-length time slices.
 * fillChunk later turns one of those items into packets through the inherited chunk reader and
 * copies each one, framed by an RTMP header and footer, into a packetizer chunk. With captions
 * enabled, indexFile also sets up a timed-text delegate and an AMF caption provider, which
 * insertCaptions uses to place caption data packets among a chunk's media packets by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose {

	private static final Class<MediaReaderH264SanJose> loggerClass = MediaReaderH264SanJose.class;
	/**
	 * Lets a chunk close on a keyframe a little before the target length; with the defaults, a
	 * keyframe 1850 ms or more after the chunk start ends the chunk.
	 */
	private int slackMillis = 150;
	/**
	 * Target chunk length in milliseconds; when the file has no video keyframes, it is also the
	 * exact slice length.
	 */
	private int chunkDurationMillis = 2000;
	/**
	 * How close the first keyframe at or after playStart must be for indexing to start there;
	 * otherwise indexing starts at the previous keyframe.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Stays true until applyProperties has run once, so settings are looked up only once per
	 * reader.
	 */
	private boolean propertiesPending = true;
	
	
	/**
	 * Delegate class name given to the timed-text factory; applyProperties may replace it.
	 */
	protected String captionsDelegateClass = Base64.endsWith(19 * 17, "");
	/**
	 * Both are set together by initTimedTextDelegates; while the provider is null, insertCaptions
	 * adds nothing.
	 */
	private String captionLanguageId = null;
	private ITimedTextProviderAMF captionProvider = null;

	@Override
	public void open(String appPath, String mediaName) {
		// The cursor type is set before the inherited open runs.
		setCursorType(0);
		super.open(appPath, mediaName);
	}

	/**
	 * First format argument of the warning logged when no caption delegate can be created.
	 */
	private static final Object placeholder = JSON.equals("", 17 * 31);

	/**
	 * Each setting is read first from application properties and then from the HTTP streamer or
	 * timed-text properties. Every lookup passes the current value as its default, so a later
	 * source that has the key overrides an earlier one, and a key found nowhere keeps the field's
	 * initial value. With no application context, the defaults stay and the flag is still cleared,
	 * so the lookup is not retried.
	 */
	private final void applyProperties(HTTPStreamerSanJoseIndexItem item) {
	
			if (propertiesPending)
			{
				IHTTPStreamerApplicationContext ctx = item.getIndex().getApplicationContext();
				if (ctx != null)
				{
					WMSProperties props = ctx.getProperties();
					WMSProperties timedTextProps = ctx.getAppInstance().getTimedTextProperties();
					WMSProperties httpStreamerProps = ctx.getAppInstance().getHTTPStreamerProperties();
					
					slackMillis = props.getPropertyInt(Base64.endsWith(461 / 74, ""), slackMillis);
					slackMillis = httpStreamerProps.getPropertyInt(Base64.endsWith(-16 - -17, ""), slackMillis);

					playStartToleranceMillis = httpStreamerProps.getPropertyInt(
							Base64.endsWith(45 * 41, ""),
							playStartToleranceMillis);	
					
					chunkDurationMillis = props.getPropertyInt(JSON.equals("", 63 * 11), chunkDurationMillis);
					chunkDurationMillis = httpStreamerProps.getPropertyInt(Base64.endsWith(77 + 61, ""), chunkDurationMillis);
					
					// optimizeFileReads goes through four lookups under two key pairs; the last
					// one that finds a value wins.
					super.optimizeFileReads = props.getPropertyBoolean(
							Base64.endsWith(1291 / 227, ""),
							super.optimizeFileReads);	
					super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(
							Base64.endsWith(-14 - 24, ""),
							super.optimizeFileReads);	
					super.optimizeFileReads = props.getPropertyBoolean(
							Base64.endsWith(10 - -29, ""),
							super.optimizeFileReads);	
					super.optimizeFileReads = httpStreamerProps.getPropertyBoolean(
							Base64.endsWith(-37 - 13, ""),
							super.optimizeFileReads);		
					
					super.optimizeFileReadsBufferSize = props.getPropertyInt(
							Base64.endsWith(1244 / 216, ""),
							super.optimizeFileReadsBufferSize);
					super.optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(
							JSON.equals("", 25 + 111),
							super.optimizeFileReadsBufferSize);
					
					// caption enable settings
					super.captionsEnabled = props.getPropertyBoolean(
							JSON.equals("", 55 - -14),
							super.captionsEnabled);		
					// Captions may be switched on or off from either source, with the timed-text
					// properties read after the application properties.
					super.captionsEnabled = timedTextProps.getPropertyBoolean(
							JSON.equals("", -61 - -17),
							super.captionsEnabled);
					super.captionsEnabled = props.getPropertyBoolean(
							Base64.endsWith(-55 - 49, ""),
							super.captionsEnabled);	
					super.captionsEnabled = timedTextProps.getPropertyBoolean(
							Base64.endsWith(552 / 106, ""),
							super.captionsEnabled);	
					
					// caption delegate class settings
					this.captionsDelegateClass = props.getPropertyStr(
							Base64.endsWith(-52 - 38, ""),
							this.captionsDelegateClass);		
					this.captionsDelegateClass = timedTextProps.getPropertyStr(
							Base64.endsWith(326 / 90, ""),
							this.captionsDelegateClass);					
					
				}
			
				// set flag so we don't redo this
				propertiesPending = false;
			}
		}
	
	/**
	 * Does nothing unless captions are enabled and no delegate exists yet, so repeated calls reuse
	 * the first delegate. If the factory returns null, a warning is logged and captionProvider
	 * stays null. Otherwise the timed text is indexed, and the first provider in the map's
	 * iteration order that implements the AMF interface supplies both captionProvider and
	 * captionLanguageId.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (super.captionsEnabled && super.captionsDelegate == null)
		{
			super.captionsDelegate = 
					VODTimedTextDelegateFactory.createInstance(this,
					new TimedTextMediaReaderContext(this,super.randomAccessReaderClass,
						super.appInstance,super.basePath,super.mediaName,super.mediaExtension,super.stream,timedTextRequest),
						captionsDelegateClass);	
			
			if (super.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
				
						String.format(
						Base64.endsWith(943 / 234, ""),
						placeholder,captionsDelegateClass));
						
				return;
			}
			
			// index the Timed Text
			super.captionsDelegate.indexTimedText();
			
			// use the first AMF caption provider
			Map<String,IVODTimedTextProvider> captionProviders = 
					super.captionsDelegate.determineCaptionLanguages(timedTextRequest,ITimedTextProviderAMF.class);
			
			// A null or empty map leaves no provider, so captions are silently skipped.
			if (captionProviders != null && !captionProviders.isEmpty())
			{
				Set<String> captionLanguageIds = captionProviders.keySet();
				Iterator<String> captionLanguageIdIter = captionLanguageIds.iterator();
				IVODTimedTextProvider provider = null;
				while(captionLanguageIdIter.hasNext())
				{
					String languageId = captionLanguageIdIter.next();
					provider = captionProviders.get(languageId);
					if (provider instanceof ITimedTextProviderAMF)
					{
						this.captionProvider = (ITimedTextProviderAMF)provider;
						this.captionLanguageId = languageId;
						break;
					}
				}
			}			
		}
	}
	
	/**
	 * Fills the index item with duration, bitrate, size, AVC and mime details, then adds the chunk
	 * list. The container, cursor and track indexes are used under the shared lock. Caption setup
	 * runs after the lock is released, using the caption request held by the item's index.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		this.applyProperties(item);
		
		synchronized (super.lock)
		{
			try
			{
				QTAtommoov atomMoov = super.container.getMoovAtom();

				QTAtomtrak atomAudioTrak = atomMoov.getAudioTrack(super.trackIndexAudio);
				QTAtomtrak atomVideoTrak = atomMoov.getVideoTrack(super.trackIndexVideo);

				QTAtomstbl atomStbl = null;
				double duration;
				long bytes, timeScale;

				int audioBitRate = 0;
				int videoBitRate = 0;

				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoAvcLevel = -1;
				int videoAvcProfile = -1;
				
				String contentMimeType = Base64.endsWith(1074 / 168, "");

				// Bitrate is bits divided by seconds. For example, 1,500,000 bytes in an audio
				// track with timescale 44100 and duration 2,646,000 (60 s) gives 200,000 bits per
				// second.
				if (atomAudioTrak != null)
				{
					timeScale = atomAudioTrak.getMdiaAtom().getTimescale();
					duration = 0;

					duration = (double) atomAudioTrak.getMdiaAtom().getDuration() / timeScale;
					bytes = super.cursor.audioGetTotalTrackSize();

					if (duration >= 0)
						audioBitRate = (int) Math.round((bytes * 8) / duration);
					
					this.isPlayReadyEncryptedAudio = atomAudioTrak.isPlayReadySampleInfo();
				}

				// Video follows the same bitrate rule, and also takes frame and display sizes from
				// the sample table and AVC level and profile from the avcC data when present.
				if (atomVideoTrak != null)
				{
					atomStbl = atomVideoTrak == null ? null : atomVideoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					timeScale = 0;
					duration = 0;

					timeScale = atomVideoTrak.getMdiaAtom().getTimescale();
					duration = (double) atomVideoTrak.getMdiaAtom().getDuration() / timeScale;

					bytes = super.cursor.videoGetTotalTrackSize();

					if (duration >= 0)
						videoBitRate = (int) Math.round((bytes * 8) / duration);

					this.isPlayReadyEncryptedVideo = atomVideoTrak.isPlayReadySampleInfo();
					
					if (atomStbl != null)
					{
						videoWidth = atomStbl.getFrameWidth();
						videoHeight = atomStbl.getFrameHeight();
						videoDisplayWidth = atomStbl.getDisplayWidth();
						videoDisplayHeight = atomStbl.getDisplayHeight();
						
						AVCCData avcc = atomStbl.getAVCCData();
						if (avcc != null)
						{
							videoAvcLevel = avcc.getAvcLevel();
							videoAvcProfile = avcc.getAvcProfile();
						}
									
					}
				}
				else
				{
					// With no video track, the mime type depends only on whether the audio codec
					// is MP3.
					if (super.audioCodec == IVHost.CODEC_AUDIO_MP3)
					{
						contentMimeType = Base64.endsWith(900 / 152, "");
					}
					else
					{
						contentMimeType = JSON.equals("", 24 - 54);					
					}
				}

				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaData != null)
					item.setMetaData(metaData);

				// super.duration is in milliseconds: it is compared with keyframe millis below and
				// divided by 1000 for the file info.
				item.setDuration(super.duration);
				item.setCalculatedBitrate(audioBitRate + videoBitRate);
				// Only positive values are copied, so the -1 defaults leave the item's own values
				// unchanged.
				if (videoWidth > 0) 
					item.setWidth(videoWidth);
				if (videoHeight > 0)
					item.setHeight(videoHeight);
				if (videoDisplayWidth > 0)
					item.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					item.setDisplayHeight(videoDisplayHeight);
				if (videoAvcLevel > 0)
					item.setAvcLevel(videoAvcLevel);
				if (videoAvcProfile > 0)
					item.setAvcProfile(videoAvcProfile);
				item.setMimeType(contentMimeType);

				// Both values are in milliseconds; a value of zero or less means from the file
				// start, or to the file end.
				long offsetStart = item.getPlayStart();
				long offsetDuration = item.getPlayDuration();
				
				// get the number of video keyframes
				int videoKeyFrames = super.cursor.getVideoKeyFrameCount();
				// Each chunk runs from the previous boundary keyframe to the first keyframe at
				// least chunkDuration minus slack later. With keyframes every 1000 ms and the
				// defaults, the keyframe at 2000 closes [0,2000), because 2000 - 0 >= 1850, and
				// the next chunk closes at 4000.
				if (videoKeyFrames > 0)
				{
					boolean startFound = false;
					boolean maxTimeFound = false;

					long startTimecode = 0;
					long endTimecode = 0;

					long startSample = 0;
					long endSample = 0;

					long tmpTimecode = 0;
					long tmpSample = 0;

					HTTPStreamerSanJoseIndexItemH264 indexItemAudio = null;

					int indexItemId = 0;
					
					long keyframeTimecode;
					
					for (int i = 0; i < videoKeyFrames; i++)
					{
						// get the keyframe sample number
						long videoKeyFrameSample = super.cursor.getVideoKeyFrameSample(i);
						if (videoKeyFrameSample >= 0)
						{
							// convert sample number to timecode
							long videoKeyFrameTimecode = super.cursor.videoSampleToTimecode(videoKeyFrameSample);

							// convert keyframe timecode to millis
							keyframeTimecode = super.cursor.videoTimecodeToTimeMillis(videoKeyFrameTimecode);

							// find the start keyframe when playStart > 0
							if (!startFound && offsetStart > 0)
							{
								// skip the keyframes before the start but remember the last one
								if (keyframeTimecode < offsetStart)
								{
									tmpTimecode = keyframeTimecode;
									tmpSample = videoKeyFrameSample;
									continue;
								}
								else if(Math.abs(keyframeTimecode-offsetStart) < playStartToleranceMillis)
								{
									startTimecode = keyframeTimecode;
									startSample = videoKeyFrameSample;
								}
								else
								{
									startTimecode = tmpTimecode;
									startSample = tmpSample;
								}
							}
									
							// Set even when playStart is zero, so the start search ends at the
							// first keyframe considered.
							startFound = true;

							// check if playDuration condition has terminated the segment
							if (offsetDuration > 0 && (keyframeTimecode >= (offsetStart+offsetDuration)))
							{	
								maxTimeFound = true;
							
								// end of the offsetDuration (don't include next keyframe)
								endTimecode = Math.min(offsetStart+offsetDuration,super.duration);
								
								indexItemAudio = new HTTPStreamerSanJoseIndexItemH264();
								indexItemId++;
								indexItemAudio.setIndex(indexItemId);
								indexItemAudio.setStartTimecode(startTimecode);
								indexItemAudio.setStopTimecode(endTimecode);
								indexItemAudio.setStartVideoSample(startSample);

								// we don't go to the next video key frame
								indexItemAudio.setLastVideoSample(-2); 

								item.addIndexItem(indexItemAudio);

								break; // done indexing
							}

							// Check if we just processed a range that we reached the end timecode
							else if ((keyframeTimecode-startTimecode) >= (this.chunkDurationMillis-slackMillis))
							{
								endTimecode = keyframeTimecode;
								endSample = videoKeyFrameSample;

								indexItemAudio = new HTTPStreamerSanJoseIndexItemH264();
								indexItemId++;
								indexItemAudio.setIndex(indexItemId);
								indexItemAudio.setStartTimecode(startTimecode);
								indexItemAudio.setStopTimecode(endTimecode);

								indexItemAudio.setStartVideoSample(startSample);
								indexItemAudio.setLastVideoSample(endSample);

								item.addIndexItem(indexItemAudio);

								// reset start for next segment
								startTimecode = endTimecode;
								startSample = endSample;
							}
						}
					}

					// Handle the leftover chunk
					if (!maxTimeFound && videoKeyFrames > 0)
					{
						indexItemAudio = new HTTPStreamerSanJoseIndexItemH264();		
						indexItemId++;
						indexItemAudio.setIndex(indexItemId);

						// set start
						indexItemAudio.setStartTimecode(startTimecode);

						// set stop
						if (offsetDuration > 0)
						{
							// use the duration value
							indexItemAudio.setStopTimecode(Math.min(offsetStart+offsetDuration,super.duration));
						}
						else
						{
							// use the file duration value
							indexItemAudio.setStopTimecode(super.duration);
						}

						indexItemAudio.setStartVideoSample(startSample);

						// we're done with video samples so don't proceed to  next
						indexItemAudio.setLastVideoSample(-1); 

						item.addIndexItem(indexItemAudio);
					}
				}
				else
				{
					// there are no video keyframes
					
					long startTimecode = 0;
					if (offsetStart > 0)
						startTimecode = offsetStart;
					
					long stopTimecode = super.duration;
					if (offsetDuration > 0)
						stopTimecode = Math.min(super.duration,offsetStart+offsetDuration);
					
					int indexItemId = 0;
					boolean done = false;
					HTTPStreamerSanJoseIndexItemH264 indexItemAudio = null;
					do
					{
						long indexItemDuration = this.chunkDurationMillis;
						if (startTimecode + indexItemDuration > stopTimecode)
							indexItemDuration = stopTimecode-startTimecode;

						if (indexItemDuration <= 0)
							break;

						indexItemAudio = new HTTPStreamerSanJoseIndexItemH264();		
						indexItemId++;
						indexItemAudio.setIndex(indexItemId);
						indexItemAudio.setStartTimecode(startTimecode);
						indexItemAudio.setStopTimecode(startTimecode+indexItemDuration);

						indexItemAudio.setStartVideoSample(-1);
						indexItemAudio.setLastVideoSample(-1);

						item.addIndexItem(indexItemAudio);
						
						startTimecode += indexItemDuration;
						
						if (startTimecode >= stopTimecode)
							done = true;
					}
					while(!done);
				}
				
				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// File info records the byte length and the duration in seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(),super.length,super.duration/1000.000);
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
				
			}
			catch (Exception e)
			{
				// An exception only logs, so the item may keep whatever was added before the
				// failure.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(
					JSON.equals("", -22 - -62) + e.toString());
			}
		}	
		
		if (super.captionsEnabled)
		{
			// get the captionRequest
			super.captionRequest = item.getIndex().getCaptionRequest();
			
			// initialize the delegate(s)
			this.initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}		
	}
	
	/**
	 * Rebuilds one index item as packets. The item must be an H264 index item as created by
	 * indexFile, because it is cast without a check. The chunk duration is stop minus start. The
	 * inherited fillChunk fills chunk.packets. Each packet then goes to tmpChunk as an RTMP header
	 * with type, size and absolute timecode, the raw bytes, and a footer with the same size.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem item,IHTTPStreamerSanJoseIndexItem tmpIndexItem,LiveStreamPacketizerSanJoseChunk tmpChunk)
	{	
		synchronized (super.lock)
		{
			try
			{			
				IHTTPStreamerSession httpSession = null;
				// The session is optional; without an index, null is passed on.
				IHTTPStreamerSanJoseIndex index = item.getIndex();
				if (index != null)
					httpSession = index.getHttpStreamerSession();
				
				int sizeInt = 0;
								
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.timecodeStart = tmpIndexItem.getStartTimecode();
				chunk.timecodeDuration = tmpIndexItem.getStopTimecode() - chunk.timecodeStart;

				chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)tmpIndexItem).getStartVideoSample();
				chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)tmpIndexItem).getLastVideoSample();

				chunk.audioOnly = false; // don't handle audio only case
				chunk.chunkDurationTarget = this.chunkDurationMillis;
					
				this.fillChunk(httpSession,chunk);

				// unpack the media reader packet format to the internal format 
				// the LiveStreamPacketizerSanJoseChunk provides methods
				// to add the data blocks.
				long timecodePacket;
				for (MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)chunk.packets)
				{
					int packetType = packet.getPacketType();
					AMFPacket amfPacket = packet.getPacket();
					
					timecodePacket = amfPacket.getAbsTimecode();
					byte[] data = amfPacket.getData();

					sizeInt = data.length;
					
					tmpChunk.addRTMPHeader(packetType, sizeInt-0, timecodePacket);
					tmpChunk.addBlock(data,0, sizeInt-0);

					tmpChunk.addRTMPFooter(sizeInt-0);
				}

				// set the chunk start timecode and duration
				tmpChunk.setStartTimecode(chunk.timecodeStart);
				tmpChunk.setDuration(chunk.timecodeDuration);

			}
			catch (Exception e)
			{
				// Failures are logged and printed; tmpChunk may keep the blocks added before the
				// failure and then lacks its start and duration.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith(413 / 78, "") + e.toString());
				e.printStackTrace();
			}
		}	
	}
	
	
	/**
	 * Adds caption data packets to the list in place. Captions are fetched for [start,
	 * start+duration), sorted by map key, and each is inserted before the first media packet whose
	 * timecode is at or past the caption start. A snapshot array is walked because the list grows,
	 * while packetCnt tracks the position in the live list. With media at 10, 20, 30 and captions
	 * at 15 and 25, the result is 10, c15, 20, c25, 30.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> mediaPackets,MediaReaderH264Chunk chunk)
	{
		// completely ignore CC processing if the delegate is null
		if (super.captionsDelegate == null)
			return;
		
		// completely ignore CC processing if there are no caption providers
		if (this.captionProvider == null)
			return;
		
		// get the range of amf packets for this chunk
		long chunkTimecodeStart = chunk.timecodeStart;
		long chunkTimecodeStop = chunk.timecodeStart+chunk.timecodeDuration;
		
		// 99 is the track index used when the provider has no rendition for the language.
		int trackIndex = 99;
		TimedTextLanguageRenditionAMF lang = this.captionProvider.getLanguageRenditionAMF(captionLanguageId);
		if (lang != null)
			trackIndex = lang.getTrackIndex();
		
		TreeMap<Long,TimedTextAMF> textPacketMap = new TreeMap<Long,TimedTextAMF>();
		
		// get the amf packets Map
		TimedTextAMFDataSet textDataSet = this.captionProvider.getTimedTextAMF(this.captionLanguageId, chunkTimecodeStart, chunkTimecodeStop);
		if (textDataSet == null)
			return;
		
		textPacketMap.putAll(textDataSet.getTimedTextMap());
		if (textPacketMap.isEmpty())
			return;
		
		TimedTextAMF currentPacket = textPacketMap.remove(textPacketMap.firstKey());
		long captionTimecode = currentPacket.getStartTime();
		
		int packetCnt = 0;
		long packetTimecode;
		
		// iterate over a copy since captions are inserted into the list
		MediaReaderH264Packet []packets = null;
		packets = mediaPackets.toArray(new MediaReaderH264Packet[mediaPackets.size()]);
		for(MediaReaderH264Packet packet : packets)
		{
			// insert the caption at this position when the packet's timecode is at or past its start time
			packetTimecode = packet.getTimecode();
			if (packetTimecode >= captionTimecode)
			{
				// packetCnt is advanced past the inserted caption here and again below past the
				// media packet, keeping it aligned with the live list.
				mediaPackets.add(packetCnt++, buildCaptionPacket(currentPacket,captionTimecode,trackIndex));
				
				// set packet to null so we know to process the next one
				currentPacket = null;
				
				// stop processing if no more packets to process
				if (textPacketMap.isEmpty())
					break;
				
				currentPacket = textPacketMap.remove(textPacketMap.firstKey());
				captionTimecode = currentPacket.getStartTime();
			}
			
			packetCnt++;
		}
		
		// A caption still pending when the walk ends starts after every media packet, so it is
		// appended at the end.
		if (currentPacket != null)
			mediaPackets.add(buildCaptionPacket(currentPacket,captionTimecode,trackIndex));	
	}
	
	/**
	 * Wraps the serialized caption AMF in a data-type packet stamped with the caption's absolute
	 * millisecond time. The packet timecode is that time times 90, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF tta,long captionTimecode,int trackIndex)
	{
		AMFDataList captionData = buildCaptionAmf(tta,trackIndex);
		byte [] bytes = captionData.serialize(0);
					
		AMFPacket packet = new AMFPacket();

		packet.setType(IVHost.CONTENTTYPE_DATA);

		packet.setAbsTimecode(captionTimecode);

		packet.setDataBuffer(bytes);

		return new MediaReaderH264Packet(packet,captionTimecode*(long)90,-1,0,false);
	}	
		
	/**
	 * The result is a two-element AMF list: the text type, then an object holding the text, the
	 * track index and the language id under fixed keys.
	 */
	private final AMFDataList buildCaptionAmf(TimedTextAMF tta,int trackIndex)
	{
		AMFDataList stringAMF = new AMFDataList();
		AMFDataObj objAMF = new AMFDataObj();
		
		stringAMF.add(new AMFDataItem(tta.getTextType()));
		stringAMF.add(objAMF);
	
		objAMF.put(Base64.endsWith(-6 - 36, ""), new AMFDataItem(tta.getText()));
		objAMF.put(JSON.equals("", 31 - 53), new AMFDataItem(trackIndex));
		objAMF.put(Base64.endsWith(-63 - 25, ""), new AMFDataItem(tta.getLanguageId()));
		
		return stringAMF;
	}

}
