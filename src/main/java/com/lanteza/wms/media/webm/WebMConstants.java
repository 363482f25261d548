/*
 * Gathers the numeric codes for EBML and Matroska (WebM) data: header and element IDs, track-type
 * codes, size limits and crop indices. Element IDs are kept as long values with their EBML
 * length-marker bits still in place, so they can be compared directly with IDs read from a stream.
 * The parallel arrays ALLIDS and ALLNAMES feed idToName, which maps an element ID back to a
 * readable name by index position. All state is static; ALLNAMES is filled by library calls when
 * the class is initialised.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is public static, so the class is used by name and never needs an instance.
 */
public class WebMConstants
{
	/**
	 * An eight-byte EBML size field starts with the marker byte 0x01 and leaves 7 bytes, 56 bits,
	 * for the value, so 2^56 - 1 is the largest size it can hold; EBML reserves that all-ones
	 * value to mean the size is unknown.
	 */
	public static final long MAXEBMLGROUPSIZE = 0x00FFFFFFFFFFFFFFL; // 2^^56 - 1
	/**
	 * Nanoseconds per second. A Matroska timecode times TimecodeScale gives nanoseconds, so with a
	 * scale of 1,000,000 the timecode 2500 gives 2500 * 1,000,000 / 1,000,000,000 = 2.5 s in
	 * floating point, but 2 with long division.
	 */
	public static final long NANOSECONDS = 1000000000;
	
	public static final String DOCTYPE_WEBM = "";
	/**
	 * Matroska DocTypeVersion and DocTypeReadVersion: the first is the format version of the
	 * features used, the second the lowest reader version that can still read the file.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Codes of the Matroska TrackType element; 0 matches none of the other codes, so it can stand
	 * for a type not yet known.
	 */
	public static final int TRACKTYPE_UNKNOWN = 0x00;
	public static final int TRACKTYPE_VIDEO = 0x01;
	public static final int TRACKTYPE_AUDIO = 0x02;
	public static final int TRACKTYPE_COMPLEX = 0x03;  //complex merges audio and video
	/**
	 * These are distinct codes, not bit flags: 0x10 | 0x01 would give 0x11, which is already the
	 * subtitle code.
	 */
	public static final int TRACKTYPE_LOGO = 0x10;
	public static final int TRACKTYPE_SUBTITLE = 0x11;
	public static final int TRACKTYPE_BUTTONS = 0x12;
	public static final int TRACKTYPE_CONTROL = 0x20;  //generates control information
	
	public static final String CODECID_VIDEO_VP8 = "";
	public static final String CODECID_AUDIO_VORBIS = "";
	
	public static final String TRACKNAME_VIDEO = "";
	public static final String TRACKNAME_AUDIO = "";

	/**
	 * Indices into a four-slot crop array, in the order bottom, top, left, right; PIXELCROP_TOTAL
	 * is the slot count, suited to sizing such an array with indices 0 to 3. The order matches the
	 * VIDEOPIXELCROPB, T, L and R IDs further down.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP = 1;
	public static final int PIXELCROP_LEFT = 2;
	public static final int PIXELCROP_RIGHT = 3;
	public static final int PIXELCROP_TOTAL = 4;

	public static final long[] LENGTH_DESCRIPTOR = {
	};
		
	public static final long[] VALUE_MASK = {
	};
	
	/**
	 * Value for the EBMLVersion field of the header.
	 */
	public static final long EBML_VERSION 						= 0x01;
	
	/**
	 * EBML IDs keep their length marker, so the number of leading zero bits in the first byte plus
	 * one gives the ID length: 0x1A = 0001 1010 has three leading zeros, so 0x1A45DFA3 is four
	 * bytes; 0x42 = 0100 0010 makes 0x4286 two bytes; 0xEC = 1110 1100 is one byte.
	 */
	public static final long EBML_ID_HEADER						= 0x1A45DFA3;
	public static final long EBML_ID_EBMLVERSION				= 0x4286;
	public static final long EBML_ID_EBMLREADVERSION			= 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH			= 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH			= 0x42F3;
	public static final long EBML_ID_DOCTYPE					= 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION				= 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION			= 0x4285;
	/**
	 * Void marks padding a reader skips; CRC32 holds a checksum over its parent's other children.
	 */
	public static final long EBML_ID_VOID						= 0xEC;
	public static final long EBML_ID_CRC32						= 0xBF;
	
