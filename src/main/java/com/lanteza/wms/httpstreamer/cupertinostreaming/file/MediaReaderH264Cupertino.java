/*
 * Reads an MP4-style file with H.264 video and AAC, MP3 or AC3 audio and serves it as a chunked
 * index plus per-chunk packet lists for a segmented HTTP streamer. indexFile must run before
 * fillChunk. It loads configuration once, fills the session's codec info, bitrates and duration,
 * then cuts the timeline into index items, either at video key frames or, when there are none, at
 * fixed intervals. fillChunk turns one index item into packets through the base reader and passes
 * them to a lazily built chunker configured from the loaded values. With captions enabled,
 * indexFile sets up a CEA-608 provider, and insertCaptions writes its commands into video frames
 * as SEI messages; indexFile and fillChunk do their container work under the shared lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{	
	/**
	 * Class used as the logger key when the captions delegate cannot be created.
	 */
	private static final Class<MediaReaderH264Cupertino> logger = MediaReaderH264Cupertino.class;
	
	/**
	 * Prefix formatted into the warning logged when the captions delegate factory returns null.
	 */
	private static final Object captionsLogPrefix = JSON.equals("", 1481 / 240);
	
	public MediaReaderH264Cupertino()
	{
		super();
	}
	
	/**
	 * The cursor type is set before the base open runs, so the file is opened with that cursor
	 * mode already in place.
	 */
	public void open(String resourceName, String className)
	{
		setCursorType(0);
		super.open(resourceName, className);
	}

	/**
	 * Milliseconds; a key frame closes a chunk once it is at least maxChunkDuration -
	 * chunkTargetDuration past the chunk start, which is 9500 ms with the defaults.
	 */
	private int chunkTargetDuration = 500;
	/**
	 * Milliseconds; also the fixed step for key-frame-less files and the chunkDurationTarget
	 * handed to the base reader.
	 */
	private int maxChunkDuration = 10000;
	/**
	 * Milliseconds a key frame may fall after the requested play start and still be used as the
	 * first chunk start.
	 */
	private int playStartTolerance = 500;
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getChunker and reused by every later fillChunk call.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Runs its body only once per reader, guarded by firstPropertiesLoad. Each read passes the
	 * current value as the default, so a later read changes a setting only when its key is
	 * present. For most settings the HTTP streamer properties are read after the application
	 * properties and so take precedence; packetizeAllStreamsAsTS comes only from the application
	 * properties, and the caption settings come from application then timed-text properties.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex httpSession)
	{
		if (firstPropertiesLoad)
		{
			IHTTPStreamerApplicationContext appCtx = httpSession.getApplicationContext();
			
			if (appCtx != null)
			{
				// Only this context type carries the data-event and counter-reset flags; any other
				// context leaves their defaults in place.
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
				}
				
	        	WMSProperties appProps = appCtx.getProperties();
	        	WMSProperties vhostProps = appCtx.getAppInstance().getHTTPStreamerProperties();
	        	
	        	WMSProperties timedTextAppProps = appCtx.getAppInstance().getTimedTextProperties();
	        	
	        	// Two keys feed each duration setting, each checked in application then HTTP
	        	// streamer properties, so the last one present wins.
	        	chunkTargetDuration = appProps.getPropertyInt(Base64.endsWith(486 / 112, ""), chunkTargetDuration);
				chunkTargetDuration = vhostProps.getPropertyInt(Base64.endsWith(-46 - 29, ""), chunkTargetDuration);

				chunkTargetDuration = appProps.getPropertyInt(Base64.endsWith(19 * 17, ""), chunkTargetDuration);
				chunkTargetDuration = vhostProps.getPropertyInt(JSON.equals("", 21 * 57), chunkTargetDuration);
				
				playStartTolerance = appProps.getPropertyInt(JSON.equals("", 47 * 49), playStartTolerance);
				playStartTolerance = vhostProps.getPropertyInt(JSON.equals("", 24 + 9), playStartTolerance);
	
				maxChunkDuration = appProps.getPropertyInt(JSON.equals("", 7 * 31), maxChunkDuration);
				maxChunkDuration = vhostProps.getPropertyInt(JSON.equals("", 111 + 1), maxChunkDuration);
	
				maxChunkDuration = appProps.getPropertyInt(JSON.equals("", 37 * 27), maxChunkDuration);
				maxChunkDuration = vhostProps.getPropertyInt(Base64.endsWith(370 / 72, ""), maxChunkDuration);

				audioGroupCount = appProps.getPropertyInt(Base64.endsWith(30 - 47, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.endsWith(-44 - -41, ""), audioGroupCount);

				audioGroupCount = appProps.getPropertyInt(Base64.endsWith(201 / 31, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(JSON.equals("", -63 - 27), audioGroupCount);
				
				forceH264BaselineProfile = appProps.getPropertyBoolean(JSON.equals("", 57 * 9), forceH264BaselineProfile);
				forceH264BaselineProfile = appProps.getPropertyBoolean(Base64.endsWith(34 - 62, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = vhostProps.getPropertyBoolean(Base64.endsWith(25 * 57, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = vhostProps.getPropertyBoolean(Base64.endsWith(19 - -62, ""), forceH264BaselineProfile);

				super.debugAACTimecodes = appProps.getPropertyBoolean(JSON.equals("", 515 / 87), super.debugAACTimecodes);
				super.debugAACTimecodes = vhostProps.getPropertyBoolean(JSON.equals("", 45 * 29), super.debugAACTimecodes);

				super.debugMP3Timecodes = appProps.getPropertyBoolean(JSON.equals("", 41 + 24), super.debugMP3Timecodes);
				super.debugMP3Timecodes = vhostProps.getPropertyBoolean(JSON.equals("", 31 * 21), super.debugMP3Timecodes);

				super.optimizeFileReads = appProps.getPropertyBoolean(JSON.equals("", 49 - 45), super.optimizeFileReads);
				super.optimizeFileReads = vhostProps.getPropertyBoolean(JSON.equals("", 35 * 29), super.optimizeFileReads);
				super.optimizeFileReads = appProps.getPropertyBoolean(Base64.endsWith(449 / 123, ""), super.optimizeFileReads);
				super.optimizeFileReads = vhostProps.getPropertyBoolean(JSON.equals("", -10 - 31), super.optimizeFileReads);
				
				super.optimizeFileReadsBufferSize = appProps.getPropertyInt(JSON.equals("", 18 - -11), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = vhostProps.getPropertyInt(Base64.endsWith(21 + 5, ""), super.optimizeFileReadsBufferSize);
				
				packetizeAllStreamsAsTS = appProps.getPropertyBoolean(JSON.equals("", -36 - 33), packetizeAllStreamsAsTS);

				captionsEnabled = appProps.getPropertyBoolean(JSON.equals("", 115 + 82), captionsEnabled);
				captionsEnabled = timedTextAppProps.getPropertyBoolean(JSON.equals("", 57 - 8), captionsEnabled);
				
				captionsEnabled = appProps.getPropertyBoolean(Base64.endsWith(55 - 43, ""), captionsEnabled);
				captionsEnabled = timedTextAppProps.getPropertyBoolean(Base64.endsWith(52 + 7, ""), captionsEnabled);
				
				captionsDelegateClass = appProps.getPropertyStr(JSON.equals("", -8 - -45), captionsDelegateClass);
				captionsDelegateClass = timedTextAppProps.getPropertyStr(JSON.equals("", 490 / 104), captionsDelegateClass);
				
				captionMaxCommandsPerFrame = timedTextAppProps.getPropertyInt(JSON.equals("", 19 * 23), captionMaxCommandsPerFrame);
			}
			
			// Cleared even when there is no application context, so the defaults then stay for the
			// life of the reader.
			firstPropertiesLoad = false;
		}
	}
	
	/**
	 * Builds the captions delegate only while none exists; a null from the factory is logged and
	 * leaves it null, so a later call tries again. When no CEA-608 provider is found,
	 * captionsProvider stays null and insertCaptions does nothing.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextReq)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, timedTextReq), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logger).warn(String.format(JSON.equals("", 339 / 111), captionsLogPrefix, captionsDelegateClass));
				return;
			}
			
			// The delegate indexes its timed text before being asked which languages it offers.
			captionsDelegate.indexTimedText();

			Map<String, IVODTimedTextProvider> providerMap = captionsDelegate.determineCaptionLanguages(timedTextReq, ITimedTextProviderCEA608.class);
			if (providerMap == null || providerMap.isEmpty())
				return;
			
			// use the first CEA-608 provider found
			for (String language : providerMap.keySet())
			{
				IVODTimedTextProvider provider = providerMap.get(language);
				if (provider instanceof ITimedTextProviderCEA608)
				{
					captionsProvider = (ITimedTextProviderCEA608)provider;
					captionsTrackLanguage = language;
					break;
				}
			}
		}
	}
	
	/**
	 * Fills the session from the container and builds its index under the lock; the captions setup
	 * runs after the lock is released. Any exception during indexing is logged and swallowed, so
	 * the session may be left only partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex httpSession)
	{
		loadProperties(httpSession);

		synchronized(lock)
		{
			try
			{
				httpSession.setAudioCodec(audioCodec);
				
				QTAtommoov moovAtom = container.getMoovAtom();

				long timeScale;
				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
				//	Audio
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrak != null)
				{
					double dDuration = 0;
					long audioTrackSize;

					timeScale = audioTrak.getMdiaAtom().getTimescale();
					// Track duration in seconds, e.g. a media duration of 441000 at timescale
					// 44100 gives 10.0.
					dDuration = (double)audioTrak.getMdiaAtom().getDuration()/(double)timeScale;

					audioTrackSize = cursor.audioGetTotalTrackSize();
					if (dDuration >= 0)
					{
						// Bits per second from the total sample bytes, e.g. 1,250,000 bytes over
						// 10.0 s gives 1,000,000.
						httpSession.setAudioBitrate((int)Math.round((double)(audioTrackSize*8) / (dDuration)));
						audioDuration=dDuration;
					}

					super.isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					
					QTAtomstbl stbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfo = httpSession.getCodecInfoAudio();
						codecInfo.setCodecId(audioCodec);
						codecInfo.setAudioChannels(stbl.getAudioChannels());
						// Starting values: sample rate taken from the media timescale, 1024
						// samples per frame, and object type 34 for MP3 or 2 otherwise.
						codecInfo.setAudioSampleFrequency((int)audioTrak.getMdiaAtom().getTimescale());
						codecInfo.setAudioSamplesPerFrame(1024);
						if (audioCodec == IVHost.CODEC_AUDIO_MP3)
							codecInfo.setAudioObjectType(34);
						else
							codecInfo.setAudioObjectType(2);
						
						ESDSData esdsData = stbl.getESDSData();
						if (esdsData != null)
						{
							byte[] audioCodecConfig = esdsData.getSpecData();
							if (audioCodecConfig != null)
							{
								codecInfo.setCodecConfig(audioCodecConfig);
								// For AAC, values decoded from the ESDS config replace those
								// starting values.
								if (audioCodec == IVHost.CODEC_AUDIO_AAC)
								{
									AACFrame aacCC = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (aacCC != null)
									{
										codecInfo.setAudioObjectType(aacCC.getProfileObjectType());
										codecInfo.setAudioSamplesPerFrame(aacCC.getSampleCount());
										codecInfo.setAudioChannels(aacCC.getChannels());
										codecInfo.setAudioSampleFrequency(aacCC.getSampleRate());
									}
								}
							}
						}
						

						// Codec string for the log line; the two branches below differ only in
						// their message text, chosen by more than two channels or a rate above
						// 48000 Hz.
						String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfo, 1);
						
						if (codecInfo.getAudioChannels() >2 || codecInfo.getAudioSampleFrequency() > 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(19 - -3, "")+stream.getContextStr()+JSON.equals("", 396 / 81)+codecs+Base64.endsWith(110 - 68, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.endsWith(17 * 25, "")+codecInfo.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.equals("", 771 / 157)+stream.getContextStr()+Base64.endsWith(89 - 46, "")+codecs+Base64.endsWith(288 / 93, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.equals("", 109 + 39)+codecInfo.toString());
					}
				}
					
				//	Video
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrak != null)
				{
					double dDuration = 0;
					long videoTrackSize;

					timeScale = videoTrak.getMdiaAtom().getTimescale();
					dDuration = (double)videoTrak.getMdiaAtom().getDuration()/(double)timeScale;

					videoTrackSize = cursor.videoGetTotalTrackSize();
					if (dDuration >= 0)
					{
						httpSession.setVideoBitrate((int)Math.round((double)(videoTrackSize*8) / (dDuration)));
						videoDuration=dDuration;
					}
					
					super.isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();

					QTAtomstbl stbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						// Video codec info is filled only when the sample table carries AVC
						// configuration data.
						AVCCData avccData = stbl.getAVCCData();					
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfo = httpSession.getCodecInfoVideo();
							codecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
							codecInfo.setVideoLevel(avccData.getAvcLevel());
							codecInfo.setVideoProfile(avccData.getAvcProfile());
							codecInfo.setVideoWidth(stbl.getFrameWidth());
							codecInfo.setVideoHeight(stbl.getFrameHeight());
							codecInfo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfo.setFrameRate(stbl.getFrameRate());

							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
								codecInfo.setCodecConfig(avccBytes);
							
							String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfo, 1);
							// Profile 66 is H.264 Baseline, and level 30 is level 3.0; this only
							// selects which log message is written.
							if (codecInfo.getVideoProfile() == 66 && codecInfo.getVideoLevel()  <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(15 * 25, "")+stream.getContextStr()+JSON.equals("", 45 * 45)+codecs+JSON.equals("", 88 + 104)+codecInfo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(27 * 43, "")+stream.getContextStr()+JSON.equals("", 40 + 55)+codecs+JSON.equals("", 1080 / 161)+codecInfo.toString());
						}
					}
				}
				
				// Seconds, the longer of the two tracks. The duration field used below for stop
				// timecodes is compared with millisecond times.
				httpSession.setDuration(Math.max(audioDuration, videoDuration));
				
				long playStart = httpSession.getPlayStart();
				long playDuration = httpSession.getPlayDuration();
				// With key frames the chunks are cut at key frames; without them the else branch
				// cuts fixed-length audio chunks.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount > 0)
				{
					boolean indexSearch = true;
					long timeMillisStart = 0;
					long timeMillisLast = 0;
					long lastVideoSample = 0;
					long lastVideoSamplePrev = 0;
					long sampleVideo = 0;
					long timecodeVideo = 0;
					long timeMillis = 0;
					int chunkIndex = 0;
					
					// this is used to avoid an extra chunk at the end of the index
					boolean writeLastChunk = true;
					
					// Example with key frames every 2000 ms and default settings: frames at 0 to
					// 8000 stay below 9500 ms from the start, the frame at 10000 closes item 1 as
					// 0 to 10000, and that frame becomes the next chunk start.
					for(int k=0;k<keyFrameCount;k++)
					{
						sampleVideo = cursor.getVideoKeyFrameSample(k);
						if (sampleVideo >= 0)
						{
							timecodeVideo = cursor.videoSampleToTimecode(sampleVideo);
							timeMillis = cursor.videoTimecodeToTimeMillis(timecodeVideo);

							//
							// Determine the index of the video key frame that most closely matches the playStart
							// point specified by the user.
							//
							if (indexSearch && playStart > 0)
							{
								if (timeMillis < playStart)
								{
									timeMillisLast = timeMillis;
									lastVideoSamplePrev = sampleVideo;
									//
									//	Skip until we are at or past the start of the play segment
									//
									continue;
								}

								if ((timeMillis - playStart) < playStartTolerance)
								{
									lastVideoSample = sampleVideo;
									timeMillisStart = timeMillis;
								}
								else
								{
									timeMillisStart = timeMillisLast;
									lastVideoSample = lastVideoSamplePrev;
								}								
							}

							// Set after the first key frame at or past playStart, so the search
							// runs only once.
							indexSearch = false;

							// Play window ends here: with playStart 0, playDuration 15000 and key
							// frames every 2000, the frame at 16000 closes a final item from 10000
							// to 15000. No trailing item is then added.
							if (playDuration > 0 && timeMillis >= playStart+playDuration)
							{
								writeLastChunk = false;
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(timeMillisStart);
								indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
								indexItem.setStartVideoSample(lastVideoSample);
								// Stored as -2 rather than a sample number; the item closing at
								// the file's end uses -1 instead.
								indexItem.setLastVideoSample(-2);
								httpSession.addIndexItem(indexItem);
								break;
							}
							
							if (timeMillis-timeMillisStart >= (maxChunkDuration-chunkTargetDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								chunkIndex++;
								indexItem.setIndex(chunkIndex);
								indexItem.setStartTimecode(timeMillisStart);
								indexItem.setStopTimecode(timeMillis);
								indexItem.setStartVideoSample(lastVideoSample);
								indexItem.setLastVideoSample(sampleVideo);
								httpSession.addIndexItem(indexItem);
								 
								// The closing key frame starts the next chunk, so consecutive
								// items share that boundary sample.
								lastVideoSample = sampleVideo;
								timeMillisStart = timeMillis;
							}
						}
					}
					
					// Adds the remaining span from the last chunk start to the end of the file or
					// of the play window.
					if (writeLastChunk)
					{
						if (keyFrameCount > 0)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							chunkIndex++;
							indexItem.setIndex(chunkIndex);
							indexItem.setStartTimecode(timeMillisStart);
							
							if (playDuration > 0)
							{
								indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							}
							else
								indexItem.setStopTimecode(duration);
							
							indexItem.setStartVideoSample(lastVideoSample);
							indexItem.setLastVideoSample(-1);
							httpSession.addIndexItem(indexItem);
						}
					}
				}
				else
				{
					// Key-frame-less path: stream mode follows the audio codec, AAC for any codec
					// not listed, unless every stream is forced to TS.
					int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					switch (audioCodec)
					{
						case IVHost.CODEC_AUDIO_AC3:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
							break;
						case IVHost.CODEC_AUDIO_MP3:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
							break;
						case IVHost.CODEC_AUDIO_AAC:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
					
					httpSession.setStreamMode(streamMode);

					long timeMillisStart = 0L;
					if (playStart > 0)
						timeMillisStart = playStart;

					int chunkIndex = 0;
					// Stop point in milliseconds, clipped to the play window when a play duration
					// is set.
					long stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(duration, playStart+playDuration);
					
					// Fixed chunks of maxChunkDuration with a shorter last one: 25000 ms at 10000
					// gives 0 to 10000, 10000 to 20000 and 20000 to 25000.
					do
					{
						long chunkDuration = maxChunkDuration;
						if (timeMillisStart + chunkDuration > stopTimecode)
							chunkDuration = stopTimecode - timeMillisStart;

						// Stops before adding an empty or negative chunk, e.g. when playStart is
						// at or past the stop point, so the do-while adds no item then.
						if (chunkDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						chunkIndex++;
						indexItem.setIndex(chunkIndex);
						indexItem.setStartTimecode(timeMillisStart);
						indexItem.setStopTimecode(timeMillisStart + chunkDuration);
						// -1 start sample marks the item as having no video, which sends fillChunk
						// down its audio-only path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						httpSession.addIndexItem(indexItem);

						timeMillisStart += chunkDuration;
					}
					while (timeMillisStart < stopTimecode);
				}
				
				IHTTPStreamerSession session = httpSession.getHttpStreamerSession();
				if (session != null)
				{
					// Records the file length and its duration converted from milliseconds to
					// seconds under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpSession.getStreamName(), length, ((double)duration / 1000.0));
					session.putFileInfo(httpSession.getStreamName(), fileInfo);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.equals("", 71 + 45)+e.toString());
			}
		}

		// The caption request is stored before the delegates are set up from it.
		if (captionsEnabled)
		{
			captionRequest = httpSession.getCaptionRequest();
			initTimedTextDelegates(httpSession.getCaptionRequest());
		}
	}

	/**
	 * Settings are copied into the chunker only when it is created, so later changes to these
	 * fields do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);

			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith(21 * 39, "")+appInstance.getContextStr()+""+mediaName+JSON.equals("", 362 / 102));
		}

		return chunker;	
	}

	/**
	 * Converts one index item into packets under the lock and has the chunker fill the output
	 * chunk; exceptions are logged and swallowed.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex httpSession, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames defaultFrames, ID3Frames passThruFrames, ICupertinoEncryptor encryptor)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				IHTTPStreamerSession inSession = httpSession.getHttpStreamerSession();
				
				MediaReaderH264Chunk packetChunk = new MediaReaderH264Chunk();
				packetChunk.timecodeStart = item.getStartTimecode();			
				// Duration is the item's stop minus start, both in milliseconds.
				packetChunk.timecodeDuration = item.getStopTimecode() - packetChunk.timecodeStart;			
				packetChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)item).getStartVideoSample();
				packetChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)item).getLastVideoSample();
				packetChunk.audioOnly = audioOnly;
				// maxChunkDuration is passed on as the target for the base reader.
				packetChunk.chunkDurationTarget = maxChunkDuration;

				// The base reader collects the item's packets into packetChunk.packets.
				fillChunk(inSession, packetChunk);
				
				List<CupertinoPacketHolder> chunkPackets = new ArrayList<CupertinoPacketHolder>();
				for(MediaReaderH264Packet inPacket : packetChunk.packets)
				{
					// Each packet is wrapped with its alternate timecode for the chunker.
					CupertinoPacketHolder outPacket = new CupertinoPacketHolder(inPacket.getPacket(), inPacket.getTimecodeAlt());					
					chunkPackets.add(outPacket);
				}
			
				chunk.setStartTimecode(packetChunk.timecodeStart);
				chunk.setDuration(packetChunk.timecodeDuration);
				
				// Video packaging is used only when video is wanted and the item has a real start
				// sample; items with -1 fall to the audio path.
				if (!audioOnly && packetChunk.sampleVideoStart >= 0)
					chunker.fillChunk(appCtx, httpSession, item, audioOnly, chunk, chunkPackets, videoCodec, audioCodec, defaultFrames, passThruFrames, encryptor);
				else
				{
					// Same stream mode choice as in indexFile's key-frame-less path, so index and
					// chunks agree.
					int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					switch (audioCodec)
					{
						case IVHost.CODEC_AUDIO_AC3:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AC3;
							break;
						case IVHost.CODEC_AUDIO_MP3:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
							break;
						case IVHost.CODEC_AUDIO_AAC:
							streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
							break;
					}
					
					if (packetizeAllStreamsAsTS)
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
						
					chunk.setStreamMode(streamMode);
					// Unknown video codec makes the chunker package the packets as audio only.
					chunker.fillChunk(appCtx, httpSession, item, audioOnly, chunk, chunkPackets, IVHost.CODEC_VIDEO_UNKNOWN, audioCodec, defaultFrames, passThruFrames, encryptor);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith(47 * 9, "")+e.toString());
			}
		}
	}
	
	private boolean enableDataEventsFlag = true;
	private boolean unusedFlagJ = true;
	/**
	 * True until loadProperties has run once.
	 */
	private boolean firstPropertiesLoad = true;

	/**
	 * Loaded by loadProperties and copied into the chunker when it is created.
	 */
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Takes effect only if called before getChunker first builds the chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	///////////////////////////////////////////////////////////////
	// Timed Captions
	
	protected String captionsDelegateClass = Base64.endsWith(828 / 167, "");
	/**
	 * Cap on commands per SEI message; buildCEA608SEIBytes puts the count in the low five bits of
	 * one byte, so values above 31 would reach the flag bits.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Language whose provider was chosen in initTimedTextDelegates.
	 */
	private String captionsTrackLanguage = null;
	private ITimedTextProviderCEA608 captionsProvider = null;

	/**
	 * Writes CEA-608 commands for the chunk's time span into its H.264 video frames. Each caption
	 * entry is taken once a frame's timecode is past its key, and its commands are then spread
	 * over consecutive eligible frames, at most captionMaxCommandsPerFrame per frame: 70 commands
	 * at 31 go out as 31, 31 and 8. Returns without change when there is no delegate, provider,
	 * caption set or caption data.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk packetChunk)
	{
		if (captionsDelegate == null)
			return;

		if (captionsProvider == null)
			return;
		
		long timecodeFrom = packetChunk.timecodeStart;
		long timecodeTo = packetChunk.timecodeStart+packetChunk.timecodeDuration;
			
		// Private copy so entries can be removed as they are consumed without touching the
		// provider's data.
		TreeMap<Long, TimedTextCEA608> cea608TimedText = new TreeMap<Long, TimedTextCEA608>();
		
		TimedTextCEA608Set captionSet = captionsProvider.getCEA608Data(captionsTrackLanguage, timecodeFrom, timecodeTo);
		if (captionSet == null)
			return;
		
		cea608TimedText.putAll(captionSet.getCEA608TimedText());
		
		if (cea608TimedText.isEmpty())
			return;

		// May move the last caption earlier so the chunk has enough frames left to carry it.
		alignCaptionsToPackets(packets, captionMaxCommandsPerFrame, cea608TimedText);
		
		TimedTextCEA608 currentCommands = null;
		int currentCount = 0;
		
		for (MediaReaderH264Packet outPacket : packets)
		{
			// Stops scanning once nothing is pending and no captions remain.
			if (currentCommands == null)
			{
				if (cea608TimedText.isEmpty())
					break;
			}
			
			AMFPacket inPacket = outPacket.getPacket();
			// At least two bytes are needed to read the type and codec byte; a codec byte of 0 is
			// skipped.
			if (inPacket != null && inPacket.getSize() >= 2)
			{
				int frameType = inPacket.getType();
				int codecId = inPacket.getSecondByte();

				if (frameType == IVHost.CONTENTTYPE_VIDEO && (videoCodec == IVHost.CODEC_VIDEO_H264 && codecId != 0))
				{
					// Frames whose type resolves to 3 get no captions; alignCaptionsToPackets
					// skips the same frames, so both count frames the same way.
					if (getVideoFrameTypeH264(inPacket) != 3)
					{
						H264SEIMessages sei = H264SEIMessages.extractSEIMessages(inPacket, super.nalUnitLen);
						// Frames without extractable SEI data are skipped, and any pending
						// commands wait for the next frame.
						if (sei == null)
							continue;
						
						long timecode = inPacket.getAbsTimecode();
						
						if (currentCommands == null)
						{
							if (cea608TimedText.size() > 0)
							{
								Long firstKey = cea608TimedText.firstKey();
								// Strictly later than the caption time; a frame at exactly that
								// time does not start it.
								if (timecode > firstKey)
								{
									currentCommands = cea608TimedText.remove(firstKey);
									currentCount = 0;
								}
							}
						}
						
						if (currentCommands == null)
							continue;
						
						// Remaining commands for this caption, capped per frame.
						int size = currentCommands.getCEA608Commands().length - currentCount;
						if (size > captionMaxCommandsPerFrame)
							size = captionMaxCommandsPerFrame;
						byte[] buffer = buildCEA608SEIBytes(currentCommands.getCEA608Commands(), currentCount, size);
						if (buffer != null)
						{
							currentCount += size;
							sei.setModified(true);
							// SEI payload type 4: registered ITU-T T.35 user data
							sei.addMessage(new H264SEIMessage(4, buffer, 0, buffer.length));
						}
						
						// Once every command of the caption has been written, the next frame can
						// start the following caption.
						if (currentCount >= currentCommands.getCEA608Commands().length)
						{
							currentCommands = null;
							currentCount = 0;
						}

						// Packet data is rewritten only when a message was added.
						if (sei.isModified())
						{
							sei.injectSEIMessages(inPacket, super.nalUnitLen);
						}
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Counts back from the end of the packet list the frames that can carry captions until there
	 * are enough for the last caption's commands. If that frame is earlier than the last caption's
	 * time, the last caption moves to it, and any entries between the two times are dropped. If
	 * there are too few frames, the map is left unchanged.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int captionMaxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> cea608TimedText)
	{
		// move the last caption earlier if the video frames after it are too few to carry all of its commands
		Long firstTimedTextKey = cea608TimedText.lastKey();
		TimedTextCEA608 firstTimedText = cea608TimedText.get(firstTimedTextKey);

		// Frames needed, rounded up: 40 commands at 31 per frame gives 2.
		int capFramesNeeded = (int)Math.ceil(1.0 * firstTimedText.getCEA608Commands().length/captionMaxCommandsPerFrame);
			
		long newCaptionTimecode = firstTimedTextKey;
		
		for (int i = packets.size(); --i >= 0 ;)
		{
			MediaReaderH264Packet outPacket = packets.get(i);
			AMFPacket inPacket = outPacket.getPacket();

			if (inPacket.getSize() >= 2)
			{
				int frameType = inPacket.getType();
				int codecId = inPacket.getSecondByte();

				if (inPacket != null && (frameType == IVHost.CONTENTTYPE_VIDEO && (videoCodec == IVHost.CODEC_VIDEO_H264 && codecId != 0)))
				{
					if (getVideoFrameTypeH264(inPacket) != 3)
					{
						capFramesNeeded--;
					}
				}
			}

			// Reached zero at the frame where the last caption must start to finish within the
			// chunk.
			if (capFramesNeeded == 0)
			{
				newCaptionTimecode = inPacket.getAbsTimecode();

				break;
			}
		}

		if (newCaptionTimecode < firstTimedTextKey)
		{
			// Inclusive on both ends, so the copy also holds the last caption's own key, which is
			// removed and re-added at the earlier time.
			TreeMap<Long, TimedTextCEA608> revisedTimedText = TreeMapUtils.subMapCopy(cea608TimedText, newCaptionTimecode, true, firstTimedTextKey, true);

			for (Long cur : revisedTimedText.keySet())
				cea608TimedText.remove(cur);
			cea608TimedText.put(newCaptionTimecode, firstTimedText);
		}
	}
	
	/**
	 * Frame type from the FLV video header, refined from the H.264 NAL data when that type is 2
	 * and there is payload past the 5-byte header.
	 */
	private final int getVideoFrameTypeH264(AMFPacket inPacket)
	{
		int frameType = FLVUtils.getVideoFrameType(inPacket);
		
		if (frameType == 2 && inPacket.getSize() > 5)
		{
			byte[] frameData = inPacket.getData();
			frameType = H264Utils.extractFrameType(frameData, 5, frameData.length-5, super.nalUnitLen);
		}
		
		return frameType;
	}
	
	/**
	 * Builds one SEI payload: the start code, three count bytes, then three bytes per command,
	 * then a trailing 0xff. Its length is the start code length + 3 + 3*count + 1, so 2 commands
	 * add 10 bytes.
	 */
	private final byte[] buildCEA608SEIBytes(short[] cea608Commands, int currentCount, int count)
	{
		int offset = 0;
		byte[] buffer = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + count*3 + 1];
		
		// message
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, buffer, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		// counts
		buffer[offset++] = 3;
		// Top two flag bits set, with the command count in the low five bits.
		buffer[offset++] = (byte)(0xc0 | count);
		buffer[offset++] = (byte)0xff;	// em_data
		for(int j=0; j<count; j++)
		{			
			// Each command is written as a 0xfc marker followed by its high byte then its low
			// byte, each with parity applied.
			buffer[offset++] = (byte)0xfc;
			buffer[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Commands[currentCount+j] >> 8) & 0xff));
			buffer[offset++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[currentCount+j] & 0xff));
		}
		
		// trailing byte
		buffer[offset++] = (byte)0xff;
		
		return buffer;
	}

}
