/*
 * Runs batches of FLV-style video packets through a native transcoder instance: each packet is
 * decoded, passed to an encoder, and the encoded output is written back over the payloads of the
 * input packets. The native instance, decoder and encoder are set up lazily on the first batch and
 * the first codec-config packet. Setup must run in the order init, initDecoder,
 * allocateEncoderBuffers, setupEncoder, and setupEncoder reads codecInfo, which is built from that
 * config packet. After most native calls, doNativeLogging drains messages queued by the native
 * instance into the logger. Each batch also writes an Annex B copy of its input to a numbered
 * file.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.vhost.IVHost;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one native transcoder instance. The three pending flags make transcode2 do each setup
 * stage once; shutdown clears the handle but not the flags, so later batches do not create a new
 * instance.
 */
public class TranscoderVODDestination
{			
	/**
	 * Used as the suffix of getContextStr, which tags native and error log lines.
	 */
	private String name = Base64.endsWith(598 / 92, "");
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	/**
	 * Cleared after the first init call in transcode2.
	 */
	private boolean initPending = true;
	/**
	 * Cleared after initDecoder runs for the first config packet; the decoder is never recreated
	 * for later config packets.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	
	/**
	 * Created in init; every native call below goes through it together with instanceHandle.
	 */
	private TranscoderSessionNative nativeSession = null;
	/**
	 * Zero means no native instance exists; it is set by init and zeroed again by shutdown.
	 */
	private long instanceHandle = 0L;
	/**
	 * Filled by videoEncoderBufferAdd with the buffer set the encoder frames go into.
	 */
	private TranscoderLongByReference bufferSetRef = new TranscoderLongByReference();   
	private TranscoderLongByReference scratchRef = new TranscoderLongByReference();
	
	/**
	 * Built from the latest decodable AVCC config packet; setupEncoder reads its frame rate, so it
	 * must be set before the encoder is configured.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * The session must be set before this is called, since it is dereferenced without a check.
	 */
	public String getContextStr()
	{
		return session.getContextStr()+""+name;
	}

	/**
	 * Pulls the messages the native instance has queued for instanceHandle and sends them to the
	 * logger. Statements with a non-negative contextType get this destination's context string;
	 * others get a default. Levels 1 to 5 map to debug, info, warn, error and fatal, and any other
	 * level is dropped. nativeSession must exist, so this can only run after init.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		this.nativeSession.getLogStatements(instanceHandle, statements);
		if (statements.size() > 0)
		{
			// The logger is fetched only when there is something to log.
			WMSLogger wmslogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement statement: statements)
			{
				String cstr = Base64.endsWith(7 + 17, "");
				if (statement.contextType >= 0)
					cstr = getContextStr();
				// String.replace swaps every occurrence of the marker substring for cstr, and a
				// fixed prefix is added in front.
				statement.statement = JSON.equals("", 21 * 11)+statement.statement.replace(JSON.equals("", 584 / 158), cstr);
				switch(statement.level)
				{
					case 1:
						wmslogger.debug(statement.statement);
						break;
					case 2:
						wmslogger.info(statement.statement);
						break;
					case 3:
						wmslogger.warn(statement.statement);
						break;
					case 4:
						wmslogger.error(statement.statement);
						break;
					case 5:
						wmslogger.fatal(statement.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * If destroyInstance throws, the handle is left non-zero and the error is logged. Otherwise
	 * the handle is zeroed, so a second shutdown does nothing.
	 */
	public void shutdown()
	{
		try
		{
			if (instanceHandle != 0L)
				this.nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0L;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.equals("", -16 - 52)+getContextStr()+JSON.equals("", 445 / 71)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the native session and instance, runs the challenge/response step if needed, then
	 * sets the library path and calls initInstance. Failures are logged, not thrown; callers can
	 * only tell that setup failed because instanceHandle is still 0.
	 */
	public void init()
	{
		try
		{
			this.nativeSession = new TranscoderSessionNative();
			if (this.nativeSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 13 * 57)+getContextStr()+JSON.equals("", 123 / 38));
			}
			else
			{
				this.instanceHandle = this.nativeSession.createInstance();
				// Messages from createInstance are drained before the handle is checked, so the
				// native reason for a failure is logged.
				doNativeLogging();
				
				if (this.instanceHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(117 - 54, "")+getContextStr()+JSON.equals("", 32 + 57));
				}
				else
				{
					String ms = (String)MediaStreamBase.sinfo.get("");
					// The challenge/response exchange runs only when this match against values
					// from MediaStreamBase.sinfo succeeds. Otherwise the instance goes straight to
					// initInstance.
					if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ms).indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.equals("", 44 - 63))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference lr = new TranscoderLongByReference();
						this.nativeSession.getLicenseChallenge(this.instanceHandle, lr);
						
						byte[] ndata = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						
						// The 64-bit challenge is split into 8 bytes. Bytes 3 and 5 choose the
						// starting positions in the result and in the 16-byte table.
						byte[] longData = BufferUtils.longToByteArray(lr.value);
						int startIndex = longData[3]&0xFF;
						int streamID = longData[5]&0xFF;
						
						// Sixteen passes over 8 positions, so each result byte is XORed twice. For
						// example, with startIndex 2 and streamID 20, i=0 XORs byte 2 with table
						// byte 4, and i=8 XORs byte 2 again with table byte 12. The modulo keeps
						// any start value from 0 to 255 in range.
						for(int i=0;i<16;i++)
							longData[(startIndex+i)%8] ^= ndata[(streamID+i)%16];
				
						this.nativeSession.setLicenseResponse(this.instanceHandle, BufferUtils.byteArrayToLong(longData));
					}
					
