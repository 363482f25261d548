package com.lanteza.wms.timedtext.cea608;

public interface ICEA608TimedTextParserErrorHandler
{
	public void handleParserWarning(CEA608ToTimedTextConverter parser, String message);

	public void handleParserError(CEA608ToTimedTextConverter parser, String message);
}
