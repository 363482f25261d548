/*
 * Holds configuration keys and defaults for the classes used as VOD delegates and caption
 * converters, names for source metadata properties, and reader extensions and defaults. The
 * interface has no public modifier, so outside this package its constants are reached through
 * ITimedTextConstants, which extends it, and not by naming this interface.
 */
package com.lanteza.wms.timedtext.model;

abstract interface ITimedTextPrivateConstants {
	
	
	
	/**
	 * Delegate keys are paired with defaults written as fully qualified class names. Moving or
	 * renaming those classes needs these strings changed in step, because the compiler does not
	 * check them.
	 */
	public static final String PROP_CUPERTINO_VOD_CAPTIONS_DELEGATE_CLASS = "cupertinoVODCaptionsDelegateClass";
	public static final String DEFAULT_PROPERTY_CUPERTINO_VOD_CAPTIONS_DELEGATE_CLASS = "com.lanteza.wms.timedtext.vod.cupertino.VODTimedTextDelegateCupertino";

	public static final String PROP_RTMP_VOD_CAPTIONS_DELEGATE_CLASS = "rtmpVODCaptionsDelegateClass";
	public static final String DEFAULT_PROPERTY_RTMP_VOD_CAPTIONS_DELEGATE_CLASS = "";

	public static final String PROP_SANJOSE_VOD_CAPTIONS_DELEGATE_CLASS = "sanJoseVODCaptionsDelegateClass";
	public static final String DEFAULT_PROPERTY_SANJOSE_VOD_CAPTIONS_DELEGATE_CLASS = "com.lanteza.wms.timedtext.vod.sanjose.VODTimedTextDelegateSanJose";
	
	public static final String PROP_CEA608_CONVERTER_CLASS = "cea608CaptionConverterClass";
	public static final String DEFAULT_CEA608_CONVERTER_CLASS = "";
	
	/**
	 * A separate default naming the identity converter class for CEA-608; it has no matching PROP_
	 * key here.
	 */
	public static final String DEFAULT_CEA608_IDENTITY_CONVERTER_CLASS = "com.lanteza.wms.timedtext.cea608.TimedTextIdentityCEA608Converter";
	
	/**
	 * Per-source converter keys for CEA-608 output exist for TTML, MP4, SRT and SCC input. The AMF
	 * keys below cover only TTML, MP4 and SRT.
	 */
	public static final String PROP_TTML_TO_CEA608_CONVERTER_CLASS = "ttmlToCea608CaptionConverterClass";

	public static final String PROP_MP4_TO_CEA608_CONVERTER_CLASS = "mp4ToCea608CaptionConverterClass";

	public static final String PROP_SRT_TO_CEA608_CONVERTER_CLASS = "srtToCea608CaptionConverterClass";

	public static final String PROP_SCC_TO_CEA608_CONVERTER_CLASS = "sccToCea608CaptionConverterClass";

	public static final String PROP_CEA608_MAX_COMMANDS_PER_FRAME = "";
	
	public static final String PROP_AMF_CONVERTER_CLASS = "amfCaptionConverterClass";
	public static final String DEFAULT_AMF_CONVERTER_CLASS = "";
	public static final String PROP_TTML_TO_AMF_CONVERTER_CLASS = "ttmlToAMFCaptionConverterClass";
	public static final String PROP_MP4_TO_AMF_CONVERTER_CLASS = "mp4ToAMFCaptionConverterClass";
	public static final String PROP_SRT_TO_AMF_CONVERTER_CLASS = "srtToAMFCaptionConverterClass";
	
	
	/**
	 * Property names under which source duration, time scale and track index are stored.
	 */
	public static final String PROPERTY_SOURCE_DURATION = "sourceDuration";
	public static final String PROPERTY_SOURCE_TIME_SCALE = "sourceTimeScale";
	public static final String PROPERTY_SOURCE_TRACK_INDEX = "sourceTrackIndex";
	
	public static final String TIMED_TEXT_READER_EXTENSION_TTML = "";
	public static final String TIMED_TEXT_READER_EXTENSION_SRT = "";
	public static final String TIMED_TEXT_READER_EXTENSION_SCC = "";

	public static final String DEFAULT_TIMED_TEXT_READER_SCC = "";
	public static final String DEFAULT_TIMED_TEXT_READER_SRT = "";
	public static final String DEFAULT_TIMED_TEXT_READER_TTML = "";
}
