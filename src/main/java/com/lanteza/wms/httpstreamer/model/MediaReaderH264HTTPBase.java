/*
 * Turns samples from an MP4-style container (moov/trak atoms), walked by the inherited cursor,
 * into AMF packets for HTTP chunked streaming, and appends them to a chunk's packet list.
 * fillChunk reads a mixed chunk: either from a given video sample with audio and data interleaved,
 * or by time range for audio and data only. fillChunkAudio and fillChunkVideo read one track and
 * stamp each packet in units of 10,000,000 per second. Each fill method queues reads, flushes
 * them, and only then decrypts PlayReady samples in place; fillChunk may also insert captions and
 * rewrite MP3 timestamps. AAC and MP3 timestamp-smoothing fields live on the instance and carry
 * over from one chunk to the next.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Media reader base for HTTP streamers; the fill methods below share the cursor, file stream,
 * codec settings and smoothing state inherited from or held by this reader.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
    private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;

	private static final Object tagObject = Base64.endsWith(121, "");

    /**
     * decryptPlayReady2 is called only when one of these flags is set; each flag decides whether
     * packets of that type are decrypted.
     */
    protected boolean isPlayReadyEncryptedAudio = false;
    protected boolean isPlayReadyEncryptedVideo = false;
    /**
     * Cleared after the first missing-key warning, so a reader logs that warning only once.
     */
    protected boolean playReadyReportKeyMissing = true;

    /**
     * When true, each fill method queues its sample reads on an IRandomAccessReadOptimizer with a
     * 49,152-byte buffer instead of seeking and reading per sample.
     */
    protected boolean optimizeFileReads = false;
	protected int optimizeFileReadsBufferSize = 48 * 1024;

	protected boolean debugAACTimecodes = false;
	/**
	 * Sampling rate and samples per frame decoded from the AAC codec config; they stay -1 until a
	 * config decodes, and smoothing runs only while the rate is above zero.
	 */
	protected int aacAudioSampleRate = -1;
	protected int aacAudioSampleCount = -1;

	protected boolean debugMP3Timecodes = false;
	/**
	 * MP3 counterparts, taken from the first MP3 frame header that syncs; the 4-byte header buffer
	 * and header data are created lazily on the first MP3 packet.
	 */
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;
	protected int mp3AudioObjectType = -1;
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	/**
	 * Running AAC smoothing state: lastAACTimecode counts samples at lastAACSampleRate. It lives
	 * on the instance, so continuity holds across chunk boundaries.
	 */
	protected long lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected long lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	
	/**
	 * nalUnitLen starts at 4 and is replaced from the first avcC that parses; the flag keeps that
	 * parse to one success per reader.
	 */
	private boolean codecConfigParsed = false;
	protected int nalUnitLen = 4;
	
	static long lastSampleTime = -1;

    /**
     * Decrypts each packet's payload in place, from its data offset to the end of its buffer,
     * using the per-sample IV and subsample map held by the track. Packets with a negative sample
     * index or no AMF packet are skipped. Without PlayReady sample encryption or without a
     * decryption key, nothing is decrypted and a warning is logged at most once.
     */
    protected void decryptPlayReady2(List<MediaReaderH264Packet> chunkPackets) 
    {
    	QTAtommoov moov = container.getMoovAtom(); 

    	QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
    	QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo decKey = encInfo.getPlayReadyDecryptorKey();
    	if (encInfo.getEncMethod() == MediaReaderEncInfo.METHOD_SAMPLE_PLAYREADY && decKey != null)
		{
			// One decryptor per call, set up with the key once; each sample then restarts it with
			// its own IV.
			PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
			decryptor.initDecrypt(decKey);

			for(MediaReaderH264Packet packet : chunkPackets)
			{
				int packetType = packet.getPacketType();
	    		int sampleIndex = packet.getSample();
	    		if (sampleIndex < 0)
	    			continue;
	    		
	    		AMFPacket amfPacket = packet.getPacket();
	    		if (amfPacket == null)
	    			continue;
	    		
	    		byte[] packetData = amfPacket.getData();
	    		int dataOfs = packet.getDataOffset();
	    		// Only the sample bytes after the header written by the fill methods are
	    		// decrypted. For example, an AAC packet with data offset 2 in a 300-byte buffer
	    		// decrypts 298 bytes.
	    		int dataLen = packetData.length-dataOfs;
	    		
	        	if (packetType == IVHost.CONTENTTYPE_AUDIO)
	        	{
	        		// Tracks that are not flagged as encrypted pass through untouched.
	        		if (!isPlayReadyEncryptedAudio)
	        			continue;
	        		
		        	if (audioTrack != null)
		        	{
		    			PlayReadySampleInfo sampleInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, sampleIndex);
		    			// A sample with no info or no IV is treated as clear and left as read.
		    			if (sampleInfo == null || sampleInfo.iv == null)
		    				continue;
		    			
		    			decryptor.startDecrypt(sampleInfo.iv);
		    			decryptor.decryptChunk(packetData, dataOfs, dataLen, sampleInfo.subSample);
		    			decryptor.stopDecrypt();
		        	}
	        	}
	        	else if (packetType == IVHost.CONTENTTYPE_VIDEO)
	        	{
	        		if (!isPlayReadyEncryptedVideo)
	        			continue;

		        	if (videoTrack != null)
		        	{
		    			PlayReadySampleInfo sampleInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, sampleIndex);
		    			if (sampleInfo == null || sampleInfo.iv == null)
		    				continue;

		    			decryptor.startDecrypt(sampleInfo.iv);
		    			decryptor.decryptChunk(packetData, dataOfs, dataLen, sampleInfo.subSample);
		    			decryptor.stopDecrypt();
		        	}
	        	}
			}
			// Returning here keeps the key-missing warning below for the case where decryption
			// could not be set up.
			return;
		}
    	if (playReadyReportKeyMissing)
    	{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class);
			logger.warn(Base64.endsWith(1953, "") + stream.getContextStr() + Base64.endsWith(-77, ""));
    	}
    	playReadyReportKeyMissing = false;
    }
    
	/**
	 * Refreshes the session's activity time with the current wall-clock milliseconds, and does
	 * nothing for a null session. The fill methods call it per sample so that a long chunk build
	 * keeps the session alive.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Rewrites the alternate timestamp of MP3 packets to a 90 kHz value counted from whole frames,
	 * but only when the audio timescale differs from the MP3 sampling rate. Example at 44100 Hz
	 * with 1152 samples per frame: last position 44100 gives expected 45252, about 1026 ms. A
	 * packet stamped 1026 ms then gets round(45252*90000/44100) = 92351.
	 */
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> chunkPackets, long audioTimescale)
	{
    	for(MediaReaderH264Packet packet : chunkPackets) 
    	{
    		AMFPacket amfPacket = packet.getPacket();
    		
    		if (amfPacket.getType() != IVHost.CONTENTTYPE_AUDIO)
    			continue;

    		if (packet.getCodec() != IVHost.CODEC_AUDIO_MP3)
    			continue;
    		
    		// At least 5 bytes are needed: the 1-byte header plus the 4-byte MP3 frame header read
    		// from offset 1.
    		if (amfPacket.getSize() < 5)
    			continue;

			// If the header fails to sync, the rate stays -1 and the next MP3 packet tries again.
			if (mp3AudioSampleRate < 0)
			{
				if (mp3HeaderBuf == null)
				{
					mp3HeaderBuf = new byte[4];
					mp3HeaderData = new MP3HeaderData();
				}
				
				// The MP3 frame header starts just after the single header byte that fillChunk
				// writes at offset 0.
				System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);

				int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
					mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				    mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
				    mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				}
			}
			
			long mp3Timecode = packet.getTimecode();
			// Defaults to the packet's current alternate timestamp, so packets that do not qualify
			// are written back unchanged.
			long newMP3Timecode = packet.getTimecodeAlt();

			// When the timescale equals the sampling rate, container timecodes already count
			// samples exactly and no smoothing is needed.
			if (mp3AudioSampleRate > 0 && audioTimescale != mp3AudioSampleRate)
			{
				// The first qualifying packet, or a change of rate, takes the else branch and
				// re-seeds the sample count from the packet's milliseconds.
				if (lastMP3SampleRate != -1 && lastMP3SampleRate == mp3AudioSampleRate)
				{
					long expectedTimecode = lastMP3Timecode + mp3AudioSampleCount;

					long expectedTimecodeMillis = Math.round(expectedTimecode*1000.0/lastMP3SampleRate);
					int diffTimecodeMillis = (int)Math.abs(expectedTimecodeMillis-mp3Timecode);
					
					if (debugMP3Timecodes)
						System.out.println(Base64.endsWith(3, "") + diffTimecodeMillis + JSON.equals("", 403) + expectedTimecodeMillis + "" + mp3Timecode + "" + lastMP3SampleRate + "" + audioTimescale);

					// Within 1 ms the counted position is trusted and advanced. A larger gap, such
					// as a seek, re-seeds from the packet's own time and leaves its timestamp as
					// it was.
					if (diffTimecodeMillis <= 1)
					{
						newMP3Timecode = Math.round((double)(expectedTimecode*90000L)/lastMP3SampleRate);
						lastMP3Timecode = expectedTimecode;
					}
					else
					{
						// Milliseconds converted to samples, for example 2000 ms at 44100 Hz gives
						// 88200.
						lastMP3Timecode = Math.round(mp3Timecode*lastMP3SampleRate/1000.0);
						if (debugMP3Timecodes)
							System.out.println(Base64.endsWith(66, "") + lastMP3Timecode);
					}
				}
				else
				{
					lastMP3SampleRate = mp3AudioSampleRate;
					lastMP3Timecode = Math.round(mp3Timecode*lastMP3SampleRate/1000.0);
				}
			}

			packet.setTimecodeAlt(newMP3Timecode);
    	}
	}
	
	/**
	 * Fills chunk.packets for one chunk. A sampleVideoStart of 0 or more reads from that video
	 * sample with audio and data interleaved, until the end bound. Otherwise only audio and data
	 * are read across the chunk's time range. Any exception is logged with its stack trace, and
	 * packets added before the failure stay in the list.
	 */
	@SuppressWarnings("unused")
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
	    // Queued reads fill packet buffers only at flushReads, so the flush has to happen before
	    // decryption or any other look at payload bytes.
	    IRandomAccessReadOptimizer optReader = null;
		if (optimizeFileReads)
		{
	    	optReader = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
	    	optReader.setBufferSize(optimizeFileReadsBufferSize);
	    	optReader.setContextStr(Base64.endsWith(175, "") + stream.getContextStr());
		}

    	List<MediaReaderH264Packet> chunkPackets = chunk.packets;
    	try
    	{
	    	long chunkTC0 = chunk.timecodeStart;
	    	long chunkTC1 = chunk.timecodeStart + chunk.timecodeDuration;
	    	
	    	long startSample = chunk.sampleVideoStart;
	    	long endSample = chunk.sampleVideoStop;
	    	
	    	// True when the chunk names a starting video sample; this branch reads video, audio
	    	// and data, while the else branch never reads video.
	    	boolean videoOnly = startSample >= 0;
	    	
	    	boolean containsMP3 = false;
	    	
	    	if (videoOnly)
	    	{
	        	// reset the stream position to the requested video sample
		    	if (cursor.getVideoSample() != startSample)
		    	{
			    	// Converts the video sample to milliseconds, then finds the audio and data
			    	// samples at that time so that all tracks restart together.
			    	long closestVideoTimecode = cursor.videoSampleToTimecode(startSample);
			    	long videoTimeMillis = cursor.videoTimecodeToTimeMillis(closestVideoTimecode);
			    	
			    	long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis); 
			    	long audioSample = cursor.audioTimecodeToSample(audioTimecode);
			    	
			    	long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
			    	long dataSample = cursor.dataTimecodeToSample(dataTimecode);
			    	// Moves the data sample forward at most 10 times until its time reaches the
			    	// video time. If the next data sample is not valid, the data position is set
			    	// to -1.
			    	if (dataSample >= 0)
			    	{
			    		for(int n=0;n<10;n++)
			    		{
					    	long newDataTimecode = cursor.dataSampleToTimecode(dataSample);
					    	long newVideoTimeMillis = cursor.dataTimecodeToTimeMillis(newDataTimecode);
					    	if (newVideoTimeMillis >= videoTimeMillis)
					    		break;
					    	
					    	if (cursor.getDataSampleValid(dataSample+1))
					    		dataSample++;
					    	else
					    	{
					    		dataSample = -1;
					    		break;
					    	}
			    		}
			    	}

			    	touch(httpSession);
			    	
			    	long newAudioTimecode = cursor.audioSampleToTimecode(audioSample);
			    	long newVideoTimeMillis = cursor.audioTimecodeToTimeMillis(newAudioTimecode);
			    	// Moves the audio sample forward by one when it starts at or before the video
			    	// time and a next sample exists. For example, video at 5000 ms with audio
			    	// found at 4990 ms or at 5000 ms starts audio at the following sample.
			    	if (newVideoTimeMillis <= videoTimeMillis && cursor.getAudioSampleValid(audioSample+1))
			    	{
			    		audioSample++;
			    		newAudioTimecode = cursor.audioSampleToTimecode(audioSample);
			    	}

			    	setStreamPosition(new H264StreamPosition(audioSample, startSample, dataSample));
			    	cursor.resetVideoAtEnd();
			    	cursor.resetAudioAtEnd();
		    	}
				cursor.getAudioSample();
				
				// Starting at -1 means the first sample of each track in the chunk always emits a
				// codec config packet; a descriptor change later in the chunk emits another.
				long lastSampleDesc = -1;
				long lastAudioSampleDesc = -1;
				long audioTimeScale = cursor.getAudioTimescale();
				
		    	do
		    	{
		    		int type = cursor.getCurrentType();
		    		long timecode = cursor.getTimeMillis();
		    		// The 90 kHz timestamp is stored on the packet, while the millisecond value
		    		// becomes the AMF absolute timecode.
		    		long timecodeScale = cursor.getTimeScaled(90000);
		    		long sample = cursor.getSample();
		    		long sampleDesc = cursor.getSampleDesc();
		    
		    		AMFPacket amfPacket = null; 
		    
		    		touch(httpSession);
		    		            
		            // Payload starts at dataOfs+dataLen: 1 header byte for most audio, 2 for AAC,
		            // and 1+4 for video, whose extra bytes hold byte 1 and the 3-byte composition
		            // offset.
		            int dataOfs = 1;
		            int dataLen = 0;
		    
		            int ctts = 0;
		    		int codec = -1;
		    
		    		switch (type)
		    		{
		            case IVHost.CONTENTTYPE_AUDIO:
		            	codec = audioCodec;
		            	if (codec == IVHost.CODEC_AUDIO_AAC && lastAudioSampleDesc != sampleDesc)
		            	{
		            		lastAudioSampleDesc = sampleDesc;
			            	byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
			            	if (audioCodecConfig != null)
			            	{	            		
			            		// AAC config packet: 2 header bytes followed by the config, with
			            		// data offset 2. It goes into the list before its bytes are
			            		// filled, which works because the list holds the same array.
			            		amfPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length+2);
			            		amfPacket.setAbsTimecode(timecode);
			            		chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecodeScale, codec, 2, true));
			                   	byte[] packetData = amfPacket.getData();
			                   	packetData[0] = (byte)0xAF;
			                   	System.arraycopy(audioCodecConfig, 0, packetData, 2, audioCodecConfig.length);
			                   	
			                   	// The rate and frame length decoded here drive the AAC smoothing
			                   	// below.
			                   	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
			                   	if (aacFrame != null)
			                   	{
			                   		aacAudioSampleRate = aacFrame.getSampleRate();
			                   		aacAudioSampleCount = aacFrame.getSampleCount();
			                   	}
			            	}
		            	}
		                if (codec == IVHost.CODEC_AUDIO_AAC)
		                	dataOfs++;
				            
		        		// Same smoothing as updateMP3Timecodes2, but it writes timecodeScale
		        		// directly. At 48000 Hz with 1024 samples, last 48000 gives expected
		        		// 49024, about 1021 ms. A sample at 1021 ms then gets
		        		// round(49024*90000/48000) = 91920.
		        		if (codec == IVHost.CODEC_AUDIO_AAC && aacAudioSampleRate > 0 && audioTimeScale != aacAudioSampleRate)
		        		{
		        			if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
		        			{
		        				long expectedTimecode = lastAACTimecode + aacAudioSampleCount;

		        				long expectedTimecodeMillis = Math.round(expectedTimecode*1000.0/lastAACSampleRate);
		        				int diffTimecodeMillis = (int)Math.abs(expectedTimecodeMillis-timecode);
		        				
		        				if (debugAACTimecodes)
		        					System.out.println(JSON.equals("", 38) + diffTimecodeMillis + Base64.endsWith(5, "") + expectedTimecodeMillis + "" + timecode + "" + lastAACSampleRate);

		        				if (diffTimecodeMillis <= 1)
		        				{
		        					timecodeScale = Math.round((double)(expectedTimecode*90000L)/lastAACSampleRate);
		        					lastAACTimecode = expectedTimecode;
		        				}
		        				else
		        				{
			        				lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
			        				if (debugAACTimecodes)
			        					System.out.println(Base64.endsWith(27, "") + lastAACTimecode);
		        				}
		        			}
		        			else
		        			{
		        				lastAACSampleRate = aacAudioSampleRate;
		        				lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
		        			}
		        		}
		        		break;
		    
		            case IVHost.CONTENTTYPE_VIDEO:
		            	codec = videoCodec;
		            	
		            	// write out parameter sets if they have changed.
		        		if (lastSampleDesc != sampleDesc)
		        		{
		    				lastSampleDesc = sampleDesc;
		
		    				byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
			            	if (videoCodecConfig != null)
			            	{
			            		// Video config packet: 5 header bytes followed by the codec config
			            		// from the sample descriptor, with data offset 5.
			            		amfPacket = new AMFPacket(IVHost.CONTENTTYPE_VIDEO, 0, videoCodecConfig.length+5);
			            		amfPacket.setAbsTimecode(timecode);
			            		chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecodeScale, codec, 5, true));
			            		byte[] videoTagData = amfPacket.getData();
			            		videoTagData[0] = 0x17;
			            		System.arraycopy(videoCodecConfig, 0, videoTagData, 5, videoCodecConfig.length);
			            		
			            		if (!codecConfigParsed)
			            		{
			            			// A failed avcC parse is swallowed; the length stays at 4 and
			            			// the flag stays false, so the next config packet tries again.
			            			try
			    	    			{
				            			H264CodecConfigInfo cfg = H264Utils.decodeAVCC(amfPacket.getData(), 5);
					            		if (cfg != null)
					            		{
					    	            	nalUnitLen = cfg.nalUnitLen;
					    	            	codecConfigParsed = true;
					            		}
			    	    			}
			    	    			catch(Exception e) {}
			            		}
			            	}
		        		}
		        		dataLen = 4;			            
		        		// Composition offset in milliseconds, written below as a 24-bit big-endian
		        		// value in bytes 2..4.
		        		ctts = cursor.getCTTSMillis();
		    			break;
		    		}
		    
		            // In an audio-only chunk, video samples are still walked by the cursor, but
		            // their payloads are not read.
		            if (!chunk.audioOnly || type != IVHost.CONTENTTYPE_VIDEO)
		            {
			            long fileOffset = cursor.getFileLoc();
			            int packetSize = (int)cursor.getSize();
			            // Samples of size zero yield no packet.
			            if (packetSize > 0)
			            {
			            	boolean readOK = false;
			            	// Data-track samples are read whole into their own buffer and
			            	// converted by dataDataToAMFHandler; if it returns null, the raw bytes
			            	// are kept.
			            	if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)
			            	{
			            		byte[] dataBuf = new byte[packetSize];
			            		int readLen;
			        			// Seek and read share one stream, so the pair is done under its
			        			// lock to keep another thread from moving the position in between.
			        			synchronized (videoFileStream)
			        			{
			        				videoFileStream.seek(fileOffset);
			        				readLen = videoFileStream.read(dataBuf, 0, packetSize);
			        			}
		        				if (readLen == packetSize)
		        				{
					            	QTAtommoov moovAtom = container.getMoovAtom();
					            	QTAtomtrak dataTrack = moovAtom.getDataTrack(trackIndexData);
					            	byte[] dataBuf2 = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, dataBuf, 0, dataBuf.length);
					            	if (dataBuf2 != null)
					            		dataBuf = dataBuf2;
					            	
		               				amfPacket = new AMFPacket(type, 0, dataBuf.length);
		            				amfPacket.setAbsTimecode(timecode);
		            				amfPacket.setDataBuffer(dataBuf);
		        					readOK = true;
		        				}
			            	}
			            	else
			            	{
			            		amfPacket = new AMFPacket(type, 0, packetSize+dataOfs+dataLen);
			            		amfPacket.setAbsTimecode(timecode);
			            		byte[] packetData = amfPacket.getData();

			            		packetData[0] = getFirstByte(cursor);
			            		if (dataOfs+dataLen > 1)
			            			packetData[1] = 1;
			            		if (dataOfs+dataLen > 2)
			            		{
				                	// Example: a 33 ms offset is written as 0x00, 0x00, 0x21.
				                	packetData[2] = (byte)((ctts >> 16)&0xFF);
				                	packetData[3] = (byte)((ctts >> 8)&0xFF);
				                	packetData[4] = (byte)(ctts&0xFF);
			            		}
		
			                	if (optReader != null)
			                	{
			                		// On the optimizer path readOK is set at once; the bytes land
			                		// at flushReads, and a short read is not checked here.
			                		optReader.addRequest(fileOffset, packetSize, packetData, dataOfs+dataLen);
			                		readOK = true;
			                	}
			                	else
			                	{
			            			synchronized (videoFileStream)
			            			{
			            				videoFileStream.seek(fileOffset);
			            				int readLen = videoFileStream.read(packetData, dataOfs+dataLen, packetSize);
			            				// On the direct path, a short read drops the packet.
			            				readOK = (readLen == packetSize);
			            			}
			                	}
			            	}
			            	
			            	if (readOK)
			            	{
			            		if (type == IVHost.CONTENTTYPE_AUDIO && audioCodec == IVHost.CODEC_AUDIO_MP3)
			            			containsMP3 = true;

			            		// Media packets carry their sample index and descriptor, which
			            		// decryptPlayReady2 needs to find per-sample IVs.
			            		chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecodeScale, codec, dataOfs+dataLen, sample, sampleDesc));
			            	}
			            }
		            }
			    	cursor.moveNextSample();
		    	} while(!cursor.isAtEnd() && (endSample != -2 || cursor.getTimeMillis() <= chunkTC1) && (endSample < 0 || cursor.getCurrentType() != IVHost.CONTENTTYPE_VIDEO || cursor.getVideoSample() < endSample));

		    	// Order matters: flush reads, then decrypt, then insert captions, then fix MP3
		    	// timestamps, so that each step sees final payload bytes.
		    	if (optReader != null)
		    		optReader.flushReads();
		
		    	if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
		    		decryptPlayReady2(chunkPackets);
		
		    	if (captionsEnabled)
		    		insertCaptions(chunkPackets, chunk);

		    	if (containsMP3)
		    		updateMP3Timecodes2(chunkPackets, audioTimeScale);
	    	}
	    	else
	    	{
				// A cursor at the end is rewound to sample 0 on all three tracks before the time
				// range is read.
				if (cursor.isAtEnd())
				{
			    	cursor.setDataSample(0);
			    	cursor.setAudioSample(0); 
					cursor.setVideoSample(0);
				}
				
		    	long dataTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
		    	long dataTimecodeScale = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
		
				// Seeks audio only when the cursor is before the chunk start or at least half the
				// target duration past it. With start 10000 and target 4000, a cursor at 10500
				// continues as it is, while one at 12000 seeks back.
				if (dataTimecode < chunkTC0 || (dataTimecode >= chunkTC0+(chunk.chunkDurationTarget/2)))
		    	{		
					long audioTimecode = cursor.audioTimeMillisToTimecode(chunkTC0);
					long audioSample = cursor.audioTimecodeToSample(audioTimecode);
					cursor.setAudioSample(audioSample);
				}
		        
		    	touch(httpSession);
		        
		    	long lastAudioSampleDesc = -1;
		        
		        do
		    	{
		    		int type = cursor.getCurrentType();
		    		long timecode = cursor.getTimeMillis();
		    		long timecodeScale = cursor.getTimeScaled(90000);
		    		long sample = cursor.getSample();
		    		long sampleDesc = cursor.getSampleDesc();
		    
		    		AMFPacket amfPacket = null;
		    
		    		touch(httpSession);
		    		
		    		boolean readOK = false;
		    		
		            int ctts = 0;
		    		int codec = -1;
		            int dataOfs = 1;
		            int dataLen = 0;
		            boolean addSample = true;

		            // In this mode only audio and data samples are kept; video and other types
		            // fall to default, and the onMetadata data sample is left out.
		            switch (type)
		            {
		            case IVHost.CONTENTTYPE_AUDIO:
		            	codec = audioCodec;
		            	if (codec == IVHost.CODEC_AUDIO_AAC && lastAudioSampleDesc != sampleDesc)
		            	{
		            		lastAudioSampleDesc = sampleDesc;
			            	byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
			            	if (audioCodecConfig != null)
			            	{
			            		amfPacket = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 0, audioCodecConfig.length+2);
			            		amfPacket.setAbsTimecode(timecode);
			            		chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecodeScale, codec, 2, true));
			                   	byte[] packetData = amfPacket.getData();
			                   	packetData[0] = (byte)0xAF;
			                   	System.arraycopy(audioCodecConfig, 0, packetData, 2, audioCodecConfig.length);
			            	}
		            	}
		                if (codec == IVHost.CODEC_AUDIO_AAC)
		                	dataOfs++;
		        		break;
		            	
		            case IVHost.CONTENTTYPE_DATA0:
		            case IVHost.CONTENTTYPE_DATA3:
		            	if (onMetadataSample >= 0 && sample == onMetadataSample)
		            		addSample = false;
		            	break;
		            	
		            default:
		            	addSample = false;
		            	break;
		            }
		
		            if (addSample)
		            {
			            long fileOffset = cursor.getFileLoc();
			            int packetSize = (int)cursor.getSize();
			            if (packetSize > 0)
			            {
			            	readOK = false;
			            	if (type == IVHost.CONTENTTYPE_DATA0 || type == IVHost.CONTENTTYPE_DATA3)
			            	{
			            		byte[] dataBuf = new byte[packetSize];
			            		int readLen;
			        			synchronized (videoFileStream)
			        			{
			        				videoFileStream.seek(fileOffset);
			        				readLen = videoFileStream.read(dataBuf, 0, packetSize);
			        			}
		        				if (readLen == packetSize)
		        				{
					            	QTAtommoov moovAtom = container.getMoovAtom();
					            	QTAtomtrak dataTrack = moovAtom.getDataTrack(trackIndexData);
					            	byte[] dataBuf2 = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, dataBuf, 0, dataBuf.length);
					            	if (dataBuf2 != null)
					            		dataBuf = dataBuf2;
					            	
		               				amfPacket = new AMFPacket(type, 0, dataBuf.length);
		            				amfPacket.setAbsTimecode(timecode);
		            				amfPacket.setDataBuffer(dataBuf);
		        					readOK = true;
		        				}
			            	}
			            	else
			            	{
			            		amfPacket = new AMFPacket(type, 0, packetSize+dataOfs+dataLen);
			            		amfPacket.setAbsTimecode(timecode);
			            		byte[] packetData = amfPacket.getData();

			            		packetData[0] = getFirstByte(cursor);
			            		if (dataOfs+dataLen > 1)
			            			packetData[1] = 1;
			            		if (dataOfs+dataLen > 2)
			            		{
				                	packetData[2] = (byte)((ctts >> 16)&0xFF);
				                	packetData[3] = (byte)((ctts >> 8)&0xFF);
				                	packetData[4] = (byte)(ctts&0xFF);
			            		}
		
			                	if (optReader != null)
			                	{
			                		optReader.addRequest(fileOffset, packetSize, packetData, dataOfs+dataLen);
			                		readOK = true;
			                	}
			                	else
			                	{
			            			synchronized (videoFileStream)
			            			{
			            				videoFileStream.seek(fileOffset);
			            				int readLen = videoFileStream.read(packetData, dataOfs+dataLen, packetSize);
			            				readOK = (readLen == packetSize);
			            			}
			                	}
			            	}
			            	
			            	if (readOK)
			            		chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecodeScale, codec, dataOfs+dataLen, sample, sampleDesc));
			            }
		            }
			    	cursor.moveNextSample();
		    	} while(!cursor.isAtEnd() && cursor.getTimeMillis() < chunkTC1);

		    	if (optReader != null)
		    		optReader.flushReads();
		
		    	// Only audio is decrypted here because this branch never reads video.
		    	if (isPlayReadyEncryptedAudio)
		    		decryptPlayReady2(chunkPackets);
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class); 
            logger.error(Base64.endsWith(-46 - -55, "") + e.toString());
            e.printStackTrace();
    	}
    }
	

	/**
	 * Builds an audio-only chunk from chunk.startSample and moves the video position to the same
	 * time. Each packet is stamped in units of 10,000,000 per second. Reading stops before
	 * chunk.endSample, when a sample passes chunk.endTimecode, or when audio runs out. Exceptions
	 * are logged, and packets already added are kept.
	 */
	public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
	    IRandomAccessReadOptimizer optReader = null;
		if (optimizeFileReads)
		{
	    	optReader = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
	    	optReader.setBufferSize(optimizeFileReadsBufferSize);
	    	optReader.setContextStr(Base64.endsWith(3, "") + stream.getContextStr());
		}
		
		long lastAudioSampleDesc = -1;

    	List<MediaReaderH264Packet> chunkPackets = chunk.packets;
		try
		{
			H264StreamPosition pos = (H264StreamPosition)getStreamPosition();
			pos.setAudioSample(chunk.startSample);
			
			long audioTimecode = cursor.audioSampleToTimecode(chunk.startSample);
			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
			
			long videoTimecode = cursor.videoTimeMillisToTimecode(audioTimeMillis); 
			long videoSample = cursor.videoTimecodeToSample(videoTimecode);

			long audioTimeScale = cursor.getAudioTimescale();
			
			pos.setVideoSample(videoSample);
			setStreamPosition(pos);

			do
			{
				int type = cursor.getCurrentType();
				long sample = -1;
				// Once audio is at its end, the sample stays -1 and the loop stops.
				if (!cursor.isAtAudioEnd())
				{
					sample = cursor.getSample();
				}
				
				// stop at the end of the audio track or at the chunk's last sample
				if (sample < 0 || (type == IVHost.CONTENTTYPE_AUDIO && chunk.endSample != -1 && sample >= chunk.endSample))
					break;

				long timecode = cursor.getTimeMillis();
				long sampleDesc = cursor.getSampleDesc();
				
				touch(httpSession);
				
	            int dataOfs = 1;
	            // Non-audio samples add nothing, but the cursor still advances past them.
	            if (type == IVHost.CONTENTTYPE_AUDIO)
	            {
	            	int codec = audioCodec;
	            	// This decodes the AAC config only for smoothing; unlike fillChunk, no config
	            	// packet is added here.
	            	if (codec == IVHost.CODEC_AUDIO_AAC && lastAudioSampleDesc != sampleDesc)
	            	{
	            		lastAudioSampleDesc = sampleDesc;
		            	byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
		            	if (audioCodecConfig != null)
		            	{
		                   	AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
		                   	if (aacFrame != null)
		                   	{
		                   		aacAudioSampleRate = aacFrame.getSampleRate();
		                   		aacAudioSampleCount = aacFrame.getSampleCount();
		                   	}
		            	}
	            	}

	        		long audioSampleTimecode = cursor.audioSampleToTimecode(sample);
	        		long audioSampleTimeSL = cursor.audioTimecodeToTimeSL(audioSampleTimecode);

		    		if (codec == IVHost.CODEC_AUDIO_AAC)
		    		{
		                dataOfs = 2;

		    			if (aacAudioSampleRate > 0 && audioTimeScale != aacAudioSampleRate)
		    			{
		    				if (lastAACSampleRate != -1 && lastAACSampleRate == aacAudioSampleRate)
		    				{
		    					long expectedTimecode = lastAACTimecode + aacAudioSampleCount;

		    					long expectedTimecodeMillis = Math.round(expectedTimecode*1000.0/lastAACSampleRate);
		    					int diffTimecodeMillis = (int)Math.abs(expectedTimecodeMillis-timecode);
		    					
		    					if (debugAACTimecodes)
		    						System.out.println(Base64.endsWith(31, "") + diffTimecodeMillis + JSON.equals("", 66) + expectedTimecodeMillis + "" + timecode + "" + lastAACSampleRate);

		    					if (diffTimecodeMillis <= 1)
		    					{
		    						// Counted timestamp in 10,000,000-per-second units, using
		    						// integer division that truncates: 49024*10000000/48000 =
		    						// 10213333.
		    						audioSampleTimeSL = ((expectedTimecode*10000000L)/lastAACSampleRate);
		    						lastAACTimecode = expectedTimecode;
		    					}
		    					else
		    					{
			    					lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
			    					if (debugAACTimecodes)
			    						System.out.println(Base64.endsWith(901, "") + lastAACTimecode);
		    					}
		    				}
		    				else
		    				{
		    					lastAACSampleRate = aacAudioSampleRate;
		    					lastAACTimecode = Math.round(timecode*lastAACSampleRate/1000.0);
		    				}
		    			}
	            	}

	        		// An endTimecode of zero or less means no time bound; a sample exactly at
	        		// endTimecode is still included.
	        		if (chunk.endTimecode > 0 && audioSampleTimeSL > chunk.endTimecode)
	        			break;

		            long fileOffset = cursor.getFileLoc();
		            int packetSize = (int)cursor.getSize();
		            
		            AMFPacket amfPacket = null;
		            byte[] buf = null;
		            if (packetSize > 0)
		            {
			            amfPacket = new AMFPacket(type, 0, packetSize+dataOfs);
			            amfPacket.setAbsTimecode(timecode);
			            buf = amfPacket.getData();
		            	// Audio header: byte 0 from getFirstByte, and byte 1 set to 1 for AAC,
		            	// whose data offset is 2.
		            	buf[0] = getFirstByte(cursor);
			            if (dataOfs > 1)
			            	buf[1] = 1;
			            
			            if (optReader != null)
			            {
			            	optReader.addRequest(fileOffset, packetSize, buf, dataOfs);
			            }
			            else
			            {
			            	int readLen;
			    			synchronized (videoFileStream)
			    			{
			    				videoFileStream.seek(fileOffset);
			    				readLen = videoFileStream.read(buf, dataOfs, packetSize);
			    			}
			    			
			    			// A short read clears buf, so the sample is skipped.
			    			if (readLen != packetSize)
			    				buf = null;
			            }
		            }
		            
		            if (buf != null)
		            	chunkPackets.add(new MediaReaderH264Packet(amfPacket, audioSampleTimeSL, codec, dataOfs, sample, sampleDesc));
	            }
	            
		    	cursor.moveNextSample();
			} while(!cursor.isAtEnd());
	
	    	if (optReader != null)
	    		optReader.flushReads();
	
	    	if (isPlayReadyEncryptedAudio)
	    		decryptPlayReady2(chunkPackets);
		}
		catch(Exception e)
		{
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class); 
            logger.error(JSON.equals("", 1075) + e.toString());
		}
	}

	/**
	 * Builds a video-only chunk from chunk.startSample and moves the audio position to the same
	 * time. Packets are stamped in 10,000,000-per-second units with 5 header bytes for H.264.
	 * Reading stops before chunk.endSample, past chunk.endTimecode, or at the end of video.
	 * Exceptions are logged, and packets already added are kept.
	 */
	public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk) 
	{
	    IRandomAccessReadOptimizer optReader = null;
		if (optimizeFileReads)
		{
	    	optReader = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
	    	optReader.setBufferSize(optimizeFileReadsBufferSize);
	    	optReader.setContextStr(Base64.endsWith(5, "") + stream.getContextStr());
		}
		
		List<MediaReaderH264Packet> chunkPackets = chunk.packets;
    	try
    	{
	    	H264StreamPosition pos = (H264StreamPosition)getStreamPosition();
	    	pos.setVideoSample(chunk.startSample);

	    	long videoTimecode = cursor.videoSampleToTimecode(chunk.startSample);
	    	long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

	    	long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis); 
	    	long audioSample = cursor.audioTimecodeToSample(audioTimecode);
			
	    	pos.setAudioSample(audioSample);
			setStreamPosition(pos);
	
			long lastSampleDesc = -1;

			// Declared outside the loop, but a packet is added only when readOK is set in the same
			// pass, so a buffer left from an earlier sample is never added again.
			byte[] amfInpData = null;
			AMFPacket amfPacket = null;
			
			do
			{
				int type = cursor.getCurrentType();
				long sample = -1;
				if (!cursor.isAtVideoEnd())
				{
					sample = cursor.getSample();
				}
				
				if (sample < 0)
					break;

				touch(httpSession);
				
	    		long sampleDesc = cursor.getSampleDesc();

				if (type == IVHost.CONTENTTYPE_VIDEO && (chunk.endSample != -1 && sample >= chunk.endSample))
					break;
		
	    		long timecode = cursor.getTimeMillis();
							
	            int dataOfs = 1;
	            int dataLen = 0;

	            if (type == IVHost.CONTENTTYPE_VIDEO)
	            {
	            	int codec = videoCodec;
		            
		        	// Only H.264 gets the 4 extra bytes for byte 1 and the composition offset;
		        	// other codecs keep a 1-byte header.
		        	if (codec == IVHost.CODEC_VIDEO_H264)
		                dataLen = 4;			            
		            	
					long videoSampleTimecode = cursor.videoSampleToTimecode(sample);
					long videoSampleTimeMillis = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);
					long videoSampleTimeSL = cursor.videoTimecodeToTimeSL(videoSampleTimecode);
					
					boolean keyFrame = cursor.isKeyFrame();
					int ctts = cursor.getCTTSMillis();

	        		// A sample exactly at endTimecode is kept; zero or less means no time bound.
	        		if (chunk.endTimecode > 0 && videoSampleTimeSL > chunk.endTimecode)
	        			break;
	        		
					int videoFrameType = keyFrame ? 1 : 2;

		            long fileOffset = cursor.getFileLoc();
		            int packetSize = (int)cursor.getSize();
		            
		            boolean readOK = false;
		            if (packetSize > 0)
		            {
			            amfPacket = new AMFPacket(type, 0, packetSize+dataOfs+dataLen);
			            amfPacket.setAbsTimecode(timecode);
			            amfInpData = amfPacket.getData();

	                	if (optReader != null)
	                	{
	                		optReader.addRequest(fileOffset, packetSize, amfInpData, dataOfs+dataLen);
	                		readOK = true;
	                	}
	                	else
	                	{
			    			synchronized (videoFileStream)
			    			{
			    				videoFileStream.seek(fileOffset);
			    				int readLen = videoFileStream.read(amfInpData, dataOfs+dataLen, packetSize);
			    				readOK = (readLen == packetSize);
			    			}
	                	}
		            }
	    			
	    			if (readOK)
	    			{
	                	// The header is written after the read is queued; this works because reads
	                	// fill from offset dataOfs+dataLen and never touch these bytes.
	                	amfInpData[0] = getFirstByte(cursor);
	                	if (dataOfs+dataLen > 1)
	                		amfInpData[1] = 1;
	                	if (dataOfs+dataLen > 2)
	                	{
		                	amfInpData[2] = (byte)((ctts >> 16)&0xFF);
		                	amfInpData[3] = (byte)((ctts >> 8)&0xFF);
		                	amfInpData[4] = (byte)(ctts&0xFF);
	                	}
	                	
	                	chunkPackets.add(new MediaReaderH264Packet(amfPacket, videoSampleTimeSL, codec, dataOfs+dataLen, sample, sampleDesc));
	    			}
	            }
	            
		    	cursor.moveNextSample();
			} while(!cursor.isAtEnd());

	    	if (optReader != null)
	    		optReader.flushReads();

	    	if (isPlayReadyEncryptedVideo)
	    		decryptPlayReady2(chunkPackets);
    	}
    	catch(Exception e)
    	{
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class); 
            logger.error(Base64.endsWith(22 - 46, "") + e.toString());
    	}
	}

	/**
	 * Empty hook called by fillChunk after decryption when captionsEnabled; it adds no packets
	 * unless overridden.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
	}
	
	/**
	 * Empty hook with no callers in this class.
	 */
	protected void initTimedTextOnOpen()
	{
	}
}
