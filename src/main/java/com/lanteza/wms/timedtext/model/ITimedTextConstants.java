/*
 * Declares shared names and defaults for caption handling: type labels for timed text, sources and
 * outputs, and the string keys under which configuration properties are looked up, each paired
 * with a default where one exists. It extends the package-private constants interface, so anything
 * that implements or refers to this interface also sees those keys. Many settings come as one
 * general key plus variants prefixed cupertino, rtmp and sanJose. Some values here are plain
 * literals and others refer to earlier constants, so edits to one can carry into another.
 */
package com.lanteza.wms.timedtext.model;

public abstract interface ITimedTextConstants extends ITimedTextPrivateConstants {
	
	
	
	
	public static final String TIMED_TEXT_TYPE_CAPTION = "Caption";
	
	public static final String SOURCE_TYPE_AMF = "";
	public static final String SOURCE_TYPE_TTML = "";
	public static final String SOURCE_TYPE_3GPP = "";
	public static final String SOURCE_TYPE_SRT = "";
	public static final String SOURCE_TYPE_SCC = "";

	public static final String OUTPUT_TYPE_CEA608 = "";
	public static final String OUTPUT_TYPE_AMF = "";
	public static final String OUTPUT_TYPE_TTML = "";

	public static final String AMF_TEXTTYPE_ON_TEXT_DATA = "onTextData";

	public static final String LANGUAGE_LOCALE = "locale";

	public static final String LANGUAGE_ID_ENGLISH = "";
	
	
	
	
	/**
	 * Each switch below has a general key and one key per prefix. Code that reads them decides how
	 * the variants relate, since this interface only names them.
	 */
	public static final String PROP_VOD_CAPTIONS_ENABLED = "vodCaptionsEnabled";
	public static final String PROP_CUPERTINO_VOD_CAPTIONS_ENABLED = "cupertinoVODCaptionsEnabled";
	public static final String PROP_RTMP_VOD_CAPTIONS_ENABLED = "rtmpVODCaptionsEnabled";
	public static final String PROP_SANJOSE_VOD_CAPTIONS_ENABLED = "sanJoseVODCaptionsEnabled";
	
	/**
	 * The general caption language key has the default "*", a single character rather than a list
	 * of ids. Per-prefix keys follow the same pattern as the switches above.
	 */
	public static final String PROP_CAPTION_LANGUAGES = "captionLanguages";
	public static final String DEFAULT_PROPERTY_CAPION_LANGUAGES = "*";   
	public static final String PROP_CUPERTINO_CAPTION_LANGUAGES = "cupertinoCaptionLanguages";
	public static final String PROP_RTMP_CAPTION_LANGUAGES = "rtmpCaptionLanguages";
	public static final String PROP_SANJOSE_CAPTION_LANGUAGES = "sanJoseCaptionLanguages";

	/**
	 * Debug keys for language selection and provider choice, again general plus per prefix. The
	 * sanJose provider key puts VOD before Debug, unlike its siblings, so lookups must use the
	 * exact string.
	 */
	public static final String PROP_DEBUG_VOD_CAPTION_LANGUAGE_SELECTION = "debugVODCaptionLanguageSelection";
	public static final String PROP_DEBUG_CUPERTINO_VOD_CAPTION_LANGUAGE_SELECTION = "cupertinoDebugVODCaptionLanguageSelection";
	public static final String PROP_DEBUG_RTMP_VOD_CAPTION_LANGUAGE_SELECTION = "rtmpDebugVODCaptionLanguageSelection";
	public static final String PROP_DEBUG_SANJOSE_VOD_CAPTION_LANGUAGE_SELECTION = "sanJoseDebugVODCaptionLanguageSelection";	 
	
	public static final String PROP_DEBUG_VOD_CAPTION_PROVIDER_DETERMINATION = "debugVODCaptionProviderDetermination";
	public static final String PROP_DEBUG_CUPERTINO_VOD_CAPTION_PROVIDER_DETERMINATION = "cupertinoDebugVODCaptionProviderDetermination";
	public static final String PROP_DEBUG_RTMP_VOD_CAPTION_PROVIDER_DETERMINATION = "rtmpDebugVODCaptionProviderDetermination";
	public static final String PROP_DEBUG_SANJOSE_VOD_CAPTION_PROVIDER_DETERMINATION = "sanJoseVODDebugCaptionProviderDetermination";

	/**
	 * Debug key for finding companion caption files; it has no per-prefix variants here.
	 */
	public static final String PROP_DEBUG_VOD_CAPTION_COMPANION_FILES = "debugVODCaptionFileDetermination";

	
	public static final String PROP_UNDEFINED_LANG_CODE = "captionUndefinedLanguageId";

	
	public static final String PROP_CAPTION_FILE_NAMING_RULE = "captionFileNamingRule";   
	/**
	 * Default naming rules are templates with ${...} placeholders: the file rule joins the source
	 * stream name and the file extension with a dot, and the path rule uses the source base path
	 * alone.
	 */
	public static final String DEFAULT_PROPERTY_CAPTION_FILE_NAMING_RULE = "${SourceStreamName}.${FileExtension}";