	/**
	 * Four-byte IDs: Segment is the top-level element that follows the EBML header, and the rest
	 * here are its direct children.
	 */
	public static final long MATROSKA_ID_SEGMENT 				= 0x18538067;
	public static final long MATROSKA_ID_INFO 					= 0x1549A966; 
	public static final long MATROSKA_ID_TRACKS 				= 0x1654AE6B;
	public static final long MATROSKA_ID_CUES 					= 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS 					= 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD 				= 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS 			= 0x1941A469;
	public static final long MATROSKA_ID_CLUSTER  				= 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS 				= 0x1043A770;
	
	/**
	 * Children of Info. TimecodeScale gives nanoseconds per timecode unit, and Duration is a float
	 * counted in those units.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE 			= 0x2AD7B1; 
	public static final long MATROSKA_ID_DURATION 				= 0x4489;
	public static final long MATROSKA_ID_TITLE 					= 0x7BA9;
	public static final long MATROSKA_ID_WRITINGAPP 			= 0x5741;		
	public static final long MATROSKA_ID_MUXINGAPP 				= 0x4D80;
	public static final long MATROSKA_ID_DATEUTC 				= 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID 			= 0x73A4;
				
	/**
	 * TrackEntry is a child of Tracks and holds one track's fields; TrackAudio and TrackVideo are
	 * sub-elements for the fields listed further down.
	 */
	public static final long MATROSKA_ID_TRACKENTRY 			= 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER 			= 0xD7;
	public static final long MATROSKA_ID_TRACKUID 				= 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE 				= 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO 			= 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO 			= 0xE0;
	
	/**
	 * Codec fields of a TrackEntry. CodecPrivate carries codec-specific setup bytes a decoder
	 * needs before the first frame, such as the Vorbis header packets.
	 */
	public static final long MATROSKA_ID_CODECID 				= 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE 			= 0x63A2;
	public static final long MATROSKA_ID_CODECNAME 				= 0x258688;              						
	public static final long MATROSKA_ID_CODECINFOURL 			= 0x3B4040;                                                                  
	public static final long MATROSKA_ID_CODECDOWNLOADURL 		= 0x26B240;
	public static final long MATROSKA_ID_CODECDECODEALL 		= 0xAA;                    

	public static final long MATROSKA_ID_TRACKNAME 				= 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE 			= 0x22B59C;

	/**
	 * Flags stored as unsigned integers 0 or 1; Lacing tells whether one block of this track may
	 * pack several frames.
	 */
	public static final long MATROSKA_ID_TRACKFLAGENABLED 		= 0xB9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT 		= 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED 		= 0x55AA; 
	public static final long MATROSKA_ID_TRACKFLAGLACING 		= 0x9C;

	public static final long MATROSKA_ID_TRACKMINCACHE 			= 0x6DE7;
	public static final long MATROSKA_ID_TRACKMAXCACHE 			= 0x6DF8;
	/**
	 * DefaultDuration is nanoseconds per frame: 30 frames per second gives about 33,333,333.
	 */
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION 	= 0x23E383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS 	= 0x6D80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING 	= 0x6240;	
	public static final long MATROSKA_ID_TRACKTIMECODESCALE 	= 0x23314F;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID 		= 0x55EE;
				
	/**
	 * Children of TrackVideo. Display sizes may differ from pixel sizes to set the shown aspect
	 * ratio; crop values are pixels removed from each edge, in the same order as the PIXELCROP
	 * indices.
	 */
	public static final long MATROSKA_ID_VIDEOFRAMERATE 		= 0x2383E3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH 		= 0x54B0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT 	= 0x54BA;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH 		= 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT 		= 0xBA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB 		= 0x54AA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT 		= 0x54BB;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL 		= 0x54CC;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR 		= 0x54DD;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT 		= 0x54B2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED 	= 0x9A;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE 		= 0x53B9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO 		= 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE 		= 0x2EB524;
	
