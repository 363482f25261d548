/*
 * Encodes decoded video frames for one transcoder destination and forwards the output either to
 * the session's packet sorter or directly to the destination's publisher. init records the
 * destination's settings. Unless the destination is pass-through or disabled, it also registers an
 * output frame size with the shared video session. setupEncoder then creates and configures a
 * native encoder and marks the session's encode entry as set up. Producers queue decoded frames or
 * pass-through packets under the session video lock. run drains that queue, applies key-frame-only
 * and skip rules, feeds the native encoder and forwards each encoded packet. Before those packets,
 * it sends codec config while the destination still asks for it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Key for every per-destination lookup on the session, and part of every log message.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;	
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Slot of this destination's frame size in the session's encoder buffers; stays -1 until
	 * setupEncoder finds a matching frame size holder.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; stays -1 unless videoEncoderAdd returns 0.
	 */
	private long encoderId = -1;
	/**
	 * Passed to videoEncoderSetDefaults together with profileId; nothing in this class changes it
	 * from 0.
	 */
	private long encoderDefaultsValue = 0L;
	private long profileId = 0L;
	/**
	 * FIFO of pending work guarded by lock; each holder carries either a decoded frame reference
	 * or a pass-through packet.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Number of non-key frames dropped between sent ones; it also divides the advertised frame
	 * rate, so a 30 fps source with a value of 2 gives 10 fps.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	private long lastFrameTime = -1;
	/**
	 * When false, run forces key frames itself every keyFrameInterval encoded frames instead of
	 * letting the encoder follow the source.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	/**
	 * Sender handed to every sorter holder this worker creates, so sorted packets come back to
	 * this destination.
	 */
	private ITranscoderWorkerSorterSender sortSender = null;
	
	
	/**
	 * Must run before setupEncoder, which relies on frameSize, streamDestination,
	 * sessionVideoEncode and the registered frame size.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationVideo streamDestination)
	{
		// Base initialisation comes first because the lookups below read the inherited
		// transcodingSession.
		super.init(liveStreamTranscoder);
		
		destinationName = streamDestination.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		// Replaces the worker lock with the session video lock, so this queue and the session's
		// decoder values share one monitor.
		lock = sessionVideo.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		// Pass-through and disabled destinations register no frame size, so frameSize stays null
		// for them.
		if (!passThrough && !disabled)
		{
			// Media type given to the frame size; H.263 destinations use a different value from
			// all other codecs.
			int mediaType = 2;
			if(streamDestination.getCodec() == IVHost.CODEC_VIDEO_H263)
				mediaType = 4;

			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(),mediaType);
			// setupEncoder later looks up the frame size holder with this same object to get its
			// slot and actual dimensions.
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		
		// Profile name converted to the numeric id that videoEncoderSetDefaults expects.
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());

		codecId = streamDestination.getCodec();
		
		skipFrameCount = streamDestination.getSkipFrameCount();
		
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		
		keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores decoder dimensions and rate on the shared session; setupEncoder and
	 * sendVP8CodecConfig read the frame rate from there.
	 */
	public void setSourceVideoParams(int width,int height,double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Each native step runs only if the previous one returned 0. The first non-zero result logs a
	 * warning and skips every later step, including videoEncoderInitialize. Setup is reported as
	 * complete at the end even after a failure or exception.
	 */
	public void setupEncoder()
	{
		long nativeResult = 0;

		try
		{
			if(streamDestination.isPassThrough() == false && streamDestination.isDisable() == false)
			{
				// A null holder means the session has no slot for this frame size; then nothing
				// native is created, but setup is still flagged below.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",1200 / 209)+destinationName+JSON.equals("",-65 - -1)+frameSize.toString());				
				}
				else
				{
					frameSizeIndex = frameSizeHolder.getFrameIndex();
					streamDestination.setFrameSizeIndex(frameSizeIndex);
		
					int[] crop = streamDestination.getCrop();
					int[] srcRect = streamDestination.getSrcRect();
		
					double frameRate = sessionVideo.getDecoderFrameRate();
					// With skip count 1 and a decoder rate of 29.97, the encoder is told 29.97 / 2
					// = 14.985.
					if(skipFrameCount > 0)
					{
						frameRate /= (skipFrameCount+1);
					}
		
					// Crop takes precedence over the source rectangle, so at most one is applied.
					// Both are four ints widened to long for the native call.
					if (crop != null)
					{
						long l_crop[] = new long[4];
						for (int i = 0; i < 4; i++)
							l_crop[i] = (long) crop[i];
		
						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, l_crop);
					}
					else if (srcRect != null)
					{
						long l_crop[] = new long[4];
						for (int i = 0; i < 4; i++)
							l_crop[i] = (long) srcRect[i];
		
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, l_crop);
					}
		
					TranscoderLongByReference valueRef = new TranscoderLongByReference();
					// On success the native layer writes the new encoder id into valueRef.
					nativeResult = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(),streamDestination.getImplementation(), valueRef);
					if(nativeResult != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",27 + 7)+destinationName+JSON.equals("",15 * 43)+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					}
					else
					{
						encoderId = valueRef.value;
						
						// Maps the encoder id to the destination name so later native log output
						// can be attributed.
						transcodingSession.addLogContextMap(Base64.endsWith(48 + 1,"")+encoderId, destinationName);
						this.doNativeLogging();
						
						nativeResult = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderDefaultsValue);
						this.doNativeLogging();
						if(nativeResult != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(16 - 8,"")+destinationName+JSON.equals("",28 - 36)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",78 + 36)+nativeResult);
						else
						{		
							nativeResult = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, frameRate);
							this.doNativeLogging();
							if(nativeResult != 0)
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(25 * 53,"")+destinationName+JSON.equals("",928 / 191)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",-45 - 29)+nativeResult);
							else
							{					
								nativeResult = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
								this.doNativeLogging();
								if(nativeResult != 0)
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",-38 - 27)+destinationName+Base64.endsWith(16 + 50,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.endsWith(108 / 36,"")+nativeResult);
								else
								{
									nativeResult = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									this.doNativeLogging();
									if(nativeResult != 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(13 - -45,"")+destinationName+Base64.endsWith(-5 - -22,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",175 / 31)+nativeResult);
									else
									{
										// The boolean is passed as 1 or 0.
										nativeResult = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
										this.doNativeLogging();
										if(nativeResult != 0)
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(57 - 18,"")+destinationName+Base64.endsWith(55 * 3,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",63 - 39)+nativeResult);
										else
										{
											nativeResult = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
											this.doNativeLogging();
											if(nativeResult != 0)
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(1350 / 236,"")+destinationName+Base64.endsWith(52 - -57,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",21 * 3)+nativeResult);
											else
											{
												// set destination encoding parameters
												Map<String, String> p = streamDestination.getEncodingParameters();
												// Only a non-empty parameter map is resolved. If
												// nothing matches the codec and implementation, no
												// call is made. A failure here only warns and does
												// not stop initialisation.
												if (p != null && p.size() > 0)
												{
													List<TranscoderNativeParameterValue> nativeParameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(p, streamDestination.getCodec(),streamDestination.getImplementation());
													if (nativeParameterList != null && nativeParameterList.size() > 0)
													{
														TranscoderNativeParameterValue nativeParams[] = new TranscoderNativeParameterValue[nativeParameterList.size()];
														nativeParameterList.toArray(nativeParams);
											
														nativeResult = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, nativeParams);
														this.doNativeLogging();
														if(nativeResult != 0)
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",-51 - -14)+destinationName+Base64.endsWith(12 - -55,"")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",47 - -62)+nativeResult);
													}
												}
												
											    // Reads the encoder's current values back into
											    // parameter holders and logs each one. The holders
											    // are stored in a TranscoderNativeParameterValue
											    // array and cast back when logged. A read failure
											    // only warns.
											    if(streamDestination.isLogEncodingParameters() == true)
											    {
													List<TranscoderNativeParameterHolder> nativeParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(),streamDestination.getImplementation(),true);
													if (nativeParameterList != null && nativeParameterList.size() > 0)
													{
														TranscoderNativeParameterValue nativeParams[] = new TranscoderNativeParameterValue[nativeParameterList.size()];
														nativeParameterList.toArray(nativeParams);
														
														nativeResult = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, nativeParams);
														this.doNativeLogging();
														if(nativeResult != 0)
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(179 / 47,"")+destinationName+JSON.equals("",19 - 29)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.endsWith(47 * 5,"")+nativeResult);													
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.endsWith(100 - 28,"")+destinationName+Base64.endsWith(23 * 47,""));
															for(int i=0;i<nativeParams.length;i++)
															{
																TranscoderNativeParameterHolder holder = (TranscoderNativeParameterHolder)nativeParams[i];
																logger.info(Base64.endsWith(47 * 37,"")+holder.dataTypeToString()+Base64.endsWith(29 + 71,"")+holder.getDescription());
																logger.info(holder.getGroupName()+""+holder.getVariableName()+Base64.endsWith(764 / 159,"")+holder.valueToString());
															}
														}
													}
											    }
												
												// Initialisation comes last, after every setting
												// above has been applied.
												nativeResult = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
												this.doNativeLogging();
												if(nativeResult != 0)
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith(890 / 229,"")+destinationName+JSON.equals("",294 / 49)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.equals("",52 - 48)+nativeResult);
												else
												{
													// Takes the session video lock before the encode
													// entry's own lock, then records the actual output
													// size and derived frame rate.
													synchronized(lock)
													{
														TranscoderSessionVideoEncode videoEncode = sessionVideo.getEncode(destinationName);
														if(videoEncode != null)
														{
															synchronized(videoEncode.getLock())
															{
																videoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
																videoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
																videoEncode.setEncoderFrameRate(frameRate);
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
					}
				}
			}
		}
		catch(Exception e)
		{
			// nativeResult holds the result of the last native step reached before the exception.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.equals("",127 + 39)+destinationName+JSON.equals("",1144 / 234)+nativeResult);
		}
		
		// Runs on every path, so listeners learn that setup finished whether or not the encoder
		// came up.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}
	
	/**
	 * Builds one summary line from the destination bitrate and, if present, the encode codec info.
	 * For codec id 7, profile and level are formatted with H264Utils; otherwise they are printed
	 * as numbers. The line is logged only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		String name = destinationName;
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.endsWith(1244 / 206,"")+name+JSON.equals("",697 / 197));
		sb.append(Base64.endsWith(37 - 38,"")+streamDestination.getBitrate()+Base64.endsWith(717 / 140,""));

		if(codecInfo != null)
		{
			sb.append(Base64.endsWith(39 * 31,"")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.endsWith(25 * 5,""));
			sb.append(Base64.endsWith(5 - -24,"")+((codecInfo.getCodecId() == 7)?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"")+Base64.endsWith(57 * 27,""));
			sb.append(JSON.equals("",18 - 31)+((codecInfo.getCodecId() == 7)?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"")+JSON.equals("",13 + 9));
			sb.append(JSON.equals("",-19 - 51)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.endsWith(53 + 111,""));
			sb.append(JSON.equals("",19 * 53)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+Base64.endsWith(23 * 25,""));
			sb.append(JSON.equals("",3 * 3)+codecInfo.getFrameRate());
		}
		
		if(streamDestination.getAndSetLogStop() == false)
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"",null,JSON.equals("",77 + 90),"",200,liveStreamTranscoder.getStreamName());		
	}
	
	/**
	 * Queues a pass-through packet under the shared lock, then asks the base class to schedule run
	 * if needed.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * Same as addPassThroughPacket, but for a decoded frame that the scaler has prepared for
	 * encoding.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// return true if active and work is waiting
			if (active == false)
				return false;

			if (encodeFrameQueue.size() > 0)
				return true;
			return false;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	/**
	 * Changes only the stored name; the session objects looked up in init are kept.
	 */
	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	/**
	 * Prefixes each encoded H.264 packet with a five-byte FLV-style video tag header. The first
	 * byte holds codecId in the low nibble and frameType in the high nibble, so codec 7 with frame
	 * type 1 gives 0x17. Byte 1 is 1 for a coded frame, as opposed to the 0 used for config. Bytes
	 * 2 to 4 are the composition offset, big-endian; an offset of 258 gives 00 01 02.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			// An empty or missing buffer sends nothing and returns false.
			if(packet.buffer != null && packet.len > 0)
			{
				long timecodeOffset = packet.timecodeOffset;
				byte byteArray[] = new byte[5];
				byteArray[0] = (byte)(codecId + (packet.frameType<<4));
				byteArray[1] = 1;
				byteArray[2] = (byte)((timecodeOffset>>16) & 0xFF);
				byteArray[3] = (byte)((timecodeOffset>>8) & 0xFF);
				byteArray[4] = (byte)(timecodeOffset & 0xFF);

				try
				{
					TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
					// With a sorter the header and payload go in as two fragments of one holder.
					// Otherwise they are written straight to the publisher under the destination
					// lock, with the total length announced first.
					if(videoSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.timecode);
						holder.addFragment(byteArray, 0, byteArray.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						videoSorter.addVideoPacket(destinationName,holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if(publisher != null)
							{
								publisher.startVideoData((int)(byteArray.length + packet.len),packet.timecode);
								publisher.addVideoDataInc(byteArray, 0, byteArray.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",21 * 21)+destinationName+JSON.equals("",-33 - 35)+e.toString());
				}

				// True once the packet had data, even if the send above threw and was only logged.
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",45 + 15)+destinationName+JSON.equals("",-37 - 8)+e.toString());
		}

		return result;
	}

	/**
	 * Same routing as sendH264Frame; the header has the same first two bytes but always a zero
	 * composition offset.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				byte byteArray[] = new byte[5];
				byteArray[0] = (byte)(codecId + (packet.frameType<<4));
				byteArray[1] = 1;
				byteArray[2] = (byte)0;
				byteArray[3] = (byte)0;
				byteArray[4] = (byte)0;

				try
				{
					TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
					if(videoSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.timecode);
						holder.addFragment(byteArray, 0, byteArray.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						videoSorter.addVideoPacket(destinationName,holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if(publisher != null)
							{
								publisher.startVideoData((int)(byteArray.length + packet.len),packet.timecode);
								publisher.addVideoDataInc(byteArray, 0, byteArray.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",41 + 104)+destinationName+JSON.equals("",39 * 27)+e.toString());
				}

				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(528 / 136,"")+destinationName+JSON.equals("",30 + 110)+e.toString());
		}

		return result;
	}
	
	/**
	 * H.263 frames carry only the one-byte codec and frame type header before the payload.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				byte byteArray[] = new byte[1];
				byteArray[0] = (byte)(codecId + (packet.frameType<<4));
				
				try
				{
					TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
					if(videoSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.timecode);
						holder.addFragment(byteArray, 0, byteArray.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						videoSorter.addVideoPacket(destinationName,holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if(publisher != null)
							{
								publisher.startVideoData((int)(byteArray.length + packet.len),packet.timecode);
								publisher.addVideoDataInc(byteArray, 0, byteArray.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(3 * 43,"")+destinationName+JSON.equals("",33 * 33)+e.toString());
				}

				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",58 + 64)+destinationName+JSON.equals("",43 + 115)+e.toString());
		}

		return result;
	}
	
	/**
	 * Forwards a pass-through packet's bytes unchanged at its absolute timecode, adding no header
	 * of its own.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;

		try
		{
			TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
			if(videoSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				videoSorter.addVideoPacket(destinationName,holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if(publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(1019 / 232,"")+destinationName+Base64.endsWith(92 + 67,"")+e.toString());
		}

		return result;
	}

	/**
	 * Sends nothing and reports success, so run clears the config request and sends H.263 frames
	 * directly.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean result = true;
		return result;
	}

	/**
	 * Builds VP8 codec info from the encoder's actual frame size and the skip-adjusted decoder
	 * rate, and publishes it to the encode entry, the destination and listeners. It then sends a
	 * WebM track config packet. A missing frame size holder throws here and is caught, returning
	 * false, so run withholds the frame and retries with the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			MediaCodecInfoVideo copy = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeInfo = sessionVideo.getEncoderFrameSize(frameSize);

			copy.setCodecId(IVHost.CODEC_VIDEO_VP8);
			copy.setVideoWidth((int)frameSizeInfo.getActualWidth());
			copy.setVideoHeight((int)frameSizeInfo.getActualHeight());
			copy.setDisplayWidth((int)frameSizeInfo.getActualWidth());
			copy.setDisplayHeight((int)frameSizeInfo.getActualHeight());
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			if(skipFrameCount > 0)
				frameRate /= (skipFrameCount+1);
			
			// A non-positive rate, for example before the decoder rate is known, leaves the frame
			// rate unset.
			if(frameRate > 0)
				copy.setFrameRate(frameRate);
			
			sessionVideoEncode.setCodecInfo(copy);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, copy);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode,copy);
			logCodecInfo();

			byte buf[] = WebMUtils.videoCodecConfigToWebMTrack(copy, 0, 5);
			// Overwrites the first five bytes with a header: 24 is 0x18, high nibble 1 and low
			// nibble 8, in the same layout as frame headers. Byte 1 is 0 instead of the 1 used for
			// frames, and the offset bytes are zero.
			buf[0] = 24;
			buf[1] = 0;
			buf[2] = 0;
			buf[3] = 0;
			buf[4] = 0;

			try
			{
				TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
				if(videoSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.timecode);
					holder.addFragment(buf, 0, buf.length);
					videoSorter.addVideoPacket(destinationName,holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if(publisher != null)
						{
							publisher.startVideoData(buf.length,packet.timecode);
							publisher.addVideoDataInc(buf, 0, buf.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",944 / 155)+destinationName+Base64.endsWith(11 * 21,"")+e.toString());
			}

			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",7 * 61)+destinationName+JSON.equals("",15 * 57)+e.toString());
		}

		return result;
	}

	/**
	 * Extracts parameter sets from the first encoded frame, converts them to an AVCC record and
	 * decodes that record back to get size, profile, level and rate. A null at any step returns
	 * false, so run holds back the frame and tries again with the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;

		try
		{
			if(packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo codecConfig = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if(codecConfig != null)
				{
					byte buf[] = H264Utils.codecConfigInfoToAVCC(codecConfig);
					if(buf != null)
					{
						H264CodecConfigInfo avcc = H264Utils.decodeAVCC(buf, 0);
						if(avcc != null)
						{
		
							MediaCodecInfoVideo copy = new MediaCodecInfoVideo();
							copy.setCodecId(IVHost.CODEC_VIDEO_H264);
							copy.setVideoLevel(avcc.levelIDC);
							copy.setVideoProfile(avcc.profileIDC);
							copy.setVideoWidth(avcc.width);
							copy.setVideoHeight(avcc.height);
							copy.setDisplayWidth(avcc.displayWidth);
							copy.setDisplayHeight(avcc.displayHeight);
							copy.setFrameRate(avcc.frameRate);				
							copy.setCodecConfig(buf);
							
							sessionVideoEncode.setCodecInfo(copy);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, copy);

							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode,copy);
							logCodecInfo();
							
							int compositionOffset = 0;
				 
							byte byteArray[] = new byte[5];
							// Adding 0x10 sets frame type 1 in the high nibble; byte 1 is 0 to
							// mark a sequence header rather than a coded frame.
							byteArray[0] = (byte)(codecId + 0x10);
							byteArray[1] = 0;
							byteArray[2] = (byte)((((compositionOffset)>>16) & 0xFF));
							byteArray[3] = (byte)((((compositionOffset)>>8) & 0xFF));
							byteArray[4] = (byte)((((compositionOffset)) & 0xFF));
				 				
							try
							{
								TranscoderPacketSorterSession videoSorter = transcodingSession.getPacketSorter(); 
								if(videoSorter != null)
								{
									TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender,IVHost.CONTENTTYPE_VIDEO,packet.timecode);
									holder.addFragment(byteArray, 0, byteArray.length);
									holder.addFragment(buf, 0, buf.length);
									videoSorter.addVideoPacket(destinationName,holder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if(publisher != null)
										{
											publisher.startVideoData(byteArray.length  + buf.length,packet.timecode);
											publisher.addVideoDataInc(byteArray, 0, byteArray.length);
											publisher.addVideoDataInc(buf, 0, buf.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith(57 + 111,"")+destinationName+Base64.endsWith(376 / 112,"")+e.toString());
							}

							result = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("",18 + 29)+destinationName+Base64.endsWith(33 * 35,"")+e.toString());
		}

		return result;
	}
	
	/**
	 * Sets the publishing stream's video codec id under the destination lock; this does nothing
	 * while no publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if(publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}
	
	/**
	 * Each cycle handles at most maxCycleCount + 1 items, so with a cap of 10 it stops after 11.
	 * When stopping, it clears isRunning and then calls runIfNeeded under the lock, so the base
	 * class sees the worker as idle when deciding to start it again.
	 */
	public void run()
	{
		long nativeResult = 0;
		int count = 0;
		boolean sendDrop = false;

		boolean stop = false;
		TranscoderEncodeFrameHolder encodeFrame = null;
		
		while (true)
		{
			try
			{
				stop = false;
	
				synchronized(lock)
				{
					// Inactivity or the cycle cap stops the loop even with frames still queued.
					if(active == false || count > maxCycleCount)
						stop = true;
					else if(encodeFrameQueue.size() > 0)
					{
						encodeFrame = encodeFrameQueue.remove(0);
						count++;
					}
					else // we have no more work to do
						stop = true;
					
					if(stop)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// Frame items are filtered and encoded here; pass-through items skip to the packet
				// branch below.
				if(encodeFrame.encoderNextFrame != null)
				{
					sendDrop = true;
					
					synchronized(lock)
					{
						// Total skip is the configured count plus the encode entry's dynamic
						// count. The running counter lives on the encode entry, so it survives
						// across run cycles.
						int sendSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean sendKeyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int sendSkipCounter = sessionVideoEncode.getFramesSkipped();
						
						// In key-frame-only mode every non-key frame is dropped and the skip
						// counter resets.
						if(sendKeyFramesOnly)
						{
							if(encodeFrame.encoderNextFrame.frameType != 1)
								sendDrop = false;
							sendSkipCounter = 0;
						}
						else if(sendSkipFrameCount > 0)
						{
							// With a total of 2, two non-key frames are dropped as the counter
							// goes 0 to 1 to 2. The third is sent and the counter returns to 0. A
							// key frame is always sent and resets the counter.
							if(encodeFrame.encoderNextFrame.frameType != 1 && sendSkipCounter < sendSkipFrameCount)
							{
								sendSkipCounter++;
								sendDrop = false;
							}
							else
								sendSkipCounter = 0;
						}
						else
							sendSkipCounter = 0;
						
						// A disabled destination encodes nothing, but the frame is still released
						// to the scaler below.
						if(disabled)
							sendDrop = false;
						
						sessionVideoEncode.setFramesSkipped(sendSkipCounter);
					}
					
					if(sendDrop == true)
					{
						try
						{
							List<TranscoderPacket> outputPacketQueue = new ArrayList<TranscoderPacket>();
							int frameIndex = 0;
							long forceKeyFrame = 0;
							// When not following the source, every frame asks the encoder for a
							// key frame (1) or a non-key frame (2). With an interval of 60, count
							// 120 gives 1 and count 121 gives 2. Following the source leaves 0.
							long dup = this.incFrameCount();
	
							if(keyFrameFollowSource == false)
							{
								if((dup%keyFrameInterval) == 0)
									forceKeyFrame = 1;
								else
									forceKeyFrame = 2;
							}
	
							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, dup);
							
							// Wraps the scaler's frame number onto the session's ring of encoder
							// buffers; frame 130 with 16 slots uses slot 2.
							frameIndex = (int)(encodeFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames());
							nativeResult = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, frameIndex, frameSizeIndex, forceKeyFrame);
							this.doNativeLogging();
							if(nativeResult != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.endsWith(697 / 117,"")+destinationName+JSON.equals("",530 / 107)+nativeResult);
							
							// The encoder can return zero or more packets per frame, so output may
							// lag input.
							nativeResult = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, outputPacketQueue);
							this.doNativeLogging();
							if(nativeResult != 0)
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.endsWith(278 / 88,"")+destinationName+JSON.equals("",25 * 53)+nativeResult);
							
							// Pending frame grabs copy the same scaled buffer at the requested
							// size. Each grab that returns bytes is handed to the vhost handler
							// thread pool, so this thread does not wait for it.
							if(streamDestination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabList = streamDestination.getAndClearPendingFrameGrabs();
								TranscoderFrameGrabHolder frameGrab;
								TranscoderFrameGrabRunner frameGrabRunner;
								for(int f=0;f<frameGrabList.size();f++)
								{
									frameGrab = frameGrabList.get(f);
									
									TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
									frame.setWidth(frameGrab.width);
									frame.setHeight(frameGrab.height);
									
									frameIndex = (int)(encodeFrame.encoderNextFrame.encoderNextFrame%sessionVideo.getEncoderTotalFrames());
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameIndex, frameSizeIndex, frame);

									if(frame.bytes != null)
									{
										frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab,frame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, dup);
								
							// While the destination still wants codec config, config is sent
							// before the packet. On success the flag clears and the packet follows
							// at once. On failure the flag stays set and the packet is not sent.
							// For an unknown codec the flag clears but nothing is sent.
							for(TranscoderPacket copy : outputPacketQueue)
							{
								boolean sendFrame = sessionDestination.isSendPublisherCodecConfigVideo();
								if(sendFrame == true)
								{
									setPublishCodec(codecId);
									
									switch(codecId)
									{
										case IVHost.CODEC_VIDEO_H264:
											if(sendH264CodecConfig(copy) == true)
												sendFrame = false;
											break;
	
										case IVHost.CODEC_VIDEO_VP8:
											if(sendVP8CodecConfig(copy) == true)
												sendFrame = false;
											break;
	
										case IVHost.CODEC_VIDEO_H263:
											if(sendH263CodecConfig(copy) == true)
												sendFrame = false;
											break;
	
										default:
											sendFrame = false;
											break;
									}
									
									sessionDestination.setSendPublisherCodecConfigVideo(sendFrame);
								}
								
								if(sendFrame == false)
								{
									switch(codecId)
									{
										case IVHost.CODEC_VIDEO_H264:
											sendH264Frame(copy);
											break;
	
										case IVHost.CODEC_VIDEO_VP8:
											sendVP8Frame(copy);
											break;
	
										case IVHost.CODEC_VIDEO_H263:
											sendH263Frame(copy);
											break;
	
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("",1236 / 221)+destinationName+JSON.equals("",49 * 29)+e.toString());
						}
					}
					
					// Always tells the scaler this encoder is finished with the frame, whether it
					// was encoded, dropped or failed.
					videoScalerWorker.markEncoderFrameDone(encodeFrame.encoderNextFrame.encoderNextFrame);
				}

				if(encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);
					
				// Runs after every queued item, frame or pass-through.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Any exception is logged for this item only, and the loop continues with the next
				// one.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.equals("",116 - 37)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
}