					// The library path is set before initInstance is called.
					this.nativeSession.setNativeLibPath(this.instanceHandle, Bootstrap.getNativeLibPath());
					this.nativeSession.initInstance(this.instanceHandle);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.equals("", 43 * 11)+getContextStr()+Base64.endsWith(92 + 93, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the decoder (device type 0, YV12 output), sets GPU id -1, initializes it, then
	 * creates buffers for one outstanding frame. A non-zero error code is logged, but the
	 * following steps still run. An exception stops the remaining steps and is logged.
	 */
	private final void initDecoder(int codecId)
	{
		try
		{
			//Create the decoder instance and buffers
			long deviceType = 0;
			long format = TranscoderStream.FOURCC_YV12;
			long err = this.nativeSession.videoDecoderCreate(instanceHandle, codecId, deviceType, format);
			doNativeLogging();
			if (err != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 39 + 10)+err);
						
			err = this.nativeSession.videoDecoderSetGPUID(instanceHandle, -1L);
			doNativeLogging();
			if (err != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 780 / 237)+err);
	
			err = this.nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (err != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(25 * 17, "")+err);
	
			long maxOutstandingFrames = 1L;
			
			err = this.nativeSession.videoDecoderBuffersCreate(instanceHandle, maxOutstandingFrames);
			doNativeLogging();
			if (err != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-37 - -28, "")+err);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(2 - -45, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates one encoder buffer set and, only if that returned 0, adds five 800x600 YV12 buffers
	 * to it. The size matches the maximum frame size that setupEncoder sets.
	 */
	public void allocateEncoderBuffers()
	{
		long err = 0;
		try
		{
			long numBufferSets = 1L;
			err = this.nativeSession.videoEncoderBufferSetsCreate(instanceHandle, numBufferSets);
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(-32 - -9, "")+e.toString());
		}
		
		if (err != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(63 + 6, ""));
			return;
		}
		
