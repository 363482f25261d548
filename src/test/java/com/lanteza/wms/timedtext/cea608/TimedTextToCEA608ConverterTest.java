package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TimedTextToCEA608ConverterTest
{
	@Test
	public void secondChannelCaptionKeepsItsCodesOnThatChannel()
	{
		TimedTextToCEA608Converter converter = new TimedTextToCEA608Converter();
		converter.setChannel(1);

		List<TimedTextCEA608> captions = converter.convertTextCaptionsToCEA608(null, "eng", Collections.singletonList(new TimedTextEntry(1000, 2000, "HI")));
		short[] codes = captions.get(0).getCEA608Commands();

		// ENM, RCL, indent, row address, then the background attribute code of channel 2
		assertEquals(0x1C2E, codes[0]);
		assertEquals(0x182F, codes[4]);
	}
}
