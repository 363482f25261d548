package com.lanteza.wms.timedtext.amf;

// a caption provider that delivers captions as AMF data
public interface ITimedTextProviderAMF
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);

	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
