/*
 * Holds the state of one transcoder output. That state is a Publisher, which republishes encoded
 * media under the destination's stream name, and an onMetadata payload, which is rebuilt whenever
 * the encoders report new codec info or the source sends new metadata. The publisher is null until
 * init creates it. shutdown unpublishes it and drops it, while close and reset only act on its
 * stream. Metadata moves in two steps: updateWaitingOnMetadata merges source metadata with encoder
 * details into pendingMetadata, and sendOnMetadataUpdate later serializes that and queues a data
 * packet on the session's data encoder worker for this name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance per source stream and configured destination pair; its mutable state is guarded by
 * a single lock object.
 */
public class TranscoderSessionDestination
{
	/**
	 * Key for finding this destination's data encoder worker in sendOnMetadataUpdate; it starts as
	 * the destination's name and setName can replace it.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	/**
	 * After the constructor this is the base name split from the configured stream name; init
	 * overwrites it with the placeholder-expanded name that is actually published.
	 */
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards the fields below; getLock hands it out so callers can group several calls atomically.
	 */
	private Object lock = new Object();

	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	/**
	 * Raw bytes of the latest source metadata packet, parsed again on every rebuild rather than
	 * kept as AMF objects.
	 */
	private byte[] metadataData = null;
	/**
	 * Serialized form most recently handed out, without the leading item sendOnMetadataUpdate may
	 * prepend, so it compares byte-for-byte with a freshly built list.
	 */
	private byte[] lastSentMetadata = null;

