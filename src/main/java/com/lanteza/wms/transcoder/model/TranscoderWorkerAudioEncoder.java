/*
 * Encodes decoded audio for one transcoder destination through a native encoder, or forwards
 * source packets unchanged, and delivers the output either to the session's packet sorter or
 * straight to the destination's publisher. init wires up the session objects. setupEncoder creates
 * the native encoder handle, and initializeEncoder configures that handle and keeps its header
 * packets as private data. Producers queue decoded frames or pass-through packets under the
 * session audio lock, and run drains the queue in bounded batches. For encoded output, a codec
 * config is sent first whenever the destination asks for one; AAC and Vorbis frames then get a
 * two-byte header and a millisecond timecode.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Native encoder handle; stays -1 until setupEncoder gets a handle back from audioEncoderAdd,
	 * and initializeEncoder and run pass it to every native call.
	 */
	private long encoderHandle = -1;
	/**
	 * FIFO of pending work; each holder carries either a decoded frame to encode or an AMF packet
	 * to pass through. Read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codec = -1;
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared by the first pass-through packet that is not a codec config, so the MP3 layer check
	 * in sendPassThroughPacket runs at most once per worker.
	 */
	private boolean awaitingFirstPacket = true;
	
	/**
	 * Handed to every packet-sorter holder this worker creates, so the sorter can route sorted
	 * packets back to this destination.
	 */
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = audioDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		// Uses the session audio lock rather than a private one, so queue access here is
		// serialized with other code that synchronizes on the same session audio object.
		lock = sessionAudio.getLock();
		
		this.passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		
		this.audioDestination = audioDestination;
		
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		
		this.codec = audioDestination.getCodec();
		
		this.sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Needs encoderHandle from setupEncoder. It records channels and sampleRate even for
	 * pass-through or disabled destinations, then configures the native encoder in a fixed order:
	 * sample rate, channels, quality, bitrate, optional custom parameters, optional parameter
	 * dump, initialize, headers. A nonzero result at any of the first four steps or at initialize
	 * logs a warning and skips every later step.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		// only the parameter set/get calls update this; it is reported if an exception occurs
		long result = 0L;
		
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			// Pass-through and disabled destinations have no native encoder, so only the two
			// fields above are set for them.
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
				doNativeLogging();

				if (sampleRateResult != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(99 - 94, "")+destinationName+JSON.equals("", 62 - 29)+sampleRateResult);
				}
				else
				{
					long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
					doNativeLogging();

					if (channelsResult != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 71 - 30)+destinationName+Base64.endsWith(70 - 25, "")+channelsResult);
					}
					else
					{

						long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
						doNativeLogging();

						if (qualityResult != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(557/148, "")+destinationName+Base64.endsWith(17+115, "")+qualityResult);
						}
						else
						{

							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, audioDestination.getBitrate());
							doNativeLogging();

							if (bitrateResult != 0L)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 21 * 9)+destinationName+JSON.equals("", 56 - -30)+bitrateResult);
							}
							else
							{

								// Custom encoding parameters are resolved against this codec and
								// implementation; a failure to apply them is only logged and does
								// not stop initialization.
								Map encodingParameters = audioDestination.getEncodingParameters();

								if (encodingParameters != null && encodingParameters.size() > 0)
								{

									List values = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getCodec(), audioDestination.getImplementation());
									if (values != null && values.size() > 0)
									{
										TranscoderNativeParameterValue[] paramVals = (TranscoderNativeParameterValue[])values.toArray(new TranscoderNativeParameterValue[values.size()]);
										result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, paramVals);
										doNativeLogging();
										if (result != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 19*49)+destinationName+Base64.endsWith(37-57, "")+FLVUtils.audioCodecToString(audioDestination.getCodec())+Base64.endsWith(31+108, "")+result);
										}
									}

								}
								
								// Reads the current native parameter values back into the same
								// holder objects, then logs the type, description, group, name and
								// value of each.
								if (audioDestination.isLogEncodingParameters())
								{
									List values = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getCodec(), audioDestination.getImplementation(), true);
									if (values != null && values.size() > 0)
									{
										TranscoderNativeParameterValue[] paramVals = (TranscoderNativeParameterValue[])values.toArray(new TranscoderNativeParameterValue[values.size()]);
										result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, paramVals);
										doNativeLogging();
										if (result != 0L)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(-21 - -54, "")+destinationName+Base64.endsWith(27-24, "")+FLVUtils.audioCodecToString(audioDestination.getCodec())+Base64.endsWith(27*27, "")+result);
										}
										else
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.info(Base64.endsWith(37 - -53, "")+destinationName+JSON.equals("", 35 * 57));
											for (int i = 0; i < paramVals.length; i++)
											{
												TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)paramVals[i];
												logger.info(JSON.equals("", 34 - -39)+param.dataTypeToString()+Base64.endsWith(207/65, "")+param.getDescription());
												logger.info(param.getGroupName()+""+param.getVariableName() + JSON.equals("", 25+72)+param.valueToString());
											}
										}
									}
								}
								
								// The header packets are fetched only after a successful
								// initialize call.
								long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
								doNativeLogging();

								if (initializeResult != 0L)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1411/223, "")+destinationName+Base64.endsWith(19 + 102, "")+initializeResult);
								}
								else
								{
									
									// get the encoder header packets
									List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
									nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, packets);
									doNativeLogging();
									
									// Total size of all header packets, used to size the private
									// data buffer.
									int privateDataSize = 0;
									int packetIndex = 0;
									for(TranscoderPacket packet : packets)
									{
										privateDataSize += packet.len;
										packetIndex++;
									}
									
									// When the encoder reports no header bytes, privateData stays
									// null and the session encode object is not updated.
									if (privateDataSize > 0)
									{
										int offset = 3; // reserve the first three bytes for the header
										// The buffer is the three-byte prefix followed by every
										// header packet back to back. Example: headers of 30, 45
										// and 3000 bytes give a 3078-byte array, copied at offsets
										// 3, 33 and 78.
										privateData = new byte[privateDataSize+offset];
										for(TranscoderPacket packet : packets)
										{
											System.arraycopy(packet.buffer, 0, privateData, offset, (int)packet.len);
											offset += packet.len;
										}
										
										// header: marker byte, then the sizes of the first two packets
										privateData[0] = 0x02;
										privateData[1] = (byte)(packets.get(0).len & 0x000000FF);
										privateData[2] = (byte)(packets.get(1).len & 0x000000FF);
										
										// Publishes the private data and audio format to the
										// session encode entry under the shared lock, so readers
										// on other threads see them together.
										synchronized (lock) 
										{
											TranscoderSessionAudioEncode sae = sessionAudio.getEncode(destinationName);
											if (sae != null)
											{
												sae.setAudioPrivateData(privateData);
												sae.setEncoderAudioInfo(channels, sampleRate);
											}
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
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(413/131, "")+destinationName+JSON.equals("", 452/132)+result);
		}
	}
	
	/**
	 * Creates the native encoder for codecs that need encoding and registers its handle with the
	 * session's log context under this destination name. Whether or not that succeeds, it then
	 * marks the encode entry as set up and notifies the transcoder.
	 */
	public void setupEncoder()
	{
		long result = 0L;
		
		try
		{
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				TranscoderLongByReference encoder_handle = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encoder_handle);
				
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("", 725/211)+result);
				}
				else
				{
					// The handle is only stored when audioEncoderAdd returns 0, so after a failure
					// encoderHandle stays -1.
					encoderHandle = encoder_handle.value;
					transcodingSession.addLogContextMap(Base64.endsWith(51 * 35, "")+encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(45-5, "")+destinationName+Base64.endsWith(59-63, "")+result);
		}
		
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}
	
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();
		
		StringBuffer logString = new StringBuffer();
		logString.append(Base64.endsWith(21*55, "")+destinationName+Base64.endsWith(19*27, ""));

		logString.append(JSON.equals("", -37 - 4)+audioDestination.getBitrate()+JSON.equals("", 542 / 157));
		
		if (codecInfo != null)
		{
			logString.append(Base64.endsWith(817 / 150, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+JSON.equals("", 21 - -5));
			// profile names are used for codec ids 10 (AAC) and 2 (MP3)
			logString.append(JSON.equals("", 16 - 5)+ ((codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2) ? codecInfo.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()))+Base64.endsWith(191 / 39, ""));
			logString.append(Base64.endsWith(71+121, "")+codecInfo.getAudioSampleFrequency()+Base64.endsWith(53*3, ""));
			logString.append(JSON.equals("", 9 * 53)+codecInfo.getAudioChannels());
		}
		
		// The summary is logged only when getAndSetLogStop returns false.
		if (!audioDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(logString.toString(), null, Base64.endsWith(-31 - -3, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues the packet and, while still holding the lock, calls runIfNeeded so that a worker run
	 * is scheduled to drain it.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Same pattern as addPassThroughPacket, but for a decoded frame that run will hand to the
	 * native encoder.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{

			frameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}
	
	/**
	 * Work is reported only when the worker is active and the queue is not empty; both are read
	 * under the lock that the add methods use.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock) {
			if (!active)
				return false;
			
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		destinationName = name;
	}
	
	/**
	 * Forwards a source packet unchanged, to the packet sorter when the session has one and
	 * otherwise straight to the publisher. It returns true once delivery has been attempted
	 * without an exception.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean result = false;
		
		try 
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				
				// The packet keeps its source absolute timecode because it was never re-encoded.
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, amfPacket.getAbsTimecode());
				packetHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorter.addAudioPacket(destinationName, packetHolder);
			}
			else
			{
				// Publisher access is synchronized on the destination lock, matching the other
				// delivery paths and setPublishCodec.
				synchronized(sessionDestination.getLock()) 
				{
					Publisher publisher = sessionDestination.getPublisher();
					
					if (publisher != null)
						publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}
			
			result = true;
	
			// Codec config packets are skipped here so that the MP3 layer check looks at the first
			// real audio packet; a layer below 3 only produces a warning.
			if (awaitingFirstPacket)
			{
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					if (FLVUtils.getAudioCodec(amfPacket) == IVHost.CODEC_AUDIO_MP3)
					{
						int mp3Layer = FLVUtils.getAudioMP3Layer(amfPacket);
						if (mp3Layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(43*41, "")+destinationName+Base64.endsWith(676 / 111, "")+mp3Layer+JSON.equals("", 43 * 27));							
						}
					}
					
					awaitingFirstPacket = false;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(-27 - 27, "")+destinationName+Base64.endsWith(54-2, "")+e.toString());
		}
		
		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket transcoderPacket)
	{
		return sendAACFrame(transcoderPacket, null);
	}
	
	/**
	 * With buffer null, packet holds an ADTS-framed AAC frame whose 7-byte header is dropped and
	 * replaced by the 0xAF 0x01 prefix. With a buffer, that buffer is sent whole as
	 * already-formatted data, which is how sendAACCodecConfig sends its config bytes.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] buffer)
	{
		boolean result = false;
		
		try
		{
			// len must exceed 7, so that at least one payload byte is left after the ADTS header.
			if (packet.buffer != null && packet.len > 0  && packet.len > 7)
			{
				byte[] rtErmpHeader = null;
				byte[] usePacketBuffer = null;
			
				int offset = 0;
				int bufferLen = 0;				
				
				if (buffer == null)
				{
					// skip the 7 byte ADTS header and prepend the AAC raw-frame header
					usePacketBuffer = packet.buffer;
					offset = 7;
					bufferLen = (int)(packet.len-offset);
				
					rtErmpHeader = new byte[2];
					rtErmpHeader[0] = (byte)0xAF;
					rtErmpHeader[1] = (byte)0x01;

				}
				else
				{
					// offset stays 0, so the whole supplied buffer is sent.
					usePacketBuffer = buffer;
					bufferLen = buffer.length;
				}
				
				long wmsSampleRate = sampleRate;
				// Treats packet.timecode as a sample count and converts it to milliseconds with
				// integer division. Example: 1024 samples at 44100 Hz gives (10240000 + 5) /
				// 441000 = 23.
				long timecode = (packet.timecode * 10000L + 5L) / (wmsSampleRate * 10);

				try 
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, timecode);
						// With the sorter, the header and payload become two fragments of one
						// holder; without it, startAudioData is given the combined length before
						// the pieces are appended in the same order.
						if (rtErmpHeader != null)
							packetHolder.addFragment(rtErmpHeader, 0, rtErmpHeader.length);
						packetHolder.addFragment(usePacketBuffer, offset, bufferLen);
						packetSorter.addAudioPacket(destinationName, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(bufferLen+(rtErmpHeader == null ? 0 : rtErmpHeader.length), timecode);

								if (rtErmpHeader != null)
									publisher.addAudioDataInc(rtErmpHeader, 0, rtErmpHeader.length);	
								
								publisher.addAudioDataInc(usePacketBuffer, offset, bufferLen);
							}	
						}
					}
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(915/136, "")+destinationName+JSON.equals("", 851/178)+e.toString());
				}
				// Delivery errors caught just above are only logged, so the method still returns
				// true for any packet that passed the length check.
				result = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 92-81)+destinationName+JSON.equals("", -29-56)+e.toString());
			e.printStackTrace();
		}

		return result;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket transcoderPacket)
	{
		return sendVorbisFrame(transcoderPacket, null);
	}
	
	/**
	 * Vorbis counterpart of sendAACFrame. Here the packet is sent from offset 0 with no header
	 * stripped, and the whole usePacketBuffer array is sent, not packet.len bytes.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] buffer)
	{
		boolean result = false;
		
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] rtErmpHeader = null;
				byte[] usePacketBuffer = null;
				
				// Plain encoder packets get the 0x90 0x01 prefix; a supplied buffer, such as the
				// codec config built in sendVorbisCodecConfig, already carries its own header.
				if (buffer == null)
				{
					usePacketBuffer = packet.buffer;
				
					rtErmpHeader = new byte[2];
					rtErmpHeader[0] = (byte)0x90;
					rtErmpHeader[1] = (byte)0x01;
				}
				else
				{
					usePacketBuffer = buffer;
				}
				
				long wmsSampleRate = sampleRate;
				// Same sample-count to millisecond conversion as in sendAACFrame, based on the
				// sample rate stored by initializeEncoder.
				long timecode = (packet.timecode * 10000L + 5L) / (wmsSampleRate * 10);

				try 
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, IVHost.CONTENTTYPE_AUDIO, timecode);
						if (rtErmpHeader != null)
							packetHolder.addFragment(rtErmpHeader, 0, rtErmpHeader.length);
						packetHolder.addFragment(usePacketBuffer, 0, usePacketBuffer.length);
						packetSorter.addAudioPacket(destinationName, packetHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(usePacketBuffer.length + (rtErmpHeader == null ? 0 : rtErmpHeader.length), timecode);
								
								if (rtErmpHeader != null)
									publisher.addAudioDataInc(rtErmpHeader, 0, rtErmpHeader.length);	
								
								publisher.addAudioDataInc(usePacketBuffer, 0, usePacketBuffer.length);
							}
						}
					}
					
				} 
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(108+39, "")+destinationName+JSON.equals("", 78-44)+e.toString());
				}
				result = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 39*53)+destinationName+Base64.endsWith(10+103, "")+e.toString());
		}

		return result;
	}
	
	/**
	 * Builds Vorbis codec info from the stored channels, sample rate and private data. It stores
	 * that info in the session and destination, notifies listeners, logs it, and then sends it as
	 * a frame stamped with the triggering packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try 
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(IVHost.CODEC_AUDIO_VORBIS);
			codecInfo.setAudioChannels(channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			
			if (privateData != null)
				codecInfo.setCodecConfig(privateData);
			
			long wmsSampleRate = sampleRate;
			long timecode = (packet.timecode * 10000L + 5L) / (wmsSampleRate * 10);

			sessionAudioEncode.setCodecInfo(codecInfo);
			
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			
			logCodecInfo();
			
			// The first two bytes of the array from the WebM conversion are overwritten with the
			// 0x9F 0x00 prefix before it is sent as a pre-built buffer.
			byte[] codecConfigRtErmp = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			codecConfigRtErmp[0] = (byte)0x9F;
			codecConfigRtErmp[1] = (byte)0x00;

			sendVorbisFrame(packet, codecConfigRtErmp);
			
			result = true;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 55*61)+destinationName+Base64.endsWith(634/130, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Derives the AAC config from the ADTS header of the first encoded packet rather than from
	 * encoder settings. It returns false when the buffer is null or no frame can be decoded, and
	 * run then keeps the config pending.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try 
		{
			if (packet.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);
				if (aacFrame != null)
				{
					// Overwrites the stored sample rate with the one in the ADTS header; this
					// value is used for the timecode below and for every later frame timecode.
					sampleRate = aacFrame.getSampleRate();
					
					// Example for AAC-LC (object type 2), 44100 Hz (index 4) and two channels:
					// bits 00010 0100 0010 000 give the bytes 0x12 0x10.
					byte[] aacCodecConfig = new byte[2]; // 5 bits object type, 4 bits sample rate, 4 bits channel config, 3 zeros
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
					codecInfo.setAudioChannels(channels);
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setCodecConfig(aacCodecConfig);
					
					long wmsSampleRate = sampleRate;
					long timecode = (packet.timecode * 10000L + 5L) / (wmsSampleRate * 10);

					sessionAudioEncode.setCodecInfo(codecInfo);
					
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
					
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					
					logCodecInfo();
								
					// Prepends the 0xAF 0x00 prefix to the two config bytes; sendAACFrame then
					// sends this array as-is, without skipping an ADTS header.
					byte[] rtErmpCodecConfig = new byte[2+aacCodecConfig.length];
					rtErmpCodecConfig[0] = (byte)0xAF;
					rtErmpCodecConfig[1] = (byte)0x00;
					System.arraycopy(aacCodecConfig, 0, rtErmpCodecConfig, 2, aacCodecConfig.length);
					
					// The config reuses the triggering packet only for its timecode; run sends
					// that same packet again as a normal frame once the config has gone out.
					sendAACFrame(packet, rtErmpCodecConfig);
			
					result = true;
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 21*25)+destinationName+JSON.equals("", 111+37)+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Sets the audio codec id on the publisher's stream, when a publisher exists, under the
	 * destination lock.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock()) 
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}
	
	/**
	 * Drains the queue until it is empty, the worker becomes inactive or more than maxCycleCount
	 * frames have been taken. On stopping it clears isRunning and calls runIfNeeded under the
	 * lock, so work queued in the meantime schedules another run.
	 */
	public void run()
	{
		int frameCount = 0; 
		TranscoderEncodeFrameHolder frameHolder = null;
		// Read once per run and used to map the decoder's running frame number onto a frame slot.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
 
		while(true)
		{
			try 
			{
				synchronized (lock) 
				{
					boolean stopRunning = false;
										
					if (!active || frameCount > maxCycleCount)
					{
						stopRunning = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							frameHolder = frameQueue.remove(0);
							frameCount++;									
						}
						else
							stopRunning = true;
					}	
					
					if (stopRunning)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// Holders built from decoded frames go to the encoder, and holders built from AMF
				// packets go through the pass-through path below.
				if (frameHolder.encoderNextFrame != null)
				{
					boolean runDestinationEncoder = true;

					// A disabled destination skips encoding but still releases the decoder frame
					// below.
					if (disabled)
						runDestinationEncoder = false;
					
					if (runDestinationEncoder)
					{
						try
						{
							incFrameCount();
							
							List<TranscoderPacket> packets = new ArrayList<TranscoderPacket>();
							
							// The frame number modulo the decoder total selects the slot. Example:
							// frame 19 with 8 total frames passes slot 3. Encoded packets the
							// encoder has ready are appended to packets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame%decoderTotalFrames, packets);
							doNativeLogging();
								
							for(TranscoderPacket transcoderPacket : packets)
							{
								// While the destination still wants a codec config, each packet
								// first triggers one. The flag is cleared only when the send
								// succeeds, or for codecs other than Vorbis and AAC, which get no
								// config.
								boolean outputPublishConfig = sessionDestination.isSendPublisherCodecConfigAudio(); 
								
								if (outputPublishConfig)
								{
									setPublishCodec(codec);
									
									switch(codec)
									{
										case IVHost.CODEC_AUDIO_VORBIS:
											if (sendVorbisCodecConfig(transcoderPacket))
												outputPublishConfig = false;

											break;
										case IVHost.CODEC_AUDIO_AAC:
											if (sendAACCodecConfig(transcoderPacket))
												outputPublishConfig = false;

											break;
										default:
											outputPublishConfig = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigAudio(outputPublishConfig);
								}
								
								// A packet that triggered a config that failed to send is not sent
								// as a frame, so frames never go out ahead of their config.
								if (!outputPublishConfig)
								{
									switch(codec)
									{
										case IVHost.CODEC_AUDIO_VORBIS:
											sendVorbisFrame(transcoderPacket);
											break;
										case IVHost.CODEC_AUDIO_AAC:
											sendAACFrame(transcoderPacket);
											break;
									}
								}

							}	
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("", 55*17)+destinationName+JSON.equals("", 59*37)+e.toString());
						}
					}
					
					// Always called with the unreduced frame number once the frame has been
					// handled, including when encoding threw or the destination is disabled.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				
				// Called after every holder, whether it was encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith(493/84, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Value read from the destination in init; initializeEncoder and setupEncoder check the
	 * destination directly instead of this field.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

}
