/*
 * Packs each entry's binary payload into 16-bit big-endian command words, one word per byte pair,
 * and keeps the entry's start and end times. The representation and compression arguments are not
 * used. Both the list and each entry's binary data must be non-null.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.ArrayList;
import java.util.List;

public class TimedTextIdentityCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextIdentityCEA608Converter> loggerClass = TimedTextIdentityCEA608Converter.class;
	protected TimedTextMediaReaderContext ctx = null;

	@Override
	public void init(TimedTextMediaReaderContext ctx)
	{
		this.ctx = ctx;
	}

	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String compression, List<TimedTextEntry> cea608Text)
	{
		List<TimedTextCEA608> entries = new ArrayList<TimedTextCEA608>();
		
		for(TimedTextEntry ctt : cea608Text)
		{
			byte buffer[] = ctt.getBinaryData();
			// An odd trailing byte is dropped; for example, a 5-byte buffer gives 2 commands.
			short[] ccCommands = new short[buffer.length/2];
			for(int i=0,o=0;i<ccCommands.length;i++)
			{
				// Example: bytes 0x80 and 0x01 give 0x8001. The & 0xFF mask stops the negative
				// byte -128 from sign-extending into the upper bits.
				ccCommands[i] = (short) (((buffer[o] & 0xFF) << 8) | (((short)buffer[o+1] & 0xFF)));
				o+=2;
			}
			entries.add(new TimedTextCEA608(ctt.getStartTime(), ctt.getEndTime(), ccCommands));
		}
		
		return entries;
	}

}