	/**
	 * Built metadata waiting for sendOnMetadataUpdate; null means nothing new to send.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the update that set pendingMetadata; it stays -1 until the first one.
	 */
	private long absTimecode = -1L;
	/**
	 * Sticky once set by a forced update and cleared only when the pending metadata is sent, so a
	 * later unforced rebuild keeps the forced form.
	 */
	private boolean pendingMetadataForced = false;
	/**
	 * Set back to true by reset and close; only the setters clear them.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;

	/**
	 * One-shot flags read through the getAndClear methods, so each encoder start is logged once
	 * until set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		name = destination.getName();
		
		// Splits the configured stream name into element 0, the name, and element 1, the
		// extension; the extension later sets the publisher's file extension.
		String[] streamNameDstData = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.endsWith(605/174, ""));
		dstStreamName = streamNameDstData[0];
		dstStreamExt = streamNameDstData[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream stream)
	{
		synchronized(lock)
		{
			srcStreamName = stream.getName();
			
    		// A one-entry map whose value is the source stream name, so a placeholder in the
    		// destination name expands to the name of the stream being transcoded.
    		Map<String, String> vhostParams = new HashMap<String, String>();
    		vhostParams.put(JSON.equals("", 9 * 63), srcStreamName);
    		
    		// Runs under the lock with srcStreamName so getters never see the source name updated
    		// but the destination name still unexpanded.
    		dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vhostParams);
		}

	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.endsWith(621/112, "") + appInstance.getContextStr() + "" + stream.getName() + JSON.equals("", -10 - 30)+dstStreamName);

		// Built without holding the lock, so getters and metadata rebuilds are not blocked while
		// the stream is created and published.
		Publisher newPublisher = null;
	    try
	    {
	    	newPublisher = Publisher.createInstance(appInstance);
	    	newPublisher.setFileExtension(dstStreamExt);
	    	newPublisher.setStreamType(appInstance.getStreamType());
	    	newPublisher.createStream();
	    	
	    	IMediaStream newStream = newPublisher.getStream();
	    	newStream.setTranscodeResult(true);
	    	
	    	// derive the stream's tss value from its name and the server info
	    	BigInteger tssEnc = (BigInteger)MediaStreamBase.sinfo.get("");
			byte sinfo[] = tssEnc.toByteArray();

			// Input to the hash: the extension, the expanded name, the hex of the server info
			// bytes and a fixed suffix, concatenated in that order.
			String gidstr = dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sinfo)+Base64.endsWith(31*53, "");
			byte el[] = gidstr.getBytes();
			// Starting from Integer.MAX_VALUE, each byte updates tsi as (tsi + sum of five left
			// shifts of tsi) ^ byte, because + binds tighter than ^. The int wraps on overflow,
			// and the final mask clears the sign bit so the stored value is never negative.
			int tsi = Integer.MAX_VALUE;
			for (int ec=0; ec<el.length;ec++)
				tsi=tsi+((tsi << 1) + (tsi << 4) + (tsi << 7) + (tsi << 8) + (tsi << 24)) ^ el[ec];
			((MediaStream)newStream).setTss(tsi&0x7fffffff);

	    	// Publishing uses the expanded name, so two sources mapping to one pattern still
	    	// publish different streams.
	    	newPublisher.publish(dstStreamName);

	    	appInstance.getStreams().addLicense(newStream, 2);
	    }
	    catch(Exception e)
	    {
	    	// The error is logged and swallowed. newPublisher keeps whatever was assigned before
	    	// the throw, so the swap below still runs if createInstance had succeeded.
	    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 303/69)+appInstance.getContextStr() + "" + stream.getName() + JSON.equals("", 33 * 51) + dstStreamName + JSON.equals("", 45 + 108) + e.toString());
	    	e.printStackTrace();
	    }
	    
		synchronized(lock)
		{
			// A null newPublisher leaves any earlier publisher in place. Otherwise the old one is
			// unpublished and closed before being replaced, so a repeated init leaves only one
			// publisher live.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
				    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 70-18) + dstStreamName +Base64.endsWith(77+74, "") + e.toString());
				    	e.printStackTrace();
					}
				}
				publisher = newPublisher;
			}
		}
	}

	/**
	 * Prepares the destination to restart output on the same publisher: codec config is resent and
	 * stream timecodes start over.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			// True makes the next video and audio frames carry codec config again, which a
			// restarted stream needs before media.
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					// Timecodes are reset only when the stream implements the timecode control
					// interface; other stream types are left as they are.
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						IMediaStreamTimecodeControl streamTCControl = (IMediaStreamTimecodeControl)stream;
						streamTCControl.resetTimecodes();
					}
				}
				catch (Exception e)
				{
			    	WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 7 * 25) + dstStreamName +Base64.endsWith(33*59, "") + e.toString());
			    	e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the publisher's stream but keeps the publisher itself, so shutdown can still
	 * unpublish it later.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null) {
						stream.close();
						stream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 63 * 41) + dstStreamName + JSON.equals("", 51 - 10) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Final teardown; after this getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.equals("", 41*13) + dstStreamName + JSON.equals("", 1272/238) + e.toString());
					e.printStackTrace();
				}
			}

			// Cleared even when unpublish or close threw, so a failed teardown is never retried on
			// the same object.
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Changing the name also changes which data encoder worker receives metadata.
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Records the encoder's video output description and rebuilds metadata without forcing, so
	 * nothing is queued if the result matches what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}

		// Called after the lock is released; the rebuild acquires it again itself.
		updateWaitingOnMetadata(timecode, false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}

		updateWaitingOnMetadata(timecode, false);
	}

	public void updateOnMetadata(AMFPacket packet, long timecode, boolean keepLastMetadata)
	{
		boolean metadataForced = false;
		synchronized(lock)
		{
			metadataData = packet.getData();
			// keepLastMetadata false marks the update as forced, which queues it even when
			// identical to the last one sent.
			metadataForced = keepLastMetadata == false;
		}
		updateWaitingOnMetadata(timecode, metadataForced);
	}
	
	/**
	 * Merges source metadata with encoder details for every stream that is not pass-through, then
	 * queues the result if forced or changed. Source fields the encoders replace are removed
	 * first, so stale width, codec or rate values never survive a transcode.
	 */
	public void updateWaitingOnMetadata(long timecodeMS, boolean metadataForced)
	{
		synchronized(lock)
		{
			AMFDataList sendAMFDataList = null;
			IAMFDataObj sendObj = null;
			AMFDataArray videoArray = null;
			
			if (metadataData != null)
			{
				try
				{
					if (metadataData.length > 0)
					{
						
						// A packet beginning with a zero byte is parsed from offset 1; for
						// example, bytes 00 02 … give an AMFDataList read from index 1 for
						// length-1 bytes.
						int idx = 0;
						if (metadataData[idx] == 0)
							idx++;
						
		                AMFDataList amfDataList = new AMFDataList(metadataData, idx, metadataData.length-idx);
		                // A single-entry list cannot hold both a name and a data object, so it is
		                // ignored and metadata is built from scratch.
		                if (amfDataList.size() > 1)
		                {
	                        if (amfDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
	                        {
	                        	String name = amfDataList.getString(0);
	                             
	                        	idx = 0;
	                        	// A leading item equal to one specific string is skipped, so the
	                        	// dataset name is looked for at index 1 instead of 0.
	                        	if (name.equals(JSON.equals("", 33*31)))
	                        		idx++;
	                        	
	                            if (amfDataList.size() > (idx + 1) && amfDataList.get(idx).getType() == AMFData.DATA_TYPE_STRING)
	                            {
	                                String dataSetName = amfDataList.getString(idx);
	                                if (dataSetName.equalsIgnoreCase(Base64.endsWith(67-23, "")))
	                                {
	                                	sendAMFDataList = amfDataList;
	                                	// The data object is always taken from index 1 of the
	                                	// list, whichever index the name matched at.
	                                	if (sendAMFDataList.size() > 1)
		                            		sendObj = (IAMFDataObj)sendAMFDataList.get(1);
	                                }
	                            }
	                        }
		        		}
					}
				}
				catch (Exception e)
				{
					// Any parse or cast failure is only logged; sendObj stays null and a fresh
					// list is built below.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(1335/216, "") +name+ JSON.equals("", 53 - 19) + e.toString());
				}
			}

			// Fallback list: a fixed name item followed by an empty mixed array, which the encoder
			// fields below fill.
			if (sendObj == null)
 				sendObj = new AMFDataMixedArray();

			if (sendAMFDataList == null)
			{
				sendAMFDataList = new AMFDataList();
				sendAMFDataList.add(new AMFDataItem(Base64.endsWith(-14-14, "")));
				sendAMFDataList.add((AMFData)sendObj);
			}

			// The track-info array is shared by the video and audio sections; it is created and
			// stored on the object when absent.
			if (sendObj != null)
				videoArray = (AMFDataArray)sendObj.get(Base64.endsWith(47*37, ""));

			if (videoArray == null)
			{
				videoArray = new AMFDataArray();
				sendObj.put(Base64.endsWith(41*45, ""), videoArray);
			}

			// Video
			if (!destination.isVideoPassThru())
			{
				// Nine source-provided video keys are dropped so none describes the original video
				// once it is re-encoded.
				sendObj.remove(Base64.endsWith(-2-(-14), ""));
				sendObj.remove(Base64.endsWith(-64-(-29), ""));
				sendObj.remove(JSON.equals("", 451/66));
				sendObj.remove(Base64.endsWith(27*59, ""));
				sendObj.remove(JSON.equals("", 836/150));
				sendObj.remove(Base64.endsWith(300/57, ""));
				sendObj.remove(Base64.endsWith(397/72, ""));			
				sendObj.remove(Base64.endsWith(91-27, ""));
				sendObj.remove(Base64.endsWith(455/79, ""));

				if (videoArray != null)
				{
					// Scans from the end and removes only the last matching entry; the break
					// leaves earlier matches in place.
					for(int i=videoArray.size()-1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj)videoArray.get(i);
						
						String name = (String)item.getString(Base64.endsWith(9*45, ""));
						if (name != null && name.equalsIgnoreCase(JSON.equals("", 57*29)))
						{
							videoArray.remove(i);
							break;
						}
					}
				}

				if (codecInfoVideo != null)
				{
					// Capture size starts equal to the encoder's reported size; only the H.264
					// fallback below gives it a different value.
					int videoWidth = codecInfoVideo.getVideoWidth();
					int videoHeight = codecInfoVideo.getVideoHeight();
					int captureWidth = codecInfoVideo.getVideoWidth();
					int captureHeight = codecInfoVideo.getVideoHeight();
					int displayWidth = codecInfoVideo.getDisplayWidth();
					int displayHeight = codecInfoVideo.getDisplayHeight();
					double frameRate = 0.0;
					
					AMFDataObj item = new AMFDataObj();
					item.put(JSON.equals("", 53*25), "");
					
					byte[] codecData = codecInfoVideo.getCodecConfig();
					if (codecData != null)
					{
						switch(codecInfoVideo.getCodecId())
						{
							case IVHost.CODEC_VIDEO_H264:
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecData, 0, codecData.length);
									if (h264CodecConfigParts != null)
									{
										String profileLevelId = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParamSets = h264CodecConfigParts.getSpropParameterSetsStr();
										item.put(Base64.endsWith(-43-57, ""), profileLevelId);
										item.put(Base64.endsWith(706/170, ""), spropParamSets);
									}
									
									H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(codecData);
									if (h264CodecConfigInfo != null)
									{
										item.put(Base64.endsWith(565/164, ""), h264CodecConfigInfo.toString());
										// Sizes come from the decoded AVCC only when both reported
										// dimensions are zero or negative; for example, 0x0
										// becomes the SPS-derived size, while 1280x0 is kept and
										// later skipped.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = h264CodecConfigInfo.displayWidth;
											videoHeight = h264CodecConfigInfo.displayHeight;
											captureWidth = h264CodecConfigInfo.width;
											captureHeight = h264CodecConfigInfo.height;
											displayWidth = h264CodecConfigInfo.displayWidth;
											displayHeight = h264CodecConfigInfo.displayHeight;
										}
										// Frame rate is known only from H.264 config; other codecs
										// leave 0.0, which is never written.
										frameRate = h264CodecConfigInfo.frameRate;
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.equals("", 786/214) +name+ JSON.equals("", 15*23) + e.toString());
								}
								break;
						}
						
					}

					sendObj.put(JSON.equals("", -8-7), FLVUtils.videoCodecToMetaDataString(codecInfoVideo.getCodecId()));
					// All six size keys are written together, and only when both dimensions are
					// positive.
					if (videoWidth > 0 && videoHeight > 0)
					{
						sendObj.put(Base64.endsWith(-30-6, ""), new AMFDataItem(videoWidth));
						sendObj.put(Base64.endsWith(14+78, ""), new AMFDataItem(videoHeight));
						sendObj.put(JSON.equals("", -25 - (-54)), new AMFDataItem(captureWidth));
						sendObj.put(JSON.equals("", 120 - 89), new AMFDataItem(captureHeight));
						sendObj.put(JSON.equals("", 56 - 63), new AMFDataItem(displayWidth));
						sendObj.put(Base64.endsWith(45 - 51, ""), new AMFDataItem(displayHeight));
					}
					
					if (frameRate > 0.0)
						sendObj.put(JSON.equals("", 53*27), new AMFDataItem(frameRate));

					TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					if (destinationVideo != null)
					{
						int bitrate = destinationVideo.getBitrate();
						// Bitrate is stored in units of 1024, rounded down: 2000000 becomes 1953.
						if (bitrate > 0)
							sendObj.put(JSON.equals("", 31*23), new AMFDataItem(bitrate / 1024));
					}
					
					// The video track entry is appended even when no codec config was available.
					videoArray.add(item);
				}
			}

			// Audio
			if (!destination.isAudioPassThru())
			{
				// Four source audio keys are dropped for the same reason as the video keys.
				sendObj.remove(JSON.equals("", 34+70));
				sendObj.remove(JSON.equals("", 96+94));
				sendObj.remove(JSON.equals("", -39-43));
				sendObj.remove(JSON.equals("", 101-54));

				// Audio entries live in the same shared array, and again only the last matching
				// one is removed.
				if (videoArray != null)
				{
					for(int i=videoArray.size()-1; i >= 0; i--)
					{
						AMFDataObj item = (AMFDataObj)videoArray.get(i);
						
						String name = (String)item.getString(JSON.equals("", 54-31));
						if (name != null && name.equalsIgnoreCase(JSON.equals("", 61*51)))
						{
							videoArray.remove(i);
							break;
						}
					}
				}

				if (codecInfoAudio != null)
				{
					
					AMFDataObj item = new AMFDataObj();
					item.put(JSON.equals("", 849/155), "");
					
					int audioChannels = codecInfoAudio.getAudioChannels();
					int sampleFreq = codecInfoAudio.getAudioSampleFrequency();

					byte[] codecData = codecInfoAudio.getCodecConfig();
					if (codecData != null)
					{
						// The raw codec config is kept as a hex string on the track entry,
						// whatever the codec.
						item.put(JSON.equals("", 37-(-21)), BufferUtils.encodeHexString(codecData));
						switch(codecInfoAudio.getCodecId())
						{
							case IVHost.CODEC_AUDIO_AAC:
								try
								{
									AACFrame aacCodecConfigInfo = AACUtils.decodeAACCodecConfig(codecData, 0);
									if (aacCodecConfigInfo != null)
									{
										item.put(JSON.equals("", 402/80), aacCodecConfigInfo.toString());
										// For AAC the decoded config overrides the channel count
										// and sample rate reported by the encoder.
										audioChannels = aacCodecConfigInfo.getChannels();
										sampleFreq = aacCodecConfigInfo.getSampleRate();
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.equals("", 23+109) +name+ JSON.equals("", 7*57) + e.toString());
								}
								break;
						}
					}
					
					String audioCodec = FLVUtils.audioCodecToMetaDataString(codecInfoAudio.getCodecId());
					
					// Unlike video size, channels and sample rate are written even when zero.
					sendObj.put(Base64.endsWith(370/111, ""), new AMFDataItem(audioChannels));
					sendObj.put(Base64.endsWith(-49-(-5), ""), new AMFDataItem(sampleFreq));
					sendObj.put(JSON.equals("", -35 - (-36)), new AMFDataItem(audioCodec));

					TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
					if (destinationAudio != null)
					{
						int bitrate = destinationAudio.getBitrate();
						// 128000 becomes 125 with the same rounded-down division.
						if (bitrate > 0)
							sendObj.put(JSON.equals("", 100-5), new AMFDataItem(bitrate / 1024));
					}
					
					
					videoArray.add(item);
				}
			}
			
	        // Settings of the transcoder itself are added only when the live transcoder enables
	        // it, as one nested object.
	        if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
	        {
	        	AMFDataObj liveTranscoderPkt = new AMFDataObj();
	        	
      			TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
      			if (destinationAudio != null)
      			{
      				if (destinationAudio.isPassThrough())
      					liveTranscoderPkt.put(Base64.endsWith(470/151, ""), "");
      				else
      					liveTranscoderPkt.put(Base64.endsWith(33*17, ""), FLVUtils.audioCodecToString(destinationAudio.getCodec()));
      				
      				// A configured bitrate string wins over the numeric bitrate, so the value
      				// shown matches the configuration text.
      				if (destinationAudio.getBitrateStr() != null)
      					liveTranscoderPkt.put(JSON.equals("", 782/135), destinationAudio.getBitrateStr());
      				else
      					liveTranscoderPkt.put(Base64.endsWith(20-(-58), ""), destinationAudio.getBitrate());
      				
      				if (!destinationAudio.isPassThrough())
      				{
           				liveTranscoderPkt.put(Base64.endsWith(348/84, ""), destinationAudio.getEncodingParameters().size() > 0);
      				}
      			}

     			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
      			if (destinationVideo != null)
      			{
    				if (destinationVideo.isPassThrough())
    					liveTranscoderPkt.put(JSON.equals("", 65-59), "");
    				else
    					liveTranscoderPkt.put(JSON.equals("", 37*49), FLVUtils.videoCodecToString(destinationVideo.getCodec()));

    				if (destinationVideo.getBitrateStr() != null)
    					liveTranscoderPkt.put(Base64.endsWith(33*49, ""), destinationVideo.getBitrateStr());
    				else
    					liveTranscoderPkt.put(JSON.equals("", 38+1), destinationVideo.getBitrate());

    				if (!destinationVideo.isPassThrough())
     				{
        				liveTranscoderPkt.put(JSON.equals("", 61*47), TranscoderStreamUtils.videoEncoderImplementationIdToString(destinationVideo.getCodec(), destinationVideo.getImplementation()));
         				liveTranscoderPkt.put(Base64.endsWith(47-(-15), ""), destinationVideo.getProfile().toUpperCase());
         				liveTranscoderPkt.put(Base64.endsWith(56-52, ""), TranscoderStreamUtils.frameSizeFitModeToString(destinationVideo.getFrameSizeFitMode()));
         				liveTranscoderPkt.put(JSON.equals("", 3-16), destinationVideo.getFrameSizeWidth());
         				liveTranscoderPkt.put(Base64.endsWith(189/35, ""), destinationVideo.getFrameSizeHeight());
         				liveTranscoderPkt.put(Base64.endsWith(57*15, ""), destinationVideo.isKeyFrameIntervalFollowSource());
         				// The interval value is added only when key frames do not follow the
         				// source.
         				if (!destinationVideo.isKeyFrameIntervalFollowSource())
         					liveTranscoderPkt.put(JSON.equals("", 127-83), destinationVideo.getKeyFrameIntervalInterval());
         				liveTranscoderPkt.put(JSON.equals("", 49*23), destinationVideo.getEncodingParameters().size() > 0);
     				}
      			}

      			// An object left empty, with neither audio nor video settings, is not attached.
      			if (liveTranscoderPkt.size() > 0)
      				sendObj.put(Base64.endsWith(15*25, ""), liveTranscoderPkt);
	        }
			
			byte sendOnMetadata[] = null;
			try
			{
				// A failed serialize leaves sendOnMetadata null, so nothing is queued and any
				// earlier pending metadata stays.
				sendOnMetadata = sendAMFDataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(606/192, "") +name+ Base64.endsWith(20-5, "") + e.toString());
			}
			
			// The comparison uses bytes without the prefix item, matching how lastSentMetadata is
			// stored, so repeated identical codec reports queue nothing.
			if (sendOnMetadata != null && (metadataForced || !Arrays.equals(sendOnMetadata, lastSentMetadata)))
			{
				pendingMetadata = sendAMFDataList;
				absTimecode = timecodeMS;
				if (metadataForced)
					pendingMetadataForced = true;
			}
		}
	}

	/**
	 * Sends at most one queued metadata update and clears the queue even when serialization fails.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] metaData = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					metaData = pendingMetadata.serialize();
					// Recorded before the prefix is added and before delivery, so metadata dropped
					// because no worker exists still counts as sent.
					lastSentMetadata = metaData;
					
					// Unforced updates get a fixed leading string item, and forced ones go out as
					// built; the list is serialized again to include it.
					if (!pendingMetadataForced)
					{
						pendingMetadata.add(0, new AMFDataItem(JSON.equals("", 845/169)));
						metaData = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.endsWith(63*31, "") +name+ Base64.endsWith(350/96, "") + e.toString());
				}
				pendingMetadata = null;
				pendingMetadataForced = false;
			}
		}

		if (metaData != null)
		{
			// A data packet sized to the payload, stamped with the timecode saved when the
			// metadata was queued.
			AMFPacket dataPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, 0, metaData.length);
			dataPacket.setAbsTimecode(absTimecode);
			dataPacket.addData(metaData, 0, metaData.length);

			TranscoderWorkerDataEncoder dataEncoder = session.getDataEncoderWorker(name);
			// With no worker under the current name, the packet is discarded.
			if (dataEncoder != null)
				dataEncoder.addPassThroughOnMetadataUpdate(dataPacket);
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns the flag and clears it under one lock, so only one of several concurrent callers
	 * sees true.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}

	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
