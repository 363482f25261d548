/*
 * Contract for turning one language's parsed timed text entries into AMF caption objects.
 * Implementations are created by class name, get `init` with the reader context once, and are then
 * asked to convert lists of entries.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextAMFConverter 
{
	public void init(TimedTextMediaReaderContext ctx);
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation trackRep, String languageID, List<TimedTextEntry> timedTextEntries);
}
