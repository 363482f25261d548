/*
 * Contract for turning a representation's caption entries into CEA-608 command entries. init
 * receives the reader context before any conversion call.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextCEA608Converter
{
	public void init(TimedTextMediaReaderContext ctx);
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String compression, List<TimedTextEntry> cea608Text);
}
