package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The TranscoderStream class contains the definitions for the source stream, the transcoding definitions
 * for the destination streams, and the stream name groups
 */
public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	public static final String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	// transcoding engine
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	// encoding implementation
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	// video encoding implementation
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	// video decoding implementation
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/** alias for intel quicksync (auto detect hardware support) */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	/** alias for forced software intel quicksync */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	
	// audio encoding implementation
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	// audio decoding implementation
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	// frame resize stretch mode
	/** scale to resolution preserving the aspect ratio, adding letters box or pillar box if needed */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	/** scale to width and crop or black pad video vertically if needed to match outputRect height */
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	/** scale to height and crop or black pad video horizontally if needed to match outputRect width */
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	/** scale to match smallest output dimension and crop the other dimension if needed */
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	/** simply scale to resolution */
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	/** match source resolution */
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	// fourcc
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564E;
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	
	private TranscoderStreamSource source;
	private Map<String,TranscoderStreamDestination> destinations;
	private TranscoderStreamNameGroups nameGroups;

	/**
	 * creates an empty TranscoderStream
	 */
	public TranscoderStream()
	{
		source = new TranscoderStreamSource();
		destinations = new HashMap<String,TranscoderStreamDestination>();
		nameGroups = new TranscoderStreamNameGroups();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream ts)
	{
		nameGroups.init(liveStreamTranscoder, ts);
	}
	
	public boolean isEmpty()
	{
		return destinations.size() > 0 ? false:true;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
		
	}
	
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest:destinations.values())
			{
				TranscoderStreamDestinationAudio destA = dest.getAudio();
				if (destA != null && destA.isPassThrough())
				{
					count++;
				}
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest:destinations.values())
			{
				TranscoderStreamDestinationAudio destA = dest.getAudio();
				if (destA != null && !destA.isPassThrough())
				{
					count++;
				}
			}
		}
		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest:destinations.values())
			{
				TranscoderStreamDestinationVideo destV = dest.getVideo();
				if (destV != null && destV.isPassThrough())
				{
					count++;
				}
			}
		}
		return count;
	}
	
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest:destinations.values())
			{
				TranscoderStreamDestinationVideo destV = dest.getVideo();
				if (destV != null && !destV.isPassThrough())
				{
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * the source stream definition
	 * @return TranscoderStreamSource
	 */
	public TranscoderStreamSource getSource()
	{
		return this.source;
	}
		
	/**
	 * add a destination stream definition to this TranscoderStream
	 * @param name
	 * @param ts
	 */
	public void putDestination(String name, TranscoderStreamDestination ts)
	{
		synchronized(destinations)
		{
			destinations.put(name, ts);
		}
			
	}

	/**
	 * returns a destination definition
	 * @param name
	 * @return TranscoderStreamDestination
	 */
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}

	/**
	 * remove a destination definition
	 * @param name
	 * @return TranscoderStreamDestination
	 */
	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}
	
	/**
	 * the destination names
	 * @return Set<String> 
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}
	
	/**
	 * the destination definitions
	 * @return List<TranscoderStreamDestination>
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}
	
	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.endsWith(-44-(-58),""));
		str.append(JSON.equals("",37*9) + source.toString() + Base64.endsWith(-21-36,""));
		str.append(Base64.endsWith(31*39,""));
		int destCount = 0;
		for(TranscoderStreamDestination dest:getDestinations())
		{
			if (destCount>0)
			{
				str.append(Base64.endsWith(5*3,"#0"));
			}
			str.append(dest.toString());
			destCount++;
		}
		str.append("}");
		return str.toString();
		
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
	
}