	public static final String PROP_CAPTION_PATH_NAMING_RULE = "captionPathNamingRule";
	public static final String DEFAULT_PROPERTY_CAPTION_PATH_NAMING_RULE = "${SourceBasePath}";

	public static final String PROP_MAXIMUM_CAPTION_DURATION = "maximumCaptionDuration";   
	/**
	 * Default for maximumCaptionDuration, held as an int while the key itself is a string. The
	 * unit is fixed by the code that reads it.
	 */
	public static final int DEFAULT_MAXIMUM_CAPTION_DURATION = 10000;
	
	public static final String PROP_CAPTION_CHARACTER_SET = "captionCharacterSet";   
	/**
	 * General character set default; the keys after it name per-format reader character sets for
	 * SRT, TTML and 3GPP.
	 */
	public static final String DEFAULT_CAPTION_CHARACTER_SET = "UTF-8";

	public static final String PROP_SRT_CAPTION_CHARACTER_SET = "srtReaderCaptionCharacterSet";   
	public static final String PROP_TTML_CAPTION_CHARACTER_SET = "ttmlReaderCaptionCharacterSet";   
	public static final String PROP_3GPP_CAPTION_CHARACTER_SET = "";   
	
	
	/**
	 * CEA-608 converter keys for color, characters per line and character set; none of these has a
	 * default in this interface.
	 */
	public static final String PROP_CEA608_CONVERTER_COLOR = "cea608CaptionConverterColor";
	public static final String PROP_CEA608_CONVERTER_CHARS_PER_LINE = "cea608CaptionConverterCharsPerLine";
	public static final String PROP_CEA608_CONVERTER_CHARACTER_SET = "cea608CaptionConverterCharacterSet";   

	public static final String PROP_AMF_CONVERTER_TEXT_TYPE = "amfCaptionConverterTextType";
	/**
	 * The default refers to AMF_TEXTTYPE_ON_TEXT_DATA, so editing that constant changes this
	 * default as well. Both are compile-time constants, so classes that use them keep inlined
	 * copies and must be recompiled after a change.
	 */
	public static final String DEFAULT_AMF_CONVERTER_TEXT_TYPE = AMF_TEXTTYPE_ON_TEXT_DATA;   

	public static final String PROP_AMF_CONVERTER_TRACK_INDEX = "amfCaptionConverterTrackIndex";
	/**
	 * Default track index for the AMF converter, an int read under the key above.
	 */
	public static final int DEFAULT_AMF_CONVERTER_TRACK_INDEX = 99;   

	public static final String PROP_AMF_CONVERTER_INSERT_ERASES_IN_GAPS = "amfCaptionConverterInsertErases";

	
	/**
	 * Per-format debug keys for TTML, SRT and SCC cover companion files, the parser and parser
	 * time. 3GPP has parser keys only.
	 */
	public static final String PROP_DEBUG_TTML_VOD_CAPTION_COMPANION_FILES = "debugTTMLVODCaptionFileDetermination";
	public static final String PROP_DEBUG_TTML_CAPTION_PARSER = "debugTTMLCaptionParser";
	public static final String PROP_DEBUG_TTML_CAPTION_PARSER_TIME = "debugTTMLCaptionParserTime";
	/**
	 * Key for the TTML inline tags setting; it sits with the TTML keys but is not a debug switch.
	 */
	public static final String PROP_TTML_INLINE_TAGS_IN_TEXT = "ttmlInlineTagsInText";   

	public static final String PROP_DEBUG_SRT_VOD_CAPTION_COMPANION_FILES = "debugSRTVODCaptionFileDetermination";
	public static final String PROP_DEBUG_SRT_CAPTION_PARSER = "debugSRTCaptionParser";
	public static final String PROP_DEBUG_SRT_CAPTION_PARSER_TIME = "debugSRTCaptionParserTime";

	public static final String PROP_DEBUG_SCC_VOD_CAPTION_COMPANION_FILES = "debugSCCVODCaptionFileDetermination";
	public static final String PROP_DEBUG_SCC_CAPTION_PARSER = "debugSCCCaptionParser";
	public static final String PROP_DEBUG_SCC_CAPTION_PARSER_TIME = "debugSCCCaptionParserTime";
	
	public static final String PROP_DEBUG_3GPP_CAPTION_PARSER = "debug3GPPCaptionParser";   
	public static final String PROP_DEBUG_3GPP_CAPTION_PARSER_TIME = "debug3GPPCaptionParserTime";   

	/**
	 * The two QUERYSTR_ values are built-in query parameter names. Each is paired with a property
	 * key whose name refers to the same parameter.
	 */
	public static final String QUERYSTR_CAPTIONLANGUAGES = "wowzacaptionlanguages";
	public static final String PROP_CAPTION_LANGUAGE_QUERY_PARAMETER = "captionLanguageQueryParameter";   
	public static final String QUERYSTR_CAPTION_FILENAME = "wowzacaptionfile";   
	public static final String PROP_CAPTION_FILENAME_QUERY_PARAMETER = "captionFilenameQueryParameter";   
}
