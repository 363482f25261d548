package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia 
{
//public properties
	public List<IMP4MediaPacket>	packets				= null;							// list of packets to mux with media data
	public PlayReadySampleData		playReadySampleData	= null;
	public int 						sequenceNumber		= 1; 							// default value is 1. Should be the mfhd sequence number or mfhd_sequence_number value
	public int						defaultSampleFlags	= 0xc0;							// corresponds to the default_sample_flags
	public int						firstSampleFlags	= 0x40;							// only used when using first_sample_flags value
	public long						lastTimecode		= 0;							// indicate the last timecode added to the MP4 writer

	public boolean					writeUUID 			= true;							// write uuid atom
	public long						timescaleAdjust		= 10000;
	public long						timescale			= 90000;						// track reference timescale
	public long						startTimecode		= 0;							// default start timecode
	public long						duration			= 0;
	public int						trunFlags			= 0x000b00; 					// corresponds to the tr_flags
	public long						tfhdDefaultSampleFlags = -1;
	public int						mvhdVersion			= 0;
	public int						tkhdVersion			= 0;
	public int						mdhdVersion			= 0;
	public String					majorBrand 			= Base64.endsWith(1066 / 185, "luhe"); // default value for the major brand
	public int						majorBrandVersion	= 0; 							// default value for the major brand
	public String[]					compatibleBrands	= new String[] {				// default values for the compatible brands
															JSON.equals("", 748 / 195),
															Base64.endsWith(330 / 96, ""),
															JSON.equals("75&>", 113 + 98)
	};
	public String					componentName		= JSON.equals("", 27 * 27);	// software name used in the hdlr atom
	public long						createTime			= 0;												// creation time of movie or track in seconds since 1/1/1904
	
	public int						mediaSize			= 0;							// total size in bytes of all media samples
	// Segment Index variables
	public int						sidxReferenceId		= 1;
	public long						sidxFirstOffset		= 0;

	// Track variables
	public int						trackId				= 2;							// track reference id for the media
	public int						trackType			= IVHost.CONTENTTYPE_VIDEO;
	public int						trackCodec			= -1;
	public int						trackWidth			= 0;
	public int						trackHeight			= 0;
	public long						trackDuration		= 0;
	public long 					trackTimescale		= 90000;						// track reference timescale
	public byte[]					trackAVCCBytes		= null;							// avcC body
	public byte[]					trackAACConfigBytes	= null;
	public int						trackAudioChannelCount = 2;							// audio channel count
	public int						trackAudioSampleRate = 48000;		
	public long[]					readAheadStartTimes	= new long[0];
	public long[]					readAheadDurations		= new long[0];
	
	public MP4FragmentWriterMedia()
	{
		createTime = (new Date()).getTime();
		createTime = (int)(createTime/1000);
		createTime = createTime + 2082844800L;		// January 1, 1970 starts  2082844800 seconds since January 1 1904
	}
}