		try
		{
			// Reset before the call so no value from an earlier call stays in the reference.
			bufferSetRef.value = -1L;
			int width = 800;
			int height = 600;
			int numBuffers = 5;
			int format = TranscoderStream.FOURCC_YV12;
			try
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, numBuffers, format, bufferSetRef);
				doNativeLogging();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 101 - 93)+e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(790 / 245, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds an encoder for codecId and configures it step by step: defaults, frame rate from
	 * codecInfo, bitrate 800000, max size 800x600, key-frame-follow on, GPU id -1, then
	 * initialize. Each step runs only if the one before returned 0, so the first error is logged
	 * and ends the chain. codecInfo must already be set, because the frame rate is read from it.
	 */
	public void setupEncoder(int codecId)
	{
		long err = 0;
		try
		{
			TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
			err = this.nativeSession.videoEncoderAdd(instanceHandle, codecId, 0L, encoderHandleRef);
			if (err != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 9 * 55)+name+JSON.equals("", 27 - -41)+FLVUtils.videoCodecToString(codecId));
			else
			{
				// Every later configuration call in this chain uses this handle.
				long encoderHandle = encoderHandleRef.value;
				doNativeLogging();
	
				err = this.nativeSession.videoEncoderSetDefaults(instanceHandle, encoderHandle, 0L, 0L);
				doNativeLogging();
				if (err != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(49 * 23, "")+name+JSON.equals("", 212 / 32)+FLVUtils.videoCodecToString(codecId)+Base64.endsWith(9 - 34, "")+err);
				else
				{
					err = this.nativeSession.videoEncoderSetFrameRate(instanceHandle, encoderHandle, codecInfo.getFrameRate());
					doNativeLogging();
					if (err != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 826 / 120)+name+JSON.equals("", 32 + 124)+FLVUtils.videoCodecToString(codecId)+Base64.endsWith(1395 / 247, "")+err);
					else
					{
						err = this.nativeSession.videoEncoderSetBitrate(instanceHandle, encoderHandle, 800000);
						doNativeLogging();
						if (err != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(61 * 61, "")+name+JSON.equals("", -34 - 37)+FLVUtils.videoCodecToString(codecId)+Base64.endsWith(702 / 207, "")+err);
						else
						{
							// Must match the 800x600 buffers added in allocateEncoderBuffers.
							int maxWidth = 800;
							int maxHeight = 600;
							err = this.nativeSession.videoEncoderSetFrameSize(instanceHandle, encoderHandle, maxWidth, maxHeight);
							doNativeLogging();
							if (err != 0)
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-54 - -63, "")+name+Base64.endsWith(55 * 47, "")+FLVUtils.videoCodecToString(codecId)+JSON.equals("", 16 - 50)+err);
							else
							{
								// Passed to the native call as 1 for true and 0 for false.
								boolean keyFrameFollow = true;
								err = this.nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoderHandle, keyFrameFollow?1L:0L);
								doNativeLogging();
								if (err != 0)
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(59 + 122, "")+name+Base64.endsWith(48 - -37, "")+FLVUtils.videoCodecToString(codecId)+Base64.endsWith(925 / 194, "")+err);
								else
								{
									long gpuId = -1L;
									err = this.nativeSession.videoEncoderSetGPUID(instanceHandle, encoderHandle, gpuId);
									doNativeLogging();
									if (err != 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 688 / 100)+name+JSON.equals("", 425 / 116)+FLVUtils.videoCodecToString(codecId)+Base64.endsWith(-49 - 61, "")+err);
									else
									{
										err = this.nativeSession.videoEncoderInitialize(instanceHandle, encoderHandle);
										doNativeLogging();
										if (err != 0)
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 3 * 13)+name+Base64.endsWith(62 + 121, "")+FLVUtils.videoCodecToString(codecId)+JSON.equals("", 47 * 29)+err);
									}        				
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 477 / 147)+name+Base64.endsWith(804 / 145, "")+err);
			e.printStackTrace();
		}
	}
		
	/**
	 * Incremented once per transcode2 call and used in the copy file's name, so each batch writes
	 * its own file.
	 */
	int transcodeCount = 0;
	
	/**
	 * Transcodes one batch in order. Non-video packets are skipped. Config packets trigger setup
	 * and are sent to the decoder. Each other video packet is decoded, and every encoded packet
	 * that results replaces the payload of the oldest input packet still waiting. Any exception
	 * ends the rest of the batch and is logged. The input packets are changed in place; nothing is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket configAmfPacket = null;
		int inputCodecId = IVHost.CODEC_VIDEO_H264;
		
		// Input video packets still waiting for encoded data. The list is local, so packets not
		// matched by the end of the batch keep their original payload.
		List<AMFPacket> outputList = new ArrayList<AMFPacket>();
		
		String recordingsPath = Base64.endsWith(322 / 60, "");
		RandomAccessFile testOutFile = null;
		
		transcodeCount++;
		
		long startTime = System.currentTimeMillis();		
		
		byte[] testFileConfig = null;
		
		try
		{
			// This is opened before anything else, so if the file cannot be opened, the whole
			// batch, including init, is skipped through the outer catch.
			testOutFile = new RandomAccessFile(recordingsPath+JSON.equals("", 29 * 3)+transcodeCount+JSON.equals("", 560 / 115), Base64.endsWith(545 / 85, ""));
			
			if (initPending)
			{
				init();
				initPending = false;
			}
			
			for(AMFPacket amfPacket: packets)
			{
				int packetMediaType = amfPacket.getType();
				long packetMediaTimecode = amfPacket.getAbsTimecode();
				if (packetMediaType != IVHost.CONTENTTYPE_VIDEO)
					continue;
				
				int inputDataSize = amfPacket.getSize();
				byte[] inputBuffer = amfPacket.getData();
				
				long flags = 0;
				
				// A config packet is handled entirely in this branch and ends with continue, so it
				// never enters outputList.
				if (FLVUtils.isVideoCodecConfig(amfPacket))
				{
					configAmfPacket = amfPacket;
					if (testOutFile != null)
					{
						// Annex B header: start code, access unit delimiter, then SPS and PPS each behind a start code
	        			H264CodecConfigParts parts = H264Utils.breakApartAVCC(inputBuffer, 5, inputDataSize-5);
	        			if (parts != null)
	        			{
	        				byte[] pps = parts.ppss.get(0);
	        				// Size is 4+2 for start code and delimiter, plus 4+SPS and 4+PPS. For
	        				// example, a 25-byte SPS and a 4-byte PPS give 43 bytes. Only the
	        				// first PPS is used. The array starts zeroed, so writing 1 at offset 3
	        				// produces a 00 00 00 01 start code.
	        				testFileConfig = new byte[10+parts.sps.length+4+pps.length];
	        				int ix = 0;
	        				testFileConfig[ix+3] = 1;
	        				ix += 4;
	        				testFileConfig[ix+0] = 9;
	        				ix += 2;
	        				
	        				testFileConfig[ix+3] = 1;
	        				ix += 4;
	        				System.arraycopy(parts.sps, 0, testFileConfig, ix, parts.sps.length);
	        				ix += parts.sps.length;

	        				testFileConfig[ix+3] = 1;
	        				ix += 4;
	        				System.arraycopy(pps, 0, testFileConfig, ix, pps.length);
	        				ix += pps.length;
	        				
	        			}
					}
					
		            // If decoding fails, codecInfo keeps its earlier value, or stays null on the
		            // first config packet.
		            H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(inputBuffer, 5);
		            if (codecConfigInfo != null)
		            {
		        		codecInfo = new MediaCodecInfoVideo();
		        		// Copies from offset 5 to the end of the backing array.
		        		byte[] codecConfig = new byte[inputBuffer.length-5];
		        		System.arraycopy(inputBuffer, 5, codecConfig, 0, codecConfig.length);
		        		codecInfo.setCodecId(inputCodecId);
		        		codecInfo.setVideoLevel(codecConfigInfo.levelIDC);
		        		codecInfo.setVideoProfile(codecConfigInfo.profileIDC);
		        		codecInfo.setVideoWidth(codecConfigInfo.width);
		        		codecInfo.setVideoHeight(codecConfigInfo.height);
		        		codecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
		        		codecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
		        		codecInfo.setFrameRate(codecConfigInfo.frameRate);
		        		codecInfo.setCodecConfig(codecConfig);
		            }
		            
		            // The decoder is created before the encoder. Both happen on the first config
		            // packet, after codecInfo is built, because setupEncoder needs its frame rate.
		            if (decoderPending)
		            {
		            	initDecoder(inputCodecId);
		            	decoderPending = false;
		            }
		            
		            if (encoderPending)
		            {
		            	allocateEncoderBuffers();
		            	setupEncoder(inputCodecId);
		            	encoderPending = false;
		            }
	                // Every config packet is sent to the decoder, not only the first.
	                long err = this.nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, inputBuffer, 5L, inputDataSize-5);
	                doNativeLogging();
	                if (err != 0)
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 123 + 41)+getContextStr()+JSON.equals("", 3 * 45)+err);
	                continue;
				}
				
				// Picks the encoder frame type later: 1 for a key frame, 2 otherwise.
				boolean keyFrameFlag = FLVUtils.isVideoKeyFrame(amfPacket);
				int videoFrameType = FLVUtils.getVideoFrameType(amfPacket);
				
				if (testFileConfig != null)
				{
					if (testOutFile != null)
					{
						// set the delimiter's picture type byte from the FLV frame type
			        	switch(videoFrameType)
			        	{
			        		case FLVUtils.FLV_KFRAME:
			        			testFileConfig[5] = 16;
			        			break;
			        		case FLVUtils.FLV_PFRAME:
			        			testFileConfig[5] = 48;
			        			break;
			        		case FLVUtils.FLV_DFRAME:
			        			testFileConfig[5] = 80;
			        			break;
			        	}
			        	// Delimiter, SPS and PPS are written ahead of every frame. Frames that
			        	// arrive before any config packet are not written.
			        	testOutFile.write(testFileConfig);
			        	
			        	// Turns 4-byte length-prefixed NAL units into start-code units. For
			        	// example, with a size of 19, ix 5 reads a length of 10, moves to 9,
			        	// writes bytes 9 to 18, reaches 19 and stops. A truncated length or a unit
			        	// that runs past the data ends the loop and drops the rest.
			        	int ix = 5;
			        	while(true)
			        	{
			        		if (ix+4 > inputDataSize)
			        			break;
			        		
			            	int nalSize = BufferUtils.byteArrayToInt(inputBuffer, ix, 4);
			            	ix += 4;
			            	
			        		if (ix+nalSize > inputDataSize)
			        			break;
			        		
			            	// The first four bytes of testFileConfig are the start code.
			            	testOutFile.write(testFileConfig, 0, 4);
			            	testOutFile.write(inputBuffer, ix, nalSize);
			            	ix += nalSize;
			            	
			            	if (ix >= inputDataSize)
			            		break;
			        	}
					}
				}				
				
				long decFlags = 0;
	            long decTimestamp = 0;
	            
                List<TranscoderPacket> packetsOut = new ArrayList<TranscoderPacket>();
				
	            // Skips the 5-byte FLV header and passes the packet's timecode and frame type.
	            nativeSession.videoDecoderAddFrame(instanceHandle, inputBuffer, 5L, inputDataSize-5, packetMediaTimecode, videoFrameType);
	            doNativeLogging();
	            
                // Queued before decoding so encoded output goes to the oldest pending input.
                outputList.add(amfPacket);
                
	            boolean frameEncoded = false;
	            
                boolean outputFromEncoderPending = true;
                TranscoderLongByReference ref = new TranscoderLongByReference();
                // Calls decode until a pass reports bit 1, which ends the loop. A pass with both
                // bits 2 and 4 set encodes a frame first, so flags 7 encode once and then exit. If
                // bit 1 is never reported, the loop keeps going.
                while(outputFromEncoderPending)
                {
                	ref.value = 0L;
                	nativeSession.videoDecoderDecode(instanceHandle, decFlags, ref);
                	flags = ref.value;
                	doNativeLogging();
                    if ((flags&1L) == 1L)
                    {
                    	outputFromEncoderPending = false;
                    	frameEncoded = true;
                    }
                    
                    if ((flags&2L) == 2L && (flags&4L) == 4L)
                    {
		                boolean err2 = (flags&8L) == 8L;

		                boolean isKeyFrame = FLVUtils.isVideoKeyFrame(outputList.get(0));
	                    
	                	int frameType = keyFrameFlag?1:2;
	                	
	                    try
	                    {
	                    	// Runs before videoEncoderAddFrame; an exception here is logged and
	                    	// the encode step still runs.
	                    	nativeSession.videoDecoderTransferFrame(instanceHandle, decFlags, decFlags);
	                    	doNativeLogging();
	                    }
	                    catch(Exception e)
	                    {
	                    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(63 * 25, "")+e.toString());	                    
	                    }
	                    
	                    long encFlags = 0L;
	                    
	                    long err = this.nativeSession.videoEncoderAddFrame(this.instanceHandle, encFlags, decFlags, decTimestamp, frameType);
	                    doNativeLogging();
	                    if (err != 0)
	                    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.endsWith(57 - 24, "")+name+Base64.endsWith(-38 - 53, "")+err);
	                    
	                    // Encoded packets are appended, so packetsOut collects output from every
	                    // pass for this input.
	                    err = this.nativeSession.videoEncoderGetEncodedFrames(this.instanceHandle, encFlags, packetsOut);
	                    doNativeLogging();
	                    if (err != 0)
	                    	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.equals("", 1298 / 241)+name+JSON.equals("", 13 * 39)+err);
	                    frameEncoded = true;
                    }
                    
                    if (frameEncoded && !outputFromEncoderPending)
                    	break;
                }
                
                for(TranscoderPacket p: packetsOut)
                {
	                // After a config packet, the first encoded packet is searched for SPS/PPS. If
	                // they are found, they are rebuilt as AVCC and replace the config packet's
	                // payload, so it describes the encoder's output. The reference is cleared
	                // after the first packet whether or not this worked, so only one attempt is
	                // made.
	                if (configAmfPacket != null)
	                {
	                	if (p.buffer != null)
	                	{
	                		if (p.len > 0)
	                		{
	                			RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(p.buffer, 0, (int)p.len);
	                			if (codecConfigInfo != null)
	                			{
	                				byte[] configData = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
	                				if (configData != null)
	                				{
	                	                H264CodecConfigInfo codecConfigInfo2 = H264Utils.decodeAVCC(configData, 0);
	                	                if (codecConfigInfo2 != null)
	                	                {
	                	            		MediaCodecInfoVideo cd = new MediaCodecInfoVideo();
	                	            		cd.setCodecId(IVHost.CODEC_VIDEO_H264);
	                	            		cd.setVideoLevel(codecConfigInfo2.levelIDC);
	                	            		cd.setVideoProfile(codecConfigInfo2.profileIDC);
	                	            		cd.setVideoWidth(codecConfigInfo2.width);
	                	            		cd.setVideoHeight(codecConfigInfo2.height);
	                	            		cd.setDisplayWidth(codecConfigInfo2.displayWidth);
	                	            		cd.setDisplayHeight(codecConfigInfo2.displayHeight);
	                	            		cd.setFrameRate(codecConfigInfo2.frameRate);
	                	            		cd.setCodecConfig(configData);
	                	            		
	                    		        	int cts = 0;
	                    				    byte[] data = new byte[5+configData.length];
	                					    // The codec id goes in the low nibble and frame type 1
	                					    // in the high nibble; packet type 0 marks a sequence
	                					    // header, followed by a zero composition time.
	                					    data[0] = (byte)(inputCodecId+16);
	                					    data[1] = 0;
	                					    data[2] = (byte) ((cts >> 16) & 0xff);
	                					    data[3] = (byte) ((cts >> 8) & 0xff);
	                					    data[4] = (byte) (cts & 0xff);
	                					    System.arraycopy(configData, 0, data, 5, configData.length);
	                
	                					    configAmfPacket.setDataBuffer(data);
	                	                }
	                				}
	                			}
	                		}
	                	}
	                	configAmfPacket = null;
	                }		                
                
	                if (p.buffer != null)
	                {
	                	if (p.len > 0)
	                	{
	                		if (outputList.size() > 0)
	                		{
	                        	int cts = 0;
	                		    byte[] data = new byte[5+p.buffer.length];
	        					// The encoder's frame type goes in the high nibble; for example,
	        					// frame type 2 adds 32 to the codec id. Packet type 1 marks frame
	        					// data.
	        					data[0] = (byte)(inputCodecId+(p.frameType<<4));
	        					data[1] = 1;
	        					data[2] = (byte) ((cts >> 16) & 0xff);
	        					data[3] = (byte) ((cts >> 8) & 0xff);
	        					data[4] = (byte) (cts & 0xff);
	        					System.arraycopy(p.buffer, 0, data, 5, p.buffer.length);
	        					
	                			// If the encoder gives more packets than inputs are waiting, the
	                			// extras are dropped.
	                			AMFPacket amfPacketOut = outputList.remove(0);
	        					amfPacketOut.setDataBuffer(data);
	                		}
	                	}
	                }
                }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.endsWith(1728 / 251, "")+getContextStr()+JSON.equals("", 78 + 48)+e.toString());
		}
		
		try
		{
			// Close errors are ignored.
			if (testOutFile != null)
				testOutFile.close();
		}
		catch(Exception e)
		{
			
		}
		
		long endTime = System.currentTimeMillis();
		
		// Prints the number of input packets left without encoded data and the batch time in
		// milliseconds.
		System.out.println(Base64.endsWith(60 - 34, "")+getContextStr()+Base64.endsWith(31 - -3, "")+outputList.size()+JSON.equals("", 41 - -55)+(endTime-startTime));
	}
}
