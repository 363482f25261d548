/*
 * Decodes the audio of a live stream for a transcoding session and feeds the decoded frames to its
 * audio encoders. handlePacket queues packets on the shared session audio state under its lock.
 * run pops them one at a time and decodes each outside the lock in decodeAudioPacket. That method
 * sends packets to pass-through encoders and reads codec parameters from a codec config or from
 * the first media packet. It then creates the native decoder and sets up the encoders once, before
 * any frame is decoded. Sample rate and channels come from the first decoded frame and must be
 * known before encoders are initialized and decoder buffers allocated; after that each frame goes
 * to a ring slot, with one marker per decoding encoder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * The source whose log-stop flag is set once createDecoder finishes its log of the input
	 * format.
	 */
	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;

	/**
	 * Audio state shared with the encoder workers: packet queue, frame ring counters, codec info
	 * and the lock taken in init.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * Stays true until the first packet that carries usable codec information; it is cleared after
	 * that pass whether or not a native decoder was created.
	 */
	private boolean decoderPending = true;
	/**
	 * Stays true until setupEncoder has been called once on every encoder worker.
	 */
	private boolean encoderPending = true;
	/**
	 * Set to false when MP3 layer 3 input has an unsupported sample rate; after that no frame is
	 * decoded.
	 */
	private boolean decodeEnabled = true;
	/**
	 * Layer parsed from the first MP3 header; createDecoder uses it as the decoder implementation
	 * for MP3.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isSupportedSampleRate.
	 */
	private int mp3SampleRate = -1;
	
	/**
	 * Counts frames rejected by isValidPacket; it drives a warning on the 1st, 251st, 501st
	 * rejection and so on.
	 */
	private long unsupportedFrameCount = 0; 
	
	/**
	 * Must run before any other method. The worker takes the session audio lock as its own, so
	 * handlePacket, the encoder callbacks and run all serialize on one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.audioSource = audioSource;
	}

	/**
	 * Runs two native steps: it creates a ring of decoder buffers sized to the session's total
	 * frame count, then allocates each buffer for the codec's sample buffer size. A nonzero native
	 * result is logged and allocation stops; exceptions are logged, not thrown. Its only call
	 * passes the decoded channel count as inputSamples.
	 */
	private final void allocateDecoderBuffers(int inputCodec, int inputSamples, int inputRate)
	{
		try
		{
			long ret = 0;

			long totalFrames = sessionAudio.getDecoderTotalFrames();
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, totalFrames);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(283/53,"")+ret);
				return;
			}

			// This default is used for any codec the switch does not list.
			long frameSize = 1024;
			
			switch (inputCodec)
			{
				case IVHost.CODEC_AUDIO_AC3:
					frameSize = TranscoderSessionNative.AC3_SAMPLEBUFFER_SIZE;
					break;
				case IVHost.CODEC_AUDIO_MP3:
					frameSize = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
					break;
				case IVHost.CODEC_AUDIO_G711_ALAW:
				case IVHost.CODEC_AUDIO_G711_MULAW:
					frameSize = TranscoderSessionNative.G711_SAMPLEBUFFER_SIZE;
					break;
				case IVHost.CODEC_AUDIO_AAC:
					frameSize = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
					break;
				case IVHost.CODEC_AUDIO_SPEEX:
					frameSize = TranscoderSessionNative.SPEEX_SAMPLEBUFFER_SIZE;
					break;
			}
			
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, frameSize, inputSamples, inputRate);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",-2-(-18))+ret);
				return;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith(77+62,"")+e.toString());
		}
	}
	
	/**
	 * Only 32000, 44100 and 48000 pass. For example, 22050 fails, and createDecoder then disables
	 * MP3 layer 3 decoding.
	 */
	final boolean isSupportedSampleRate(int n)
	{
		if(n == 32000 || n == 44100 || n == 48000)
			return true;
		return false;
	
	}
	
	/**
	 * Creates and then initializes the native decoder, stopping at the first nonzero result. On
	 * success it logs the input format from the session codec info. Failures are only logged, and
	 * decodeEnabled stays unchanged.
	 */
	private final void createDecoder(int codec)
	{
		try
		{
			long ret = 0;
			
			int implementation = liveStreamTranscoder.getDecoderAudioImplementation(codec);
			// For MP3 the parsed layer replaces the configured implementation. Example: a layer 3
			// stream at 22050 Hz logs a warning, sets decodeEnabled false and returns before any
			// native decoder exists.
			if(codec == IVHost.CODEC_AUDIO_MP3) {
				implementation = mp3Layer;
				if(implementation == 3) {
					if(!isSupportedSampleRate(mp3SampleRate)) {
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",39*7)+liveStreamTranscoder.getContextStr()+JSON.equals("",2+74)+mp3SampleRate+JSON.equals("",45*3));
						decodeEnabled = false;
						return;
					}
				}
			}
            ret = nativeSession.audioDecoderCreate(nativeObj, codec,implementation);
            
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-47-(-19),"")+ret);
				return;
			}

			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",-44-39)+ret);
				return;
			}
			
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer logBuffer = new StringBuffer();
			// Codec info is still null if neither a codec config nor a header was parsed, so the
			// logged text is empty.
			if (codecInfo != null)
			{
				logBuffer.append(JSON.equals("",21*43) + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.endsWith(15*19,""));

				String configStr;
				// Object types for AAC and MP3 are logged by their AAC profile name; other codecs
				// log the raw number.
				if (codecInfo.getCodecId() == IVHost.CODEC_AUDIO_AAC || codecInfo.getCodecId() == IVHost.CODEC_AUDIO_MP3)
					configStr = AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType());
				else
					configStr = codecInfo.getAudioObjectType() + "";
				logBuffer.append(Base64.endsWith(29+40,"") + configStr + JSON.equals("",40-9));

				
				logBuffer.append(Base64.endsWith(-32-3,"") + codecInfo.getAudioSampleFrequency() + Base64.endsWith(1+60,""));
				logBuffer.append(JSON.equals("",49*13) + codecInfo.getAudioChannels());

			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + logBuffer.toString() + "", null, Base64.endsWith(-53-(-1),""), "",200, liveStreamTranscoder.getStreamName());
			audioSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith(-52-(-9),"")+e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// An inactive worker never reports waiting work, even if packets are queued.
		synchronized(lock)
		{
			if(active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}

	/**
	 * Queuing and the decision to start the worker happen under one lock, so a packet cannot slip
	 * in after run decides to stop.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Records that encoders finished the frame at this index and may restart the worker, since the
	 * index may now be free for decoding.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's current decoder frame, then may restart the worker because new work
	 * can have become possible.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}		
	}
	
	/**
	 * Each pass takes the next free frame index and a packet under the lock, then decodes outside
	 * it. The loop ends when the worker is inactive, the cycle cap is passed, no index is free, or
	 * the queue is empty. Because the cap check is <=, one run decodes up to maxCycleCount+1
	 * packets.
	 */
	public void run()
	{
		long decoderNextFrame = -1;
		TranscoderAMFPacketHolder packetHolder = null;
		
		int decodeCount = 0;

		
		while(true)
		{
			try
			{
				AMFPacket packet = null;
				boolean doWork = true;
				boolean doDecode = true;
				
				synchronized(lock)
				{
					if(active && decodeCount <= maxCycleCount)
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						// A negative index means no ring slot is free yet, so the worker stops
						// until an encoder releases one.
						if(decoderNextFrame < 0)
							doWork = false;
						else
						{
							packetHolder = sessionAudio.popPacket();
							if(packetHolder != null)
							{
								packet = packetHolder.packet;

								// 255: decoder filter drops all non-config packets
								if(packet != null && 
									(!FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255))
									doDecode = false;

								// Only packets that will be decoded count toward the cap; filtered
								// packets are popped and dropped.
								if(doDecode)
									decodeCount++;
							}
							else
								doWork = false;
						}
					}
					else
						doWork = false;
						
					if(!doWork)
					{
						// isRunning is cleared before runIfNeeded, inside the lock, so work queued
						// meanwhile can start a new run.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				// The native decode runs without the lock, so queuing and encoder callbacks are
				// not blocked; a null packet is ignored by decodeAudioPacket.
				if(doDecode)
					decodeAudioPacket(packet, decoderNextFrame);
			}
			catch(Exception e)
			{
				// An exception loses only the current packet; the loop goes on to the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.equals("",39-33)+e.toString());
			}
		}
	}
		
	/**
	 * Only Speex packets are checked; every other codec is accepted.
	 */
	private final boolean isValidPacket(int codecId, byte[] data, int offset, int size, long timecode)
	{
		boolean valid = true;
		switch(codecId)
		{
			case IVHost.CODEC_AUDIO_SPEEX:
				// validate the packet
				valid = SpeexUtils.validatePacket(data, offset, size);
				break;
		}
		
		return valid;
	}
	
	/**
	 * Does pass-through, one-time setup, first-frame decoding and per-frame decoding for one
	 * packet at the frame index chosen by run. Each native failure is logged and ends the call.
	 */
	private final void decodeAudioPacket(AMFPacket packet, long decoderNextFrame)
	{		
		boolean sentPassThrough = false;
		
		try
		{
			long totalFrames = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			if(packet != null)
			{
				if(packet.getType() == IVHost.CONTENTTYPE_AUDIO)
				{
					if(sessionAudio.getPassThroughCount() > 0)
					{
						// feed pass-through encoders with packet.
						int encoderCount = 0;
						for(TranscoderWorkerAudioEncoder encoder : audioEncoders)
						{
							if(encoder.isPassThrough())
								encoder.addPassThroughPacket(packet);
							else
								encoderCount++;
						}
						
						// When every encoder is pass-through, the frame is counted as sent and
						// marked done for all, and no decoding is done.
						if(encoderCount == 0)
						{
							synchronized(lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
							}
							sentPassThrough = true;
						}
					}

					boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					
					byte[] data = packet.getData();
					int size = packet.getSize();
					
					// Packets of two bytes or fewer are ignored, so the codec byte and the AAC
					// packet-type byte can be read safely.
					if(size > 2)
					{
						long timecode = packet.getAbsTimecode();
						byte codecByte = data[0];
						int codec = FLVUtils.getAudioCodec(codecByte);
						// Byte 0 carries the codec flags, and AAC has one more packet-type byte.
						// Example: a 10-byte AAC packet gives an 8-byte payload starting at offset
						// 2.
						int dataOffset = 1;
						if(codec == IVHost.CODEC_AUDIO_AAC)
							dataOffset++;
						
						boolean sendDecode = false;
						
						// A codec config packet always triggers setup; only AAC configs are parsed
						// into codec info here.
						if(isCodecConfig)
						{
							switch(codec)
							{
								case IVHost.CODEC_AUDIO_AAC:
									// parse the AAC codec config
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, dataOffset);
									if(aacFrame != null)
									{
										// Holds the raw config bytes after the header byte(s),
										// kept with the codec info.
										byte[] codecConfig = new byte[packet.getSize()-dataOffset];
										System.arraycopy(data, dataOffset, codecConfig, 0, codecConfig.length);

										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
										codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfo.setAudioChannels(aacFrame.getChannels());
										codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
										codecInfo.setCodecConfig(codecConfig);
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
									}
									break;
							}
							sendDecode = true;
						}
						else
						{
							// Codec parameters are read from media packets only while setup is
							// pending; later packets skip this.
							if(decoderPending || encoderPending)
							{
								switch(codec)
								{
									case IVHost.CODEC_AUDIO_MP3:
									{
										// One codec byte plus a 4-byte MPEG audio header are
										// needed.
										if(packet.getSize() < 5)
											break;
										
										byte[] mp3HeaderData = new byte[4];
										MP3HeaderData mp3HeaderDataObj = new MP3HeaderData();
										System.arraycopy(packet.getData(), 1, mp3HeaderData, 0, 4);
										int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderData, mp3HeaderDataObj);
										// A zero result means no frame sync was found, so this
										// packet does not trigger setup.
										if(header == 0)
											break;
										MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderDataObj);
										int mp3AudioChannels = 2;
										// Mode 3 is single channel and gives 1; every other mode
										// gives 2.
										switch (mp3HeaderDataObj.h_mode)
										{
										case 0:
											mp3AudioChannels = 2;
											break;
										case 1:
											mp3AudioChannels = 2;
											break;
										case 2:
											mp3AudioChannels = 2;
											break;
										case 3:
											mp3AudioChannels = 1;
											break;
										}
										
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codec);
										codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderDataObj.h_layer));
										codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderDataObj));
										codecInfo.setAudioChannels(mp3AudioChannels);
										codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderDataObj));
										
										// Both values are kept for createDecoder's layer and
										// sample-rate checks.
										mp3Layer = mp3HeaderDataObj.h_layer;
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderDataObj);
										
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										sendDecode = true;
										break;
									}
									case IVHost.CODEC_AUDIO_AC3:
									{
										if(packet.getSize() < 9)
											break;
										
										AC3Frame ac3DecodedFrame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
										if(ac3DecodedFrame == null)
											break;
										
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codec);
										codecInfo.setAudioObjectType(0);
										codecInfo.setAudioSamplesPerFrame(ac3DecodedFrame.getSamplesPerFrame());
										codecInfo.setAudioChannels(ac3DecodedFrame.getChannels());
										codecInfo.setAudioSampleFrequency(ac3DecodedFrame.getSampleRate());
										
										codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3DecodedFrame));
										
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										sendDecode = true;
										break;
									}
									case IVHost.CODEC_AUDIO_G711_ALAW:
									case IVHost.CODEC_AUDIO_G711_MULAW:
									{
										// G.711 parameters are fixed values, not read from the
										// packet.
										MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(codec);
										codecInfo.setAudioObjectType(0);
										codecInfo.setAudioSamplesPerFrame(1024);
										codecInfo.setAudioChannels(1);
										codecInfo.setAudioSampleFrequency(16000);
										
										sessionAudio.setCodecInfo(codecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
										sendDecode = true;
										break;
									}
									case IVHost.CODEC_AUDIO_SPEEX:
									{
										// Speex is described with fixed wideband mono constants.
										MediaCodecInfoAudio speexCodecInfo = new MediaCodecInfoAudio();
										
										speexCodecInfo.setCodecId(codec);
										speexCodecInfo.setAudioObjectType(1);
										speexCodecInfo.setAudioSamplesPerFrame(SpeexUtils.SPEEX_SAMPLESPERFRAME_WIDEBAND);
										speexCodecInfo.setAudioChannels(SpeexUtils.SPEEX_CHANNELS_MONO);
										speexCodecInfo.setAudioSampleFrequency(SpeexUtils.SPEEX_SAMPLEFREQUENCY_WIDEBAND);
										
										sessionAudio.setCodecInfo(speexCodecInfo);
										liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(speexCodecInfo);
										sendDecode = true;
										break;
									}
									default:
										break;
								}
							}
						}
						if(!sentPassThrough)
						{
							if(sendDecode)
							{
								long ret;
								// The native decoder is created only if encoders exist at this
								// moment. A config packet is fed to it right after creation.
								if(decoderPending)
								{
									if(sessionAudio.getEncoderCount() > 0)
									{
										createDecoder(codec);
										
										if(isCodecConfig)
										{
											ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, dataOffset, size-dataOffset);
											doNativeLogging();
											if(ret!=0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",61*9)+ret);
												return;
											}
										}
									}
									decoderPending = false;
								}
								// Every encoder worker, pass-through ones included, is set up once
								// here.
								if(encoderPending)
								{
									for(TranscoderWorkerAudioEncoder encoder : audioEncoders)
										encoder.setupEncoder();
									encoderPending = false;
								}
							}
							// Only media packets are decoded, and only after both setups, with
							// decoding enabled and at least one encoder.
							if(!isCodecConfig && !decoderPending && !encoderPending && decodeEnabled && sessionAudio.getEncoderCount() > 0)
							{
								long decodeComplete = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								// Zero means the native decoder has not yet produced its first
								// frame.
								if(decodeComplete== 0)
								{
									long ret=0;
									int fixedTimebase = 0;

									// G.711 gets a synthetic 9-byte first frame instead of packet
									// data. The timebase is 8000 unless the stream's RTP audio
									// track supplies a timescale.
									if(codec == IVHost.CODEC_AUDIO_G711_ALAW || codec == IVHost.CODEC_AUDIO_G711_MULAW)
									{
										// synthetic first frame: one marker byte, 4-byte timescale, 4-byte channel count
										byte[] firstFrame = new byte[9];
										int firstFrameOffset = 0;
										
										fixedTimebase = 8000;
										// Timescale
										
										String streamName = liveStreamTranscoder.getStreamName();
										if(streamName != null)
										{
											IMediaStream mediaStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if(mediaStream != null)
											{
												RTPStream rtpStream = mediaStream.getRTPStream();
												if(rtpStream != null)
												{
													RTPTrack rtpTrack = rtpStream.getAudioTrack();
													if(rtpTrack != null)
														fixedTimebase = rtpTrack.getTimescale();
												}
											}
										}
										
										firstFrame[firstFrameOffset++] = 1;
										BufferUtils.intToByteArray(fixedTimebase, firstFrame, firstFrameOffset, 4);
										firstFrameOffset+=4;
										BufferUtils.intToByteArray(1, firstFrame, firstFrameOffset, 4);	// channels
										
										ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, firstFrame, 0L, firstFrame.length);
									}
									else
										ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, dataOffset, size-dataOffset);
									doNativeLogging();
									if(ret!=0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",7*3)+ret);
										return;
									}

									// If the first frame is still not decoded, the packet is used
									// up with no output, and the next packet tries again.
									decodeComplete = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									if(decodeComplete==0)
										return;

									// Once the first frame is decoded, its sample rate & channels are passed to the encoders.
									TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
									doNativeLogging();
									int sampleRate = (int)sampleRateRef.value;
									
									TranscoderLongByReference channelsRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
									doNativeLogging();
									int channels = (int)channelsRef.value;
									
									// Encoders are initialized with the decoded format before
									// decoder buffers are allocated and the format is stored in
									// the session.
									for(TranscoderWorkerAudioEncoder encoder : audioEncoders)
										encoder.initializeEncoder(channels, sampleRate);
									
    								allocateDecoderBuffers(codec, channels, sampleRate);
									sessionAudio.setDecoderAudioInfo(channels, sampleRate);
								}

								// Right after a successful first frame, the same packet is also
								// decoded here as a regular frame.
								if(decodeComplete != 0)
								{
									long ret=0;

									// The frame index is reduced modulo the ring size; for example
									// index 37 with 16 total frames writes slot 5.
									if(isValidPacket(codec, data, dataOffset, size-dataOffset, timecode))
										ret = nativeSession.audioDecoderDecodeFrame(nativeObj, data, dataOffset, size-dataOffset, timecode,decoderNextFrame%totalFrames);
									else
									{
										// Only every 250th rejection is logged, and the printed
										// count starts at 1.
										if(unsupportedFrameCount % 250 == 0)
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(873/205,"")+liveStreamTranscoder.getContextStr()+""+FLVUtils.audioCodecToString(codec)+JSON.equals("",211/31)+(unsupportedFrameCount+1));
										unsupportedFrameCount++;
									}
									
									doNativeLogging();
									if(ret!=0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",22+13)+ret);
										return;
									}
									else
									{
										// Each decoding encoder gets a marker for this frame
										// index, and the session records how many encoders must
										// report the frame done.
										synchronized(lock)
										{
											sessionAudio.incDecoderSentFrames();
											int encoderCount = 0;
											for(TranscoderWorkerAudioEncoder encoder : audioEncoders)
											{
												if(encoder.isPassThrough())
													continue;
												encoderCount++;
												
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												encoder.addEncoderFrame(decodedFrame);
											}
											
											// No counter is added when every encoder is
											// pass-through.
											if(encoderCount > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
										}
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
			// The exception is logged with its stack trace, and the packet is dropped.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",102-73)+e.toString());
			e.printStackTrace();
		}
	}
	
} // class