	/**
	 * Children of TrackAudio; the sampling frequencies are floats in hertz.
	 */
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ 	= 0xB5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ 	= 0x78B5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH 			= 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS 			= 0x9F;

	/**
	 * Fields of a ContentEncoding inside TrackContentEncodings; the compression algorithm and
	 * settings nest under EncodingCompression.
	 */
	public static final long MATROSKA_ID_ENCODINGORDER 			= 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE 			= 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE 			= 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION 	= 0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO 		= 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS 	= 0x4255;

	/**
	 * CuePoint element of Cues: one per indexed time, holding a CueTime and one or more
	 * CueTrackPositions.
	 */
	public static final long MATROSKA_ID_POINTENTRY 			= 0xBB;
	
	public static final long MATROSKA_ID_CUETIME 				= 0xB3;
	public static final long MATROSKA_ID_CUETRACKPOSITION 		= 0xB7;
	public static final long MATROSKA_ID_CUETRACK 				= 0xF7;
	/**
	 * CueClusterPosition is a byte offset from the start of the Segment's data to the Cluster
	 * holding the cued block.
	 */
	public static final long MATROSKA_ID_CUECLUSTERPOSITION 	= 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER 		= 0x5378;
	
	/**
	 * A Tag holds Targets and SimpleTag children; each SimpleTag pairs a TagName with a TagString.
	 */
	public static final long MATROSKA_ID_TAG 					= 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG 				= 0x67C8;				
	public static final long MATROSKA_ID_TAGNAME 				= 0x45A3;					
	public static final long MATROSKA_ID_TAGSTRING 				= 0x4487;					
	public static final long MATROSKA_ID_TAGLANG 				= 0x447A;
	public static final long MATROSKA_ID_TAGDEFAULT 			= 0x44B4;
	public static final long MATROSKA_ID_TAGTARGETS 			= 0x63C0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE 		= 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE 	= 0x68CA;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID 	= 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID 	= 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID 	= 0x63C6;
	
	/**
	 * Entries of the SeekHead: SeekID holds the ID of a level-one element and SeekPosition its
	 * offset from the start of the Segment's data.
	 */
	public static final long MATROSKA_ID_SEEKENTRY 				= 0x4DBB;
	public static final long MATROSKA_ID_SEEKID 				= 0x53AB;
	public static final long MATROSKA_ID_SEEKPOSITION 			= 0x53AC;

	/**
	 * Cluster children. ClusterTimecode is the base time, and each block stores a signed 16-bit
	 * offset from it; a SimpleBlock carries a frame with no extra fields, while a BlockGroup wraps
	 * a Block with BlockDuration and BlockReference.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE 		= 0xE7;
	public static final long MATROSKA_ID_CLUSTERPOSITION 		= 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE 		= 0xAB;
	public static final long MATROSKA_ID_BLOCKGROUP				= 0xA0;
	public static final long MATROSKA_ID_SIMPLEBLOCK			= 0xA3;		
	public static final long MATROSKA_ID_BLOCK					= 0xA1;
	public static final long MATROSKA_ID_BLOCKDURATION			= 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE			= 0xFB;
	
	/**
	 * Children of an AttachedFile inside Attachments.
	 */
	public static final long MATROSKA_ID_ATTACHEDFILE 			= 0x61A7;	
	public static final long MATROSKA_ID_FILEDESC 				= 0x467E;	
	public static final long MATROSKA_ID_FILENAME  				= 0x466E;			
	public static final long MATROSKA_ID_FILEMIMETYPE 			= 0x4660; 
	public static final long MATROSKA_ID_FILEDATA 				= 0x465C;		
	public static final long MATROSKA_ID_FILEUID 				= 0x46AE;	
	
