/*
 * Builds a fragment index for one stream of an MP4 file and then serves single audio or video
 * fragments as moof/mdat byte lists for HTTP adaptive streaming. indexEntry must run first: it
 * walks the track atoms through the shared cursor, fills the entry's sorted fragment maps and
 * media info, and records whether stored samples must be decrypted. getAudioFragment and
 * getVideoFragment then look up one fragment by its relative timecode, pull its packets through
 * the inherited fill methods, and optionally encrypt them or attach per-sample encryption data.
 * They hand the pending frames to createAudioFragment or createVideoFragment, which write the
 * boxes. Cursor and file access happen under the inherited lock; box writing runs afterwards on
 * local data only.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends the shared H.264 HTTP reader, so cursor, container, file streams, codec lookups and the
 * lock all come from the base class and are shared by every method here.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer {
	
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;
	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	/**
	 * Per-instance copies of the defaults above; each starts at the matching constant.
	 */
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int lookaheadChunkCount = PLAYLISTCHUNKCOUNT;

	/**
	 * Selects the sample layout for video: a major version below 2 makes getVideoFragment rewrite
	 * each frame into delimited NAL units, while 2 and above keeps length-prefixed units.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;

	/**
	 * Which tracks open() asks the base reader to load, so set these through setSmoothVideo and
	 * setSmoothAudio before open is called.
	 */
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	
	/**
	 * When set, indexEntry records the file's length and duration in this session after indexing.
	 */
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Milliseconds a first key frame may sit past the requested play start before indexEntry also
	 * indexes the key frame just before the start.
	 */
	protected int playStartTolerance = 500;

    
	public MediaReaderH264SmoothStreamer() {
		super();
	}
	
	@Override
	public void open(String mediaName, String ext) {
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;

		setCursorType(0);
		
		super.open(mediaName, ext);
	}

	/**
	 * Cleared only after properties were read from an app context, so a call with no context
	 * leaves it set and the next call retries.
	 */
	protected boolean init = true;
	/**
	 * Reads the file-read optimisation settings once per reader from the application properties
	 * and the HTTP streamer properties.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		if(init) {
			IHTTPStreamerSmoothStreamerIndex streamIndex = indexEntry.getStreamerIndex();
			IHTTPStreamerApplicationContext appCntx = streamIndex.getAppContext();
			if(appCntx != null) {
				WMSProperties cp = appCntx.getProperties();
				WMSProperties hsProps = appCntx.getAppInstance().getHTTPStreamerProperties();
				// Each lookup uses the value found so far as its default, so a later key, when
				// present, overrides an earlier one; the last streamer property wins for the flag
				// and likewise for the buffer size.
				optimizeFileReads = cp.getPropertyBoolean(JSON.equals("", 11 * 43), optimizeFileReads);
				optimizeFileReads = hsProps.getPropertyBoolean(JSON.equals("", 37 * 23), optimizeFileReads);
				optimizeFileReads = cp.getPropertyBoolean(JSON.equals("", 23 * 23), optimizeFileReads);
				optimizeFileReads = hsProps.getPropertyBoolean(Base64.endsWith(25 * 9, ""), optimizeFileReads);
				optimizeFileReadsBufferSize = cp.getPropertyInt(JSON.equals("", 108 - 11), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = hsProps.getPropertyInt(JSON.equals("", 9 * 47), optimizeFileReadsBufferSize);
				init = false;
			}
		}
	}
	
	/**
	 * Inner holder that pairs base crypto data with a sample description index, a key-frame flag
	 * and the media packet it belongs to.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder {
		public long sampleDesc = -1L;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;
		public HTTPCryptoHolderSmooth(long timecode, long sampleDesc, boolean isKey, int type, byte[] data, int ts, int extraLen, SmoothStreamingMediaPacket pendingFrame) {
			super(timecode, type, data, ts, extraLen);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

	/**
	 * Builds the audio and video fragment maps and the media info for one index entry; any
	 * exception is logged and swallowed, so the entry may be left only partly filled.
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry) {
		init(indexEntry);
		synchronized(lock) {
			try {
				// useful values
				long startTc = indexEntry.getPlayStart();
				long durationTc = indexEntry.getPlayDuration();

				// base atom
				QTAtommoov moovAtom = container.getMoovAtom();
				indexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
			
				// audio track atom
				QTAtomtrak audioTrackAtom = moovAtom.getAudioTrack(trackIndexAudio);
				
				// create audio media info
				if(audioTrackAtom != null && indexEntry.isAudio())
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = indexEntry.getMediaInfoAudio();

					long audioBitrate = 0;
					// Bitrate is total track bytes times 8 over duration in seconds, for example
					// 1,000,000 bytes over a 10 s track gives 800,000 bits per second.
					long audioTimeScale = audioTrackAtom.getMdiaAtom().getTimescale();
					long audioDurationTs = audioTrackAtom.getMdiaAtom().getDuration();
					double audioTrackDuration = audioDurationTs/(double)audioTimeScale;
					if(audioTrackDuration >= 0) {
						audioBitrate = Math.round((cursor.audioGetTotalTrackSize() * 8L)/audioTrackDuration);
						mediaInfoAudio.setAudioBitrate((int)audioBitrate);
					}
					
					// PlayReady changes
					isPlayReadyEncryptedAudio = audioTrackAtom.isPlayReadySampleInfo();
					// Decryption is needed only when the reader's encryption info names
					// sample-level PlayReady encryption and also holds a decryptor key.
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptNeeded());

					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(audioDurationTs));

					// Keys are timecodes relative to the first indexed audio sample, in the units
					// of audioTimecodeToTimeSL; values hold the absolute timecode and the starting
					// sample.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setAudioFrags(audioFrags);
					long audioSampleCount = cursor.getAudioSampleCount();
					if(audioSampleCount >= 0) {
						long lastTimecodeMillis = 0;
						long audioStartTimecode = -1L;
						long firstTc = 0;
						boolean writeFirstFrag = true;
						// With a non-zero play start, audio aligns to the start timecode currently
						// stored on the streamer index rather than to startTc, so both tracks
						// share the same first-fragment position.
						if(startTc > 0) {
							writeFirstFrag = false;
							firstTc = indexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else {
							audioStartTimecode = 0 ;
							// add entry if we start at 0
							audioFrags.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
						}
						// sampleDescPrev tracks the last sample description decoded, so the AAC
						// config is re-read only when the description changes.
						long sampleTimeScale = cursor.getAudioTimescale();
						long sampleDescPrev = -1;
						long prevAudioSample = 0;
						long prevTimecodeMs = 0;
						long prevAudioTimecode = -1L;

						long aacSampleRate = -1;
						long aacSampleCount = -1;
						long lastSampleRate = -1L;
						long sampleCount = -1L;
						
						// Walks the audio samples and opens a new fragment whenever at least
						// audioDurationTarget milliseconds have passed since the last one.
						for(long audioSample = 0; audioSample < audioSampleCount - 1; audioSample++) {

							long audioTimecode = cursor.audioSampleToTimecode(audioSample);
							
							long audioTimecodeMs = cursor.audioTimecodeToTimeMillis(audioTimecode);
			        		long audioTimecodeSl = cursor.audioTimecodeToTimeSL(audioTimecode);

			        		// [encoding slop adjustment]
			        		long sampleDesc = cursor.getSampleDesc();
			        		// The AAC sample rate and samples-per-frame come from the codec config
			        		// of the current sample description; if no config decodes, the
			        		// previous values stay in use.
			        		if(audioCodec == IVHost.CODEC_AUDIO_AAC && sampleDescPrev != sampleDesc) {
			        			byte[] codecConfig = getAudioCodecConfig(sampleDesc);
			        			if(codecConfig != null) {
				        			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
				        			if(frame != null) {
				        				aacSampleRate = frame.getSampleRate();
				        				aacSampleCount = frame.getSampleCount();
				        			}
			        			}
			        			sampleDescPrev = sampleDesc;
			        		}
			        		// Only when the track timescale differs from the AAC sample rate is
			        		// the SL timecode rebuilt from a running sample count, to avoid
			        		// rounding drift from the coarser timescale.
			        		if(audioCodec == IVHost.CODEC_AUDIO_AAC && aacSampleRate > 0 && sampleTimeScale != aacSampleRate) {
			        			if(lastSampleRate != -1 && lastSampleRate == aacSampleRate) {
			        				// Predicts the next frame by adding one frame's samples: with
			        				// count 44100 and 1024 per frame, candidate 45124 is 1023 ms
			        				// at 44100 Hz; if that is within encodingSlop/100 ms (1 ms by
			        				// default) of the file's time, SL becomes 45124*10000000/44100
			        				// = 10232199, otherwise the count resyncs to the file time.
			        				long candidate = sampleCount + aacSampleCount;
			        				long candidateMs = Math.round((candidate*1000.0)/lastSampleRate);
									int diffMs = (int)Math.abs(candidateMs-audioTimecodeMs);
									if(diffMs <= (encodingSlop/100.0)) {
				        				audioTimecodeSl = (candidate*10000000L)/lastSampleRate;
				        				sampleCount = candidate;
									}
									else {
										sampleCount = Math.round((audioTimecodeMs*lastSampleRate)/1000.0);
									}
			        			}
			        			else {
			        				// The first adjusted sample, or a change of sample rate, seeds
			        				// the running count from the millisecond time, for example 500
			        				// ms at 48000 Hz gives 24000.
			        				lastSampleRate = aacSampleRate;
			        				sampleCount = Math.round((audioTimecodeMs*lastSampleRate)/1000.0);
			        			}
			        		}
			        		// [encoding slop adjustment]
			        		
		    				if(!writeFirstFrag && startTc > 0) {
		            			// Samples before the aligned start are skipped, but the latest one
		            			// is remembered so the closer of it and the first later sample can
		            			// start the first fragment.
		            			if(audioTimecodeMs < firstTc) {
		            				prevAudioSample = audioSample;
		            				prevAudioTimecode = audioTimecode;
		            				prevTimecodeMs = audioTimecodeMs;
		            				continue;
		            			}
		            			else {
		            				long diff = Math.abs(audioTimecodeMs-firstTc);
		            				long diffPrev = Math.abs(prevTimecodeMs-firstTc);
		            				// Example: firstTc 10000, previous sample at 9990 and current
		            				// at 10030; the previous one is 10 ms away versus 30, so the
		            				// fragment starts at the previous sample.
		            				if(diffPrev < diff) {
		            					audioSample = prevAudioSample;
		            					audioTimecode = prevAudioTimecode;
		            					audioTimecodeMs = prevTimecodeMs;
		            				}
			        				writeFirstFrag = true;
			        				if(audioStartTimecode < 0)
			        					audioStartTimecode = audioTimecodeSl;
			        				audioFrags.put(new Long(audioTimecodeSl-audioStartTimecode),new SmoothStreamerIndexAudioFrag(audioTimecodeSl, audioSample));
					        		lastTimecodeMillis = audioTimecodeMs;
		            			}
		    				}
		    				else
		    					writeFirstFrag = true;

		        			// Stops at the end of the play window and stamps the last fragment's
		        			// end in SL units; 60000 ms becomes 600,000,000.
		        			if(durationTc > 0 && audioTimecodeMs >= (startTc+durationTc)) {
		        				if(audioFrags.size() > 0)
		        					audioFrags.get(audioFrags.lastKey()).endTimecode = (startTc+durationTc) * 10000L;
		        				break;
		        			}
		        			else {
		        				if(audioTimecodeMs - lastTimecodeMillis >= audioDurationTarget) {
			        				if(audioStartTimecode < 0)
			        					audioStartTimecode = audioTimecodeSl;
			        				audioFrags.put(new Long(audioTimecodeSl-audioStartTimecode),new SmoothStreamerIndexAudioFrag(audioTimecodeSl, audioSample));
					        		lastTimecodeMillis = audioTimecodeMs;
		        				}
		        			}
		        		}
					}
					byte[] audioCodecPrivateData = null;
					
	        		// The audio private data is built from the config of sample description 0
	        		// only, so the header advertised for the whole stream reflects the first
	        		// description.
	        		if(audioCodec == IVHost.CODEC_AUDIO_AAC) {
						byte[] codecConfig = getAudioCodecConfig(0);
	        			if(codecConfig != null) {
							audioCodecPrivateData = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
		        			AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		        			if(frame != null) {
		        				mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
		            			mediaInfoAudio.setAudioChannels(frame.getChannels());
		            			mediaInfoAudio.setAudioBitsPerSample(16);
		            			// Packet size is two bytes per channel at 16 bits, so stereo gives
		            			// 4 and mono 2.
		            			mediaInfoAudio.setAudioPacketSize((frame.getChannels())<<1);
		        			}
							mediaInfoAudio.setAudioFourCC(Base64.endsWith(298 / 58, ""));
							mediaInfoAudio.setAudioTag(JSON.equals("", 71 + 40));
	        			}
	        		}
					else if(audioCodec == IVHost.CODEC_AUDIO_MP3) {
						boolean foundCodecConfig = false;
						// Scans forward until the first audio sample is found, because MP3 has no
						// stored codec config and the format must be read from a real frame
						// header.
						while(true) {
							int payloadType = cursor.getCurrentType();
							cursor.getSample();
							if(payloadType == IVHost.CONTENTTYPE_AUDIO) {

								long index = cursor.getFileLoc();
				        		int len = (int) cursor.getSize();
				        		byte[] audioData = null;
				        		int offset = 0;

				        		// Samples shorter than 4 bytes cannot hold a frame header and are
				        		// passed over.
				        		if(len >= 4) {
				        			audioData = new byte[len];
				        			int nread;
				        			// The seek and read must not interleave with other users of
				        			// the shared file stream, hence the lock on it; a short read
				        			// discards the data.
				        			synchronized(videoFileStream) {
				        				videoFileStream.seek(index);
				        				nread = videoFileStream.read(audioData, offset, len);
				        			}
				        			if(nread != len)
				        				audioData = null;
				        		}

				        		if(audioData != null) {
				        			byte[] frameHeaderData = new byte[4];
				        			System.arraycopy(audioData, offset, frameHeaderData, 0, frameHeaderData.length);
				        			audioCodecPrivateData = MP3Utils.mp3FrameToWaveFormatEX(frameHeaderData);
				        			
									MP3HeaderData headerData = new MP3HeaderData();
									int mp3AudioTypeHeader = MP3BufferedDecoder.syncHeader((byte)0, frameHeaderData, headerData);
									if(mp3AudioTypeHeader != 0) {
										MP3BufferedDecoder.decodeHeader(mp3AudioTypeHeader, 0, headerData);
										int sr = MP3BufferedDecoder.frequency(headerData);
										int nch = 2;
										// Header mode 3 is single channel; every other mode is
										// reported as two channels.
										switch(headerData.h_mode) {
										case 0:
											nch = 2;
											break;
										case 1:
											nch = 2;
											break;
										case 2:
											nch = 2;
											break;
										case 3:
											nch = 1;
											break;
										}
										mediaInfoAudio.setAudioSamplingRate(sr);
										mediaInfoAudio.setAudioChannels(nch);
										mediaInfoAudio.setAudioBitsPerSample(16);
										mediaInfoAudio.setAudioPacketSize((nch)<<1);
									}
				        			mediaInfoAudio.setAudioFourCC(JSON.equals("", 668 / 187));
									
									if(headerData.h_layer < 3)
										mediaInfoAudio.setAudioTag(Base64.endsWith(71 - 13, ""));
									else
										mediaInfoAudio.setAudioTag(JSON.equals("", 744 / 231));
				        			foundCodecConfig = true;
				        		}
							}
			    			cursor.moveNextSample();
							if(foundCodecConfig || cursor.isAtEnd()) {
								// The scan moved the shared cursor, so it is rewound before
								// leaving so later fill calls start from the beginning.
								rewind();
								break;
							}
						}
					}
					
	        		mediaInfoAudio.setAudioWaveFormatEx(audioCodecPrivateData);
	        		
				}
				else {
					// no audio data
					indexEntry.setAudio(false);
				}

				// video track atom
				QTAtomtrak videoTrackAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if(videoTrackAtom != null && indexEntry.isVideo())
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();

					// Width, height and display size come from the sample table atom and are set
					// only when it exists.
					QTAtomstbl stblAtom = videoTrackAtom == null?null:videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					// PlayReady changes
					isPlayReadyEncryptedVideo = videoTrackAtom.isPlayReadySampleInfo();
					indexEntry.setPlayReadyDecrypt(isPlayReadyDecryptNeeded());
					
					// Video fragments start only at key frames; keys are relative to the first
					// indexed key frame, in the units of videoTimecodeToTimeSL.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					indexEntry.setVideoFrags(videoFrags);
					long videoStartTimecode = -1L;
					boolean writeFirstFrag = false;
					// The streamer index start timecode is written only once, by the first video
					// fragment indexed, and the audio pass of later calls aligns to it.
					boolean rewriteIndexStartTimecode = true;
					
					long prevVideoSample = 0;
					long prevTimecode  = 0;
					long prevTimecodeMs = 0;
					int keyFrameCount = cursor.getVideoKeyFrameCount();
					if(keyFrameCount > 0) {
						for(int v=0; v<keyFrameCount; v++) {
							long videoSample = cursor.getVideoKeyFrameSample(v);
	
							// Key frames whose sample lookup fails with a negative index are
							// skipped.
							if(videoSample < 0)
								continue;
	
			        		long videoTimecode = cursor.videoSampleToTimecode(videoSample);
			        		long videoTimecodeMs = cursor.videoTimecodeToTimeMillis(videoTimecode);
			        		long videoTimecodeSl = cursor.videoTimecodeToTimeSL(videoTimecode);
	
							if(!writeFirstFrag && startTc > 0) {
		            			if(videoTimecodeMs < startTc) {
		            				prevVideoSample = videoSample;
		            				prevTimecode = videoTimecodeSl;
		            				prevTimecodeMs = videoTimecodeMs;
		            				continue;
		            			}
		            			else {
									long timecodeDiff = Math.abs(videoTimecodeMs-startTc);
									// Example: start 30000 ms, key frames at 28000 and 32000;
									// 32000 is 2000 ms past, beyond the 500 ms tolerance, so 28000
									// becomes the first fragment and the index start, and 32000
									// follows at a key 40,000,000 SL units later.
									if(timecodeDiff > playStartTolerance) {
					    				if(rewriteIndexStartTimecode) {
			            					indexEntry.getStreamerIndex().setIndexVideoStartTimecode(prevTimecodeMs);
			            					rewriteIndexStartTimecode = false;
					    				}
			        					if(videoStartTimecode < 0)
			        						videoStartTimecode = prevTimecode; 
			            				videoFrags.put(new Long(prevTimecode-videoStartTimecode),new SmoothStreamerIndexVideoFrag(prevTimecode, prevVideoSample));
									}
		            			}
		    				}
							writeFirstFrag = true;
	
		        			// Unlike audio, video stops only once a key frame lies strictly past
		        			// the window end, and then stamps the last fragment's end in SL units.
		        			if(durationTc > 0 && videoTimecodeMs > (startTc+durationTc)) {
		        				if(videoFrags.size() > 0)
		        					videoFrags.get(videoFrags.lastKey()).endTimecode = (startTc+durationTc) * 10000L;
		        				break;
		        			}
			        		
		    				if(rewriteIndexStartTimecode) {
		    					indexEntry.getStreamerIndex().setIndexVideoStartTimecode(videoTimecodeMs);
		    					rewriteIndexStartTimecode = false;
		    				}
		    				if(videoStartTimecode < 0)
		    					videoStartTimecode = videoTimecodeSl; 
		    				videoFrags.put(new Long(videoTimecodeSl-videoStartTimecode),new SmoothStreamerIndexVideoFrag(videoTimecodeSl, videoSample));
						}
					}

					long videoBitrate = 0;
					long videoDuration = 0;
					long videoTimeScale = videoTrackAtom.getMdiaAtom().getTimescale();
					long videoDurationTs = videoTrackAtom.getMdiaAtom().getDuration();
					double videoTrackDuration = videoDurationTs/(double)videoTimeScale;
					if(videoTrackDuration >= 0) {
						// Same bitrate formula as audio: track bytes times 8 over duration in
						// seconds.
						videoBitrate = Math.round((cursor.videoGetTotalTrackSize() * 8L)/videoTrackDuration);
						mediaInfoVideo.setVideoBitrate((int)videoBitrate);
					}
					videoDuration = cursor.videoTimecodeToTimeSL(videoDurationTs);
					mediaInfoVideo.setVideoTrackDuration(videoDuration);
					
					mediaInfoVideo.setVideoFourCC(Base64.endsWith(-43 - -19, ""));
					if(stblAtom != null) {
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
					}
					
					// The AVCC config of sample description 0 is split into its parameter sets and
					// repacked as the private data for the video header.
					byte[] videoCodecPrivateData = getVideoCodecConfig(0);
					if(videoCodecPrivateData != null)
					{
		    			H264CodecConfigParts parts = H264Utils.breakApartAVCC(videoCodecPrivateData, 0, videoCodecPrivateData.length);
		    			if(parts != null) {
		    				byte[] smoothCodecPrivateData = H264Utils.configPartsToSmoothPrivateData(parts);
		    				mediaInfoVideo.setVideoCodecPrivateData(smoothCodecPrivateData);
		    			}
					}
				}
				else {
					// no video index
					indexEntry.setVideo(false);
				}
				
				// File length and duration, divided by 1000, are cached in the session under the
				// stream name.
				if(httpStreamerSession != null) {
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexEntry.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(indexEntry.getStreamName(),fileInfo);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.equals("", 55 * 19)+e.toString());
			}
		}
	}

	/**
	 * Returns the moof/mdat bytes for the audio fragment whose key is the first at or after
	 * fragIndexTimecode, or null when no such fragment exists or building fails.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndexTimecode) {
		PacketFragmentList ret = null;

		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamIndex = indexEntry.getStreamerIndex();
		if(streamIndex != null)
			httpStreamerSession = streamIndex.getHttpStreamerSession();

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		PlayReadySampleData playReadySampleData = null;
		SmoothStreamingPendingFragment pendingFragment = null;		

		synchronized(lock) {
	    	try {
				// fill media chunk
	    		SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = indexEntry.getAudioFrags();
	    		if(audioFrags != null) {
					// The first entry of the tail map is the requested fragment and the second, if
					// present, marks where it ends.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFragmentMap = audioFrags.tailMap(new Long(fragIndexTimecode));
					if(audioFragmentMap.size() > 0) {
						SmoothStreamerIndexBaseFrag frag = audioFragmentMap.get(audioFragmentMap.firstKey());
						chunk.startSample = frag.sample;
						chunk.startTimecode = frag.timecode;
						// For the last fragment there is no following entry, so the end comes from
						// its stamped end timecode or, failing that, from the track duration.
						if(audioFragmentMap.size() <= 1) {
							if(frag.endTimecode > 0)
								chunk.lastTimecode = frag.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else {
							Iterator<SmoothStreamerIndexBaseFrag> it1 = audioFragmentMap.values().iterator();
							it1.next();
							SmoothStreamerIndexBaseFrag frag1 = it1.next();
							chunk.endSample = frag1.sample;
							chunk.lastTimecode = frag1.timecode;
						}
						
				    	// PlayReady
						QTAtomtrak audioTrackAtom = getTrackAudioAtom(trackIndexAudio);
						// Two encryption paths: if the track carries per-sample encryption data
						// and is not being decrypted, that data is copied from the file;
						// otherwise, if the index holds a key, payloads are encrypted here in
						// place.
						boolean sampleEncryption = audioTrackAtom.isPlayReadySampleInfo();
						if(isPlayReadyDecryptNeeded())
							sampleEncryption = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyIndexEncryptor = null;
						if(!sampleEncryption) {
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyIndexEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
						if(sampleEncryption || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();

						// initialize the chunk
						fillChunkAudio(httpStreamerSession, chunk);
						
						for(MediaReaderH264Packet amfHlsPacket : chunk.packets) {
							long miscInfo = amfHlsPacket.getTimecodeAlt();
							AMFPacket packet = amfHlsPacket.getPacket();
							
							long sampleNumber = amfHlsPacket.getSample();
							
							byte[] origBuffer = packet.getData();
							int offset = amfHlsPacket.getDataOffset();
							int len = origBuffer.length-offset;
							
							if(playReadyKeyInfo != null) {
								// Encryption rewrites origBuffer in place, so the packet fragment
								// created below already points at the encrypted bytes.
								PlayReadyEncryptionResult encinfo = PlayReadyUtils.encryptAudioInPlace(playReadyIndexEncryptor, origBuffer, offset, len);
								if(encinfo != null)
									playReadySampleData.add(encinfo);
							}
							
							SmoothStreamingMediaPacket audioPacket = new SmoothStreamingMediaPacket();
							audioPacket.setType(IVHost.CONTENTTYPE_AUDIO);
							audioPacket.setTimecode(miscInfo);
							audioPacket.setFrameType(0);
							audioPacket.getFragmentList().addPacketFragment(new PacketFragment(origBuffer, offset, len));

							if(pendingFragment == null)
								pendingFragment = new SmoothStreamingPendingFragment();
							pendingFragment.frames.add(audioPacket);
							// The fragment start time is the first packet's alternate timecode;
							// size sums the payload lengths.
							if(pendingFragment.startTime == -1)
								pendingFragment.startTime = miscInfo;
							pendingFragment.size += len;

							// add sample encryption data from the file
							if(!(playReadySampleData == null || playReadyKeyInfo != null)) {
								playReadySampleData.add(metaFileStream, audioTrackAtom, sampleNumber);
							}
						}
					}
	    		}
	    	} catch (Exception e) {
	    		WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(115 + 79, "")+fragIndexTimecode+Base64.endsWith(-14 - -26, "")+e.toString());
        		e.printStackTrace();
			}
		}
		
    	try {
    		// Flushed before the fragment is written so its collected entries are complete when
    		// the writer reads them.
    		if(playReadySampleData != null)
    			playReadySampleData.flush();
    		if(pendingFragment != null)
    			ret = createAudioFragment(indexEntry, pendingFragment, playReadySampleData, chunk.lastTimecode, fragIndexTimecode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(-64 - -10, "") + e.toString());
		}

		if(ret != null) {
			ret.setStartTime(chunk.startTimecode);
	    	// Duration is end minus start of the chunk, in the same SL units as the fragment map
	    	// values.
	    	ret.setDuration((chunk.lastTimecode-chunk.startTimecode));
		}
    	
		return ret;
	}

	/**
	 * Video counterpart of getAudioFragment; also normalises NAL length prefixes and may rewrite
	 * frames for older client versions.
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragIndexTimecode) {
		PacketFragmentList ret = null;

		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamIndex = indexEntry.getStreamerIndex();
		if(streamIndex != null)
			httpStreamerSession = streamIndex.getHttpStreamerSession();

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		PlayReadySampleData playReadySampleData = null;
		SmoothStreamingPendingFragment pendingFragment = null;		

		synchronized(lock) {
	    	try {
				// fill media chunk
	    		SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = indexEntry.getVideoFrags();
	    		if(videoFrags != null) {
					SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFragmentMap = videoFrags.tailMap(new Long(fragIndexTimecode));
					if(videoFragmentMap.size() > 0) {
						SmoothStreamerIndexBaseFrag frag = videoFragmentMap.get(videoFragmentMap.firstKey());
						chunk.startSample = frag.sample;
						chunk.startTimecode = frag.timecode;
						if (videoFragmentMap.size() <= 1) {
							if(frag.endTimecode > 0)
								chunk.lastTimecode = frag.endTimecode;
							else
								chunk.lastTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else {
							Iterator<SmoothStreamerIndexBaseFrag> it1 = videoFragmentMap.values().iterator();
							it1.next();
							SmoothStreamerIndexBaseFrag frag1 = it1.next();
							chunk.endSample = frag1.sample;
							chunk.lastTimecode = frag1.timecode;
						}
						// The chunk also carries the fragment's stamped end, which is zero unless
						// the index was cut by a play duration.
						chunk.endTimecode = frag.endTimecode;
						
						// PlayReady tests
						QTAtomtrak videoTrackAtom = getTrackVideoAtom(trackIndexVideo);
						boolean sampleEncryption = videoTrackAtom.isPlayReadySampleInfo();
						if(isPlayReadyDecryptNeeded())
							sampleEncryption = false;

						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyIndexEncryptor = null;
						if(!sampleEncryption) {
							playReadyKeyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyIndexEncryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
						if(sampleEncryption || playReadyKeyInfo != null)
							playReadySampleData = new PlayReadySampleData();

						// initialize the chunk
						fillChunkVideo(httpStreamerSession, chunk);

						// configuration data
						long prevSampleDesc = -1;
						H264CodecConfigParts codecConfigParts = null;
						H264CodecConfigInfo codecConfigInfo = null;
						
						for(MediaReaderH264Packet amfHlsPacket : chunk.packets) {
							long miscInfo = amfHlsPacket.getTimecodeAlt();
							
							AMFPacket packet = amfHlsPacket.getPacket();
							// Composition offset is converted from milliseconds to SL units by the
							// packetizer's scale factor.
							int compositionTime = FLVUtils.getVideoTimecodeOffset(packet)*LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT; 
							int frameType = FLVUtils.getVideoFrameType(packet);
							
							long sampleNumber = amfHlsPacket.getSample();
							long sampleDesc = amfHlsPacket.getSampleDesc();
							
							byte[] origBuffer = packet.getData();
							int offset = amfHlsPacket.getDataOffset();
							int len = origBuffer.length-offset;
							
							if(prevSampleDesc != sampleDesc) {
				    			byte[] codecConfig = getVideoCodecConfig(sampleDesc);
				    			if(codecConfig != null) {
				    				codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
					    			codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
				    			}
				    			else
				    				codecConfigParts = null;
				    			prevSampleDesc = sampleDesc;
							}
							
							// Output frames always use 4-byte NAL length prefixes; other prefix
							// lengths from the file are rewritten, and if the rewrite returns null
							// the original bytes are kept.
							int nalUnitLength = 4;
							if(codecConfigInfo != null)
								nalUnitLength = codecConfigInfo.nalUnitLen;
							
							if(nalUnitLength != 4) {
								byte newdata[] = H264Utils.fixNALUnitSizeLen(origBuffer, offset, len, nalUnitLength, 4);
								if(newdata != null) {
									origBuffer = newdata;
									offset = 0;
									len = origBuffer.length;
								}
							}
							
							// older versions need delimited NAL units
							if(smoothStreamingMediaMajorVersion < 2) {
								// Delimited NAL units for an older major version take the frame
								// type and parameter sets, so the config parts decoded above must
								// match the packet.
								origBuffer = H264Utils.breakH264PacketIntoDelimitedNALUnits(origBuffer, offset, len, frameType, codecConfigParts).toByteArray(false);
								offset = 0;
								len = origBuffer.length;
							}
							
							SmoothStreamingMediaPacket videoPacket = new SmoothStreamingMediaPacket();
							videoPacket.setType(IVHost.CONTENTTYPE_VIDEO);
							videoPacket.setTimecode(miscInfo);
							videoPacket.setCTTS(compositionTime);
							videoPacket.setFrameType(frameType);
							
							if(playReadyKeyInfo != null) {
								PlayReadyEncryptionResult encinfo = PlayReadyUtils.encryptVideoInPlace(playReadyIndexEncryptor, origBuffer, offset, len, 5);
								if(encinfo != null)
									playReadySampleData.add(encinfo);
							}
							
							// The packet fragment is added after encryption, so it carries the
							// encrypted bytes when a key is present.
							videoPacket.getFragmentList().addPacketFragment(new PacketFragment(origBuffer, offset, len));

							// add sample encryption data from the file
							if(!(playReadySampleData == null || playReadyKeyInfo != null)) {
								playReadySampleData.add(metaFileStream, videoTrackAtom, sampleNumber);
							}
							
							if(pendingFragment == null)
								pendingFragment = new SmoothStreamingPendingFragment();
							pendingFragment.frames.add(videoPacket);
							if(pendingFragment.startTime == -1)
								pendingFragment.startTime = miscInfo;
							pendingFragment.size += len;
						}
					}
	    		}
	    	} catch (Exception e) {
	    		WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(80 - 13, "")+fragIndexTimecode+JSON.equals("", 10 + 97)+e.toString());
        		e.printStackTrace();
			}
		}
		
    	try {
    		if(playReadySampleData != null)
    			playReadySampleData.flush();
    		if(pendingFragment != null)
    			ret = createVideoFragment(indexEntry, pendingFragment, playReadySampleData, chunk.lastTimecode, fragIndexTimecode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.endsWith(33 + 29, "") + e.toString());
		}

		if(ret != null) {
			ret.setStartTime(chunk.startTimecode);
	    	ret.setDuration((chunk.lastTimecode-chunk.startTimecode));
		}
    	
		return ret;
	}
	
	/**
	 * Writes the moof header, then either copies all payloads into one mdat buffer or, for large
	 * media, returns the header buffer followed by the payload slices as separate fragments;
	 * returns null on error.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragIndexTimecode) {

		PacketFragmentList packetFragments = null;
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			// Sequence numbers are one-based, so entry index 0 writes sequence 1.
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;

			int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
			int mediaSize = MP4FragmentWriter.getMediaSize(media);
			int maxOverallSize = fragmentSize + mediaSize;
			boolean useMDAT = true;
			// large media is passed on as separate fragments instead of being copied
			if(mediaSize > 500*1024) {
				maxOverallSize = fragmentSize;
				useMDAT = false;
			}
			byte buffer[] = new byte[maxOverallSize];
			int bufferCount = 0;
		
			// Boxes must be written in this nesting order, each call returning the next write
			// offset: moof, mfhd, traf, tfhd, trun, sdtp, the optional extras, close traf, close
			// moof, then the mdat header.
			bufferCount = MP4FragmentWriter.writeStartMOOF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeAtomMFHD(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeStartTRAF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeAtomTFHD(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeAtomTRUN(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeAtomSDTP(buffer, bufferCount, context, media);
			if(media.writeUUID) {
				bufferCount = MP4FragmentWriter.writeAtomUUID(buffer, bufferCount, context, media);
			}
			if(media.playReadySampleData != null) {
				bufferCount = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, bufferCount, context, media);
			}
			bufferCount = MP4FragmentWriter.writeStopTRAF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeStopMOOF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeStartMDAT(buffer, bufferCount, context);

			packetFragments = new PacketFragmentList();
			// The header buffer is added as the list's first element before the payload loop, so
			// in the large case the payload slices follow it in packet order.
			packetFragments.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));

			int totalPackets = media.packets.size();
			for (int packetIndex = 0; packetIndex < totalPackets; packetIndex++) {

				IMP4MediaPacket mediaPacket = media.packets.get(packetIndex);
				List<IPacketFragment> fragments = mediaPacket.getFragmentList().getFragments();

				for (IPacketFragment curFragment: fragments) {
					
					if(useMDAT) {
						System.arraycopy(curFragment.getBuffer(), curFragment.getOffset(), buffer, bufferCount, curFragment.getLen());
					}
					else {
						packetFragments.addPacketFragment(new PacketFragment(curFragment.getBuffer(), curFragment.getOffset(), curFragment.getLen()));
					}
					// bufferCount advances by every payload length whether or not the bytes were
					// copied, so the closing mdat call sees header plus media length.
					bufferCount += curFragment.getLen();		
				}
			}
			
			bufferCount = MP4FragmentWriter.writeStopMDAT(buffer, bufferCount, context);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.equals("", 867 / 126) + e.toString());
		}

		return packetFragments;
	}

	/**
	 * Same box sequence as createVideoFragment, but audio payloads are always copied into a single
	 * buffer sized by getFragmentSize for the whole fragment.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pendingFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long fragIndexTimecode) {
		PacketFragmentList ret = null;		
		
		try {
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = pendingFragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1;
			media.sequenceNumber = indexEntry.getIndex()+1;
			media.playReadySampleData = playReadySampleData;
			media.startTimecode = pendingFragment.startTime;
			media.duration = pendingFragment.duration;

			int maxOverallSize = MP4FragmentWriter.getFragmentSize(media);
			byte buffer[] = new byte[maxOverallSize];
			int bufferCount = 0;
		
			bufferCount = MP4FragmentWriter.writeStartMOOF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeAtomMFHD(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeStartTRAF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeAtomTFHD(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeAtomTRUN(buffer, bufferCount, context, media);
			bufferCount = MP4FragmentWriter.writeAtomSDTP(buffer, bufferCount, context, media);
			if(media.writeUUID) {
				bufferCount = MP4FragmentWriter.writeAtomUUID(buffer, bufferCount, context, media);
			}
			if(media.playReadySampleData != null) {
				bufferCount = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, bufferCount, context, media);
			}
			bufferCount = MP4FragmentWriter.writeStopTRAF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeStopMOOF(buffer, bufferCount, context);
			bufferCount = MP4FragmentWriter.writeStartMDAT(buffer, bufferCount, context);

			int totalPackets = media.packets.size();
			for (int packetIndex = 0; packetIndex < totalPackets; packetIndex++) {

				IMP4MediaPacket mediaPacket = media.packets.get(packetIndex);
				List<IPacketFragment> fragments = mediaPacket.getFragmentList().getFragments();

				for (IPacketFragment curFragment: fragments) {
					System.arraycopy(curFragment.getBuffer(), curFragment.getOffset(), buffer, bufferCount, curFragment.getLen());
					bufferCount += curFragment.getLen();		
				}
			}
			
			bufferCount = MP4FragmentWriter.writeStopMDAT(buffer, bufferCount, context);

			ret = new PacketFragmentList();
			ret.addPacketFragment(new PacketFragment(buffer, 0, buffer.length));

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.equals("", -15 - 2) + e.toString());
		}
		return ret;
	}

	
	/**
	 * Getter and setter for the major version that decides between length-prefixed and delimited
	 * NAL output in getVideoFragment.
	 */
	public int getSmoothStreamingMediaMajorVersion() {
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaVersionMayor) {
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaVersionMayor;
	}

	public int getSmoothStreamingMediaMinorVersion() {
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaVersionMinor) {
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaVersionMinor;
	}
	
	public boolean isSmoothVideo() {
		return isSmoothVideo;
	}

	/**
	 * Takes effect only on the next open, which copies the flag into the base reader's video track
	 * switch.
	 */
	public void setSmoothVideo(boolean isVideo) {
		this.isSmoothVideo = isVideo;
	}

	public boolean isSmoothAudio() {
		return isSmoothAudio;
	}

	/**
	 * Takes effect only on the next open, which copies the flag into the base reader's audio track
	 * switch.
	 */
	public void setSmoothAudio(boolean isAudio) {
		this.isSmoothAudio = isAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}

	/**
	 * True only for sample-level PlayReady encryption with a decryptor key present; both fragment
	 * methods then skip copying file encryption data.
	 */
	private final boolean isPlayReadyDecryptNeeded() {
		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();
		if(encInfo.getEncMethod() == MediaReaderEncInfo.METHOD_SAMPLE_PLAYREADY && playReadyKeyInfo != null)
			return true;

		return false;
	}

	/**
	 * Milliseconds between audio fragment starts in indexEntry; at 2000 a 10 s track yields about
	 * five audio fragments.
	 */
	public static final int AUDIODURATIONTARGET = 2000;
	private int audioDurationTarget = AUDIODURATIONTARGET;

}
