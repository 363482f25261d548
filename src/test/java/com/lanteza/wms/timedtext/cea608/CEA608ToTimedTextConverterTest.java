package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.List;

import org.junit.Test;

// CEA-608 code pairs with their parity bits, as an SCC file or a stream's caption data holds them
public class CEA608ToTimedTextConverterTest
{
	private static final short RCL = (short)0x9420;
	private static final short EOC = (short)0x942F;
	private static final short ROW14 = (short)0x9440;
	private static final short ROW15 = (short)0x94E0;

	@Test
	public void popOnCaptionBecomesATimedTextEntry()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();

		// control codes are sent twice and act once; 0x4848 fails the parity check and is dropped;
		// 'A' followed by the extended character 0x12 0x20 is replaced by that character
		converter.processNext(new TimedTextCEA608(1000, 1000, new short[]{RCL, RCL, ROW14, (short)0xC845, 0x4C4C, 0x4848, 0x4F80, ROW15, 0x4180, (short)0x9220}));
		assertFalse(converter.hasPendingCaption());
		converter.processNext(new TimedTextCEA608(2000, 2000, new short[]{EOC, EOC}));

		List<TimedTextEntry> captions = converter.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("HELLO\n\u00C1", captions.get(0).getText());
		assertEquals(1000, captions.get(0).getStartTime());
		assertEquals(2000, captions.get(0).getEndTime());
		assertFalse(converter.hasPendingCaption());
	}

	@Test
	public void captionOnRowFiveKeepsItsText()
	{
		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();

		// 0x1540 is the preamble address code for row 5, channel 1
		converter.processNext(new TimedTextCEA608(1000, 1000, new short[]{RCL, RCL, 0x1540, 0x1540, (short)0xC849}));
		converter.processNext(new TimedTextCEA608(2000, 2000, new short[]{EOC, EOC}));

		List<TimedTextEntry> captions = converter.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("HI", captions.get(0).getText());
	}

	@Test
	public void parityBitsMakeEachByteOdd()
	{
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0x20));
		assertEquals(true, ClosedCaptionCEA608Utils.checkParity(RCL));
		assertEquals(false, ClosedCaptionCEA608Utils.checkParity((short)0x1420));
	}
}