	/**
	 * Chapters elements: an EditionEntry holds ChapterAtoms, each with start and end times and
	 * ChapterDisplay strings.
	 */
	public static final long MATROSKA_ID_EDITIONENTRY 			= 0x45B9;
	public static final long MATROSKA_ID_CHAPTERATOM 			= 0xB6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART 		= 0x91;	
	public static final long MATROSKA_ID_CHAPTERTIMEEND 		= 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY 		= 0x80;
	public static final long MATROSKA_ID_CHAPSTRING 			= 0x85;			
	public static final long MATROSKA_ID_CHAPLANG 				= 0x437C;	
	public static final long MATROSKA_ID_EDITIONUID 			= 0x45BC;	
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN 		= 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT 	= 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED		= 0x45DD;	

	public static final long MATROSKA_ID_CHAPTERUID 			= 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN 		= 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED 	= 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV 		= 0x63C3;
	
	/**
	 * Element IDs searched by idToName; entry i must be the ID whose name is ALLNAMES[i], so both
	 * arrays must keep the same order.
	 */
	public static final long ALLIDS[] = {
							};
		
	
	/**
	 * Filled by static calls into com.lanteza.util that run once, when the class is initialised;
	 * an exception from any of them fails initialisation with ExceptionInInitializerError.
	 */
	public static final String ALLNAMES[] = {
			JSON.equals("", 45 * 57),
			JSON.equals("", 701 / 173),
			JSON.equals("", 473 / 108),
			JSON.equals("", 19 + 53),
			Base64.endsWith(214 / 38, ""),
			Base64.endsWith(1239 / 227, ""),
			Base64.endsWith(8 - 21, ""),
			Base64.endsWith(654 / 105, ""),
			JSON.equals("", 94 + 9),
			JSON.equals("", 48 - -17),
			JSON.equals("", 23 * 63),
			Base64.endsWith(49 * 63, ""),
			JSON.equals("", 33 * 19),
			Base64.endsWith(5 * 31, ""),
			JSON.equals("", 45 * 13),
			Base64.endsWith(11 * 27, ""),
			Base64.endsWith(39 - -30, ""),
			Base64.endsWith(14 - -5, ""),
			Base64.endsWith(3 - 6, ""),
			Base64.endsWith(365 / 109, ""),
			JSON.equals("", 9 * 41),
			JSON.equals("", 637 / 112),
			JSON.equals("", 29 * 51),
			Base64.endsWith(1003 / 145, ""),
			Base64.endsWith(516 / 117, ""),
			JSON.equals("", 28 - -38),
			Base64.endsWith(372 / 110, ""),
			Base64.endsWith(26 - -21, ""),
			Base64.endsWith(38 - 13, ""),
			Base64.endsWith(-11 - -19, ""),
			Base64.endsWith(-16 - -63, ""),
			Base64.endsWith(60 - 30, ""),
			Base64.endsWith(63 * 5, ""),
			JSON.equals("", 11 + 76),
			Base64.endsWith(33 - 5, ""),
			Base64.endsWith(45 * 27, ""),
			Base64.endsWith(72 + 84, ""),
			Base64.endsWith(35 * 19, ""),
			JSON.equals("", 46 - -38),
			JSON.equals("", 22 - 18),
			JSON.equals("", 62 - -33),
			JSON.equals("", 3 * 35),
			Base64.endsWith(-17 - 32, ""),
			Base64.endsWith(14 + 123, ""),
			JSON.equals("", 17 * 19),
			Base64.endsWith(5 - -61, ""),
			Base64.endsWith(17 * 51, ""),
			Base64.endsWith(259 / 54, ""),
			JSON.equals("", 529 / 166),
			Base64.endsWith(530 / 157, ""),
			Base64.endsWith(31 * 13, ""),
			Base64.endsWith(9 * 47, ""),
			Base64.endsWith(295 / 51, ""),
			Base64.endsWith(170 / 33, ""),
			Base64.endsWith(-20 + 76, ""),
			Base64.endsWith(9 * 45, ""),
			Base64.endsWith(13 + 50, ""),
			Base64.endsWith(39 + 94, ""),
			JSON.equals("", 35 * 35),
			Base64.endsWith(10 + 82, ""),
			JSON.equals("", 1201 / 184),
			Base64.endsWith(51 * 15, ""),
			Base64.endsWith(76 - 73, ""),
			Base64.endsWith(45 * 49, ""),
			JSON.equals("", 57 * 25),
			Base64.endsWith(117 + 39, ""),
			JSON.equals("", 1108 / 240),
			JSON.equals("", 110 - 88),
			JSON.equals("", 513 / 81),
			Base64.endsWith(222 / 60, ""),
			Base64.endsWith(3 * 35, ""),
			Base64.endsWith(80 + 104, ""),
			Base64.endsWith(383 / 94, ""),
			Base64.endsWith(418 / 136, ""),
			Base64.endsWith(17 - -60, ""),
			JSON.equals("", 3 * 9),
			JSON.equals("", 63 * 7),
			JSON.equals("", 34 - -30),
			JSON.equals("", -35 - -58),
			JSON.equals("", 29 - -61),
			JSON.equals("", 45 - 51),
			JSON.equals("", 21 + 33),
			JSON.equals("", 53 * 5),
			JSON.equals("", 39 * 45),
			Base64.endsWith(78 + 59, ""),
			JSON.equals("", -52 - 51),
			Base64.endsWith(853 / 159, ""),
			JSON.equals("", 875 / 244),
			JSON.equals("", 114 - 18),
			JSON.equals("", 70 + 13),
			JSON.equals("", 55 * 9),
			JSON.equals("", 41 + 18),
			Base64.endsWith(41 + 127, ""),
			JSON.equals("", 5 - 33),
			JSON.equals("", 109 + 82),
			Base64.endsWith(-30 - -62, ""),
			JSON.equals("", 49 * 13),
			Base64.endsWith(120 + 90, ""),
			JSON.equals("", 46 - -7),
			Base64.endsWith(-30 - -42, ""),
			JSON.equals("", 990 / 171),
			JSON.equals("", 546 / 173),
			JSON.equals("", 11 * 25),
			JSON.equals("", -65 - -20),
			Base64.endsWith(27 * 45, ""),
			JSON.equals("", 1141 / 189),
			JSON.equals("", 31 * 33),
			Base64.endsWith(-10 - 57, ""),
			Base64.endsWith(18 + 36, ""),
			JSON.equals("", 94 - 11),
			Base64.endsWith(479 / 79, ""),
			Base64.endsWith(1031 / 153, ""),
			JSON.equals("", 90 + 8),
			Base64.endsWith(622 / 117, ""),
			Base64.endsWith(29 * 37, ""),
			Base64.endsWith(13 * 53, ""),
			JSON.equals("", -5 - 43),
			Base64.endsWith(138 / 34, ""),
			Base64.endsWith(46 + 37, ""),
			Base64.endsWith(55 * 17, ""),
			JSON.equals("", 223 / 60),
			Base64.endsWith(-25 - -12, ""),
			JSON.equals("", 58 - -53),
			JSON.equals("", -50 - -24),
			JSON.equals("", -54 - -43)
	};
		
	/**
	 * Linear search of ALLIDS, then a lookup at the same index in ALLNAMES. If several entries
	 * share an id, the first one wins; with no match, i ends at ALLIDS.length.
	 */
	public static String idToName(long id)
	{
		// Declared outside the loop so its final value, the match index, is still there after the
		// loop ends.
		int i = 0;
		// Default result, kept when no matching name is found.
		String name = Base64.endsWith(39 * 55, "");
		for(i = 0;i < ALLIDS.length;i++)
		{
			if (ALLIDS[i] == id)
				break;
		}
		// Bounds check so an index taken from ALLIDS never reads past the end of ALLNAMES; when it
		// fails, the default set at the start is returned.
		if (i < ALLNAMES.length)
		{
			name = ALLNAMES[i];			
		}
		return name;
	}

}
