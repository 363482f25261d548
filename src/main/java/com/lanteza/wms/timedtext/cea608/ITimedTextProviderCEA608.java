package com.lanteza.wms.timedtext.cea608;

// a caption provider that delivers captions as CEA-608 codes
public interface ITimedTextProviderCEA608
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
